import javax.microedition.lcdui.Graphics;

/**
 * A short text that rises from a screen point and disappears after a second.
 */
public final class FloatingText {
	private String text;
	private int x;
	private int y;
	private long start;

	public void show(String text, int screenX, int screenY) {
		this.text = text;
		this.x = screenX;
		this.y = screenY;
		this.start = 0;
	}

	/** False once the text has finished and can be dropped. */
	public boolean update(long now) {
		if (start == 0) start = now;
		return text != null && now - start < 1000L;
	}

	public void paint() {
		if (text == null) return;
		int rise = start == 0 ? 0 : (int) (System.currentTimeMillis() - start) / 40;
		Event.defaultFont.drawString(Display.graphics, text, x, y - rise - Event.defaultFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
	}
}
