/*
 * Base for the MIDlet that adds image loading on top of GameMidlet and keeps an image variant
 * number starting at 1.
 */
package game.engine;

import game.GameMidlet;

import javax.microedition.lcdui.Image;

public abstract class BaseSprite extends GameMidlet {
	int imageVariant;
	
	public BaseSprite() {
		imageVariant = 1;
	}
	
	public void setImageVariant(int type) {
		imageVariant = type;
	}
	
	  // Prefers packed resource data, falls back to a "/_<HEX>.png" file.
	  public Image loadImage(int index) {
	    byte[] imgData = readResourceData(index);
	    Image img = null;
	    
	    if (imgData != null) {
	    	return Image.createImage(imgData, 0, imgData.length);
	    } else {
	      try {
	        // Example: index 26 tries "/_1A.png". If that fails too, null is returned, and index 0
	        // is not reported.
	        img = Image.createImage("/_" + 
	            Integer.toHexString(index).toUpperCase() + ".png");
	      } catch (Exception e) {
	        if (index != 0)
	          System.out.println("Image " + index + " is missing!");
	      } 
	    } 
	    
	    return img;
	  }
}
