/*
 * A Form that carries an integer index set at construction.
 */
import javax.microedition.lcdui.Form;

class IndexedForm extends Form {
    int index;

    public IndexedForm(String title, int n) {
        super(title);
        index = n;
    }
}
