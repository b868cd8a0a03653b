/*
 * Tests walking, the camera, other players and map travel on the city map. The tests run in name
 * order and share one login, "Vu", with its scene and hero. They also share a raw socket that logs
 * in a second player, "Xa", in test a; test c closes it. Test a reads the path the server relays
 * to Xa. Test d travels to map 10 and room 2, and test e walks through a gate back to map 1.
 * newMap replaces the shared scene after each trip, so helpers always read the current one.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** Walking, the camera and other players on the city map; travel between maps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    static MapCanvas map;
    static Building hero;
    /**
     * Raw client connection for Xa; frames are a type byte, an int body length and the body.
     */
    static Socket xa;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        map = Phone.login("Vu");
        hero = ActionHandler.hero;
    }

    /**
     * Holds the key down until the condition holds, then releases it and lets Phone.idle run.
     */
    static void walk(int code, Callable<Boolean> until) throws Exception {
        Phone.display().keyPressed(code);
        Phone.waitFor("walk", until);
        Phone.display().keyReleased(code);
        Phone.idle();
    }

    /** The (last) map object with this command. */
    static Sprite object(int id) throws Exception {
        return Phone.onLoop(() -> {
            Sprite s = null;
            // Keeps the last match, unlike a first-match search.
            for (Object o : map.objects)
                if (((Sprite) o).command != null && ((Sprite) o).command.commandId == id) s = (Sprite) o;
            return s;
        });
    }

    static void use(int id, int code) throws Exception {
        Sprite s = object(id);
        // Walks until the object's command becomes the map's centre command, the one the fire key
        // runs.
        walk(code, () -> map.centerCommand == s.command);
        Phone.key(Phone.FIRE);
    }

    static void newMap(int id) throws Exception {
        MapCanvas old = map;
        // The condition assigns the field, so map ends up pointing to the new scene object. That
        // scene must differ from the old one and be shown with the id; this also catches a new
        // room on the same map.
        Phone.waitFor("map " + id, () -> (map = ActionHandler.currentScene) != old && GameCanvas.current == map && map.mapId == id);
        assertEquals(id, GameServer.player("Vu").map);
    }

    @Test
    public void a_walkCameraPathThinning() throws Exception {
        // At login, object 2's command is the one under the centre key.
        assertSame(object(2).command, map.centerCommand);
        xa = new Socket("127.0.0.1", Phone.port);
        DataOutputStream o = new DataOutputStream(xa.getOutputStream());
        // A type-1 frame with a 4-byte body: writeUTF("Xa") writes a 2-byte length plus 2 bytes.
        o.writeByte(1);
        o.writeInt(4);
        o.writeUTF("Xa");
        Phone.waitFor("Xa near: select", () -> map.centerCommand.commandId == 1);
        int x0 = hero.x;
        walk(Phone.RIGHT, () -> hero.x >= x0 + 60);
        int turn = hero.x;
        // Dragging the pointer 30 px left makes the hero walk back at least 20 px past the turning
        // point.
        Phone.display().pointerPressed(80, 120);
        Phone.display().pointerDragged(50, 120);
        Phone.waitFor("drag", () -> hero.x <= turn - 20);
        Phone.display().pointerReleased(50, 120);
        // Xa gets the path: start, turning point, end; the points between are dropped
        DataInputStream in = new DataInputStream(xa.getInputStream()), b;
        xa.setSoTimeout(10000);
        int type;
        // Skips frames until a 0x45 whose body starts with the hero's id.
        do {
            type = in.readUnsignedByte();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            b = new DataInputStream(new ByteArrayInputStream(body));
        } while (type != 0x45 || b.readInt() != hero.id);
        // After the hero id come an int 1, a byte and a count, then the coordinates as x,y pairs.
        assertEquals(1, b.readInt());
        b.readByte();
        int[] p = new int[b.readInt()];
        for (int i = 0; i < p.length; i++) p[i] = b.readInt();
        // At most four points: the first lies left of the turn, the second is the turn, and the
        // last is where the hero stopped, at y 156.
        assertTrue(p.length <= 8 && p[0] < turn);
        assertEquals(turn, p[2]);
        assertEquals(hero.x, p[p.length - 2]);
        assertEquals(156, p[p.length - 1]);
        // The camera settles with the hero two thirds of a view-width from its left edge, since
        // "/" binds tighter than "<<". For a 240 px view, 240/3<<1 = 160.
        Phone.waitFor("camera", () -> map.cameraX.offset == map.cameraX.target && map.cameraX.offset == hero.x - (map.viewWidth / 3 << 1));
    }

    @Test
    public void b_centreKeyAndCameraClamp() throws Exception {
        use(2019, Phone.RIGHT);
        Phone.waitFor("cafe answer", () -> map.activeDialog != null);
        // The answer for object 2019 is a server dialog saying room 18 is closed.
        assertEquals("Phòng chơi số 18 chưa mở", Phone.dialogText());
        Phone.key(Phone.SOFT_LEFT);
        // Near the right end, the camera offset stops at the map width minus the view width.
        walk(Phone.RIGHT, () -> hero.x > 900 && map.cameraX.offset == map.tileMap.width - map.viewWidth);
        // The server's x matching the hero's shows that the walked path reached it.
        Phone.waitFor("path sent", () -> GameServer.player("Vu").x == hero.x);
    }

    @Test
    public void c_otherPlayersAndButterflies() throws Exception {
        for (int id = 1; id <= 3; id++) {
            int i = id;
            Phone.waitFor("stand-in", () -> map.actors.findById(i) != null);
        }
        assertEquals("Lan", map.actors.findById(1).name);
        GameServer.Player lan = GameServer.current.byId.get(1);
        Building b = map.actors.findById(1);
        int x = b.x, y = b.y;
        Phone.waitFor("Lan walks", () -> (b.x != x || b.y != y) && b.x == lan.x && b.y == lan.y);
        synchronized (GameServer.current) { // the stand-in's minute comes now
            GameServer.current.ticks = 29;
            GameServer.current.walkBots();
        }
        // After the forced tick, id 2 is shown under a new name.
        Phone.waitFor("renamed", () -> "Minh (vắng)".equals(map.actors.findById(2).name));
        int id = GameServer.player("Xa").id;
        xa.close();
        // Closing Xa's socket must remove its actor from the map.
        Phone.waitFor("Xa leaves", () -> map.actors.findById(id) == null);
        MoveEffect m = Phone.onLoop(() -> {
            for (Object o : map.objects) if (o instanceof MoveEffect) return (MoveEffect) o;
            return null;
        });
        int mx = m.x, my = m.y;
        // The MoveEffect keeps moving on its own.
        Phone.waitFor("butterfly", () -> m.x != mx || m.y != my);
    }

    @Test
    public void d_ticketOfficeRegionRoom() throws Exception {
        walk(Phone.DOWN, () -> hero.y >= 330);
        use(1204, Phone.LEFT);
        // Same route as the shop tests: object 1204, then menu command 1203, leads to map 10.
        Phone.fire(Phone.menuCommand(1203), null);
        newMap(10);
        walk(Phone.UP, () -> hero.y <= 172);
        use(1103, Phone.RIGHT);
        Phone.waitFor("rooms", () -> GameCanvas.current instanceof ShopCanvas);
        // Typing "2" in the room input and confirming moves to room 2. Map id 10 is unchanged, but
        // the scene is a new object, which newMap detects.
        Phone.type("2");
        Phone.key(Phone.SOFT_LEFT);
        newMap(10);
        assertEquals(2, GameServer.player("Vu").room);
        assertEquals(320, hero.x);
    }

    @Test
    public void e_gateFiresOncePerVisit() throws Exception {
        Sprite gate = object(1299);
        synchronized (GameServer.current) { // no reply meanwhile
            walk(Phone.DOWN, () -> gate.triggered);
            // At the gate, the camera target is clamped to the bottom: map height minus view
            // height.
            assertEquals(map.tileMap.height - map.viewHeight, map.cameraY.target);
            Dialogs.nextScene = 0;
            // Moving off sideways must not fire the gate again, so nextScene stays 0.
            walk(Phone.LEFT, () -> hero.x <= 312);
            assertEquals(0, Dialogs.nextScene);
            // Stepping back up clears the trigger, and walking down again fires it exactly once,
            // which sets nextScene to 1.
            walk(Phone.UP, () -> !gate.triggered);
            walk(Phone.DOWN, () -> gate.triggered);
            assertEquals(1, Dialogs.nextScene);
        }
        // Once the lock is released, the server's reply moves the hero to map 1, room 0.
        newMap(1);
        assertEquals(0, GameServer.player("Vu").room);
    }
}
