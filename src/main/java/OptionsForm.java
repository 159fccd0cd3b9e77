import javax.microedition.lcdui.Form;

public class OptionsForm extends Form {
	
	int dialogId;
	
	
	/**
	 * Stores the retry count given by the caller.
	 */
	public OptionsForm(String anOptType, int retry) {
		super(anOptType);
		dialogId = retry;
	}
	
}
