import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads every farm message (type 0x63). The first byte of the body picks the reply. int is 4
 * bytes big-endian, UTF is DataInput's. A plot is its plotId followed by 14 ints:
 * plantId, phase, weedCount, wormCount, weedsTreated, wormsTreated, overlay, stolenCount,
 * stolenFromCount, outputCount, harvestCount, growthPercent, healthPercent, timeLeft (seconds).
 *
 * <pre>
 * bytes       then                                       reply to
 * 0           boolean home, int owner id, UTF owner      Requests.enterGameRoom(10), ActionSender.visitFarm
 *             name, int owner level, int n, n plots
 * 1, 94       int price, int level required              Requests.send(99, {1, 94})
 * 1, 93       int plotId of the new plot, 0 = refused    Requests.send(99, {1, 93})
 * 2           int n, n x (plot, UTF text for a bubble,   ActionSender.sendPending
 *             "" for none)
 * 3, list     int n, n x item: int id, UTF name,         Requests.send(99, {3, list, 0, 100}),
 *             int price, int level, int sellPrice,       list 123, 121 or 122
 *             int basePrice (not 0), int harvests,
 *             int output, int days, int hours,
 *             int minutes, UTF description
 * 4           UTF message, int gold                      ActionSender.buy
 * </pre>
 */
public final class ContactSync {
	private final Contacts contacts;

	public ContactSync(Contacts contacts) {
		this.contacts = contacts;
	}

	public void handle(ActionSender msg) {
		FarmScreen screen = contacts.screen;
		try {
			DataInputStream in = msg.input();
			byte kind = in.readByte();
			if (kind == 0) {
				showFarm(in);
			} else if (kind == 1 && screen != null) {
				if (in.readByte() == 94)
					screen.showLandPurchase(in.readInt(), in.readInt());
				else
					screen.addPurchasedPlot(in.readInt());
			} else if (kind == 2 && screen != null) {
				FarmMap farm = contacts.farm;
				for (int n = in.readInt(); n > 0; n--) {
					int plotId = in.readInt(), tile = farm.tileCount - 1;
					while (tile >= 0 && farm.plotAt(tile).plotId != plotId)
						tile--;
					readPlot(in, tile < 0 ? new Plot() : farm.plotAt(tile));
					String text = in.readUTF();
					if (tile >= 0 && text.length() > 0)
						screen.showBubbleText((byte) tile, text);
				}
				screen.clearMarks();
			} else if (kind == 3) {
				byte list = in.readByte();
				Vector items = new Vector();
				for (int n = in.readInt(); n > 0; n--) {
					Friend item = new Friend();
					item.id = in.readInt();
					item.name = in.readUTF();
					item.price = in.readInt();
					item.level = in.readInt();
					item.sellPrice = in.readInt();
					item.basePrice = in.readInt();
					item.harvests = in.readInt();
					item.output = in.readInt();
					item.days = in.readInt();
					item.hours = in.readInt();
					item.minutes = in.readInt();
					item.description = in.readUTF();
					items.addElement(item);
				}
				Dialogs.close();
				if (GameCanvas.current instanceof FarmShopScreen)
					((FarmShopScreen) GameCanvas.current).showList(items,
							(byte) (list == 123 ? 0 : list == 121 ? 1 : 2));
			} else if (kind == 4) {
				String text = in.readUTF();
				Dialogs.player.gold = in.readInt();
				Dialogs.showMessage(text);
			}
		} catch (IOException e) {
		}
	}

	private void showFarm(DataInputStream in) throws IOException {
		FarmMap farm = new FarmMap();
		Board owner = new Board();
		farm.homeFarm = in.readBoolean();
		owner.id = in.readInt();
		owner.name = in.readUTF();
		owner.level = in.readInt();
		for (int n = in.readInt(); farm.tileCount < n; farm.tileCount++) {
			Plot plot = new Plot();
			plot.plotId = in.readInt();
			readPlot(in, plot);
			farm.addPlot(plot);
			farm.owned[farm.tileCount] = true;
		}
		if (farm.homeFarm)
			contacts.homeBoard = owner;
		else
			contacts.visitBoard = owner;
		contacts.farm = farm;

		Dialogs.close();
		ImageCache.loadResources();
		FarmScreen screen = new FarmScreen(contacts);
		screen.layout();
		screen.refreshPanel(true);
		screen.activate(0, false);
		contacts.screen = screen;
	}

	private static void readPlot(DataInputStream in, Plot plot) throws IOException {
		plot.plantId = in.readInt();
		plot.phase = in.readInt();
		plot.weedCount = in.readInt();
		plot.wormCount = in.readInt();
		plot.weedsTreated = in.readInt();
		plot.wormsTreated = in.readInt();
		plot.overlay = in.readInt();
		plot.stolenCount = in.readInt();
		plot.stolenFromCount = in.readInt();
		plot.outputCount = in.readInt();
		plot.harvestCount = in.readInt();
		plot.growthPercent = in.readInt();
		plot.healthPercent = in.readInt();
		plot.timeLeft = in.readInt();
		plot.startTime = System.currentTimeMillis();
		plot.tick();
	}
}
