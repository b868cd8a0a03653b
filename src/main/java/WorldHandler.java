import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Handles every server message that PacketHandler does not take: the player record, maps, the
 * other players on the map, their actions and chat, and texts. Type numbers are in the table at
 * the top of stubs/GameServer.java; each case reads the body in the order the server writes it.
 */
public final class WorldHandler implements MessageListener, ActionListener {

	public void onMessage(ActionSender msg) {
		DataInputStream in = msg.input();
		MapCanvas scene = ActionHandler.currentScene;
		try {
			switch (msg.type) {
			case 0x00: // the connection broke
				Dialogs.showMessage(Strings.get("lostConnection"));
				break;
			case 0x41: // logged in: the player record, then the hero is built
			case 0x42: // the record changed (money, levels, clothes)
				LevelInfo p = Dialogs.player;
				if (msg.type == 0x41 || p == null) p = new LevelInfo();
				p.id = in.readInt();
				p.name = in.readUTF();
				p.level = in.readInt();
				p.exp = in.readInt();
				p.minExp = in.readInt();
				p.maxExp = in.readInt();
				p.energy = in.readInt();
				p.maxEnergy = in.readInt();
				p.gold = in.readInt();
				p.rice = in.readInt();
				p.bean = in.readInt();
				p.gender = in.readByte();
				p.houseId = in.readInt();
				p.houseLevel = in.readInt();
				p.moneyText = MathUtil.formatPrice(p.gold);
				Tile[] parts = readTiles(in);
				Dialogs.player = p;
				if (msg.type == 0x41) {
					ActionHandler.hero = new Building(p.id);
					ActionHandler.hero.setName(p.name);
					ActionHandler.visitedHouse = p.houseId;
				}
				ActionHandler.hero.setTiles(parts, false);
				ActionHandler.hero.refresh();
				break;
			case 0x43: // enter a map: id, x, y, house owner, owner name, home name
				int map = in.readInt();
				int x = in.readInt();
				int y = in.readInt();
				int owner = in.readInt();
				String ownerName = in.readUTF();
				String homeName = in.readUTF();
				if (map >= 2 && map <= 5) {
					ActionHandler.visitedHouse = owner;
					ActionHandler.friendName = ownerName;
					ActionHandler.homeName = homeName;
				}
				MapCanvas s = ActionHandler.createScene(map, x, y);
				if (s == null) break;
				ActionHandler.currentScene = s;
				s.activate(0, false);
				break;
			case 0x44: // another player appeared (or became a friend): id, name, type, x, y, parts, friend
				int id = in.readInt();
				String name = in.readUTF();
				byte kind = in.readByte();
				int ax = in.readInt();
				int ay = in.readInt();
				Building other = ActionHandler.createBuilding(id, name, kind, readTiles(in), ax, ay);
				byte friend = in.readByte();
				if (other != null) other.friendStatus = friend;
				break;
			case 0x45: // another player walked: id, map, facing, x,y pairs
				int who = in.readInt();
				int onMap = in.readInt();
				byte facing = in.readByte();
				int[] path = new int[in.readInt()];
				for (int i = 0; i < path.length; i++) path[i] = in.readInt();
				ActionHandler.setBuildingPath(who, onMap, facing, path);
				break;
			case 0x46: // renamed
				ActionHandler.renameBuilding(in.readInt(), in.readUTF());
				break;
			case 0x47: // left the map
				ActionHandler.removeBuilding(in.readInt());
				break;
			case 0x48: // chat line of another player
				Building b = ActionHandler.findBuilding(in.readInt());
				if (b != null) b.say(in.readUTF());
				break;
			case 0x49: // interaction result: a, b, action, {result, power a, power b, status}, text
				int actorId = in.readInt();
				int targetId = in.readInt();
				byte action = in.readByte();
				int[] values = new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
				String[] texts = new String[] { in.readUTF() };
				if (scene != null) scene.onInteraction(actorId, targetId, action, values, texts);
				break;
			case 0x4A: // solo action of a player: id, action, status
				int actor = in.readInt();
				byte solo = in.readByte();
				int status = in.readInt();
				if (scene != null) scene.onSoloAction(actor, solo, new int[] { 0, 0, 0, status });
				break;
			case 0x4B: // map effect: effect id, seconds
				byte effect = in.readByte();
				if (scene != null) scene.startEffect(effect, in.readInt());
				break;
			case 0x4C: // a text to show; an empty one only ends the wait
				String text = in.readUTF();
				if (text.length() > 0) Dialogs.showMessage(text);
				else Dialogs.close();
				break;
			case 0x4D: // rooms of a map: map, count, players in each; the number typed goes out as 111
				in.readInt();
				StringBuffer sb = new StringBuffer(Strings.get("region"));
				int rooms = in.readInt();
				for (int i = 1; i <= rooms; i++) sb.append("\n").append(i).append(": ").append(in.readInt());
				Dialogs.showInput(sb.toString(), new Command(111, Strings.get("OK"), ActionHandler.handler), Dialogs.cancelCommand, 2);
				break;
			case 0x4E: // friends of a house owner: owner, count, {id, name}; picking one visits
				in.readInt();
				MenuItem[] items = new MenuItem[in.readInt()];
				for (int i = 0; i < items.length; i++) items[i] = new CommandMenuItem(new Command(in.readInt(), in.readUTF(), this));
				if (items.length == 0) Dialogs.showMessage(Strings.get("noFriend"));
				else ActionHandler.showMenu(ActionHandler.hero, items);
				break;
			case 0x4F: // furniture of the house shown: count, {key, x, y, placed, layer}
				for (int n = in.readInt(); n > 0; n--) {
					RoomItem item = new RoomItem(in.readUTF(), in.readInt(), in.readInt(), in.readBoolean(), in.readInt(), null);
					if (scene instanceof RoomEditScreen) ((RoomEditScreen)scene).addItem(item);
				}
				break;
			case 0x50: // a shop page: shop, total, count, {id, name, image, type, expiry, text, gender, 3 prices (0 = not taken)}
				int shop = in.readInt();
				int total = in.readInt();
				Vector cards = new Vector();
				for (int n = in.readInt(); n > 0; n--) {
					ShopItem c = new ShopItem();
					c.id = in.readInt();
					c.name = in.readUTF();
					c.imageId = in.readInt();
					c.type = in.readInt();
					c.expiry = in.readInt();
					c.expiryText = in.readUTF();
					c.gender = in.readByte();
					for (int k = 0; k < 3; k++) c.payable[k] = (c.prices[k] = in.readInt()) > 0;
					cards.addElement(c);
				}
				if (GameCanvas.current instanceof ShopScreen && ((ShopScreen)GameCanvas.current).shopId == shop)
					((ShopScreen)GameCanvas.current).loadItems(cards, total);
				break;
			case 0x51: // an inbox page: list, page, total, count, {text, id, asks}
				int list = in.readInt();
				int page = in.readInt();
				int all = in.readInt();
				String[] entries = new String[in.readInt()];
				int[] ids = new int[entries.length];
				boolean[] asks = new boolean[entries.length];
				for (int i = 0; i < entries.length; i++) {
					entries[i] = in.readUTF();
					ids[i] = in.readInt();
					asks[i] = in.readBoolean();
				}
				InboxScreen.showSection(list, page, all, entries, ids, asks);
				break;
			case 0x52: // new items in an inbox section
				InboxScreen.alerts[in.readByte()] = true;
				break;
			case 0x53: // a personal page tab: page, count, {name, id}
				byte tab = in.readByte();
				String[] names = new String[in.readInt()];
				int[] keys = new int[names.length];
				for (int i = 0; i < names.length; i++) {
					names[i] = in.readUTF();
					keys[i] = in.readInt();
				}
				Dialogs.showPage(tab, names, keys);
				break;
			case 0x54: // a player got on (vehicle id) or off (0) a vehicle; the own one ends the wait
				int rider = in.readInt();
				Building r = ActionHandler.findBuilding(rider);
				if (r != null) r.setRiding(r, null, in.readInt() != 0);
				if (rider == ActionHandler.hero.id) Dialogs.close();
				break;
			}
		} catch (IOException e) {
		}
	}

	/** A friend picked from the house-owner list: visit that friend's house. */
	public void handleCommand(Object args) {
		Dialogs.close();
		ActionHandler.selectedId = ((Command)((Object[])args)[0]).commandId;
		ActionHandler.visitSelected();
	}

	private static Tile[] readTiles(DataInputStream in) throws IOException {
		Tile[] tiles = new Tile[in.readInt()];
		for (int i = 0; i < tiles.length; i++) tiles[i] = new Tile(in.readInt());
		return tiles;
	}
}
