/*
 * Decodes incoming messages by their type and routes them: 0x60 goes to image handling, 0x62 to
 * social sub-messages, and 0x63 to a ContactSync that shares this handler's Contacts instance.
 * Each handler reads fields from sender.input() in a fixed wire order, builds a Vector of Friend
 * or PlayerEntry objects, and passes it to Contacts or a FriendListScreen. Lists are handed on
 * only after every entry has been read, so a read failure part way through shows nothing. Unknown
 * type bytes are ignored.
 */
import java.io.IOException;
import java.util.Vector;

public final class PacketHandler implements MessageListener {
	public Contacts contacts=new Contacts();
	/**
	 * Built on the same contacts object, so sync messages and the inventory and store handlers
	 * below act on one shared state.
	 */
	private ContactSync syncer=new ContactSync(contacts);

	public final void onMessage(ActionSender msg) {
		switch (msg.type) {
		case 0x60:
			handleImageMessage(msg);
			break;
		case 0x62:
			handleSocialMessage(msg);
			break;
		case 0x63:
			syncer.handle(msg);
			break;
		}
		
	}
	private void handleImageMessage(ActionSender sender) {
		try {
			// Both header bytes are read before dispatch, even when subType is unknown; kind
			// becomes the sub-type passed to handleBinaryMessage.
			byte subType=sender.input().readByte();
			byte kind=sender.input().readByte();
			switch (subType) {
			case 10:
				handleBinaryMessage(sender, kind);
				break;
			default:
				break;
			}
		} catch (IOException e) {
		}
	}
	private void handleSocialMessage(ActionSender sender) {
		try {
			byte type=sender.input().readByte();
			switch (type) {
			case 5:
				// The leading int is read and discarded so that the stream lines up with the
				// title.
				sender.input().readInt();
				String title=sender.input().readUTF();
				int stole=sender.input().readInt();
				int kindly=sender.input().readInt();
				int glory=sender.input().readInt();
				// The title is followed by the three labelled counts, each on its own line.
				Notice.show(title + "\n" + Strings.get("stole") + ": " + stole
						+ "\n" + Strings.get("kindly") + ": " + kindly
						+ "\n" + Strings.get("glory") + ": " + glory, true);
				break;
			case 7:
				byte listType=sender.input().readByte();
				switch (listType) {
				case 1:
					readFriendEntries(sender);
					break;
				case 2:
					showFriendList(sender);
					break;
				case 90:
					showRanking(sender, 90);
					break;
				case 91:
					showRanking(sender, 91);
					break;
				default:
					break;
				}
				break;
			case 15:
				handleInventoryMessage(sender);
				break;
			case 18:
				handleStoreMessage(sender);
				break;
			default:
				break;
			}
		} catch (IOException e) {
		}
	}
	private void handleInventoryMessage(ActionSender sender) {
		try {
			byte type=sender.input().readByte();
			switch (type) {
			// Fields come in the order id, name, kind byte, level, and the whole inventory is
			// replaced.
			case 120:
				int itemCount=sender.input().readInt();
				Vector newList=new Vector();
				for (int i = 0; i < itemCount; i++) {
					Friend item=new Friend();
					item.id=sender.input().readInt();
					item.name=sender.input().readUTF();
					item.kind=sender.input().readByte();
					item.level=sender.input().readInt();
					newList.addElement(item);
				}
				// The whole decoded list is passed on at once, after the loop has read every
				// entry.
				contacts.showInventory(newList);
				break;
			case 91:
				String result=sender.input().readUTF();
				Contacts.showGiftResult(result);
				break;

			default:
				break;
			}
		} catch (IOException e) {
		}
		
	}
	/**
	 * Read failures propagate to the caller; handleImageMessage catches them. Java evaluates
	 * arguments left to right, so each call below reads its fields in wire order.
	 */
	public final void handleBinaryMessage(ActionSender msg, int subType) throws IOException {
		switch (subType) {
		case 1:
			ImageCache.storeImage(
					msg.input().readInt(),
					msg.input().readByte(), 
					readBytes(msg));
			break;
		case 2:
			ImageCache.saveIcon(
					msg.input().readInt(),
					readBytes(msg));
			break;
			default:
				break;
		}
	}

	/**
	 * The length prefix is checked against available() before allocation: a prefix of 5 with only
	 * 3 bytes left, or any negative prefix, throws instead of allocating.
	 */
	private static byte []readBytes(ActionSender sender) throws IOException{
		int countLen=sender.input().readInt();
		if (countLen < 0 || countLen > sender.input().available()) {
			throw new IOException("invalid length: " + countLen);
		}
		byte []buff = new byte[countLen];
		sender.input().read(buff);
		return buff;
	}
	private void handleStoreMessage(ActionSender sender) {
		try {
			byte type=sender.input().readByte();
			switch (type) {
			case 92:
				int gold=sender.input().readInt();
				// The received gold value is passed to clearStore.
				contacts.clearStore(gold);
				break;
			case 93:
				int itemId=sender.input().readInt();
				int amount=sender.input().readInt();
				int newGold=sender.input().readInt();
				// The item id, the amount and the resulting gold total are passed together, in the
				// order they arrived.
				contacts.reduceStoreCount(itemId, amount, newGold);
				break;
			// Unlike the 120 list in handleInventoryMessage, these entries carry level and points, and
			// kind is always 1.
			case 120:
				int itemCount=sender.input().readInt();
				Vector newList=new Vector();
				for (int i = 0; i < itemCount; i++) {
					Friend item=new Friend();
					item.id=sender.input().readInt();
					item.name=sender.input().readUTF();
					item.level=sender.input().readInt();
					item.points=sender.input().readInt();
					item.kind=1;
					newList.addElement(item);
				}
				Contacts.openStore(newList);
				break;
			default:
				break;
			}
		} catch (IOException e) {
		}
	}

	private static void showFriendList(ActionSender sender) throws IOException {
		int count=sender.input().readInt();
		Vector list=new Vector();
		for (int i = 0; i < count; i++) {
			PlayerEntry entry=new PlayerEntry();
			entry.id=sender.input().readInt();
			entry.name=sender.input().readUTF();
			// The level arrives as an int and is narrowed to short, so values outside the short
			// range wrap; 70000 becomes 4464.
			entry.level=(short)sender.input().readInt();
			// The trailing boolean is read only to keep the stream aligned for the next entry.
			sender.input().readBoolean();
			list.addElement(entry);
		}
		GameCanvas current;
		FriendListScreen screen;
		// reuse the friend list screen if it is already showing
		if ((current=GameCanvas.current)!=null && "FRIENDLIST".equals(current.screenId)) {
			screen=(FriendListScreen)current;
		} else {
			screen=new FriendListScreen(1);
		}
		// The screen is activated before the list is given to it, both when it is reused and when
		// it is new.
		screen.activate(0, true);
		screen.showPagedFriends(list, Strings.get("tellFriend"));
	}

	// the friend list asked for from the farm menu: view info and visit
	private static void readFriendEntries(ActionSender sender) throws IOException {
		int count=sender.input().readInt();
		Vector list=new Vector();
		for (int i = 0; i < count; i++) {
			PlayerEntry entry=new PlayerEntry();
			entry.id=sender.input().readInt();
			entry.name=sender.input().readUTF();
			entry.level=(short)sender.input().readInt();
			sender.input().readBoolean();
			list.addElement(entry);
		}
		// Unlike showFriendList, a new mode-0 screen is always created here instead of reusing a
		// visible one.
		FriendListScreen screen=new FriendListScreen(0);
		screen.activate(0, true);
		screen.showFriends(list, Strings.get("friend"));
	}

	private static void showRanking(ActionSender sender, int rankingType) throws IOException {
		int count=sender.input().readInt();
		Vector list=new Vector();
		list.removeAllElements();
		for (int i = 0; i < count; i++) {
			// Type 90 builds entries with argument 1; any other value, such as 91, uses 2.
			PlayerEntry entry=new PlayerEntry(rankingType == 90 ? 1 : 2);
			entry.id=sender.input().readInt();
			entry.name=sender.input().readUTF();
			// Ranking entries carry a long amount, then rank and level, and the level is assigned
			// without narrowing.
			entry.amount=sender.input().readLong();
			entry.rank=sender.input().readInt();
			entry.level=sender.input().readInt();
			list.addElement(entry);
		}
		FriendListScreen screen=new FriendListScreen(0);
		screen.activate(0, true);
		// The title key depends on the type: 90 shows "topLevel", and any other value shows
		// "topMonmey".
		if (rankingType == 90) {
			screen.showFriends(list, Strings.get("topLevel"));
			return;
		}
		screen.showFriends(list, Strings.get("topMonmey"));
	}

}
