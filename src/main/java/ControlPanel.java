/**
 * Holds the command that opens and closes one section; a ToggleControl switches on it.
 */
final class ControlPanel {
    final MenuItem2 toggleCommand;

    ControlPanel(MenuItem2 toggleCommand) {
        this.toggleCommand = toggleCommand;
    }
}
