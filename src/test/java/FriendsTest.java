/*
 * Logs in a new player through FarmShopTest.toFarm and links it both ways with ten friends: the
 * server's players 1 to 3, plus Xom4 to Xom10, which are created here. It then drives the friend
 * list, visiting Lan's farm and stealing from it, the visit tools, sending a gift to two friends,
 * list paging and the money ranking. Tests run in name order and hand the screen on: b_ leaves the
 * client on Lan's farm for c_, and d_ leaves the gift list open for e_. c is the client session,
 * whose farm switches between the home farm and the visited one.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Friends (view info, visit, steal and the visit tools), gifts with paging, rankings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {
    static GameServer.Player me, lan;
    /**
     * Client session; its farm field is checked for homeFarm to tell home from a visit.
     */
    static Contacts c;

    @BeforeClass
    public static void start() throws Exception {
        me = FarmShopTest.toFarm("Ban8");
        c = (Contacts) FarmShopTest.field(FarmScreen.class, GameCanvas.current, "session");
        GameServer g = GameServer.current;
        synchronized (g) {
            lan = g.byId.get(1);
            for (int i = 1; i <= 10; i++) {
                // Ids 1 to 3 already exist; ids 4 to 10 are created with the values 904 to 910.
                GameServer.Player f = i <= 3 ? g.byId.get(i) : g.create("Xom" + i, 900 + i);
                me.friends.add(f);
                f.friends.add(me);
            }
        }
    }

    static FriendListScreen list() throws Exception {
        // Waits for no dialog, no wait overlay and some content, so the list reply has arrived
        // before rows are read.
        Phone.waitFor("friend list", () -> GameCanvas.current instanceof FriendListScreen && GameCanvas.current.activeDialog == null
                && GameCanvas.current.waitOverlay == null && GameCanvas.current.content.size() > 0);
        return (FriendListScreen) GameCanvas.current;
    }

    static String names(FriendListScreen s) {
        ItemList l = (ItemList) s.content.get(0);
        String n = "";
        for (int i = 0; i < l.size(); i++) {
            // Only EntryItem rows are friends; other rows, such as the page bar, add nothing, and
            // each name keeps a trailing comma.
            n += l.get(i) instanceof EntryItem ? ((EntryItem) l.get(i)).entry.name + "," : "";
        }
        return n;
    }

    /** Cell i of the page bar under the rows: 0 prev, 1 page number, 2 next (on the loop). */
    static MenuItem cell(FriendListScreen s, int i) {
        ItemList l = (ItemList) s.content.get(0);
        // The page bar is the last row of the list.
        return ((ItemList) l.get(l.size() - 1)).get(i);
    }

    static void page(FriendListScreen s, int i) throws Exception {
        Phone.fire(Phone.onLoop(() -> ((CommandMenuItem) cell(s, i)).command), null);
    }

    static String bubble(int tile) throws Exception {
        // Reads only the text array; a null entry means no bubble on that tile.
        String[] b = ((String[][]) FarmShopTest.field(FarmScreen.class, null, "bubbleTexts"))[tile];
        return b == null ? null : String.join(" ", b);
    }

    static void tool(FarmScreen f, int i) throws Exception {
        // Fires the tool's command directly instead of tapping the button.
        Phone.fire(Phone.onLoop(() -> ((CommandMenuItem) f.menuHost.top().get(i)).command), null);
    }

    @Test
    public void a_viewInfoOfAFriend() throws Exception {
        FarmShopTest.farmMenu(5);
        FriendListScreen s = list();
        // The first four friends appear in id order, with the created ones after.
        assertTrue(Phone.onLoop(() -> names(s)).startsWith("Lan,Minh,Hoa,Xom4,"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("notice", () -> s.effects.size() > 0 && s.waitOverlay == null);
        // Viewing info shows a sliding message whose first line is the friend's name.
        assertEquals("Lan", ((String[]) FarmShopTest.field(SlidingMessagePanel.class, s.effects.lastElement(), "lines"))[0]);
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void b_visitAFriendsFarmAndSteal() throws Exception {
        synchronized (GameServer.current) {
            // Plot 0 is pushed back 600000 ms; plot 1 gets plant 102 pushed back only 150000 ms,
            // which c_ finds still not ready for harvest.
            lan.plots.get(0).planted -= 600000;
            Farms.plant(lan.plots.get(1), 102);
            lan.plots.get(1).planted -= 150000;
        }
        FarmShopTest.farmMenu(5);
        list();
        Phone.key(Phone.SOFT_LEFT);
        Phone.fire(Phone.menuCommand(2), null);
        Phone.waitFor("Lan's farm", () -> GameCanvas.current instanceof FarmScreen && !c.farm.homeFarm);
        // The visited board is Lan's.
        assertEquals(lan.id, c.visitBoard.id);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        // Stealing from plot 0 counts one steal on the client and on Lan's server plot, and gives
        // one unit of 101.
        Phone.waitFor("stolen", () -> c.farm.plotAt(0).stolenFromCount == 1);
        assertEquals(1, me.produce.get(101).intValue());
        assertEquals(1, lan.plots.get(0).stolen);
        assertEquals("+1", bubble(0));
    }

    @Test
    public void c_visitToolsAndStealingLimits() throws Exception {
        FarmScreen f = (FarmScreen) GameCanvas.current;
        Phone.key(Phone.FIRE);
        // A second steal on the same plot is refused with the limit bubble.
        assertEquals(Strings.get("limit2TimeDropOnTree"), bubble(0));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals(Strings.get("notHarvestPhase"), bubble(1));
        Phone.key(Phone.SOFT_LEFT);
        tool(f, 0);
        Phone.key(Phone.FIRE);
        Phone.waitFor("weeds", () -> c.farm.plotAt(1).weedsTreated == 1);
        // One weed treatment is recorded on the client, and Lan's server weed count reads 2
        // afterwards.
        assertEquals(2, lan.plots.get(1).weeds);
        Phone.key(Phone.SOFT_LEFT);
        tool(f, 1);
        Phone.key(Phone.FIRE);
        Phone.waitFor("worms", () -> c.farm.plotAt(1).wormsTreated == 1);
        assertEquals(2, lan.plots.get(1).worms);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        // Plot 0 now answers with t3, and produce stays at 1.
        assertEquals(Strings.get("t3"), bubble(0));
        assertEquals(1, me.produce.get(101).intValue());
        // Two left soft keys leave the visit and return to the home farm.
        FarmShopTest.keys(2, Phone.SOFT_LEFT);
        Phone.waitFor("home farm", () -> GameCanvas.current instanceof FarmScreen && c.farm.homeFarm);
    }

    @Test
    public void d_sendAGiftToTwoFriends() throws Exception {
        FarmShopTest.farmMenu(9);
        // Gift menu 9 opens the inventory; FIRE picks the first item, whose name appears in the
        // prompt.
        Phone.waitFor("inventory", () -> GameCanvas.current.activeDialog != null);
        Phone.key(Phone.FIRE);
        FriendListScreen s = list();
        assertEquals(Strings.get("tellFriend"), s.title);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        // Selects the first two friends, Lan and Minh, before confirming with the left soft key.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(Strings.get("sentGift") + " Cà chua Lan, Minh?", Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("gift sent", () -> s.waitOverlay == null && s.activeDialog != null);
        assertEquals("Đã tặng quà cho Lan, Minh", Phone.dialogText());
        assertNull(me.inventory.get(101));
        // The gift leaves the sender's inventory with no 101 key, and each receiver then holds 3.
        assertEquals(3, lan.inventory.get(101).intValue());
        assertEquals(3, GameServer.player("Minh").inventory.get(101).intValue());
        Phone.key(Phone.SOFT_LEFT);
    }

    @Test
    public void e_pagingEdgesAndNoRecipient() throws Exception {
        FriendListScreen s = list();
        String page1 = Phone.onLoop(() -> names(s));
        // On page 1 the previous cell is disabled.
        assertFalse(Phone.onLoop(() -> cell(s, 0).enabled));
        page(s, 2);
        // With exactly ten friends, asking for the next page shows page 1 again with the same
        // names.
        Phone.waitFor("empty page", () -> s.waitOverlay == null && names(s).equals(page1) && "1".equals(((TextLabel) cell(s, 1)).text));

        synchronized (GameServer.current) {
            // Two extra friends make a second page hold exactly these two.
            me.friends.add(GameServer.current.create("Xom11", 911));
            me.friends.add(GameServer.current.create("Xom12", 912));
        }
        page(s, 2);
        Phone.waitFor("page 2", () -> names(s).equals("Xom11,Xom12,") && "2".equals(((TextLabel) cell(s, 1)).text));
        // The last page disables the next cell.
        assertFalse(Phone.onLoop(() -> cell(s, 2).enabled));
        Phone.key(Phone.SOFT_LEFT);
        // Nobody is ticked on this page, so sending reports the empty recipient list.
        assertEquals(Strings.get("emptySendingGiftList"), Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);

        page(s, 0);
        Phone.waitFor("page 1", () -> names(s).equals(page1) && "1".equals(((TextLabel) cell(s, 1)).text));
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void f_moneyRankingRowsShowTheMoney() throws Exception {
        synchronized (GameServer.current) {
            // The highest gold puts Lan first in the money ranking.
            lan.gold = 99999;
        }
        FarmShopTest.farmMenu(6);
        Phone.fire(Phone.menuCommand(8), null);
        FriendListScreen t = list();
        assertEquals(Strings.get("topMonmey"), t.title);
        assertTrue(Phone.onLoop(() -> names(t)).startsWith("Lan,"));
        EntryItem first = Phone.onLoop(() -> (EntryItem) ((ItemList) t.content.get(0)).get(0));
        // Ranking rows show their rank, then the gold, e.g. "1. … gold: 99999".
        assertTrue(first.detail(), first.detail().startsWith("1. ") && first.detail().endsWith(Strings.get("gold") + ": 99999"));
        Phone.key(Phone.SOFT_RIGHT);
    }
}
