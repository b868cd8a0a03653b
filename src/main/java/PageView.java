import javax.microedition.lcdui.Graphics;

/**
 * The page turn on the farm: a curtain drawn over the new page's plots, under the tool panel, that
 * draws back to the right in 300 ms. FarmScreen puts it in its backgroundEffects when the page
 * changes.
 */
public final class PageView extends Effect {
	private long startTime;

	private int left;

	public void init() {
		startTime = System.currentTimeMillis();
		start();
	}

	public void start() {
		left = 0;
		active = true;
	}

	public void updateAnimation(long now) {
		long time = now - startTime;
		left = (int) (Display.width * time / 300);
		active = time < 300;
	}

	public void paint(Graphics g) {
		g.setColor(Theme.colorDarkPanel);
		g.fillRect(left, 0, Display.width - left, Display.height);
	}
}
