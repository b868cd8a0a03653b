/**
 * Action listener that, on any command, sends a confirm request with true for its stored
 * interaction id and then closes the dialog it was given.
 */
final class ClickHandler implements ActionListener {

	private final int id;

	private final ConfirmDialog target;

	ClickHandler(Host host, int interactionId,ConfirmDialog confirmDialog) {
		id = interactionId;
		target = confirmDialog;
	}

	public final void handleCommand(Object payload) {
		Requests.sendConfirm(id, true);
		 target.close();
	}

}
