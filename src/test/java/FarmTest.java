/*
 * Plays the player's own farm through the phone client: entering through the gate, seeding,
 * harvesting, tool checks and their bubble messages, tile marks, the two-second send batching,
 * paging, buying land, and exit with saving. The client's FarmMap (map) is compared against the
 * server's plot list (me.plots). Tests run in name order and share state: a_ sets farm and map,
 * and later tests depend on plots that earlier ones planted, cleared or fertilized. Private
 * FarmScreen fields are read by reflection on the loop. The state field is 0 while the tool panel
 * shows and 9 after an inventory item is chosen. Server data is changed while holding the
 * GameServer.current lock.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The own farm: gate, seed from the inventory, harvest; tool rules, marks, batching, pages, land, exit and icons. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FarmTest {
    /**
     * Set in a_; every later test reads it, so a_ must run first.
     */
    static FarmScreen farm;
    static GameServer.Player me;
    /**
     * The client's farm model from the screen's session.
     */
    static FarmMap map;

    /** A player with 33 plots (three pages) whose tomatoes on plot 0 are ripe. */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.login("Nong");
        me = GameServer.player("Nong");
        synchronized (GameServer.current) {
            // Pads the plot list to 33; plot i gets crop id me.id * 100 + i + 1, so for id 7 plot
            // 5 gets 706.
            for (int i = me.plots.size(); i < 33; i++) {
                Farms.Plot t = new Farms.Plot();
                t.crop = me.id * 100 + i + 1;
                me.plots.add(t);
            }
            // Moving the planting time back by the full growth time makes plot 0 ripe as the farm
            // opens.
            me.plots.get(0).planted -= Farms.total(me.plots.get(0));
        }
    }

    static Object get(Object o, String name) throws Exception {
        // A Class argument reads a static field; getDeclaredField sees only fields declared on
        // that class.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static int field(String name) throws Exception {
        return ((Number) Phone.onLoop(() -> get(farm, name))).intValue();
    }

    static int pending() throws Exception {
        // Client actions queued but not yet sent to the server.
        return Phone.onLoop(() -> ((Vector<?>) get(farm, "pendingActions")).size());
    }

    /** The bubble text over slot of the page, or null. */
    static String bubble(int slot) throws Exception {
        // A bubbleTimes entry of -1 means no bubble in that slot; otherwise the bubble's lines are
        // joined with spaces.
        return Phone.onLoop(() -> ((long[]) get(FarmScreen.class, "bubbleTimes"))[slot] == -1 ? null
                : String.join(" ", ((String[][]) get(FarmScreen.class, "bubbleTexts"))[slot]));
    }

    static Sprite spriteWith(int command) throws Exception {
        return Phone.onLoop(() -> {
            for (int i = 0; i < ActionHandler.currentScene.objects.size(); i++) {
                Sprite o = (Sprite) ActionHandler.currentScene.objects.elementAt(i);
                if (o.command != null && o.command.commandId == command) return o;
            }
            throw new AssertionError("no sprite with command " + command);
        });
    }

    /** Puts the tool down (left soft key) until the board shows the tool panel. */
    static void board() throws Exception {
        // At most three presses, so it stops even if the state never reaches 0.
        for (int n = 0; n < 3 && field("state") != 0; n++) Phone.key(Phone.SOFT_LEFT);
    }

    /** Taps tool button i of the panel. */
    static void tool(int i) throws Exception {
        board();
        MenuItem b = Phone.onLoop(() -> farm.menuHost.top().get(i));
        // Taps 2 pixels inside the button's top-left corner so the tap hits the button.
        Phone.tap(b.getX() + 2, b.getY() + 2);
    }

    /** Tool 1: the inventory grid, then item n of it is used. */
    static void useItem(int n) throws Exception {
        tool(1);
        Phone.waitFor("inventory", () -> farm.activeDialog != null);
        for (int i = 0; i < n; i++) Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        // State 9 means an item is held and the next FIRE on a tile uses it.
        assertEquals(9, field("state"));
    }

    /** Moves the cursor with the keys to slot s of the page. */
    static void to(int s) throws Exception {
        // The row is slot / 4; DOWN is pressed while the rows differ, then LEFT or RIGHT until the
        // slot matches, e.g. from 1 to 3: same row 0, two RIGHT presses.
        for (int c; (c = field("selectedSlot")) != s;) Phone.key(c / 4 != s / 4 ? Phone.DOWN : c > s ? Phone.LEFT : Phone.RIGHT);
    }

    @Test
    public void a_openTheFarmPlantASeedFromTheInventoryAndHarvest() throws Exception {
        Phone.fire(spriteWith(2).command, null);
        Phone.fire(Phone.menuCommand(21), null);
        Phone.waitFor("own house", () -> ActionHandler.currentScene.mapId == 2 && GameCanvas.current instanceof MapCanvas);
        Phone.fire(spriteWith(10).command, null);
        Phone.waitFor("farm", () -> GameCanvas.current instanceof FarmScreen);
        farm = (FarmScreen) GameCanvas.current;
        map = ((Contacts) get(farm, "session")).farm;
        // 33 plots from the padding; plot 0 is ripe (phase 5) and plot 1 is empty.
        assertEquals(33, map.tileCount);
        assertEquals(5, map.plotAt(0).phase);
        assertEquals(0, map.plotAt(1).plantId);
        useItem(0);
        to(1);
        Phone.key(Phone.FIRE);
        // The tile is marked as soon as the action is queued and unmarked when the reply arrives.
        assertTrue(farm.marked[1]);
        Phone.waitFor("seed planted", () -> map.plotAt(1).plantId == 101);
        assertEquals(1, map.plotAt(1).phase);
        assertEquals(0, map.plotAt(1).harvestCount);
        assertEquals(101, me.plots.get(1).plant);
        // Planting one seed leaves 1 in the server inventory.
        assertEquals(Integer.valueOf(1), me.inventory.get(101));
        assertFalse(farm.marked[1]);
        // The phase 1 growth picture for plant 101 is loaded into the cache after planting.
        Phone.waitFor("growth picture", () -> ImageCache.getCachedImage(101, 1) != null);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("1", ((CommandMenuItem) farm.activeDialog.get(0)).text);

        int output = map.plotAt(0).outputCount;
        assertTrue(output > 0);
        tool(4);
        to(0);
        Phone.key(Phone.FIRE);
        // A harvested plot keeps the plant id negated, here -101.
        Phone.waitFor("harvested", () -> map.plotAt(0).plantId == -101);
        assertEquals(Integer.valueOf(output), me.produce.get(101));
        // Harvest adds the whole output to produce and the same amount to exp.
        assertEquals(output, me.exp);
    }

    @Test
    public void b_toolsCheckThePlotFirstAndSayWhyInABubble() throws Exception {
        tool(4);
        to(1);
        Phone.key(Phone.FIRE);
        // Harvesting the unripe plot 1 shows bubble t5 and queues nothing, so no mark.
        assertEquals(Strings.get("t5"), bubble(1));
        assertFalse(farm.marked[1]);

        useItem(0);
        Phone.key(Phone.FIRE);
        // Seeding plot 1, which already has a plant, is refused before anything is queued, and the
        // held seed count stays 1.
        assertEquals(Strings.get("landHadTree"), bubble(1));
        assertEquals(0, pending());
        assertEquals(1, ((Friend) get(farm, "selectedItem")).count);

        tool(0);
        to(0);
        Phone.key(Phone.FIRE);
        // Clearing the harvested plot 0 needs no confirmation and marks it at once.
        assertTrue(farm.marked[0]);
        assertNull(farm.activeDialog);
        to(1);
        Phone.key(Phone.FIRE);
        // Plot 1 still has a live plant, so clearing asks first and the mark waits for the
        // confirming left soft key.
        assertEquals(Strings.get("confirmDestroyTree"), Phone.dialogText());
        assertFalse(farm.marked[1]);
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(farm.marked[1]);
        // Both clears are queued together and go out as one batch.
        assertEquals(2, pending());
        Phone.waitFor("both cleared", () -> map.plotAt(0).plantId == 0 && map.plotAt(1).plantId == 0);
        assertEquals(0, me.plots.get(0).plant);
        assertEquals(0, me.plots.get(1).plant);
    }

    @Test
    public void c_queuedActionsGoOutTogetherTwoSecondsAfterTheFirst() throws Exception {
        synchronized (GameServer.current) {
            me.inventory.put(101, 5);
        }
        useItem(0);
        to(2);
        long first = System.currentTimeMillis();
        // Timing starts at the first queued action; the second joins the same batch.
        Phone.key(Phone.FIRE);
        to(3);
        Phone.key(Phone.FIRE);
        assertEquals(2, pending());
        // Nothing has reached the server yet while the batch waits.
        assertEquals(0, me.plots.get(2).plant);
        Phone.waitFor("reply", () -> map.plotAt(2).plantId != 0);
        // The batch left no sooner than 2000 ms after the first action, and both plots were sent
        // together, so plot 3 is already planted when plot 2 is.
        assertTrue(System.currentTimeMillis() - first >= 2000);
        assertEquals(101, Phone.onLoop(() -> map.plotAt(3).plantId).intValue());
        // Two seeds used: 5 becomes 3.
        assertEquals(Integer.valueOf(3), me.inventory.get(101));
    }

    @Test
    public void d_aMarkedTileIgnoresActionsForFiveSeconds() throws Exception {
        tool(2);
        to(2);
        long first;
        synchronized (GameServer.current) { // a busy server: no reply clears the mark
            first = System.currentTimeMillis();
            Phone.key(Phone.FIRE);
            Phone.key(Phone.FIRE);
            // The second FIRE on the already-marked tile is ignored, so only one action is queued.
            assertEquals(1, pending());
            Phone.waitFor("sent", () -> ((Vector<?>) get(farm, "pendingActions")).isEmpty());
            // Sleeps until four seconds have passed since the first press, still inside the
            // five-second mark.
            Thread.sleep(Math.max(0, 4000 - (System.currentTimeMillis() - first)));
            Phone.key(Phone.FIRE);
            assertEquals(0, pending());
            assertTrue(farm.marked[2]);
            // The mark clears on its own after five seconds even with no reply, and the tile
            // accepts an action again.
            Phone.waitFor("mark expired", () -> !farm.marked[2]);
            assertTrue(System.currentTimeMillis() - first >= 5000);
            Phone.key(Phone.FIRE);
            assertEquals(1, pending());
        }
        // Once the lock is released the server answers, and the fertilizer shows as overlay 1.
        Phone.waitFor("fertilized", () -> map.plotAt(2).overlay == 1 && !farm.marked[2]);
        assertEquals(1, me.plots.get(2).overlay);
        synchronized (GameServer.current) {
            me.plots.get(3).overlay = 1;
            // Ripens plot 3 on the server with overlay set; the client sees it while the farm
            // stays open.
            me.plots.get(3).planted -= Farms.total(me.plots.get(3));
        }
        Phone.waitFor("ripe while watched", () -> map.plotAt(3).phase == 5 && map.plotAt(3).overlay == 1);
        String got = "+" + map.plotAt(3).outputCount;
        tool(4);
        to(3);
        Phone.key(Phone.FIRE);
        Phone.waitFor("harvested", () -> map.plotAt(3).plantId == -101);
        // The harvest bubble reads "+" and the output count, and harvesting resets the overlay to
        // 0.
        assertEquals(got, bubble(3));
        assertEquals(0, map.plotAt(3).overlay);
    }

    @Test
    public void e_pagesTurnAtTheEdgesWhileThereArePlots() throws Exception {
        tool(4);
        to(0);
        // LEFT at slot 0 of page 0 does not turn back past the first page.
        Phone.key(Phone.LEFT);
        assertEquals(0, field("pageIndex"));
        to(3);
        for (int i = 0; i < 3; i++) Phone.key(Phone.RIGHT);
        // RIGHT at the edge turns pages but stops at page 2, the last page with plots, and the
        // slot stays 3.
        assertEquals(2, field("pageIndex"));
        assertEquals(3, field("selectedSlot"));

        useItem(0);
        to(0);
        Phone.key(Phone.FIRE);
        // Slot 0 of page 2 is plot 32, so a page holds 16 slots: 2 × 16 + 0 = 32.
        Phone.waitFor("planted on page 3", () -> map.plotAt(32).plantId == 101);
        assertEquals(101, me.plots.get(32).plant);
        tool(4);
        Phone.key(Phone.FIRE);
        // The just-planted plot cannot be harvested yet, so bubble t5 appears.
        assertEquals(Strings.get("t5"), bubble(0));
    }

    @Test
    public void f_theSlotAfterTheLastPlotOffersLand() throws Exception {
        // Slot 1 of page 2 is one past plot 32, so FIRE there opens the land offer.
        to(1);
        Phone.key(Phone.FIRE);
        Phone.waitFor("offer", () -> farm.activeDialog != null);
        assertTrue(Phone.dialogText().contains(": 560"));
        assertTrue(Phone.dialogText().contains(": 28"));
        Phone.key(Phone.SOFT_LEFT);
        for (long end = System.currentTimeMillis() + 5000; !Strings.get("transactionFailed").equals(Phone.dialogText())
                && System.currentTimeMillis() < end;) Thread.sleep(50);
        // The first purchase fails and the plot count stays 33; the loop polls the dialog text for
        // up to five seconds.
        assertEquals(Strings.get("transactionFailed"), Phone.dialogText());
        assertEquals(33, me.plots.size());
        Phone.key(Phone.SOFT_LEFT);

        synchronized (GameServer.current) {
            // With level set to 28 the same offer succeeds.
            me.level = 28;
        }
        Phone.key(Phone.FIRE);
        Phone.waitFor("offer", () -> farm.activeDialog != null);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("new plot", () -> map.tileCount == 34);
        assertTrue(map.owned[33]);
        assertEquals(34, me.plots.size());
        // The new client plot takes its id from the crop value the server gave plot 33.
        assertEquals(me.plots.get(33).crop, map.plotAt(33).plotId);
        assertEquals(29440, me.rice);
    }

    @Test
    public void z_exitSavesTheFarmAndIconsStayInTheRecordStore() throws Exception {
        board();
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(Strings.get("confirmExit"), Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
        long end = System.currentTimeMillis() + 5000;
        while (me.online() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertFalse(me.online());
        assertNull(Display.canvas);
        assertNull(ImageCache.seedImage);
        // Record 1 of store "farm" starts with true, then the plot count 34.
        java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(Storage.readData("farm", 1)));
        assertTrue(saved.readBoolean());
        assertEquals(34, saved.readInt());
        // Icons survive exit: the 16-pixel icon for 101 is still read from the record store after
        // the seed image cache is cleared.
        assertEquals(16, ImageCache.loadIcon(101).getWidth());
    }
}
