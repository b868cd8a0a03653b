/**
 * The screen after the splash: asks for the player's name, connects, registers the message
 * handlers (once per run) and logs in. The server answers with the player record and the first
 * map, which replaces this screen.
 */
public final class StartScreen extends GameCanvas {

	public StartScreen() {
		super(true);
		title = Strings.get("login");
	}

	public void activate(int mode, boolean push) {
		super.activate(mode, push);
		Dialogs.showInput(Strings.get("enterName"), new Command(1, Strings.get("OK"), this),
				new Command(2, Strings.get("exit"), this), 0).input.maxLength = 20;
	}

	public void handleCommand(Object args) {
		if (((Command)((Object[])args)[0]).commandId == 2) {
			Game.quit();
			return;
		}
		// An empty name is refused and the input stays open.
		String name = ((ShopCanvas)GameCanvas.current).input.getText().trim();
		if (name.length() == 0) {
			Dialogs.showMessage(Strings.get("emptyName"));
			return;
		}
		if (Session.getInstance().out == null) {
			Dialogs.showMessage(Strings.get("cannotConnect"));
			return;
		}
		if (Session.listeners.isEmpty()) {
			Session.addListener(new PacketHandler());
			Session.addListener(new WorldHandler());
		}
		Dialogs.showWaiting();
		Requests.login(name);
	}
}
