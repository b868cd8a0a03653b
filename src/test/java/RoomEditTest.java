/*
 * Tests arranging furniture in the player's own house with the room editor, comparing what the
 * screen shows with the layout rows the server stores for the player. Helpers reach the editor
 * from the city, pick a piece with the ground button and arrow keys, and read the command ids on
 * the soft keys, which tell the tests the editor's mode. Tests run in name order on one shared
 * editor, and later tests count on pieces that earlier tests moved, put off or stored.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Arranging the own house (RoomEditScreen) against the stand-in's stored layout. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomEditTest {
    /**
     * The player name, shared by the login and by the server lookups in stored.
     */
    static final String NAME = "Quang";
    static RoomEditScreen room;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.login(NAME);
        comeHome();
    }

    /** The object of the map shown whose command has this id. */
    private static Sprite object(int id) throws Exception {
        // The scene is captured before the loop task, so the search runs on the scene that was
        // current when the method was called.
        MapCanvas m = ActionHandler.currentScene;
        return Phone.onLoop(() -> {
            for (int i = 0; i < m.objects.size(); i++) {
                Sprite s = (Sprite) m.objects.elementAt(i);
                if (s.command != null && s.command.commandId == id) {
                    return s;
                }
            }
            // A missing object fails the test at once instead of returning null.
            throw new AssertionError("no object with command " + id);
        });
    }

    /** From the city: the level-1 house entry's menu, "come home" (21). */
    private static void comeHome() throws Exception {
        // The object with command 2 is the house entry on the city map. Firing its command opens
        // its menu, where command 21 leads home.
        Sprite entry = object(2);
        Phone.fire(entry.command, entry);
        Phone.fire(Phone.menuCommand(21), null);
        // Waits for the editor screen and for at least one room item in it.
        Phone.waitFor("own house", () -> GameCanvas.current instanceof RoomEditScreen
                && ((RoomEditScreen) GameCanvas.current).roomItems.size() > 0);
        room = (RoomEditScreen) GameCanvas.current;
    }

    private static RoomItem item(String key) throws Exception {
        return Phone.onLoop(() -> {
            for (int i = 0; i < room.roomItems.size(); i++) {
                if (((RoomItem) room.roomItems.elementAt(i)).key.equals(key)) {
                    return (RoomItem) room.roomItems.elementAt(i);
                }
            }
            return null;
        });
    }

    private static Object[] stored(String key) {
        // Each stored row is read as key, x, y and a placed flag at indexes 0 to 3, as the tests
        // use them.
        for (Object[] r : GameServer.player(NAME).layout) {
            if (r[0].equals(key)) {
                return r;
            }
        }
        return null;
    }

    private static int cmd(boolean left) throws Exception {
        // The tests infer the mode from these ids. On the right key, 310 means arranging and 320
        // means a piece is selected. On the left key, 100 means nothing is selected.
        return Phone.onLoop(() -> (left ? room.leftCommand : room.rightCommand).commandId);
    }

    /** Centre key with nothing near, then the button at index b of the row (1 ground, 2 store). */
    private static void button(int b) throws Exception {
        // FIRE with nothing near opens the hero's button row, and each RIGHT press moves one
        // button along.
        Phone.key(Phone.FIRE);
        for (int i = 0; i < b; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
    }

    /** Ground, then arrows until key is picked, and select (320): arrange, put off, repair. */
    private static RoomItem pick(String key) throws Exception {
        button(1);
        // Up to four RIGHT presses cycle through the candidates until the key matches. If none
        // matches, whatever is nearest gets selected.
        for (int i = 0; i < 4 && Phone.onLoop(() -> !((RoomItem) room.nearestObject).key.equals(key)); i++) {
            Phone.key(Phone.RIGHT);
        }
        // Soft-right selects the piece, and the right soft key then holds 320.
        Phone.key(Phone.SOFT_RIGHT);
        return (RoomItem) room.nearestObject;
    }

    /** Picks key and arranges it (311): mode 2. */
    private static RoomItem arrange(String key) throws Exception {
        pick(key);
        // FIRE on the selected piece starts arranging, and the right soft key then holds 310.
        Phone.key(Phone.FIRE);
        assertEquals(310, cmd(false));
        return (RoomItem) room.nearestObject;
    }

    private static void keys(int code, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Phone.key(code);
        }
    }

    private static void settle() throws Exception {
        // Waits until both camera axes reach their targets, so screen coordinates computed from
        // the offsets stay valid for a tap.
        Phone.waitFor("camera", () -> room.cameraX.offset == room.cameraX.target && room.cameraY.offset == room.cameraY.target);
    }

    @Test
    public void a_movedItemIsWhereItWasLeftOnTheNextVisit() throws Exception {
        // The grid step is 12, so two DOWN and one LEFT move the chair by (−12, +24). placeState 3
        // marks a spot that takes the piece; 2 marks a refused one.
        RoomItem chair = arrange("Ghế");
        int x = chair.x, y = chair.y;
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        assertEquals(3, chair.placeState);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(320, cmd(false));
        // Soft-left saves, and the server row gets x − 12 and y + 24.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("layout stored", () -> ((Integer) stored("Ghế")[2]) == y + 24);
        assertEquals(x - 12, stored("Ghế")[1]);

        // Leaving through the gate (201) and coming home reloads the room from the server. Once
        // three pieces are back, the chair sits where it was left.
        Sprite gate = object(201);
        Phone.fire(gate.command, gate);
        Phone.waitFor("city", () -> !(GameCanvas.current instanceof RoomEditScreen) && GameCanvas.current instanceof MapCanvas);
        comeHome();
        Phone.waitFor("furniture", () -> room.roomItems.size() == 3);
        assertEquals(x - 12, item("Ghế").x);
        assertEquals(y + 24, item("Ghế").y);
    }

    @Test
    public void b_refusedSpotsNeedCancelWhichPutsTheItemBack() throws Exception {
        RoomItem table = arrange("Bàn");
        RoomItem chair = item("Ghế");
        int x = table.x, y = table.y;
        // Moves the table in 12-pixel steps onto the chair's spot, which is refused (placeState
        // 2).
        keys(chair.x > x ? Phone.RIGHT : Phone.LEFT, Math.abs(chair.x - x) / 12);
        keys(chair.y > y ? Phone.DOWN : Phone.UP, Math.abs(chair.y - y) / 12);
        assertEquals(2, table.placeState);
        // Confirming a refused spot shows the cannot-place dialog and stays in arrange mode (310).
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(Strings.get("cantPlaceHere"), Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(310, cmd(false));

        Building me = ActionHandler.hero;
        // The table then goes onto the hero's spot, also refused, and up to y 36, where the tile
        // map is not free either.
        keys(me.x > table.x ? Phone.RIGHT : Phone.LEFT, Math.abs(me.x - table.x) / 12);
        keys(me.y > table.y ? Phone.DOWN : Phone.UP, Math.abs(me.y - table.y) / 12);
        assertEquals(2, table.placeState);
        keys(Phone.UP, (table.y - 36) / 12);
        assertEquals(36, table.y);
        assertFalse(Phone.onLoop(() -> room.tileMap.isFree(table.bounds, (byte) 0)));
        assertEquals(2, table.placeState);

        // Soft-left cancels, returning the table to where arranging began while the piece stays
        // selected (320).
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(x, table.x);
        assertEquals(y, table.y);
        assertEquals(320, cmd(false));
        Phone.key(Phone.SOFT_LEFT);
    }

    @Test
    public void c_tapsMoveOnTheGridAndStayInsideTheMap() throws Exception {
        // Takes whichever piece the ground button leaves nearest.
        button(1);
        RoomItem it = (RoomItem) room.nearestObject;
        settle();
        // This is the piece's screen position shifted 12 up. The first tap there selects the piece
        // (320); the second starts arranging (310).
        int sx = it.x - room.cameraX.offset, sy = it.y - room.cameraY.offset - 12;
        Phone.tap(sx, sy);
        assertEquals(320, cmd(false));
        Phone.tap(sx, sy);
        assertEquals(310, cmd(false));
        // Ended with the OK soft key, two taps move it again.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.tap(sx, sy);
        Phone.tap(sx, sy);
        assertEquals(310, cmd(false));

        int x = it.x, y = it.y;
        settle();
        // A tap 30 px right moves the piece by +24. From there, a tap 31 px left and 19 px up
        // moves it by −36 and −24, ending at x − 12, y − 24 overall.
        Phone.tap(x + 30 - room.cameraX.offset, y - room.cameraY.offset);
        assertEquals(x + 24, it.x);
        assertEquals(y, it.y);
        settle();
        Phone.tap(it.x - 31 - room.cameraX.offset, y - 19 - room.cameraY.offset);
        assertEquals(x - 12, it.x);
        assertEquals(y - 24, it.y);

        // Taps at the screen corner pull the piece toward it, up to six times, until it stops at
        // (0, 12). LEFT and UP then no longer move it.
        for (int i = 0; i < 6 && (it.x != 0 || it.y != 12); i++) {
            settle();
            Phone.tap(0, 0);
        }
        assertEquals(0, it.x);
        assertEquals(12, it.y);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.UP);
        assertEquals(0, it.x);
        assertEquals(12, it.y);
        assertEquals(2, it.placeState);
        // A tap at (0, 6) on the refused spot brings up the cannot-place dialog.
        Phone.tap(0, 6);
        assertEquals(Strings.get("cantPlaceHere"), Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
        settle();
        // A tap at map point (36, 60) moves the piece to a free spot (state 3), and a tap at (36,
        // 54) confirms it (320). Soft-left then ends the selection, leaving 100 on the left key.
        Phone.tap(36 - room.cameraX.offset, 60 - room.cameraY.offset);
        assertEquals(3, it.placeState);
        settle();
        Phone.tap(36 - room.cameraX.offset, 54 - room.cameraY.offset);
        assertEquals(320, cmd(false));
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(100, cmd(true));
    }

    @Test
    public void d_putOffItemLeavesTheRoomAndIsStillSent() throws Exception {
        // Picks the picture and uses the button right of arrange, which puts it off: it is no
        // longer placed or in the room, and the left key holds 385.
        RoomItem picture = pick("Tranh");
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertFalse(picture.placed);
        assertNull(item("Tranh"));
        assertFalse(Phone.onLoop(() -> room.objects.contains(picture)));
        assertEquals(385, cmd(true));
        Phone.key(Phone.SOFT_LEFT);
        // Saving still sends the picture, with its placed flag false in the stored row.
        Phone.waitFor("layout stored", () -> !((Boolean) stored("Tranh")[3]));
    }

    @Test
    public void e_storedItemPlacedThenCancelledLeavesAndTheHouseKeysReturn() throws Exception {
        // placeStored puts a stored piece at the hero's spot on the same screen, with 321 on the
        // left key. Soft-left cancels, and the piece leaves the room again.
        RoomItem put = placeStored("Tranh");
        assertSame(room, GameCanvas.current);
        assertTrue(put.placed);
        assertEquals(321, cmd(true));
        Phone.key(Phone.SOFT_LEFT);
        assertNull(item(put.key));
        assertFalse(Phone.onLoop(() -> room.objects.contains(put)));
        // Picked again after the cancel, moved aside and kept; then another stored piece is
        // placed and kept, and the choosing mode selects that one.
        RoomItem again = placeStored("Tranh");
        // The same RoomItem object comes back from storage. Five RIGHT steps move it off the hero,
        // soft-right keeps it, and soft-left saves, so its stored flag turns true.
        assertSame(put, again);
        keys(Phone.RIGHT, 5);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("layout stored", () -> (Boolean) stored("Tranh")[3]);
        RoomItem cupboard = placeStored("Tủ");
        keys(Phone.UP, 5);
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(cupboard, room.nearestObject);
        Phone.key(Phone.SOFT_LEFT);

        // Back in choosing mode, the keys hold 100 and 200. Main menu command 15 opens settings,
        // and soft-right there returns to this same editor object.
        assertEquals(100, cmd(true));
        assertEquals(200, cmd(false));
        Phone.key(Phone.SOFT_LEFT);
        Phone.fire(Phone.menuCommand(15), null);
        Phone.waitFor("settings", () -> GameCanvas.current instanceof SettingsScreen);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("back home", () -> GameCanvas.current == room);
    }

    @Test
    public void f_repairIsComingSoonAndStoreWhileEditingSavesTheLayout() throws Exception {
        // Picks the table. Two RIGHT presses and FIRE hit the third button, which only shows the
        // coming-soon dialog.
        RoomItem table = pick("Bàn");
        keys(Phone.RIGHT, 2);
        Phone.key(Phone.FIRE);
        assertEquals(Strings.get("comingSoon"), Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
        // Goes back two buttons to arrange, moves one step down, then presses soft-right. Pressing
        // the store button then writes the table's new y to the server, and the editor stays
        // shown.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        int y = table.y;
        Phone.key(Phone.SOFT_RIGHT);
        button(2);
        Phone.waitFor("layout stored", () -> ((Integer) stored("Bàn")[2]) == y);
        assertSame(room, GameCanvas.current);
        assertEquals(100, cmd(true));
    }

    /** Store button, then the storage row of this piece: it stands at the hero's spot. */
    private static RoomItem placeStored(String key) throws Exception {
        button(2);
        // Waits for a storage row for key, then fires its command as a click does. The returned
        // piece is whatever the editor then holds as nearest.
        Phone.waitFor("storage row", () -> find(GameCanvas.current.content, key) != null);
        MenuItem row = Phone.onLoop(() -> find(GameCanvas.current.content, key));
        Phone.fire(row.command, row);
        return (RoomItem) room.nearestObject;
    }

    private static MenuItem find(ItemList l, String key) {
        // Searches nested ItemLists depth-first for a row whose command id is 302 and whose data
        // equals key, returning the first match.
        for (int i = 0; i < l.children.length; i++) {
            MenuItem m = l.children[i];
            if (m.command != null && m.command.commandId == 302 && key.equals(m.command.data)) {
                return m;
            }
            MenuItem f = m instanceof ItemList ? find((ItemList) m, key) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
