/** Logs out and restarts the game; runs on its own thread so the menu handler returns first. */
public final class ShutdownTask implements Runnable {

	/** The handler that started the shutdown; its state is static, so nothing is kept. */
	public ShutdownTask(ActionHandler handler) {
	}

	public void run() {
		Requests.logout();
		Session.getInstance().close();
		ActionHandler.quitGame();
	}
}
