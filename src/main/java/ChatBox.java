import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Chat on a map (MapCanvas command 201 opens and closes it). It walks with the hero, so the centre
 * key offers "chat" while it is open, and shows the last lines sent in a panel above the soft
 * keys. Each line is typed in the input screen and goes out through MapCanvas.sendChat.
 */
public final class ChatBox extends Sprite implements ActionListener {
	public boolean dismissed;
	private MapCanvas owner;
	private Command sendCommand;
	private ShopCanvas input;
	private Vector lines = new Vector();

	/** Opening the box asks for the first line. */
	public ChatBox(MapCanvas owner) {
		super(new Rect(-24, -48, 48, 56));
		this.owner = owner;
		this.name = Strings.get("chat");
		this.command = new Command(1, this.name, this);
		this.sendCommand = new Command(2, Strings.get("OK"), this);
		this.collidable = false;
		this.x = ActionHandler.hero.x;
		this.y = ActionHandler.hero.y + 1;
		handleCommand(new Object[] { this.command });
	}

	public void handleCommand(Object args) {
		Command cmd = (Command) ((Object[]) args)[0];
		if (cmd.commandId == 1) {
			input = Dialogs.showInput(name, sendCommand, Dialogs.cancelCommand, 0);
		} else if (cmd.commandId == 2) {
			String text = input.input.getText().trim();
			Dialogs.close();
			if (text.length() == 0 || dismissed) return;
			owner.sendChat(text);
			lines.addElement(text);
			if (lines.size() > 3) lines.removeElementAt(0);
		}
	}

	public void close() {
		lines.removeAllElements();
		if (owner.chatBox == this) owner.chatBox = null;
	}

	public void update(long now) {
		x = ActionHandler.hero.x;
		y = ActionHandler.hero.y + 1;
		super.update(now);
	}

	public void draw(int offsetX, int offsetY) {
		drawBody(offsetX, offsetY);
	}

	/** The panel: the box's name, then the lines. */
	public void drawBody(int offsetX, int offsetY) {
		Graphics g = Display.graphics;
		BitmapFont f = Event.defaultFont;
		int row = f.getHeight() + 2;
		int h = (lines.size() + 1) * row + 4;
		int top = Display.height - Theme.headerHeight - h - 2;
		g.setColor(0xf8f8e8);
		g.fillRoundRect(2, top, Display.width - 4, h, 6, 6);
		g.setColor(0x606060);
		g.drawRoundRect(2, top, Display.width - 5, h, 6, 6);
		f.drawString(g, name, 6, top + 3, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < lines.size(); i++)
			f.drawString(g, (String) lines.elementAt(i), 10, top + 3 + (i + 1) * row, Graphics.LEFT | Graphics.TOP);
	}
}
