/**
 * Toggle control labelled "+/-" that keeps its state in the selected item's PageState.
 */
public final class PlusMinusButton extends ToggleControl {

    /**
     * PageState that the toggle writes to. It starts as a fresh PageState and is replaced whenever
     * a ValueButton is tapped.
     */
    private PageState section;
    private byte state;

    /**
     * args[1] is the tapped item. A ValueButton switches section to that button's PageState.
     */
    public final void handleCommand(Object event) {
        Object[] args = (Object[]) event;
        Command command = (Command) args[0];
        MenuItem target = (MenuItem) args[1];

        if (target instanceof ValueButton) {
            this.section = (PageState) ((ValueButton) target).value;
        }

        if (command == host.toggleCommand) {
            super.handleCommand(event);
            // The parent class flips expanded first, so the section records the toggled value.
            this.section.expanded = this.expanded;

            if (!this.expanded) {
                if (this.state == 0) {
                    this.state = 1;
                }
                // Collapsing resets the section to its first page. Page 0 of its listId is
                // requested, with the waiting dialog shown, only when count is above 0.
                this.section.page = 0;

                if (this.section.count > 0) {
                    Dialogs.showWaiting();
                    Requests.sendPageRequest(this.section.listId, this.section.page);
                }
            }
        }
    }

    public PlusMinusButton(ControlPanel parent, int x, int y, int width, int height, byte state) {
        super(parent, 0, 0, width, 0, (byte) 1);
        this.section = new PageState();
        this.state = 0;
        // The shared toggle command shows this label.
        host.toggleCommand.label = "+/-";
    }
}
