/*
 * Opens the personal pages screen and checks it. The setup logs in a player and gives it two
 * bought items on the server. The first test opens the pages from the main menu and switches tabs
 * by tap and by the LEFT key, each time checking that only the selected tab's content is visible.
 * The second test rides a vehicle chosen from the transport tab and takes it off again through the
 * hero's own buttons.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Personal pages: one TabbedPanel screen, tabs switched by keys and taps, a vehicle ridden. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    static MapCanvas map;
    static GameServer.Player me;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        map = Phone.login("Paula");
        me = GameServer.player("Paula");
        // Bought items are keyed by id with a count and added under the server lock. Id 8000 is
        // the one later ridden, as me.vehicle shows.
        synchronized (GameServer.current) {
            me.bought.put(8000, 1);
            me.bought.put(2003, 1);
        }
    }

    /** On the loop thread: the tabbed panel of the screen shown, or null. */
    static TabbedPanel tabs() {
        // Returns null when the screen has no content or its first item is not a tabbed panel, so
        // waits can poll it without failing.
        Object c = GameCanvas.current.content.size() > 0 ? GameCanvas.current.content.get(0) : null;
        return c instanceof TabbedPanel ? (TabbedPanel) c : null;
    }

    /** On the loop thread: the row of tab `tab` whose text starts with start, or null. */
    static CommandMenuItem row(int tab, String start) {
        // Each tab's content is the ItemList at the same index in contentArea as the tab's index
        // in tabBar.
        ItemList l = (ItemList) tabs().contentArea.get(tab);
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i) instanceof CommandMenuItem && ((CommandMenuItem) l.get(i)).text.startsWith(start)) {
                return (CommandMenuItem) l.get(i);
            }
        }
        return null;
    }

    /** The tab shown, after checking that only its content is visible. */
    static int shown() throws Exception {
        return Phone.onLoop(() -> {
            int k = tabs().getSelectedIndex();
            for (int i = 0; i < tabs().contentArea.size(); i++) {
                // Every page is checked: only the one at the selected index may be visible.
                assertEquals(i == k, tabs().contentArea.get(i).visible);
            }
            return k;
        });
    }

    /** Centre key with nothing near: the hero's own buttons, whose second rides or takes the vehicle away. */
    static void vehicleButton() throws Exception {
        Phone.key(Phone.FIRE);
        assertEquals(me.id, ActionHandler.selectedId);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void a_mainMenuProfileOpensThePagesAndTabsSwitchByKeysAndTaps() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        Phone.fire(Phone.menuCommand(22), null);
        Phone.waitFor("pages", () -> tabs() != null);
        // The pages open on inventory. A tap on the profile tab's corner switches to it, then LEFT
        // steps to storage and LEFT again to transport.
        assertEquals(Pages.inventory, shown());
        Phone.waitFor("inventory", () -> row(Pages.inventory, "Thời trang 4") != null);
        MenuItem profileTab = Phone.onLoop(() -> tabs().tabBar.get(Pages.profile));
        Phone.tap(profileTab.getX() + 2, profileTab.getY() + 2);
        assertEquals(Pages.profile, shown());
        assertTrue(Phone.onLoop(() -> ((TextLabel) ((ItemList) tabs().contentArea.get(Pages.profile)).get(0)).text.startsWith("Paula")));
        Phone.key(Phone.LEFT);
        assertEquals(Pages.storage, shown());
        Phone.waitFor("stored furniture", () -> row(Pages.storage, "Tủ") != null);
        Phone.key(Phone.LEFT);
        assertEquals(Pages.transport, shown());
        // Transport lists vehicles only: a Xe 1 row appears and no row starting with Thời.
        Phone.waitFor("vehicles", () -> row(Pages.transport, "Xe 1") != null && row(Pages.transport, "Thời") == null);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("map", () -> GameCanvas.current == map);
    }

    @Test
    public void b_choosingAVehicleRidesItUntilItIsTakenAway() throws Exception {
        // Reuses MeetTest's walk to move clear of objects, so the centre key selects the hero.
        MeetTest.walk(Phone.LEFT, () -> ActionHandler.hero.x < 100);
        MeetTest.walk(Phone.DOWN, () -> ActionHandler.hero.y > 200);
        vehicleButton();
        Phone.waitFor("vehicles", () -> tabs() != null && row(Pages.transport, "Xe 1") != null);
        assertEquals(Pages.transport, shown());
        CommandMenuItem xe = Phone.onLoop(() -> row(Pages.transport, "Xe 1"));
        // Tapping the vehicle row rides it and returns to the same map, and the server records
        // 8000 as the player's vehicle.
        Phone.tap(xe.getX() + 2, xe.getY() + 2);
        Phone.waitFor("riding", () -> ActionHandler.hero.transportState == 1 && GameCanvas.current.waitOverlay == null);
        assertSame(map, GameCanvas.current);
        assertEquals(8000, me.vehicle);
        // The same button pressed while riding takes the vehicle away, and both states return to
        // 0.
        vehicleButton();
        Phone.waitFor("on foot", () -> ActionHandler.hero.transportState == 0 && GameCanvas.current.waitOverlay == null);
        assertEquals(0, me.vehicle);
    }
}
