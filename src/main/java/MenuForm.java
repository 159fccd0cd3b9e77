/*
 * Form subclass that keeps an integer index, given at construction, beside its title.
 */
import javax.microedition.lcdui.Form;

class MenuForm extends Form
{
  int menuIndex;

  public MenuForm(String title, int index)
  {
    super(title);
    this.menuIndex = index;
  }
}
