/*
 * Drives the farm shop and the farm store with simulated key presses on the phone client, then
 * checks the server-side player's gold, inventory and produce. One player is logged in and walked
 * to the farm once before all tests. The tests run in name order and depend on each other: a_
 * keeps the first seed entry that c_ compares by identity, and each test backs out with right soft
 * keys so that the next one finds the farm screen with no dialog open. UI state is read through
 * Phone.onLoop.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The farm shop (lists, buy, level lock) and the store (sell one with the estimate, sell all). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FarmShopTest {
    /**
     * The server's own record of the player; tests write its produce directly and read its gold
     * and inventory to check results.
     */
    static GameServer.Player me;
    /**
     * Set in a_ and compared by identity in c_, so c_ only passes after a_ has run.
     */
    static Entry tomato;

    @BeforeClass
    public static void start() throws Exception {
        // The name is used only by this class, so this player's gold and stock start fresh for
        // these tests.
        me = toFarm("Nong8");
    }

    /** Logs in, goes home (house menu 21) and through the farm gate (10). */
    static GameServer.Player toFarm(String name) throws Exception {
        Phone.start();
        Phone.login(name);
        Phone.fire(sprite(2).command, null);
        Phone.fire(Phone.menuCommand(21), null);
        // Waiting for the scene to leave map 1 is needed because sprite() searches the current
        // scene and would not find the gate sprite 10 on the old map.
        Phone.waitFor("own house", () -> ActionHandler.currentScene.mapId != 1);
        Phone.fire(sprite(10).command, null);
        Phone.waitFor("farm", () -> GameCanvas.current instanceof FarmScreen);
        return GameServer.player(name);
    }

    static Sprite sprite(int id) throws Exception {
        return Phone.onLoop(() -> {
            // Iterates a toArray snapshot of the scene objects, inside the loop thread.
            for (Object s : ActionHandler.currentScene.objects.toArray()) {
                if (((Sprite) s).command != null && ((Sprite) s).command.commandId == id) {
                    return (Sprite) s;
                }
            }
            // Fails the calling test when no sprite carries that command id.
            throw new AssertionError("no sprite " + id);
        });
    }

    /** Opens the farm menu (right soft key) and fires its entry id. */
    static void farmMenu(int id) throws Exception {
        // Also waits for no active dialog, so a dialog left open by an earlier step cannot take
        // the soft key press.
        Phone.waitFor("farm", () -> GameCanvas.current instanceof FarmScreen && GameCanvas.current.activeDialog == null);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.fire(Phone.menuCommand(id), null);
    }

    static FarmShopScreen shop(int id) throws Exception {
        farmMenu(id);
        Phone.waitFor("shop screen", () -> GameCanvas.current instanceof FarmShopScreen);
        return (FarmShopScreen) GameCanvas.current;
    }

    static ItemList panel(FarmShopScreen s) {
        return (ItemList) s.content.get(0);
    }

    static String label(ItemList l, int i) {
        // Rows are either TextLabel or CommandMenuItem; any other row type throws
        // ClassCastException.
        return l.get(i) instanceof TextLabel ? ((TextLabel) l.get(i)).text : ((CommandMenuItem) l.get(i)).text;
    }

    /** A private field (o null: static), read on the loop. */
    static Object field(Class<?> c, Object o, String name) throws Exception {
        return Phone.onLoop(() -> {
            // getDeclaredField finds only fields declared on c itself, not ones it inherits.
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        });
    }

    static void keys(int n, int code) throws Exception {
        for (int k = 0; k < n; k++) {
            Phone.key(code);
        }
    }

    @Test
    public void a_buyFromTheShop() throws Exception {
        // Entry 3 is the buy shop; DOWN then FIRE opens the category that lists four seeds.
        FarmShopScreen s = shop(3);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("seeds", () -> panel(s).size() == 4 && s.waitOverlay == null);
        tomato = Phone.onLoop(() -> ((EntryItem) panel(s).get(0)).entry);
        int gold = me.gold;
        // Two FIREs open the quantity prompt, and 3 is typed and confirmed: inventory 101 goes
        // from 2 to 5 and gold drops by 15, so 5 gold per seed.
        keys(2, Phone.FIRE);
        Phone.type("3");
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("bought", () -> me.inventory.get(101) == 5);
        assertEquals(gold - 15, me.gold);
        // Dialogs.player is the client's copy of the player; waiting for it keeps later checks
        // from racing the update.
        Phone.waitFor("gold", () -> Dialogs.player.gold == me.gold);
        assertTrue(Phone.dialogText().contains("Cà chua"));
        Phone.key(Phone.SOFT_LEFT);
        keys(2, Phone.SOFT_RIGHT);
    }

    @Test
    public void b_sellOneAndSellAllFromTheStore() throws Exception {
        // Stock is put straight into the server record before opening the store, so the grid shows
        // exactly two rows.
        me.produce.put(101, 5);
        me.produce.put(102, 2);
        FarmShopScreen s = shop(4);
        ItemList grid = Phone.onLoop(() -> panel(s));
        Phone.waitFor("stock", () -> grid.size() == 2 && "5".equals(label(grid, 0)));
        int gold = me.gold;
        // Selling 2 of item 101 adds 4 gold (2 each) and the row's label drops from 5 to 3.
        Phone.key(Phone.FIRE);
        Phone.type("2");
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("sold", () -> me.produce.get(101) == 3 && "3".equals(label(grid, 0)));
        assertEquals(gold + 4, me.gold);
        assertEquals(me.gold, Dialogs.player.gold);

        Phone.key(Phone.FIRE);
        Phone.type("3");
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("item gone", () -> grid.size() == 1 && "2".equals(label(grid, 0)));
        // Selling the last 3 removes the key from produce rather than leaving 0, and the row
        // disappears.
        assertNull(me.produce.get(101));

        Phone.key(Phone.SOFT_LEFT);
        // Only 2 of item 102 are left and the estimate reads 6, so 3 gold each.
        assertEquals(Strings.get("totalEstimate") + ": 6.", Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("all sold", () -> me.produce.isEmpty() && Strings.get("empty").equals(label(grid, 0)));
        // 4 from the first sale, 6 from the second (3 at 2 each) and 6 from selling all: 16.
        assertEquals(gold + 16, me.gold);
        // An empty store has no left command, so there is nothing to sell.
        assertNull(s.leftCommand);
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void c_cachedListAndLevelLock() throws Exception {
        FarmShopScreen s = shop(3);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // Reopening the same category returns the same Entry object as in a_, so the seed list is
        // cached and not fetched again.
        assertSame(tomato, Phone.onLoop(() -> ((EntryItem) panel(s).get(0)).entry));
        keys(3, Phone.DOWN);
        Phone.key(Phone.FIRE);
        // The fourth category is level-locked: it shows no content and no center command.
        assertEquals(0, Phone.onLoop(() -> s.content.size()).intValue());
        assertNull(s.centerCommand);
        Phone.key(Phone.SOFT_RIGHT);
        keys(3, Phone.UP);
        Phone.key(Phone.FIRE);
        // The first category again has a center command, unlike the locked one.
        assertNotNull(s.centerCommand);
        keys(3, Phone.SOFT_RIGHT);
    }

    @Test
    public void d_estimateFollowsTheQuantityTypedAndEmptyStore() throws Exception {
        me.produce.put(103, 30);
        FarmShopScreen s = shop(4);
        Phone.waitFor("stock", () -> panel(s).size() == 1);
        Phone.key(Phone.FIRE);
        Phone.waitFor("quantity", () -> GameCanvas.current instanceof ShopCanvas);
        // Expected prompt: name, unit price 4, then the running total.
        String est = "Cà rốt (4).\n" + Strings.get("totalEstimate") + ": ";
        assertEquals(est + 0, field(ShopCanvas.class, GameCanvas.current, "message"));
        Phone.type("1");
        // Typing 1 gives 1 × 4 = 4; appending 2 makes 12, and 12 × 4 = 48.
        assertEquals(est + 4, field(ShopCanvas.class, GameCanvas.current, "message"));
        Phone.type("2");
        assertEquals(est + 48, field(ShopCanvas.class, GameCanvas.current, "message"));
        // Cancelling with the right soft key sells nothing, so all 30 remain.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("back", () -> GameCanvas.current == s);
        assertEquals(30, me.produce.get(103).intValue());

        // Clearing produce on the server shows the empty-store row and no left command on
        // reopening.
        me.produce.clear();
        Phone.key(Phone.SOFT_RIGHT);
        FarmShopScreen e = shop(4);
        Phone.waitFor("empty", () -> Strings.get("empty").equals(label(panel(e), 0)));
        assertNull(e.leftCommand);
        Phone.key(Phone.SOFT_RIGHT);
    }
}
