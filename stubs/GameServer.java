import java.io.*;
import java.net.*;
import java.util.*;

/**
 * GameServer STANDS IN FOR THE GAME SERVER, which is not part of this project. It keeps a small
 * in-memory world (players, who is on which map, stand-in players walking on map 1, houses and
 * their names, friends, diaries, room layouts) and computes every reply from that state and the
 * request. Start: java -cp target/classes GameServer 5555 (127.0.0.1), or GameServer.start(0)
 * from a test, which returns the bound port; GameServer.stop() ends it.
 *
 * Frames both ways: byte type, int length, length bytes; fields in DataOutput order.
 *
 * type dir name: body -> client side
 * 0x01 C>S login:        UTF name -> Requests.login
 * 0x02 C>S logout:       - -> Requests.logout
 * 0x03 C>S path:         int map, int id, byte facing, int n, n int (x,y pairs) -> Requests.sendPath
 * 0x04 C>S chat:         UTF text -> Requests.sendChat
 * 0x05 C>S action:       int target (-1 self), int action -> Requests.sendAction
 * 0x06 C>S go to map:    int map, int x, int y -> Requests.goToMap
 * 0x07 C>S game room:    int n (10 = farm) -> Requests.enterGameRoom
 * 0x08 C>S rooms of map: int map -> Requests.requestRooms
 * 0x09 C>S event:        int event (24 room, 56 own house, 62 invite player a[0] home), int n, n int -> Requests.sendEvent
 * 0x0A C>S home name:    UTF name -> Requests.setHomeName
 * 0x0B C>S visit house:  int player id -> Requests.requestVisit
 * 0x0C C>S friend req.:  int player id, UTF text -> Requests.sendFriendRequest
 * 0x0D C>S house info:   int house (= owner) id -> Requests.requestHouseInfo
 * 0x0E C>S owner friends: int owner id, int page -> Requests.requestOwnerFriends
 * 0x0F C>S buy house:    int level 2..4, int currency 0 mGold 1 rice 2 bean -> Requests.buyHouse
 * 0x10 C>S vehicles:     int n, n UTF vehicle id ("0" = none) -> Requests.sendTransport
 * 0x11 C>S diary:        int player id, int page -> Requests.requestDiary
 * 0x13 C>S room layout:  int n, n {UTF key, int x, int y, boolean placed} -> Requests.sendRoomLayout
 * 0x14 C>S shop page:    int shop, byte mode, int offset, int count -> Requests.requestItems
 * 0x15 C>S shop buy:     int shop, int item, byte qty (-1 one), byte currency -> Requests.sendBuy
 * 0x16 C>S list page:    int list, int page -> Requests.sendPageRequest
 * 0x17 C>S confirm:      int id (the asking player; minus the inviter for an invitation), boolean yes -> Requests.sendConfirm
 * 0x18 C>S farm friends: int owner, int page -> Requests.requestFarmFriends
 * 0x19 C>S phase image:  int plant id, byte table -> ActionSender.requestImage
 * 0x1A C>S icon:         int item id -> ActionSender.requestIcon
 * 0x1B C>S farm actions: int n, n {byte action, int plot, int item} -> ActionSender.sendPending
 * 0x1C C>S leave visit:  - -> ActionSender.leaveVisitedFarm
 * 0x1D C>S farm stock:   - -> ActionSender.requestInventory
 * 0x1E C>S ranking:      byte 90 level / 91 money -> ActionSender.requestRanking
 * 0x1F C>S friend page:  int offset, int count -> ActionSender.requestFriends
 * 0x20 C>S visit farm:   int friend id -> ActionSender.visitFarm
 * 0x21 C>S gift:         int item, int n, n int friend ids -> ActionSender.sendGift
 * 0x22 C>S farm buy:     int item, int qty -> ActionSender.buy
 * 0x23 C>S farm sell:    int item, int qty -> ActionSender.sell
 * 0x24 C>S buy mGold:    int amount (asks BillingService) -> Requests.buyGold
 * 0x25 C>S page list:    byte page (0 inventory, 1 vehicles, 2 stored furniture) -> Requests.requestPage
 * 0x26 C>S player info:  int player id -> Requests.requestInfo
 * 0x27 C>S guest book:   int house (= owner) id, int page -> Requests.requestGuestBook
 * 0x62 C>S social/store: bytes the screens build ({18,120}, {18,92}, {5,id}) -> Requests.send(98, ..), sendIdRequest
 * 0x63 C>S farm:         bytes the screens build ({1,94}, {1,93}, {3,req,0,100}) -> Requests.send(99, ..)
 * 0x00 --- lost:         made by the client's own reader when the connection breaks -> WorldHandler
 * 0x41 S>C logged in:    record: int id, UTF name, int level, exp, minExp, maxExp, energy, maxEnergy, gold, rice, bean, byte gender, int houseId, houseLevel, int n, n int parts -> WorldHandler
 * 0x42 S>C record:       same as 0x41 (money or levels changed) -> WorldHandler
 * 0x43 S>C map:          int map, int x, int y, int house owner, UTF owner name, UTF home name -> WorldHandler
 * 0x44 S>C actor in:     int id, UTF name, byte type, int x, int y, int n, n int parts, byte friend (2 = a friend) -> createBuilding
 * 0x45 S>C actor path:   int id, int map, byte facing, int n, n int -> setBuildingPath
 * 0x46 S>C actor name:   int id, UTF name -> renameBuilding
 * 0x47 S>C actor out:    int id -> removeBuilding
 * 0x48 S>C chat:         int id, UTF text -> Building.say
 * 0x49 S>C interaction:  int a, int b, byte action, int result, int powerA, int powerB, int status, UTF text -> onInteraction
 * 0x4A S>C solo action:  int id, byte action, int status -> onSoloAction
 * 0x4B S>C map effect:   byte effect (1 sparkle, 2 rain), int seconds -> startEffect
 * 0x4C S>C text:         UTF text ("" only ends the wait) -> Dialogs.showMessage
 * 0x4D S>C rooms:        int map, int n, n int players in room 1..n -> input -> command 111
 * 0x4E S>C owner friends: int owner, int n, n {int id, UTF name} -> menu -> requestVisit
 * 0x4F S>C furniture:    int n, n {UTF key, int x, int y, boolean placed, int layer} (house maps) -> RoomEditScreen.addItem
 * 0x50 S>C shop page:    int shop, int total, int n, n {int id, UTF name, int image, int type, int expiry, UTF expiry text, byte gender, int gold, int rice, int bean (0 = not taken)} -> ShopScreen.loadItems
 * 0x51 S>C inbox page:   int list (0 messages, 1 friend requests, 2 invitations), int page, int total, int n, n {UTF text, int id, boolean asks} -> InboxScreen.showSection
 * 0x52 S>C inbox alert:  byte list (new items there) -> InboxScreen.alerts
 * 0x53 S>C page list:    byte page, int n, n {UTF name, int id} -> Dialogs.showPage
 * 0x54 S>C vehicle:      int player id, int vehicle (0 = on foot) -> Building.setRiding
 * 0x60 S>C images:       10,1 int id, byte table, int len, png (reply to 0x19); 10,2 int id, int len, png (0x1A) -> PacketHandler
 * 0x62 S>C social/store: 5 (0x62 {5,id}); 7,1 (0x18) and 7,2 (0x1F) friends; 7,90|91 (0x1E); 15,120 (0x1D);
 *                        15,91 (0x21); 18,120 / 18,92 (0x62 {18,..}); 18,93 (0x23) -- fields as PacketHandler reads -> PacketHandler
 * 0x63 S>C farm:         0 (0x07 n=10, 0x1C, 0x20); 1,94 / 1,93 (0x63 {1,..}); 2 (0x1B); 3 (0x63 {3,..}); 4 (0x22)
 *                        -- fields as ContactSync's table says -> ContactSync
 */
public class GameServer {
	/** House prices by currency (0 mGold, 1 rice, 2 bean) for house levels 2..4 (Dialogs' arrays). */
	public static final int[][] PRICES = { { 100, 200, 300 }, { 5000, 10000, 20000 }, { 500, 1000, 2000 } };
	static final int CITY = 1, ROOMS = 5, SHOP_SIZE = 12;
	/** Shop kinds by the mode the shop screen asks with (20 furniture); each sells SHOP_SIZE items, id = mode * 1000 + i. */
	static final String[] KINDS = { "Món", "Tóc", "Thời trang", "Salon", "Mũ", "Giày", "Đồ dùng", "Văn phòng", "Xe" };

	public static class Player {
		public int id, level = 1, exp, minExp, maxExp = 100, energy = 50, maxEnergy = 50, gold = 50, rice = 30000,
				bean = 3000, gender, houseLevel = 1, power = 10, map, owner, room, x, y;
		public String name, homeName;
		/** The shop id of the vehicle ridden, 0 on foot. */
		public int vehicle;
		/** Worn parts (ids of the clothes and hair bought), the Tiles of the player's Building. */
		public int[] parts = new int[0];
		public List<Player> friends = new ArrayList<Player>();
		public List<Integer> requests = new ArrayList<Integer>(), invites = new ArrayList<Integer>();
		public Map<Integer, String> requestTexts = new HashMap<Integer, String>();
		/** Diary (own doings), inbox messages, guest book of the house (visits). */
		public List<String> diary = new ArrayList<String>(), messages = new ArrayList<String>(), guests = new ArrayList<String>();
		/** Furniture: key, x, y, placed, layer. */
		public List<Object[]> layout = new ArrayList<Object[]>();
		/** Bought shop items, farm inventory (seeds, fertilizer) and the store of produce: id to count. */
		public Map<Integer, Integer> bought = new HashMap<Integer, Integer>(), inventory = new TreeMap<Integer, Integer>(),
				produce = new TreeMap<Integer, Integer>();
		public List<Farms.Plot> plots = new ArrayList<Farms.Plot>();
		/** Whose farm the player is looking at; how often it stole and helped on other farms. */
		Player farm;
		public int stole, kindly;
		Conn conn;
		boolean bot, away;

		public boolean online() { return conn != null || bot; }
		void note(String s) { diary.add(0, s); }
	}

	static GameServer current;
	final Map<String, Player> byName = new HashMap<String, Player>();
	final Map<Integer, Player> byId = new HashMap<Integer, Player>();
	final List<Conn> conns = new ArrayList<Conn>();
	final Random random = new Random(7);
	ServerSocket socket;
	int nextId = 100, ticks;

	public static void main(String[] args) throws IOException {
		System.out.println("game server stand-in on 127.0.0.1:" + start(Integer.parseInt(args[0])));
	}

	/** Starts a fresh world on 127.0.0.1:port (0 = any free port) and returns the bound port. */
	public static synchronized int start(int port) throws IOException {
		stop();
		final GameServer g = new GameServer();
		g.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		String[] names = { "Lan", "Minh", "Hoa" };
		for (int i = 0; i < names.length; i++) {
			Player b = g.create(names[i], i + 1);
			b.bot = true;
			b.level = b.houseLevel = i + 1;
			b.power = 5 * b.level;
			b.x = 200 + 150 * i;
			b.y = 200 + 40 * i;
		}
		for (int i = 0; i < 3; i++) g.byId.get(i + 1).friends.add(g.byId.get((i + 1) % 3 + 1));
		current = g;
		new Thread("stand-in accept") {
			public void run() {
				try {
					while (true) new Conn(g, g.socket.accept()).start();
				} catch (IOException e) {
				}
			}
		}.start();
		Thread walk = new Thread("stand-in walkers") {
			public void run() {
				while (current == g) {
					try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
					synchronized (g) { g.walkBots(); Farms.tick(g); }
				}
			}
		};
		walk.setDaemon(true);
		walk.start();
		return g.socket.getLocalPort();
	}

	public static synchronized void stop() {
		GameServer g = current;
		if (g == null) return;
		current = null;
		try { g.socket.close(); } catch (IOException e) { }
		synchronized (g) {
			for (Conn c : new ArrayList<Conn>(g.conns)) c.close();
		}
	}

	/** The player with this name, or null (for tests). */
	public static Player player(String name) {
		GameServer g = current;
		if (g == null) return null;
		synchronized (g) { return g.byName.get(name); }
	}

	Player create(String name, int id) {
		Player p = new Player();
		p.id = id;
		p.name = name;
		p.homeName = "Nhà của " + name;
		p.map = CITY;
		p.layout.add(new Object[] { "Bàn", 96, 216, true, 0 });
		p.layout.add(new Object[] { "Ghế", 144, 216, true, 0 });
		p.layout.add(new Object[] { "Tranh", 192, 120, true, 1 });
		p.layout.add(new Object[] { "Tủ", 0, 0, false, 0 });
		Farms.start(p);
		byName.put(name, p);
		byId.put(id, p);
		return p;
	}

	/** Everyone else in the same place: the same map, house owner and room. */
	List<Player> near(Player p) {
		List<Player> l = new ArrayList<Player>();
		for (Player q : byId.values())
			if (q != p && q.online() && q.map == p.map && q.owner == p.owner && q.room == p.room) l.add(q);
		return l;
	}

	void toNear(Player p, Msg m) {
		for (Player q : near(p)) m.to(q);
	}

	/**
	 * Every 2 s each stand-in player walks an L-shaped path to a spot near it (about 2 s of
	 * walking). Every minute one of them goes away or comes back (shown as a new name), and the
	 * city gets 20 s of sparkles or rain, by turns.
	 */
	void walkBots() {
		if (++ticks % 30 == 0) {
			Player b = byId.get(ticks / 30 % 3 + 1);
			b.away = !b.away;
			toNear(b, new Msg(0x46).i(b.id).s(shown(b)));
			for (Player q : byId.values())
				if (q.conn != null && q.map == CITY && q.owner == 0 && q.room == 0) new Msg(0x4B).b(ticks / 30 % 2 + 1).i(20).to(q);
		}
		for (Player b : byId.values()) {
			if (!b.bot) continue;
			int nx = Math.max(150, Math.min(700, b.x + random.nextInt(181) - 90));
			int ny = Math.max(170, Math.min(370, b.y + random.nextInt(101) - 50));
			Msg m = new Msg(0x45).i(b.id).i(b.map).b(nx < b.x ? 0 : 1).i(6).i(b.x).i(b.y).i(nx).i(b.y).i(nx).i(ny);
			b.x = nx;
			b.y = ny;
			toNear(b, m);
		}
	}

	static Msg record(int type, Player p) {
		Msg m = new Msg(type).i(p.id).s(p.name).i(p.level).i(p.exp).i(p.minExp).i(p.maxExp).i(p.energy)
				.i(p.maxEnergy).i(p.gold).i(p.rice).i(p.bean).b(p.gender).i(p.id).i(p.houseLevel);
		return m.parts(p.parts);
	}

	static Msg text(String s) {
		return new Msg(0x4C).s(s);
	}

	void leave(Player p) {
		toNear(p, new Msg(0x47).i(p.id));
	}

	/** Moves p to a place and sends the map and who is there, both ways. */
	void enter(Player p, int map, int owner, int room, int x, int y) {
		leave(p);
		p.farm = null;
		p.map = map;
		p.owner = owner;
		p.room = room;
		p.x = x;
		p.y = y;
		Player o = byId.get(owner);
		new Msg(0x43).i(map).i(x).i(y).i(owner).s(o == null ? "" : o.name).s(o == null ? "" : o.homeName).to(p);
		for (Player q : near(p)) {
			actor(q, p).to(p);
			actor(p, q).to(q);
		}
		if (o != null) {
			Msg m = new Msg(0x4F).i(o.layout.size());
			for (Object[] r : o.layout) m.s((String)r[0]).i((Integer)r[1]).i((Integer)r[2]).z((Boolean)r[3]).i((Integer)r[4]);
			m.to(p);
		}
	}

	static String itemName(int id) {
		int m = id / 1000;
		return (m == 20 ? "Nội thất" : KINDS[m < KINDS.length ? m : 0]) + " " + (id % 1000 + 1);
	}

	/** Price of a shop item in currency 0 gold, 1 rice, 2 bean; 0 when the item is not sold for it. */
	static int price(int id, int cur) {
		int i = id % 1000;
		return cur == 0 ? 5 + i : cur == 1 ? (i % 2 == 0 ? 1000 * (i + 1) : 0) : (i % 3 != 1 ? 100 * (i + 1) : 0);
	}

	static String shown(Player p) {
		return p.away ? p.name + " (vắng)" : p.name;
	}

	/** p as the player `to` sees it. */
	static Msg actor(Player p, Player to) {
		return new Msg(0x44).i(p.id).s(shown(p)).b(0).i(p.x).i(p.y).parts(p.parts).b(to.friends.contains(p) ? 2 : 0);
	}

	void goHouse(Player p, Player owner) {
		enter(p, owner.houseLevel + 1, owner.id, 0, 216, 270);
		if (owner != p) owner.guests.add(0, p.name + " đã ghé thăm nhà");
	}

	/** A message into p's inbox (section 0), with an alert when p is online. */
	static void mail(Player p, String s) {
		p.messages.add(0, s);
		new Msg(0x52).b(0).to(p);
	}

	/** The player with this id, or null after telling p there is none. */
	Player find(Player p, int id) {
		Player t = byId.get(id);
		if (t == null) text("Không tìm thấy người chơi").to(p);
		return t;
	}

	void befriend(Player a, Player b) {
		if (!a.friends.contains(b)) a.friends.add(b);
		if (!b.friends.contains(a)) b.friends.add(a);
		if (near(a).contains(b)) {
			actor(b, a).to(a);
			actor(a, b).to(b);
		}
		a.note("Kết bạn với " + b.name);
		b.note("Kết bạn với " + a.name);
	}

	/** One request of a logged-in player (login itself is handled by Conn). */
	void handle(Conn c, Player p, int type, DataInputStream in) throws IOException {
		switch (type) {
		case 0x02:
			leave(p);
			p.conn = null;
			c.player = null;
			c.close();
			break;
		case 0x03: {
			int map = in.readInt(), id = in.readInt(), facing = in.readByte(), n = in.readInt();
			if (map != p.map || id != p.id || n < 2 || n % 2 != 0) break;
			Msg m = new Msg(0x45).i(id).i(map).b(facing).i(n);
			for (int i = 0; i < n; i++) {
				int v = in.readInt();
				m.i(v);
				if (i == n - 2) p.x = v;
				if (i == n - 1) p.y = v;
			}
			toNear(p, m);
			break;
		}
		case 0x04:
			toNear(p, new Msg(0x48).i(p.id).s(in.readUTF()));
			break;
		case 0x05: {
			int target = in.readInt(), action = in.readInt();
			if (target == -1) {
				toNear(p, new Msg(0x4A).i(p.id).b(action).i(0));
				break;
			}
			Player t = byId.get(target);
			if (t == null || !near(p).contains(t)) {
				text("Người chơi đã rời đi").to(p);
				break;
			}
			int result = action != 5 ? 0 : p.power < t.power ? -1 : p.power > t.power ? 1 : 0;
			Msg m = new Msg(0x49).i(p.id).i(t.id).b(action).i(result).i(p.power).i(t.power).i(0);
			if (action == 50 && t.energy > 0) {
				t.energy--;
				record(0x42, t).to(t);
				m.s("-1");
			} else m.s("");
			m.to(p);
			toNear(p, m);
			p.power += result * Math.abs(t.power);
			break;
		}
		case 0x06: {
			int map = in.readInt(), x = in.readInt(), y = in.readInt();
			if (map == 1 || map == 6 || map == 10 || map == 11) enter(p, map, 0, 0, x, y);
			else text("Không đến được bản đồ " + map).to(p);
			break;
		}
		case 0x07: {
			int n = in.readInt();
			if (n == 10) Farms.show(p, p);
			else text("Phòng chơi số " + n + " chưa mở").to(p);
			break;
		}
		case 0x08: {
			int map = in.readInt();
			Msg m = new Msg(0x4D).i(map).i(ROOMS);
			for (int r = 1; r <= ROOMS; r++) {
				int count = 0;
				for (Player q : byId.values()) if (q.online() && q.map == map && q.owner == 0 && q.room == r) count++;
				m.i(count);
			}
			m.to(p);
			break;
		}
		case 0x09: {
			int ev = in.readInt();
			int[] a = new int[in.readInt()];
			for (int i = 0; i < a.length; i++) a[i] = in.readInt();
			if (ev == 24 && a.length == 4 && a[0] == p.map && p.owner == 0 && a[1] >= 1 && a[1] <= ROOMS)
				enter(p, p.map, 0, a[1], a[2], a[3]);
			else if (ev == 24)
				text("Số phòng phải từ 1 đến " + ROOMS).to(p);
			else if (ev == 56)
				goHouse(p, p);
			else if (ev == 62 && a.length == 1) {
				Player t = find(p, a[0]);
				if (t == null || t == p) break;
				if (!t.invites.contains(p.id)) t.invites.add(p.id);
				new Msg(0x52).b(2).to(t);
				text("Đã mời " + t.name + " về nhà").to(p);
			}
			break;
		}
		case 0x0A: {
			String name = in.readUTF().trim();
			if (name.length() == 0 || name.length() > 25) text("Tên nhà dài từ 1 đến 25 ký tự").to(p);
			else {
				p.homeName = name;
				enter(p, p.map, p.owner, p.room, p.x, p.y); // the place again, with the new name
			}
			break;
		}
		case 0x0B: {
			Player t = find(p, in.readInt());
			if (t != null) goHouse(p, t);
			break;
		}
		case 0x0C: {
			int id = in.readInt();
			String says = in.readUTF();
			Player t = find(p, id == p.id ? 0 : id);
			if (t == null) break;
			if (p.friends.contains(t)) text(t.name + " đã là bạn của bạn").to(p);
			else if (t.bot) {
				befriend(p, t);
				text(t.name + " đã đồng ý kết bạn").to(p);
			} else {
				if (!t.requests.contains(p.id)) t.requests.add(p.id);
				t.requestTexts.put(p.id, says);
				new Msg(0x52).b(1).to(t);
				text("Đã gửi lời mời kết bạn tới " + t.name).to(p);
			}
			break;
		}
		case 0x0D:
		case 0x26: {
			Player t = find(p, in.readInt());
			if (t == null) break;
			if (type == 0x0D) text(t.homeName + "\nChủ nhà: " + t.name + "\nNhà cấp " + t.houseLevel + "\nĐồ đạc: "
					+ t.layout.size() + "\nLượt khách: " + t.guests.size()).to(p);
			else text(t.name + "\nCấp: " + t.level + "\nBạn bè: " + t.friends.size() + "\nSức mạnh: " + t.power
					+ (t.friends.contains(p) ? "\n(bạn của bạn)" : "")).to(p);
			break;
		}
		case 0x0E: {
			Player t = find(p, in.readInt());
			int page = in.readInt();
			if (t == null) break;
			List<Player> l = t.friends.subList(Math.min(page * 10, t.friends.size()), Math.min(page * 10 + 10, t.friends.size()));
			Msg m = new Msg(0x4E).i(t.id).i(l.size());
			for (Player f : l) m.i(f.id).s(f.name);
			m.to(p);
			break;
		}
		case 0x0F: {
			int level = in.readInt(), cur = in.readInt();
			if (level < 2 || level > 4 || cur < 0 || cur > 2) text("Yêu cầu không hợp lệ").to(p);
			else if (p.houseLevel >= level) text("Bạn đã có nhà này").to(p);
			else if (pay(p, cur, PRICES[cur][level - 2])) {
				p.houseLevel = level;
				p.note("Mua nhà cấp " + level);
				record(0x42, p).to(p);
				goHouse(p, p);
			} else text("Không đủ tiền").to(p);
			break;
		}
		case 0x10: {
			int v = in.readInt() > 0 ? Integer.parseInt(in.readUTF()) : 0;
			if (v != 0 && !p.bought.containsKey(v)) text("Bạn không có xe này").to(p);
			else {
				p.vehicle = v;
				Msg m = new Msg(0x54).i(p.id).i(v);
				m.to(p);
				toNear(p, m);
			}
			break;
		}
		case 0x25: {
			int page = in.readByte();
			List<Object[]> l = new ArrayList<Object[]>();
			for (Map.Entry<Integer, Integer> e : p.bought.entrySet())
				if ((e.getKey() / 1000 == 8) == (page == 1) && page < 2) l.add(new Object[] { itemName(e.getKey()) + " x" + e.getValue(), e.getKey() });
			for (int i = 0; page == 2 && i < p.layout.size(); i++)
				if (!(Boolean)p.layout.get(i)[3]) l.add(new Object[] { p.layout.get(i)[0], i });
			Msg m = new Msg(0x53).b(page).i(l.size());
			for (Object[] r : l) m.s((String)r[0]).i((Integer)r[1]);
			m.to(p);
			break;
		}
		case 0x11:
		case 0x27: {
			Player t = find(p, in.readInt());
			int page = in.readInt();
			if (t == null) break;
			List<String> l = type == 0x11 ? t.diary : t.guests;
			StringBuilder sb = new StringBuilder((type == 0x11 ? "Nhật ký " : "Khách của ") + t.name);
			for (int i = page * 5; i < Math.min(page * 5 + 5, l.size()); i++) sb.append('\n').append(l.get(i));
			if (l.isEmpty()) sb.append("\n(trống)");
			text(sb.toString()).to(p);
			break;
		}
		case 0x13: {
			for (int n = in.readInt(); n > 0; n--) {
				String key = in.readUTF();
				int x = in.readInt(), y = in.readInt();
				boolean placed = in.readBoolean();
				for (Object[] r : p.layout) if (r[0].equals(key)) { r[1] = x; r[2] = y; r[3] = placed; }
			}
			text("").to(p);
			break;
		}
		case 0x14: {
			int shop = in.readInt(), mode = in.readByte(), off = Math.max(0, in.readInt()), count = in.readInt();
			int n = Math.max(0, Math.min(count, SHOP_SIZE - off));
			Msg m = new Msg(0x50).i(shop).i(SHOP_SIZE).i(n);
			for (int i = off; i < off + n; i++) {
				int id = mode * 1000 + i, kind = mode == 8 ? 22 : mode == 7 ? 30 : 0;
				m.i(id).s(itemName(id)).i(i).i(kind).i(30).s(kind == 0 ? "30 ngày" : "30%").b(mode == 2 ? i % 3 - 1 : -1);
				m.i(price(id, 0)).i(price(id, 1)).i(price(id, 2));
			}
			m.to(p);
			break;
		}
		case 0x15: {
			in.readInt();
			int id = in.readInt(), qty = in.readByte(), cur = in.readByte();
			if (qty == -1) qty = 1;
			int mode = id / 1000, each = cur >= 0 && cur <= 2 ? price(id, cur) : 0;
			if (id < 0 || id % 1000 >= SHOP_SIZE || qty < 1 || each == 0) text("Không mua được món này").to(p);
			else if (!pay(p, cur, each * qty)) text("Không đủ tiền").to(p);
			else {
				for (int k = 0; k < qty; k++) {
					if (mode == 20) p.layout.add(new Object[] { itemName(id) + " #" + p.layout.size(), 0, 0, false, 0 });
					else Farms.addTo(p.bought, id, 1);
				}
				// Clothes (2) and hair (1) are worn at once: parts are {clothes, hair}.
				if (mode == 1 || mode == 2) {
					if (p.parts.length == 0) p.parts = new int[] { 0, 0 };
					p.parts[2 - mode] = id;
				}
				record(0x42, p).to(p);
				text("Đã mua " + qty + " " + itemName(id)).to(p);
			}
			break;
		}
		case 0x17: {
			int id = in.readInt();
			Player t = byId.get(Math.abs(id));
			boolean yes = in.readBoolean();
			if (id < 0 && t != null && p.invites.remove((Integer)t.id)) {
				mail(t, p.name + (yes ? " đã nhận lời mời về nhà" : " đã từ chối lời mời về nhà"));
				if (yes) goHouse(p, t);
				else inboxPage(p, 2, 0);
				break;
			}
			int at = t == null ? -1 : p.requests.indexOf(t.id);
			if (t == null || !p.requests.remove((Integer)t.id)) break;
			if (yes) befriend(p, t);
			mail(t, p.name + (yes ? " đã đồng ý kết bạn" : " đã từ chối kết bạn"));
			// The page the answered request was on, so the open inbox drops it.
			inboxPage(p, 1, at / 5);
			break;
		}
		case 0x16:
			inboxPage(p, in.readInt(), Math.max(0, in.readInt()));
			break;
		case 0x24: {
			int amount = in.readInt();
			if (amount > 0 && BillingService.charge(p.name, amount)) {
				p.gold += amount;
				record(0x42, p).to(p);
			} else text("Giao dịch chưa được thanh toán").to(p);
			break;
		}
		default:
			Farms.handle(this, p, type, in);
		}
	}

	/** Sends page `page` of p's inbox section list (0 messages, 1 friend requests), 5 entries a page. */
	void inboxPage(Player p, int list, int page) {
		List<Object[]> all = new ArrayList<Object[]>();
		for (int i = 0; list == 0 && i < p.messages.size(); i++) all.add(new Object[] { p.messages.get(i), i, false });
		for (int i = 0; list == 1 && i < p.requests.size(); i++) {
			Player q = byId.get(p.requests.get(i));
			all.add(new Object[] { q.name + " muốn kết bạn: " + p.requestTexts.get(q.id), q.id, true });
		}
		for (int i = 0; list == 2 && i < p.invites.size(); i++) {
			Player q = byId.get(p.invites.get(i));
			all.add(new Object[] { q.name + " mời bạn về nhà", -q.id, true });
		}
		List<Object[]> l = all.subList(Math.min(page * 5, all.size()), Math.min(page * 5 + 5, all.size()));
		Msg m = new Msg(0x51).i(list).i(page).i(all.size()).i(l.size());
		for (Object[] r : l) m.s((String)r[0]).i((Integer)r[1]).z((Boolean)r[2]);
		m.to(p);
	}

	/** Takes a price in currency 0 gold (mGold), 1 rice, 2 bean; false when it is not enough. */
	static boolean pay(Player p, int cur, long price) {
		int have = cur == 0 ? p.gold : cur == 1 ? p.rice : p.bean;
		if (have < price) return false;
		if (cur == 0) p.gold -= price;
		else if (cur == 1) p.rice -= price;
		else p.bean -= price;
		return true;
	}

	void login(Conn c, String name) {
		name = name.trim();
		if (name.length() == 0) {
			text("Tên không được để trống").to(c);
			return;
		}
		Player p = byName.get(name);
		if (p != null && p.bot) {
			text("Tên này đã có người dùng").to(c);
			return;
		}
		if (p == null) p = create(name, nextId++);
		if (p.conn != null && p.conn != c) {
			leave(p);
			p.conn.player = null;
			p.conn.close();
		}
		p.conn = c;
		c.player = p;
		record(0x41, p).to(p);
		p.map = 0; // nowhere yet, so nobody is told that p left
		enter(p, CITY, 0, 0, 114, 156);
	}

	/** One client connection; its requests are applied one at a time under the world's lock. */
	static class Conn extends Thread {
		final GameServer g;
		final Socket s;
		DataOutputStream out;
		Player player;

		Conn(GameServer g, Socket s) throws IOException {
			this.g = g;
			this.s = s;
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			setDaemon(true);
			synchronized (g) { g.conns.add(this); }
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				while (true) {
					int type = in.readUnsignedByte();
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
					synchronized (g) {
						if (type == 0x01) g.login(this, b.readUTF());
						else if (player != null) g.handle(this, player, type, b);
					}
				}
			} catch (IOException e) {
			} finally {
				synchronized (g) {
					if (player != null) {
						g.leave(player);
						player.conn = null;
						player = null;
					}
				}
				close();
			}
		}

		synchronized void send(byte[] frame) {
			try {
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			synchronized (g) { g.conns.remove(this); }
			try { s.close(); } catch (IOException e) { }
		}
	}

	/** A reply being written: typed fields, then sent as one frame. */
	static class Msg {
		final int type;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(buf);

		Msg(int type) { this.type = type; }

		Msg i(int v) { try { d.writeInt(v); } catch (IOException e) { } return this; }
		Msg b(int v) { try { d.writeByte(v); } catch (IOException e) { } return this; }
		Msg z(boolean v) { try { d.writeBoolean(v); } catch (IOException e) { } return this; }
		Msg l(long v) { try { d.writeLong(v); } catch (IOException e) { } return this; }
		Msg s(String v) { try { d.writeUTF(v); } catch (IOException e) { } return this; }
		Msg bytes(byte[] v) { i(v.length); buf.write(v, 0, v.length); return this; }

		Msg parts(int[] v) {
			i(v.length);
			for (int x : v) i(x);
			return this;
		}

		void to(Player p) {
			if (p.conn != null) to(p.conn);
		}

		void to(Conn c) {
			byte[] body = buf.toByteArray();
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(f);
			try {
				o.writeByte(type);
				o.writeInt(body.length);
				o.write(body);
			} catch (IOException e) {
			}
			c.send(f.toByteArray());
		}
	}
}
