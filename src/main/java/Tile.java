/**
 * One appearance part of a Building (hair, shirt, …), known by its id. Game keeps the set of ids
 * in use (ActionHandler.prefetchTileIcons).
 */
public final class Tile {
	public int id;

	public Tile(int id) {
		this.id = id;
	}
}
