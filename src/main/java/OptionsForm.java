import javax.microedition.lcdui.Form;

public class OptionsForm extends Form {
	
	int dialogId;
	
	
	/**
	 * Stores the dialog id given by the caller.
	 */
	public OptionsForm(String title, int dialogId) {
		super(title);
		this.dialogId = dialogId;
	}
	
}
