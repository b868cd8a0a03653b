/**
 * The one command listener. args is an Object[] whose element 0 is the Command that fired and
 * element 1 the widget or sprite it fired from (or null).
 */
public interface ActionListener {
    void handleCommand(Object args);
}
