import javax.microedition.lcdui.Form;

public class OptionsForm extends Form {
	
	int retryCount;
	
	
	/**
	 * Stores the retry count given by the caller.
	 */
	public OptionsForm(String anOptType, int retry) {
		super(anOptType);
		retryCount = retry;
	}
	
}
