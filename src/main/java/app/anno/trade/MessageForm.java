import javax.microedition.lcdui.Form;

public class InfoForm extends Form {
	
	int value;
			
	public InfoForm( String title, int value ) {
		super( title );
		
		this.value = value;
	}	
}
