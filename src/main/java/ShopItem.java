/**
 * One item card of ShopScreen. prices and payable are indexed 0 gold, 1 rice, 2 bean; gender is 0
 * male, 1 female, -1 anyone; type 22 shows durability, 30 guarantee, others an expiry date.
 */
public final class ShopItem {
	public int id, imageId, imageOffsetX, imageOffsetY, type, expiry, gender;

	public String name, expiryText;

	public int[] prices = new int[3];

	public boolean[] payable = new boolean[3];
}
