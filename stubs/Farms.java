/*
 * Farm state lives on each GameServer.Player as its plots, inventory and produce maps. A plot's
 * growth is not stored: phase() works it out from the wall-clock time since planting, and the
 * first time a plot reaches phase 3 it adds one weed and one worm. handle and actions read a
 * request, change that state and answer with GameServer.Msg frames. tick runs every 2 s on the
 * walker thread under the world lock. It resends each plot whose phase differs from the value
 * writePlot last stored in shown.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * The farm part of the game server stand-in (message types are in GameServer's table): plots with
 * timed growth, weeds and worms, harvest, stealing, land, the farm shop, the store of produce,
 * the inventory, gifts, rankings and the pictures the client fetches.
 */
class Farms {
	/** Farm catalogue: id, name, kind (1 seed, 2 tree, 3 fertilizer), price, level, sell price of one harvested piece, harvests, output, grow minutes. */
	static final Object[][] ITEMS = {
		{ 101, "Cà chua", 1, 5, 1, 2, 1, 10, 2 }, { 102, "Ngô", 1, 8, 1, 3, 1, 12, 4 },
		{ 103, "Cà rốt", 1, 12, 2, 4, 1, 15, 6 }, { 104, "Dưa hấu", 1, 20, 3, 8, 1, 10, 10 },
		{ 201, "Cây cam", 2, 30, 1, 5, 3, 20, 15 }, { 202, "Cây táo", 2, 40, 2, 6, 3, 25, 20 },
		{ 301, "Phân bón", 3, 3, 1, 0, 0, 0, 0 }, { 302, "Phân hữu cơ", 3, 6, 2, 0, 0, 0, 0 } };
	static final int MAX_PLOTS = 48;

	static class Plot {
		int crop, plant, weeds, worms, weedsT, wormsT, overlay, stolen, stolenFrom, harvests, shown;
		long planted;
		boolean pests;
	}

	static Object[] item(int id) {
		for (Object[] r : ITEMS) if ((Integer)r[0] == id) return r;
		return null;
	}

	static int f(int id, int field) {
		Object[] r = item(Math.abs(id));
		return r == null ? 0 : (Integer)r[field];
	}

	static long total(Plot p) {
		return Math.max(1, f(p.plant, 8)) * 60000L;
	}

	/** 0 empty or withered, 1..4 growing, 5 ripe; weeds and a worm come once at phase 3. */
	static int phase(Plot p) {
		if (p.plant <= 0) return 0;
		long e = System.currentTimeMillis() - p.planted;
		int ph = e >= total(p) ? 5 : 1 + (int)(e * 4 / total(p));
		if (ph >= 3 && !p.pests) {
			p.pests = true;
			p.weeds++;
			p.worms++;
		}
		return ph;
	}

	static int output(Plot p) {
		return Math.max(0, f(p.plant, 7) - p.stolen - p.weeds - p.worms);
	}

	static void plant(Plot p, int id) {
		p.plant = id;
		p.planted = System.currentTimeMillis();
		p.weeds = p.worms = p.weedsT = p.wormsT = p.overlay = p.stolen = p.stolenFrom = 0;
		p.pests = false;
		p.harvests = f(id, 6);
	}

	static void writePlot(GameServer.Msg m, Plot p) {
		int ph = p.shown = phase(p);
		long e = System.currentTimeMillis() - p.planted, t = total(p);
		int left = ph >= 1 && ph <= 4 ? (int)((ph * t / 4 - e + 999) / 1000) : 0;
		m.i(p.crop).i(p.plant).i(ph).i(p.weeds).i(p.worms).i(p.weedsT).i(p.wormsT).i(p.overlay).i(p.stolen)
				.i(p.stolenFrom).i(ph == 5 ? output(p) : 0).i(f(p.plant, 6) - p.harvests).i(p.plant > 0 ? (int)Math.min(100, e * 100 / t) : 0)
				.i(Math.max(0, 100 - 15 * (p.weeds + p.worms))).i(left);
	}

	/** Sends each plot whose phase moved on since it was last sent to the players who have its farm open (0x63 / 2, no bubble). */
	static void tick(GameServer g) {
		for (GameServer.Player o : g.byId.values())
			for (Plot t : o.plots) {
				if (phase(t) == t.shown) continue;
				GameServer.Msg m = new GameServer.Msg(0x63).b(2).i(1);
				writePlot(m, t);
				m.s("");
				for (GameServer.Player q : g.byId.values()) if (q.farm == o) m.to(q);
			}
	}

	/** A new player's farm: six plots, one with tomatoes, and a few things to use. */
	static void start(GameServer.Player p) {
		for (int i = 0; i < 6; i++) {
			Plot t = new Plot();
			t.crop = p.id * 100 + i + 1;
			p.plots.add(t);
		}
		plant(p.plots.get(0), 101);
		p.inventory.put(101, 2);
		p.inventory.put(301, 1);
	}

	/** Sends the farm of owner to p (0x63 / 0) and makes it the farm p acts on. */
	static void show(GameServer.Player p, GameServer.Player owner) {
		p.farm = owner;
		GameServer.Msg m = new GameServer.Msg(0x63).b(0).z(owner == p).i(owner.id).s(owner.name).i(owner.level).i(owner.plots.size());
		for (Plot t : owner.plots) writePlot(m, t);
		m.to(p);
	}

	static GameServer.Msg social(int... subs) {
		GameServer.Msg m = new GameServer.Msg(0x62);
		for (int s : subs) m.b(s);
		return m;
	}

	static void addTo(Map<Integer, Integer> map, int id, int n) {
		int now = (map.containsKey(id) ? map.get(id) : 0) + n;
		if (now > 0) map.put(id, now);
		else map.remove(id);
	}

	static GameServer.Msg friendList(int kind, List<GameServer.Player> l) {
		GameServer.Msg m = social(7, kind).i(l.size());
		for (GameServer.Player f : l) m.i(f.id).s(f.name).i(f.level).z(f.online());
		return m;
	}

	static void gain(GameServer.Player p, int exp) {
		p.exp += exp;
		while (p.exp >= p.maxExp) {
			p.level++;
			p.minExp = p.maxExp;
			p.maxExp *= 2;
		}
	}

	/** A farm request (types 0x18..0x23, 0x62, 0x63); other types are ignored. */
	static void handle(GameServer g, GameServer.Player p, int type, DataInputStream in) throws IOException {
		switch (type) {
		case 0x18: {
			GameServer.Player o = g.byId.get(in.readInt());
			int page = in.readInt();
			List<GameServer.Player> l = o == null ? new ArrayList<GameServer.Player>() : o.friends;
			friendList(1, l.subList(Math.min(page * 10, l.size()), Math.min(page * 10 + 10, l.size()))).to(p);
			return;
		}
		case 0x19: {
			int id = in.readInt(), table = in.readByte();
			new GameServer.Msg(0x60).b(10).b(1).i(id).b(table).bytes(png(24, 8 + 4 * table, id * 40 + table * 30)).to(p);
			return;
		}
		case 0x1A: {
			int id = in.readInt();
			new GameServer.Msg(0x60).b(10).b(2).i(id).bytes(png(16, 16, id * 70)).to(p);
			return;
		}
		case 0x1B:
			actions(g, p, in);
			return;
		case 0x1C:
			show(p, p);
			return;
		case 0x1D: {
			GameServer.Msg m = social(15, 120).i(p.inventory.size());
			for (Map.Entry<Integer, Integer> e : p.inventory.entrySet())
				m.i(e.getKey()).s((String)item(e.getKey())[1]).b(f(e.getKey(), 2)).i(e.getValue());
			m.to(p);
			return;
		}
		case 0x1E: {
			boolean money = in.readByte() == 91;
			List<GameServer.Player> l = new ArrayList<GameServer.Player>(g.byId.values());
			Collections.sort(l, (a, b) -> money ? b.gold - a.gold : b.exp - a.exp);
			GameServer.Msg m = social(7, money ? 91 : 90).i(Math.min(10, l.size()));
			for (int i = 0; i < Math.min(10, l.size()); i++) {
				GameServer.Player q = l.get(i);
				m.i(q.id).s(q.name).l(money ? q.gold : q.exp).i(i + 1).i(q.level);
			}
			m.to(p);
			return;
		}
		case 0x1F: {
			int off = Math.max(0, in.readInt()), n = in.readInt();
			friendList(2, p.friends.subList(Math.min(off, p.friends.size()), Math.min(off + Math.max(0, n), p.friends.size()))).to(p);
			return;
		}
		case 0x20: {
			GameServer.Player o = g.find(p, in.readInt());
			if (o != null) show(p, o);
			return;
		}
		case 0x21: {
			int id = in.readInt(), n = in.readInt();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < n; i++) {
				GameServer.Player q = g.byId.get(in.readInt());
				Integer have = p.inventory.get(id);
				if (q == null || have == null || !p.friends.contains(q)) continue;
				addTo(p.inventory, id, -1);
				addTo(q.inventory, id, 1);
				GameServer.mail(q, p.name + " tặng " + item(id)[1]);
				sb.append(sb.length() == 0 ? "" : ", ").append(q.name);
			}
			social(15, 91).s(sb.length() == 0 ? "Không tặng được quà" : "Đã tặng quà cho " + sb).to(p);
			return;
		}
		case 0x22: {
			int id = in.readInt(), qty = in.readInt();
			Object[] r = item(id);
			String text;
			if (r == null || qty < 1) text = "Không mua được";
			else if (p.level < (Integer)r[4]) text = "Cấp chưa đủ";
			else if (!GameServer.pay(p, 0, (long)(Integer)r[3] * qty)) text = "Không đủ tiền";
			else {
				addTo(p.inventory, id, qty);
				text = "Đã mua " + qty + " " + r[1];
			}
			new GameServer.Msg(0x63).b(4).s(text).i(p.gold).to(p);
			GameServer.record(0x42, p).to(p);
			return;
		}
		case 0x23: {
			int id = in.readInt(), qty = in.readInt();
			Integer have = p.produce.get(id);
			if (have != null && qty >= 1 && qty <= have) {
				addTo(p.produce, id, -qty);
				p.gold += qty * f(id, 5);
				social(18, 93).i(id).i(qty).i(p.gold).to(p);
				GameServer.record(0x42, p).to(p);
			} else GameServer.text("Không đủ hàng để bán").to(p);
			return;
		}
		case 0x62: {
			int sub = in.readByte(), what = sub == 18 ? in.readByte() : 0;
			if (sub == 5) {
				GameServer.Player o = g.byId.get(in.readInt());
				if (o != null) social(5).i(o.id).s(o.name).i(o.stole).i(o.kindly).i(o.level).to(p);
			} else if (what == 120) {
				GameServer.Msg m = social(18, 120).i(p.produce.size());
				for (Map.Entry<Integer, Integer> e : p.produce.entrySet())
					m.i(e.getKey()).s((String)item(e.getKey())[1]).i(e.getValue()).i(f(e.getKey(), 5));
				m.to(p);
			} else if (what == 92) {
				for (Map.Entry<Integer, Integer> e : p.produce.entrySet()) p.gold += e.getValue() * f(e.getKey(), 5);
				p.produce.clear();
				social(18, 92).i(p.gold).to(p);
				GameServer.record(0x42, p).to(p);
			}
			return;
		}
		case 0x63: {
			int sub = in.readByte(), what = in.readByte();
			int n = p.plots.size(), price = 20 * (n - 5), level = Math.max(1, n - 5);
			if (sub == 1 && what == 94) new GameServer.Msg(0x63).b(1).b(94).i(price).i(level).to(p);
			else if (sub == 1 && what == 93) {
				boolean ok = n < MAX_PLOTS && p.level >= level && GameServer.pay(p, 1, price);
				Plot t = new Plot();
				t.crop = p.id * 100 + n + 1;
				if (ok) p.plots.add(t);
				new GameServer.Msg(0x63).b(1).b(93).i(ok ? t.crop : 0).to(p);
				GameServer.record(0x42, p).to(p);
			} else if (sub == 3) {
				int kind = what == 123 ? 3 : what == 121 ? 1 : 2;
				List<Object[]> l = new ArrayList<Object[]>();
				for (Object[] r : ITEMS) if ((Integer)r[2] == kind) l.add(r);
				GameServer.Msg m = new GameServer.Msg(0x63).b(3).b(what).i(l.size());
				for (Object[] r : l) {
					int min = (Integer)r[8];
					m.i((Integer)r[0]).s((String)r[1]).i((Integer)r[3]).i((Integer)r[4]).i((Integer)r[5]).i((Integer)r[3])
							.i((Integer)r[6]).i((Integer)r[7]).i(min / 1440).i(min / 60 % 24).i(min % 60)
							.s(kind == 3 ? "Cây lớn nhanh hơn" : "Thu hoạch " + r[6] + " lần");
				}
				m.to(p);
			}
			return;
		}
		}
	}

	/** Applies queued tile actions (codes 84..94) to the farm p looks at and sends the plots back with a bubble text each. */
	static void actions(GameServer g, GameServer.Player p, DataInputStream in) throws IOException {
		GameServer.Player o = p.farm == null ? p : p.farm;
		boolean home = o == p;
		GameServer.Msg m = new GameServer.Msg(0x63).b(2);
		List<Plot> done = new ArrayList<Plot>();
		List<String> texts = new ArrayList<String>();
		for (int n = in.readInt(); n > 0; n--) {
			int action = in.readByte(), crop = in.readInt(), itemId = in.readInt();
			Plot t = null;
			for (Plot x : o.plots) if (x.crop == crop) t = x;
			if (t == null) continue;
			int ph = phase(t), kind = f(itemId, 2);
			Integer has = p.inventory.get(itemId);
			String text = "";
			if (action == 84 && home && has != null && kind == 3 && t.plant > 0 && t.overlay == 0 && ph < 5) {
				addTo(p.inventory, itemId, -1);
				t.overlay = 1;
				t.planted -= total(t) / 4;
				text = "Bón phân";
			} else if (action == 85 && home && has != null && (kind == 1 || kind == 2) && t.plant == 0) {
				addTo(p.inventory, itemId, -1);
				plant(t, itemId);
				text = "Gieo hạt";
			} else if (action == 87 && !home && ph == 5 && t.stolenFrom == 0 && output(t) > 1) {
				t.stolen++;
				t.stolenFrom = 1;
				addTo(p.produce, t.plant, 1);
				p.stole++;
				o.note(p.name + " hái trộm " + item(t.plant)[1]);
				text = "+1";
			} else if (action == 88 && home && ph == 5) {
				int got = output(t);
				addTo(p.produce, t.plant, got);
				gain(p, got);
				t.overlay = 0;
				if (--t.harvests > 0) {
					int id = t.plant, left = t.harvests;
					plant(t, id);
					t.harvests = left;
					t.planted -= total(t) / 2;
				} else t.plant = -t.plant;
				text = "+" + got;
			} else if (action == 89 && t.worms > 0 && (home || t.wormsT <= 0)) {
				t.worms = 0;
				if (!home) p.kindly++;
				text = "Bắt sâu";
			} else if (action == 90 && !home && t.plant > 0 && ph != 5 && t.wormsT < 3 && t.worms < 3) {
				t.worms++;
				t.wormsT++;
				text = "Thả sâu";
			} else if (action == 91 && t.weeds > 0 && (home || t.weedsT == 0)) {
				t.weeds = 0;
				if (!home) p.kindly++;
				text = "Nhổ cỏ";
			} else if (action == 92 && !home && ph >= 3 && ph <= 4 && t.weedsT < 3 && t.weeds < 3) {
				t.weeds++;
				t.weedsT++;
				text = "Thả cỏ";
			} else if (action == 93 && home && t.plant != 0) {
				plant(t, 0);
				text = "Dọn cây";
			} else if (action == 94 && t.plant > 0 && ph < 5 && t.overlay == 0) {
				t.overlay = 1;
				t.planted -= total(t) / 8;
				if (!home) p.kindly++;
				text = "Tưới nước";
			}
			done.add(t);
			texts.add(text);
		}
		m.i(done.size());
		for (int i = 0; i < done.size(); i++) {
			writePlot(m, done.get(i));
			m.s(texts.get(i));
		}
		m.to(p);
		GameServer.record(0x42, p).to(p);
	}

	/** A plain one-colour PNG (the pictures of the game are not part of this project). */
	static byte[] png(int w, int h, int seed) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = 0x30a030 + ((seed * 2654435) & 0x4f4f4f);
		for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try { ImageIO.write(img, "png", out); } catch (IOException e) { }
		return out.toByteArray();
	}
}
