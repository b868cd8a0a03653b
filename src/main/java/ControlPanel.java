/**
 * Holds the command that opens and closes one section; a ToggleControl switches on it.
 */
final class ControlPanel {
    final Command toggleCommand;

    ControlPanel(Command toggleCommand) {
        this.toggleCommand = toggleCommand;
    }
}
