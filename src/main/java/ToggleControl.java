/**
 * A control that opens and closes each time its host's toggleCommand fires. State 0 starts it
 * open, any other state closed.
 */
class ToggleControl extends MenuItem implements ActionListener {
    ControlPanel host;
    boolean expanded;

    ToggleControl(ControlPanel parent, int x, int y, int width, int height, byte state) {
        this.host = parent;
        this.expanded = state == 0;
        setBounds(x, y, width, height);
    }

    /**
     * args is Object[]{fired Command, item}; only the host's toggle command switches the state.
     */
    public void handleCommand(Object args) {
        if (((Object[]) args)[0] == this.host.toggleCommand) {
            this.expanded = !this.expanded;
        }
    }
}
