/*
 * A public subclass of AlertType that adds no members of its own.
 */
import javax.microedition.lcdui.AlertType;

public class Alert2 extends AlertType {
}
