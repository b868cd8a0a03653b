/**
 * Plays an interaction of actor with target (5 fight, 6 handshake, 7 kiss, 50 and up vehicle
 * actions) for two seconds. Both are busy meanwhile; a fight ends with the actor's power (or "="
 * for a draw) rising over the actor on the owner screen.
 */
public final class ActionEffect {
	public boolean isDraw;
	public boolean finished;
	private MapCanvas owner;
	private MapCanvas scene;
	private byte actionId;
	private Building actor;
	private Building target;
	private long start;

	public ActionEffect(MapCanvas owner, MapCanvas scene, byte actionId, Building actor, Building target) {
		this.owner = owner;
		this.scene = scene;
		this.actionId = actionId;
		this.actor = actor;
		this.target = target;
	}

	public void update(long now) {
		if (finished) return;
		if (start == 0) {
			start = now;
			actor.busy = true;
			target.busy = true;
			actor.play(actionId);
			if (actionId < 50) target.play(actionId);
			return;
		}
		if (now - start < 2000L) return;
		actor.busy = false;
		target.busy = false;
		finished = true;
		if (actionId == 5) {
			FloatingText t = new FloatingText();
			t.show(isDraw ? "=" : String.valueOf(actor.power), actor.x - scene.cameraX.offset, actor.y - 40 - scene.cameraY.offset);
			owner.floatingTexts.addElement(t);
		}
	}
}
