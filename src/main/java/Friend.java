/**
 * One record in three roles: a farm-shop item (price, crop data, description), a stored crop
 * (quantity, sellPrice) and an inventory item (status, count). Friend(kind) is a shop-menu row
 * with no name, which EntryItem labels by kind: 3 view, 1 sell, 2 buy.
 */
public final class Friend extends Entry {
	public int points, price, quantity, sellPrice, basePrice, harvests, output;

	public int days, hours, minutes;

	/** Inventory: status 1 or 2 is planted on an empty plot, 3 is used on a growing one. */
	public int status, count;

	public String description;

	public Friend() {
		description = "";
	}

	public Friend(byte kind) {
		this.kind = kind;
	}
}
