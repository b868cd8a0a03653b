import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

/**
 * The farm's top bar: the shown farm's owner and level on the left, the clock on the right; and
 * the arrows that say another page of plots lies left or right.
 */
public final class StatusBar {
	private final Calendar calendar = Calendar.getInstance();

	private String clock = "";

	public void setTime(long now) {
		calendar.setTime(new Date(now));
		int minute = calendar.get(Calendar.MINUTE);
		clock = calendar.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute;
	}

	public void drawBoard(Graphics g, Board board, int x, int y) {
		BitmapFont font = Event.labelFont;
		g.setColor(Theme.colorAmber);
		g.fillRect(0, y, Display.width, font.getHeight() + 4);
		font.drawString(g, board.name + "  " + Strings.get("level") + ": " + board.level, x,
				y + 2, Graphics.TOP | Graphics.LEFT);
		font.drawString(g, clock, Display.width - 4, y + 2, Graphics.TOP | Graphics.RIGHT);
	}

	/** A triangle with its tip at (x, y), pointing left for dir 0 and right for dir 1. */
	public void drawScrollArrow(int x, int y, int dir, Graphics g) {
		int back = dir == 0 ? x + 7 : x - 7;
		g.setColor(Theme.colorOrange);
		g.fillTriangle(x, y, back, y - 7, back, y + 7);
	}
}
