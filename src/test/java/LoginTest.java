/*
 * Checks the start of the game through the test phone, in name order. A blank name is refused at
 * the prompt. A name logs in to the first map, whose hero and status data match the server's
 * player record. The main menu's exit command takes the player offline and stops the display loop.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, name prompt, log in, the first map with the HUD from the server's player. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_emptyNameIsRefusedAndThePromptStays() throws Exception {
        // Two spaces are refused as an empty name: a dialog shows, and once it is dismissed the
        // prompt remains and no player with an empty name exists.
        Phone.type("  ");
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(Strings.get("emptyName"), Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
        assertNull(Phone.dialogText());
        assertTrue(GameCanvas.current instanceof ShopCanvas);
        assertNull(GameServer.player(""));
        Phone.key('*');
        Phone.key('*');
    }

    @Test
    public void b_loginShowsTheFirstMapWithThePlayersRecord() throws Exception {
        MapCanvas map = Phone.login("Tung");
        GameServer.Player p = GameServer.player("Tung");
        assertNotNull(p);
        assertEquals(p.map, map.mapId);
        assertSame(map, GameCanvas.current);
        assertEquals(p.id, ActionHandler.hero.id);
        assertEquals("Tung", ActionHandler.hero.name);
        // The actor list is read on the loop thread, and the actor found by id there must be the
        // same object ActionHandler holds as the hero.
        assertTrue(Phone.onLoop(() -> map.actors.findById(p.id) == ActionHandler.hero));
        assertEquals("Tung", Dialogs.player.name);
        assertEquals(p.gold, Dialogs.player.gold);
        // The money text is the server's gold value formatted by MathUtil.formatPrice.
        assertEquals(MathUtil.formatPrice(p.gold), Dialogs.player.moneyText);
        assertEquals(p.exp, Dialogs.player.exp);
        assertEquals(p.energy, Dialogs.player.energy);
        assertEquals(p.maxEnergy, Dialogs.player.maxEnergy);
    }

    @Test
    public void c_exitFromTheMainMenuEndsTheGame() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        Command exit = Phone.menuCommand(10000);
        Phone.fire(exit, null);
        // Going offline happens asynchronously, so this polls for up to five seconds before
        // asserting.
        long end = System.currentTimeMillis() + 5000;
        while (GameServer.player("Tung").online() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(GameServer.player("Tung").online());
        assertNull(Display.canvas);
        // The frame count must not change over 300 ms, which shows the loop has stopped and not
        // only that the canvas was cleared.
        int frame = Display.frameCount;
        Thread.sleep(300);
        assertEquals(frame, Display.frameCount);
    }
}
