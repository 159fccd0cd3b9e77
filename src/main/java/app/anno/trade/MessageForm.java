/*
 * A Form that carries an int kind, set by its constructor.
 */
package app.anno.trade;

import javax.microedition.lcdui.Form;

public class MessageForm extends Form {
	
	int kind;
			
	public MessageForm( String title, int kind ) {
		super( title );
		
		this.kind = kind;
	}	
}
