/**
 * Sends Requests.sendConfirm with the stored id and a false flag when a command arrives, then
 * closes the dialog it was given.
 */
final class PurchaseConfirm implements ActionListener {
    private final int id;
    private final ConfirmDialog dialog;

    PurchaseConfirm(Host host, int id, ConfirmDialog dialog) {
        this.id = id;
        this.dialog = dialog;
    }

    public final void handleCommand(Object event) {
        Requests.sendConfirm(this.id, false);
        this.dialog.close();
    }
}
