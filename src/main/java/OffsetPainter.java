/*
 * Stores an x and y offset given at construction; drawAt draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public class OffsetPainter {
		int offsetX;
		int offsetY;
		public OffsetPainter(int offsetX,int offsetY){
			this.offsetX=offsetX;
			this.offsetY=offsetY;
		}
		public void drawAt(Graphics g,int x,int y){
			
		}
	}
