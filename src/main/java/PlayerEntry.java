/**
 * A player row: kind 0 a friend, 1 the level ranking, 2 the money ranking (amount is the money).
 */
public final class PlayerEntry extends Entry {
	public long amount;

	public int rank;

	public PlayerEntry() {
		this(0);
	}

	public PlayerEntry(int kind) {
		this.kind = (byte) kind;
	}
}
