/*
 * Tests the client's shops against the test game server. @BeforeClass logs in and travels to map
 * 10 by firing the command of sprite 1204 and then menu command 1203. The tests run in name order
 * and share that scene and the server's player record, so each one starts where the last stopped.
 * Test a leaves the shop open for b, c and d, and d returns to the area. The 7 gold that a leaves
 * is what e spends from. Helpers find sprites by command id, move the focus with arrow keys, read
 * the payment panel and wait for the server's text dialogs.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shops of the shopping area (map 10), paging, paying, the quantity input and the ATM. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static final String NAME = "Sam6";
    /**
     * Server-side record of the logged-in player; tests set and check its balances directly.
     */
    static GameServer.Player me;
    /**
     * The map-10 scene; tests compare it by identity to tell that a shop has closed.
     */
    static MapCanvas area;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.login(NAME);
        me = GameServer.player(NAME);
        Phone.fire(sprite(1204).command, null);
        Phone.fire(Phone.menuCommand(1203), null);
        // Requires the scene to be both loaded with map 10 and the one shown.
        Phone.waitFor("shopping area", () -> ActionHandler.currentScene.mapId == 10
                && GameCanvas.current == ActionHandler.currentScene);
        area = ActionHandler.currentScene;
    }

    /** The sprite of the scene shown whose command has this id. */
    static Sprite sprite(int id) throws Exception {
        // Scans the current scene's objects and returns the first whose command has the id.
        return Phone.onLoop(() -> {
            for (int i = 0; i < ActionHandler.currentScene.objects.size(); i++) {
                Sprite s = (Sprite) ActionHandler.currentScene.objects.elementAt(i);
                if (s.command != null && s.command.commandId == id) {
                    return s;
                }
            }
            throw new AssertionError("no sprite " + id);
        });
    }

    /** Opens the shop of the sprite with command id and waits for its first page. */
    static ShopScreen open(int id) throws Exception {
        Phone.fire(sprite(id).command, null);
        // Waiting for a non-null item list means the first page has arrived, not just the screen.
        Phone.waitFor("shop page", () -> GameCanvas.current instanceof ShopScreen
                && ShopScreen.itemsOf((ShopScreen) GameCanvas.current) != null);
        return (ShopScreen) GameCanvas.current;
    }

    static ShopItem focused(ShopScreen s) throws Exception {
        // Reads the item list at the selected index, so it gives the card the arrow keys last
        // reached.
        return Phone.onLoop(() -> (ShopItem) ShopScreen.itemsOf(s).elementAt(ShopScreen.selectedIndexOf(s)));
    }

    /** Moves the focus to card i of the page with the arrow keys. */
    static void focus(ShopScreen s, int i) throws Exception {
        // At most ten presses, each one step toward card i; the assert below fails if the focus
        // never gets there.
        for (int n = 0; n < 10 && ShopScreen.selectedIndexOf(s) != i; n++) {
            Phone.key(ShopScreen.selectedIndexOf(s) < i ? Phone.RIGHT : Phone.LEFT);
        }
        assertEquals(i, ShopScreen.selectedIndexOf(s));
    }

    /** Focuses card i and presses fire on it (its buy command). */
    static void pick(ShopScreen s, int i) throws Exception {
        focus(s, i);
        Phone.key(Phone.FIRE);
    }

    /** The texts of the payment options shown, or null without the panel. */
    static String options() throws Exception {
        return Phone.onLoop(() -> {
            Dialog d = GameCanvas.current.activeDialog;
            // The panel is recognised by a first element that is a label with the "payment" text;
            // any other dialog gives null.
            if (d == null || !Strings.get("payment").equals(((TextLabel) d.get(0)).text)) {
                return null;
            }
            String t = "";
            // Elements from index 1 on are the options, each followed by ";", as in "5 gold;1000
            // rice;".
            for (int i = 1; i < d.size(); i++) {
                t += ((CommandMenuItem) d.get(i)).text + ";";
            }
            return t;
        });
    }

    static void serverSaid(String text) throws Exception {
        // Polls every 50 ms for up to five seconds, then asserts the text and dismisses the dialog
        // with the left soft key.
        long end = System.currentTimeMillis() + 5000;
        while (!text.equals(Phone.dialogText()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(text, Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
    }

    @Test
    public void a_buyingWithGoldTakesThePriceAndGivesTheItem() throws Exception {
        // Balances are set under the server's lock so they change as one step with respect to its
        // handling.
        synchronized (GameServer.current) {
            me.gold = 12;
            me.rice = 1500;
            me.bean = 50;
        }
        ShopScreen s = open(1002);
        // Sprite 1002's shop opens in mode 2 with ten cards on its first page.
        assertEquals(2, s.mode);
        assertEquals(10, ShopScreen.itemsOf(s).size());
        pick(s, 0);
        assertEquals(2000, focused(s).id);
        assertNotNull(options());
        // Fire takes the first option, 5 gold: 12 - 5 = 7, with rice untouched at 1500.
        Phone.key(Phone.FIRE);
        // Waits for the client's own copy of the record, which arrives after the purchase.
        Phone.waitFor("record", () -> Dialogs.player.gold == 7);
        assertEquals(7, me.gold);
        assertEquals(1500, me.rice);
        assertEquals(new Integer(1), me.bought.get(2000));
        assertEquals(MathUtil.formatPrice(7), Dialogs.player.moneyText);
        serverSaid("Đã mua 1 " + focused(s).name);
        assertSame(s, GameCanvas.current);
    }

    static ShopScreen shop() {
        return (ShopScreen) GameCanvas.current;
    }

    static void waitFirst(ShopScreen s, int id) throws Exception {
        // A page is known by the id of its first item, so the wait ends only once that page's
        // items are in.
        Phone.waitFor("page from " + id, () -> ShopScreen.itemsOf(s).size() > 0
                && ((ShopItem) ShopScreen.itemsOf(s).elementAt(0)).id == id);
    }

    @Test
    public void b_pagesWrapAroundBothWays() throws Exception {
        ShopScreen s = shop();
        // Two pages: the ten cards from 2000 and two more from 2010.
        assertEquals(2, ShopScreen.pageCountOf(s));
        focus(s, 0);
        // Left from card 0 of page 0 wraps to the last page and lands on its last card, 2011.
        Phone.key(Phone.LEFT);
        waitFirst(s, 2010);
        assertEquals(1, ShopScreen.pageIndexOf(s));
        assertEquals(2, ShopScreen.itemsOf(s).size());
        assertEquals(2011, focused(s).id);
        // Right from the last card wraps back to page 0, card 2000; the next right only moves
        // within the page.
        Phone.key(Phone.RIGHT);
        waitFirst(s, 2000);
        assertEquals(0, ShopScreen.pageIndexOf(s));
        assertEquals(2000, focused(s).id);
        Phone.key(Phone.RIGHT);
        assertEquals(2001, focused(s).id);
    }

    @Test
    public void c_paymentOffersTakenAffordableCurrenciesOrSaysNotEnough() throws Exception {
        ShopScreen s = shop();
        // Each option text is the amount, a space and the currency's name.
        String gold = " " + Strings.get("gold"), rice = " " + Strings.get("rice");
        pick(s, 0);
        // With 7 gold and 1500 rice, item 0 offers both currencies; the right soft key closes the
        // panel without buying.
        assertEquals("5" + gold + ";1000" + rice + ";", options());
        Phone.key(Phone.SOFT_RIGHT);
        assertNull(options());
        pick(s, 1);
        // Item 1 offers gold only.
        assertEquals("6" + gold + ";", options());
        Phone.key(Phone.SOFT_RIGHT);
        // Item 4 shows no panel, only the not-enough-money dialog, which the left soft key
        // dismisses.
        pick(s, 4);
        assertNull(options());
        assertEquals(Strings.get("notEnoughMoney"), Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
        assertNull(Phone.dialogText());
    }

    @Test
    public void d_otherGenderAsksFirst() throws Exception {
        ShopScreen s = shop();
        pick(s, 2);
        // Item 2 has gender 1, which makes the shop ask before it shows the payment panel.
        assertEquals(1, focused(s).gender);
        assertEquals(Strings.get("buyOtherGender"), Phone.dialogText());
        // Declining with the right soft key gives neither the question nor a panel; a second pick
        // accepted with the left soft key leads to the 7-gold option.
        Phone.key(Phone.SOFT_RIGHT);
        assertNull(Phone.dialogText());
        pick(s, 2);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("7 " + Strings.get("gold") + ";", options());
        Phone.key(Phone.SOFT_RIGHT);
        assertNull(options());
        // The first right soft key closes the panel, the second leaves the shop.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("back in the area", () -> GameCanvas.current == area);
    }

    /** In the quantity input (it shows 1): clears it, types text, presses OK; returns what it took. */
    static String quantity(String text) throws Exception {
        Phone.waitFor("quantity", () -> GameCanvas.current instanceof ShopCanvas);
        // '*' clears the field's initial "1" before typing.
        Phone.key('*');
        Phone.type(text);
        // Reads what the field kept after typing, before OK sends it.
        String took = ((ShopCanvas) GameCanvas.current).input.getText();
        Phone.key(Phone.SOFT_LEFT);
        return took;
    }

    @Test
    public void e_quantityOverAByteIsCutWithoutACrashAndOneBuys() throws Exception {
        // No sprite opens mode 6 (the one that asks a quantity); openShop is the sprites' own entry.
        Phone.onLoop(() -> {
            // Opens shop 46 in mode 6 from inside the client loop.
            Dialogs.openShop(46, 6);
            return null;
        });
        Phone.waitFor("mode 6", () -> GameCanvas.current instanceof ShopScreen && ShopScreen.itemsOf(shop()) != null);
        ShopScreen s = shop();
        pick(s, 0);
        Phone.key(Phone.FIRE);
        // Only three digits stay in the field; 999 pieces at 5 gold each cost far more than the 7
        // gold held.
        assertEquals("999", quantity("99999999999"));
        serverSaid("Không đủ tiền");
        assertSame(s, GameCanvas.current);
        pick(s, 0);
        Phone.key(Phone.FIRE);
        // The server refuses a quantity of 0 and leaves gold and purchases as they were.
        quantity("0");
        serverSaid("Không mua được món này");
        assertEquals(7, me.gold);
        assertNull(me.bought.get(6000));
        pick(s, 0);
        Phone.key(Phone.FIRE);
        // One piece costs 5 gold: 7 - 5 = 2.
        quantity("1");
        serverSaid("Đã mua 1 " + focused(s).name);
        assertEquals(2, me.gold);
        assertEquals(new Integer(1), me.bought.get(6000));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("back in the area", () -> GameCanvas.current == area);
    }

    @Test
    public void f_atmAsksBillingWhichAnswersUnpaid() throws Exception {
        // Sprite 18 is the ATM; its first dialog starts with the gold-exchange text, and the left
        // soft key accepts it.
        Phone.fire(sprite(18).command, null);
        assertTrue(Phone.dialogText().startsWith(Strings.get("mGoldExchange")));
        Phone.key(Phone.SOFT_LEFT);
        serverSaid("Giao dịch chưa được thanh toán");
        // BillingService logs each charge as "name:amount" and answers unpaid, so gold stays 2 on
        // both server and client.
        assertEquals(NAME + ":10", BillingService.asked.get(BillingService.asked.size() - 1));
        assertEquals(2, me.gold);
        assertEquals(2, Dialogs.player.gold);
        assertSame(area, GameCanvas.current);
    }
}
