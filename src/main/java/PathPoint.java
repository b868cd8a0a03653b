/**
 * A point of a walked path (MapCanvas) or a saved item position (RoomEditScreen).
 */
public final class PathPoint {
	public int x;
	public int y;

	public PathPoint() {
	}

	/**
	 * The third value is the point kind of the path format; walked points are kind 0, the only
	 * kind there is, so it is not kept.
	 */
	public PathPoint(int x, int y, int kind) {
		this.x = x;
		this.y = y;
	}
}
