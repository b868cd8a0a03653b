import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Requests to the game server, one message type per kind of request (the table is at the top of
 * stubs/GameServer.java). Types 98 and 99 carry bodies the screens build themselves. A body is
 * written field by field with writeInt, writeByte, writeBoolean and writeString, and sent by
 * end(type).
 */
public final class Requests {
	private static ByteArrayOutputStream buf = new ByteArrayOutputStream();
	private static DataOutputStream out = new DataOutputStream(buf);

	static void writeInt(int v) {
		try { out.writeInt(v); } catch (IOException e) { }
	}

	static void writeByte(int v) {
		try { out.writeByte(v); } catch (IOException e) { }
	}

	static void writeBoolean(boolean v) {
		try { out.writeBoolean(v); } catch (IOException e) { }
	}

	static void writeString(String v) {
		try { out.writeUTF(v); } catch (IOException e) { }
	}

	static void end(int type) {
		byte[] body = buf.toByteArray();
		buf.reset();
		Session.send(type, body);
	}

	public static void send(int type, byte[] body) {
		Session.send(type, body);
	}

	public static void login(String name) {
		writeString(name); end(0x01);
	}

	public static void logout() {
		end(0x02);
	}

	/** Logs out, closes the connection and ends the MIDlet (leaving the game from the farm). */
	public static void disconnect(int reason) {
		logout();
		Session.getInstance().close();
		Game.quit();
	}

	/** The hero's path on map `scene`: x,y pairs; facing 0 left, 1 right. */
	public static void sendPath(int scene, int id, byte facing, int[] path) {
		writeInt(scene); writeInt(id); writeByte(facing); writeInt(path.length);
		for (int n = 0; n < path.length; n++) writeInt(path[n]);
		end(0x03);
	}

	public static void sendChat(String text) {
		writeString(text); end(0x04);
	}

	/** target -1 is the hero alone (emotes); otherwise an interaction with that actor. */
	public static void sendAction(int target, int action) {
		writeInt(target); writeInt(action); end(0x05);
	}

	public static void goToMap(int scene, int x, int y) {
		writeInt(scene); writeInt(x); writeInt(y); end(0x06);
	}

	/** A game room or service by number (10 is the farm). */
	public static void enterGameRoom(int n) {
		writeInt(n); end(0x07);
	}

	/** The rooms of a map. */
	public static void requestRooms(int scene) {
		writeInt(scene); end(0x08);
	}

	/** Event 24 {map, room, x, y}: go to a room; event 56 {map, 0, 0}: go to the own house. */
	public static void sendEvent(int event, int[] args) {
		writeInt(event); writeInt(args.length);
		for (int n = 0; n < args.length; n++) writeInt(args[n]);
		end(0x09);
	}

	public static void setHomeName(String name) {
		writeString(name); end(0x0A);
	}

	/** Visit the house of player id. */
	public static void requestVisit(int id) {
		writeInt(id); end(0x0B);
	}

	public static void sendFriendRequest(int id, String text) {
		writeInt(id); writeString(text); end(0x0C);
	}

	/** Profile of a house (house id = owner id). */
	public static void requestHouseInfo(int id) {
		writeInt(id); end(0x0D);
	}

	/** Profile of a player. */
	public static void requestInfo(int id) {
		writeInt(id); end(0x26);
	}

	/** Friends of a house owner, to pick a house to visit. */
	public static void requestOwnerFriends(int owner, int page) {
		writeInt(owner); writeInt(page); end(0x0E);
	}

	/** Buy house level `level` (2..4) with currency 0 mGold, 1 rice, 2 bean. */
	public static void buyHouse(int level, int currency) {
		writeInt(level); writeInt(currency); end(0x0F);
	}

	/** The vehicles to ride; {"0"} is none. */
	public static void sendTransport(Vector names) {
		writeInt(names.size());
		for (int n = 0; n < names.size(); n++) writeString((String)names.elementAt(n));
		end(0x10);
	}

	/** A player's diary. */
	public static void requestDiary(int id, int page) {
		writeInt(id); writeInt(page); end(0x11);
	}

	/** The guest book of a house (who visited it). */
	public static void requestGuestBook(int owner, int page) {
		writeInt(owner); writeInt(page); end(0x27);
	}

	public static void requestAssign() {
		end(0x12);
	}

	/** Every room item: key, x, y, placed. */
	public static void sendRoomLayout(Vector items) {
		writeInt(items.size());
		for (int n = 0; n < items.size(); n++) {
			RoomItem r = (RoomItem)items.elementAt(n);
			writeString(r.key); writeInt(r.x); writeInt(r.y); writeBoolean(r.placed);
		}
		end(0x13);
	}

	public static void requestItems(int shopId, byte mode, int offset, int count) {
		writeInt(shopId); writeByte(mode); writeInt(offset); writeInt(count); end(0x14);
	}

	/** qty -1 is one piece; priceType 0 gold, 1 rice, 2 bean. */
	public static void sendBuy(int shopId, int itemId, byte qty, byte priceType) {
		writeInt(shopId); writeInt(itemId); writeByte(qty); writeByte(priceType); end(0x15);
	}

	public static void sendPageRequest(int listId, int page) {
		writeInt(listId); writeInt(page); end(0x16);
	}

	/** Yes or no to the server's question `id` (a friend request or an invitation). */
	public static void sendConfirm(int id, boolean yes) {
		writeInt(id); writeBoolean(yes); end(0x17);
	}

	/** Friend list of a farm owner. */
	public static void requestFarmFriends(int owner, int page) {
		writeInt(owner); writeInt(page); end(0x18);
	}

	/** Buy mGold at the ATM; the server asks the billing service. */
	public static void buyGold(int amount) {
		writeInt(amount); end(0x24);
	}

	/** Body {sub, id} of type 98 or 99 (98/5: a player's farm record). */
	public static void sendIdRequest(int type, byte sub, int id) {
		writeByte(sub); writeInt(id); end(type);
	}

	/** The list of a personal page tab (Pages: inventory, transport, storage). */
	public static void requestPage(byte page) {
		writeByte(page); end(0x25);
	}
}
