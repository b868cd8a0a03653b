/**
 * The owner card of a farm and the base of every list row: id and name, the owner's level, and the
 * price and level required of the next land plot the home farm offers.
 */
public class Board {
	public int id;

	public String name;

	public int level;

	public int price;

	public int levelRequire;
}
