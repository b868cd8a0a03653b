import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * A message from the server (type and body), and the farm side's requests. Request and reply
 * type numbers are listed in the table at the top of stubs/GameServer.java.
 */
public final class ActionSender implements Runnable {
	public int type;
	private ByteArrayInputStream bytes;
	private DataInputStream data;

	ActionSender(int type, byte[] body) {
		this.type = type;
		bytes = new ByteArrayInputStream(body);
		data = new DataInputStream(bytes);
	}

	/** The whole body, buffered, so available() is the exact number of bytes left. */
	public DataInputStream input() {
		return data;
	}

	/** Runs on the game loop thread: every listener reads the body from its start. */
	public void run() {
		for (int i = 0; i < Session.listeners.size(); i++) {
			bytes.reset();
			((MessageListener)Session.listeners.elementAt(i)).onMessage(this);
		}
	}

	public static void requestImage(int id, int table) {
		Requests.writeInt(id); Requests.writeByte(table); Requests.end(0x19);
	}

	public static void requestIcon(int id) {
		Requests.writeInt(id); Requests.end(0x1A);
	}

	/** Queued tile actions: count, then action, plot (crop) id and item id (-1 none) each. */
	public static void sendPending(Vector actions) {
		Requests.writeInt(actions.size());
		for (int n = 0; n < actions.size(); n++) {
			PendingAction a = (PendingAction)actions.elementAt(n);
			Requests.writeByte(a.action); Requests.writeInt(a.plotId); Requests.writeInt(a.itemId);
		}
		Requests.end(0x1B);
	}

	/** Leaving a visited farm: the server answers with the player's own farm. */
	public static void leaveVisitedFarm() {
		Requests.end(0x1C);
	}

	/** The player's farm inventory. */
	public static void requestInventory() {
		Requests.end(0x1D);
	}

	/** Ranking: 90 top level, 91 top money. */
	public static void requestRanking(byte which) {
		Requests.writeByte(which); Requests.end(0x1E);
	}

	public static void requestFriends(int offset, int count) {
		Requests.writeInt(offset); Requests.writeInt(count); Requests.end(0x1F);
	}

	public static void visitFarm(int friendId) {
		Requests.writeInt(friendId); Requests.end(0x20);
	}

	public static void sendGift(int itemId, int[] friendIds) {
		Requests.writeInt(itemId); Requests.writeInt(friendIds.length);
		for (int n = 0; n < friendIds.length; n++) Requests.writeInt(friendIds[n]);
		Requests.end(0x21);
	}

	public static void buy(int itemId, int qty) {
		Requests.writeInt(itemId); Requests.writeInt(qty); Requests.end(0x22);
	}

	public static void sell(int itemId, int qty) {
		Requests.writeInt(itemId); Requests.writeInt(qty); Requests.end(0x23);
	}
}
