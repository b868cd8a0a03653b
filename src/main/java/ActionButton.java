import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A 28x27 icon button of a map's fly-out row (MapCanvas.showButtons). It flies from
 * (startX, startY) to its slot (targetX, targetY); activating it fires its command.
 */
public final class ActionButton extends MenuItem {
	public int startX;
	public int startY;
	public int targetX;
	public int targetY;
	private Image icon;
	private MapCanvas owner;

	public ActionButton(MapCanvas owner, Image icon, Command cmd) {
		this.owner = owner;
		this.icon = icon;
		this.command = cmd;
		this.width = 28;
		this.height = 27;
	}

	public void setFocused(boolean focused) {
		this.selected = focused;
	}

	/** Moves half the remaining way each frame, then paints at the new place. */
	public void paint() {
		startX += (targetX - startX) / 2 != 0 ? (targetX - startX) / 2 : targetX - startX;
		startY += (targetY - startY) / 2 != 0 ? (targetY - startY) / 2 : targetY - startY;
		this.posX = startX;
		this.posY = startY;
		super.paint();
	}

	public void paintContent() {
		Graphics g = Display.graphics;
		g.setColor(selected ? 0xffd020 : 0xe0e0e0);
		g.fillRoundRect(0, 0, 28, 27, 6, 6);
		g.setColor(0x404040);
		g.drawRoundRect(0, 0, 27, 26, 6, 6);
		if (icon != null) g.drawImage(icon, 14, 13, Graphics.HCENTER | Graphics.VCENTER);
		if (selected && startX == targetX && startY == targetY && command != null)
			owner.font.drawString(g, command.label, 14, -2 - owner.font.getHeight(), Graphics.HCENTER | Graphics.TOP);
	}
}
