import java.util.Vector;

/**
 * The farm session: the farm on screen, the owner cards, and the farm and store screens the
 * replies go to. There is one, made by PacketHandler; the static members reach it as current.
 */
public final class Contacts {
	private static Contacts current;

	public FarmMap farm;

	public Board homeBoard, visitBoard;

	/** The farm screen shown last, set by ContactSync. */
	public FarmScreen screen;

	private FarmShopScreen store;

	public Contacts() {
		current = this;
	}

	/**
	 * The inventory (reply to ActionSender.requestInventory): kind carries the item's status and level
	 * its count. It opens the item grid on the farm screen.
	 */
	public void showInventory(Vector items) {
		for (int i = 0; i < items.size(); i++) {
			Friend item = (Friend) items.elementAt(i);
			item.status = item.kind;
			item.count = item.level;
		}
		if (screen != null)
			screen.showInventory(items);
	}

	/** Everything in the store was sold; gold is the player's money now. */
	public void clearStore(int gold) {
		Dialogs.player.gold = gold;
		if (store != null)
			store.clearItems();
	}

	/** amount of item id was sold; gold is the player's money now. */
	public void reduceStoreCount(int id, int amount, int gold) {
		Dialogs.player.gold = gold;
		if (store != null)
			store.reduceCount(id, amount);
	}

	/** The result of a gift, as the server words it. */
	public static void showGiftResult(String text) {
		Dialogs.close();
		Dialogs.showMessage(text);
	}

	/**
	 * The store (reply to send(98, {18, 120})): level carries the quantity held and points the
	 * price of one. It opens the store screen.
	 */
	public static void openStore(Vector items) {
		for (int i = 0; i < items.size(); i++) {
			Friend item = (Friend) items.elementAt(i);
			item.quantity = item.level;
			item.sellPrice = item.points;
		}
		FarmShopScreen store = new FarmShopScreen((byte) 1);
		store.activate(0, true);
		store.showItems(items, (byte) 1);
		current.store = store;
	}
}
