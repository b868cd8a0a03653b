/**
 * Plays an interaction of building a with building b (5 fight, 6 handshake, 7 kiss, 50 and up
 * vehicle actions) for two seconds. Both are busy meanwhile; a fight ends with A's power (or "="
 * for a draw) rising over A on the owner screen.
 */
public final class ActionEffect {
	public boolean isDraw;
	public boolean finished;
	private MapCanvas owner;
	private MapCanvas scene;
	private byte actionId;
	private Building a;
	private Building b;
	private long start;

	public ActionEffect(MapCanvas owner, MapCanvas scene, byte actionId, Building a, Building b) {
		this.owner = owner;
		this.scene = scene;
		this.actionId = actionId;
		this.a = a;
		this.b = b;
	}

	public void update(long now) {
		if (finished) return;
		if (start == 0) {
			start = now;
			a.busy = true;
			b.busy = true;
			a.play(actionId);
			if (actionId < 50) b.play(actionId);
			return;
		}
		if (now - start < 2000L) return;
		a.busy = false;
		b.busy = false;
		finished = true;
		if (actionId == 5) {
			FloatingText t = new FloatingText();
			t.show(isDraw ? "=" : String.valueOf(a.power), a.x - scene.cameraX.offset, a.y - 40 - scene.cameraY.offset);
			owner.floatingTexts.addElement(t);
		}
	}
}
