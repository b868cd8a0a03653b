/**
 * One tile action queued by FarmScreen (codes 84-94), sent in a batch by ActionSender.sendPending.
 * The plot is named by plotId; itemId is -1 when no item is used.
 */
public final class PendingAction {
	public byte action;

	public int plotId;

	public int itemId;

	public PendingAction(byte action, int plotId, int itemId) {
		this.action = action;
		this.plotId = plotId;
		this.itemId = itemId;
	}
}
