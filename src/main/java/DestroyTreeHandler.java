/**
 * The yes button of "destroy this tree?": queues action 93 for the plot and closes the question.
 */
public final class DestroyTreeHandler implements ActionListener {
	private final FarmScreen screen;

	private final int tileIndex;

	private final Plot plot;

	public DestroyTreeHandler(FarmScreen screen, int tileIndex, Plot plot) {
		this.screen = screen;
		this.tileIndex = tileIndex;
		this.plot = plot;
	}

	public void handleCommand(Object args) {
		FarmScreen.queueActionFor(screen, tileIndex, (byte) 93, plot.plotId, -1);
		Dialogs.close();
	}
}
