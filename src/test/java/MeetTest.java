/*
 * Plays a two-player session. The phone logs in one player while the test opens its own socket and
 * logs in a second player by hand, so it can read what the server forwards to that client and send
 * messages as it. Helpers move the menu focus with arrow keys onto a command id, walk the hero by
 * holding a key until a condition holds, and wait for dialog text before closing it. Tests run in
 * name order and share the map, hero and socket, so each depends on where the previous test left
 * the hero and which map is current.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** Meeting Bo (a second client on the wire), chat and logout, houses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MeetTest {
    static MapCanvas map;
    static Building hero, other;
    static GameServer.Player me, bo;
    /**
     * Raw connection of the second client. Each frame on it is a type byte, an int length, then
     * that many body bytes.
     */
    static Socket sock;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        map = Phone.login("Mai");
        hero = ActionHandler.hero;
        me = GameServer.player("Mai");
        sock = new Socket("127.0.0.1", Phone.port);
        // A read blocks for at most ten seconds, so a frame that never arrives fails the test
        // instead of hanging it.
        sock.setSoTimeout(10000);
        // Message type 1 carries a short length and the name bytes. The 4-byte buffer is exactly 2
        // bytes of length plus 2 bytes of "Bo".
        send(1, ByteBuffer.allocate(4).putShort((short) 2).put("Bo".getBytes()).array());
        // The assignments inside the wait keep the server record and the map actor once both
        // exist.
        Phone.waitFor("Bo", () -> (bo = GameServer.player("Bo")) != null && (other = map.actors.findById(bo.id)) != null);
    }

    static void send(int type, byte[] body) throws Exception {
        // DataOutputStream adds no buffering, so writes reach the socket stream at once, and a
        // fresh wrapper per call loses nothing.
        DataOutputStream o = new DataOutputStream(sock.getOutputStream());
        o.writeByte(type);
        o.writeInt(body.length);
        o.write(body);
    }

    /** Bo's next message of this type. */
    static DataInputStream frame(int type) throws Exception {
        // DataInputStream reads straight from the socket stream without reading ahead, so wrapping
        // it anew on each call loses no bytes.
        DataInputStream in = new DataInputStream(sock.getInputStream());
        // Frames of other types are read in full and dropped, so later calls can no longer see
        // them.
        while (true) {
            int t = in.readUnsignedByte();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            if (t == type) return new DataInputStream(new ByteArrayInputStream(body));
        }
    }

    /** Distance of command id from the focus in the open menu or in the map's buttons. */
    static int row(int id, boolean buttons) throws Exception {
        // A one-element array lets the lambda pass the distance out.
        int[] row = { 0 };
        Phone.waitFor("row " + id, () -> {
            // Reads either the map's focused button row or the open popup menu. A null list keeps
            // the wait going.
            ItemList l = buttons ? map.getFocusedList() : GameCanvas.current.activeMenu;
            for (int i = 0; l != null && i < l.size(); i++)
                if (l.get(i).command != null && l.get(i).command.commandId == id) {
                    // The distance is signed and negative when the command sits above the focus:
                    // focus at 3 and command at 1 gives −2.
                    row[0] = i - l.getSelectedIndex();
                    return true;
                }
            return false;
        });
        return row[0];
    }

    static void pick(int id) throws Exception {
        int n = row(id, false);
        // Presses UP or DOWN once per step of distance, then FIRE on the command.
        for (int i = Math.abs(n); i > 0; i--) Phone.key(n < 0 ? Phone.UP : Phone.DOWN);
        Phone.key(Phone.FIRE);
    }

    static void button(int id) throws Exception {
        // Steps only to the right, once per position, so it suits buttons at or to the right of
        // the focus.
        for (int n = row(id, true); n > 0; n--) Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
    }

    static void text(String t) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, for a dialog starting with t, then
        // closes it with soft-left. The assert message is t.
        for (int i = 0; Phone.dialogText() == null || !Phone.dialogText().startsWith(t); i++) {
            assertTrue(t, i < 200);
            Thread.sleep(50);
        }
        Phone.key(Phone.SOFT_LEFT);
    }

    static void walk(int code, Callable<Boolean> until) throws Exception {
        // The key is held instead of tapped, so the hero keeps walking until the condition holds.
        // It is then released, and a few frames pass for the stop.
        Phone.display().keyPressed(code);
        Phone.waitFor("walk", until);
        Phone.display().keyReleased(code);
        Phone.idle();
    }

    /** Walks onto the map object with this command and presses fire. */
    static void use(int id, int code) throws Exception {
        Sprite s = Phone.onLoop(() -> {
            for (Object o : map.objects)
                if (((Sprite) o).command != null && ((Sprite) o).command.commandId == id) return (Sprite) o;
            return null;
        });
        // Walks until this object's command becomes the map's centre command, the one FIRE uses.
        walk(code, () -> map.centerCommand == s.command);
        Phone.key(Phone.FIRE);
    }

    static void newMap(int id) throws Exception {
        MapCanvas old = map;
        // The wait also stores the new scene in map for later helpers. It requires a scene object
        // different from the old one, not only a matching id, so re-entering the same map id is
        // also detected.
        Phone.waitFor("map " + id, () -> (map = ActionHandler.currentScene) != old && GameCanvas.current == map && map.mapId == id);
    }

    @Test
    public void a_act() throws Exception {
        // FIRE opens a menu, and command 101 in it selects the other player, as selectedId then
        // shows.
        Phone.key(Phone.FIRE);
        pick(101);
        assertEquals(bo.id, ActionHandler.selectedId);
        button(59);
        button(63);
        // The server forwards the action to the second client as frame 0x49, carrying the sender
        // id, the target id and the byte 6.
        DataInputStream d = frame(0x49);
        assertEquals(me.id, d.readInt());
        assertEquals(bo.id, d.readInt());
        assertEquals(6, d.readByte());
        // Type 5 is sent as the second client, with the first player's id and the value 50; the
        // shown energy is then expected to become 49.
        send(5, ByteBuffer.allocate(8).putInt(me.id).putInt(50).array());
        Phone.waitFor("energy bar", () -> Dialogs.player.energy == 49);
    }

    @Test
    public void b_friendDiaryInfo() throws Exception {
        // Each pass opens the other player's menu, presses button 83 and then one of these
        // commands, and checks the dialog text paired with it.
        int[] ids = { 58, 60, 62, 81 };
        String[] texts = { "Đã gửi lời mời kết bạn tới Bo", "Nhật ký Bo\nKết bạn với Mai", "Đã mời Bo về nhà", "Bo\nCấp: 1\nBạn bè: 1\nSức mạnh: 10" };
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.FIRE);
            pick(101);
            button(83);
            button(ids[i]);
            // Only the first command asks for a text, which is typed on the input screen.
            if (i == 0) {
                Phone.waitFor("input", () -> GameCanvas.current instanceof ShopCanvas);
                Phone.type("hi");
                Phone.key(Phone.SOFT_LEFT);
            }
            text(texts[i]);
            if (i == 0) {
                assertTrue(bo.requests.contains(me.id));
                assertEquals("hi", bo.requestTexts.get(me.id));
                // Type 0x17, sent as the second client with the requester's id and byte 1, makes
                // the two players friends. The map actor then shows friend status 2.
                send(0x17, ByteBuffer.allocate(5).putInt(me.id).put((byte) 1).array());
                Phone.waitFor("friends", () -> me.friends.contains(bo));
                Phone.waitFor("marked a friend", () -> other.friendStatus == 2);
            }
        }
        assertTrue(bo.invites.contains(me.id));
    }

    @Test
    public void c_fightDrawOrPower() throws Exception {
        // '#' starts a match. Both players have power 10, so it is a draw and neither power
        // changes.
        Phone.key('#');
        Phone.waitFor("draw", () -> hero.power == 10 && other.power == 10 && ((ActionEffect) map.pendingEvents.lastElement()).isDraw);
        Phone.waitFor("idle", () -> !hero.busy && map.pendingEvents.isEmpty());
        // Type 5, sent with id 1 and the value 5, raises the second player's power by 5 to 15,
        // both on the server and on the map.
        send(5, ByteBuffer.allocate(8).putInt(1).putInt(5).array());
        Phone.waitFor("Bo beat Lan (level 1)", () -> other.power == 15 && bo.power == 15);
        Phone.waitFor("idle", () -> !other.busy && map.pendingEvents.isEmpty());
        // Set directly on the server record, so the next match is 10 against 4: the hero wins,
        // rising to 14, while the other stays at 4.
        bo.power = 4;
        Phone.key('#');
        Phone.waitFor("won", () -> hero.power == 14 && other.power == 4);
        assertEquals(14, me.power);
        assertFalse(((ActionEffect) map.pendingEvents.lastElement()).isDraw);
    }

    @Test
    public void d_ownMenu() throws Exception {
        // Walks left and down, away from other objects, so FIRE selects the hero's own buttons.
        walk(Phone.LEFT, () -> hero.x < 100);
        walk(Phone.DOWN, () -> hero.y > 200);
        Phone.key(Phone.FIRE);
        assertEquals(me.id, ActionHandler.selectedId);
        button(50);
        button(56);
        // Frame 0x4A, carrying the player's id and the byte 3, reaches the second client.
        DataInputStream d = frame(0x4A);
        assertEquals(me.id, d.readInt());
        assertEquals(3, d.readByte());
        Phone.key(Phone.FIRE);
        button(52);
        text("Nhật ký Mai\nKết bạn với Bo");
    }

    @Test
    public void e_chat() throws Exception {
        Phone.key(Phone.SOFT_RIGHT);
        pick(201);
        Phone.waitFor("input", () -> GameCanvas.current instanceof ShopCanvas);
        Phone.type("hi");
        Phone.key(Phone.SOFT_LEFT);
        // The chat text reaches the second client as frame 0x48, with the sender id and then a UTF
        // string. The map gains a chat box, which command 201 closes again.
        DataInputStream d = frame(0x48);
        assertEquals(me.id, d.readInt());
        assertEquals("hi", d.readUTF());
        assertNotNull(map.chatBox);
        Phone.key(Phone.SOFT_RIGHT);
        pick(201);
        assertNull(map.chatBox);
        // A Vietnamese letter outside the string table has its own glyph, not the '?' one.
        assertFalse(java.util.Arrays.equals(glyph("ừ"), glyph("?")));
    }

    /**
     * Draws s in the default font into a 16×16 image and returns its 256 pixels for comparison.
     */
    static int[] glyph(String s) {
        javax.microedition.lcdui.Image i = javax.microedition.lcdui.Image.createImage(16, 16);
        // Anchor 20 is TOP | LEFT (16 + 4) in the lcdui Graphics constants.
        Event.defaultFont.drawString(i.getGraphics(), s, 0, 0, 20);
        int[] rgb = new int[256];
        i.getRGB(rgb, 0, 16, 0, 0, 16, 16);
        return rgb;
    }

    @Test
    public void f_comeHome() throws Exception {
        // At the house entry, menu commands 102 and then 21 lead to map 2, with the player's own
        // house as the visited one.
        walk(Phone.UP, () -> hero.y < 160);
        Phone.key(Phone.FIRE);
        pick(102);
        pick(21);
        newMap(2);
        assertEquals(me.id, ActionHandler.visitedHouse);
        walk(Phone.UP, () -> hero.y <= 140);
        // Object 202 opens a menu whose command 2023 shows the house information.
        use(202, Phone.RIGHT);
        pick(2023);
        text("Nhà của Mai\nChủ nhà: Mai\nNhà cấp 1");
    }

    @Test
    public void g_rename() throws Exception {
        walk(Phone.LEFT, () -> hero.x <= 200);
        // Object 1000 asks for a home name. Confirming the empty input shows the ten-character
        // limit message, and a name is typed after that dialog closes.
        use(1000, Phone.DOWN);
        // Walked down to it, the home-name label stands above the soft-key bar.
        assertTrue(Phone.onLoop(() -> {
            for (Object o : map.objects)
                if (o instanceof Label) return ((Label) o).y + ((Label) o).position.size.height - map.cameraY.target <= Display.height - Theme.titleBarHeight;
            return false;
        }));
        Phone.waitFor("input", () -> GameCanvas.current instanceof ShopCanvas);
        Phone.key(Phone.SOFT_LEFT);
        text(Strings.get("limit10CharsHomeName"));
        Phone.type("Nha");
        Phone.key(Phone.SOFT_LEFT);
        // The rename reloads map 2, after which both the server and the client hold the new name.
        newMap(2);
        assertEquals("Nha", me.homeName);
        assertEquals("Nha", ActionHandler.homeName);
    }

    @Test
    public void h_buyHouse() throws Exception {
        walk(Phone.LEFT, () -> hero.x < 170);
        // Walking down leaves the house; the condition is that the scene object changes.
        walk(Phone.DOWN, () -> ActionHandler.currentScene != map);
        newMap(1);
        walk(Phone.DOWN, () -> hero.y >= 385);
        use(3, Phone.RIGHT);
        // In the shop menu, command 60 must already have the focus (distance 0).
        assertEquals(0, row(60, false));
        pick(60);
        // At 50 gold, command 712 gives the not-enough-money dialog and the house level stays 1.
        // Command 722 then succeeds and moves to map 3 at level 2.
        pick(712);
        text("Không đủ tiền");
        assertEquals(1, me.houseLevel);
        assertEquals(50, me.gold);
        Phone.key(Phone.FIRE);
        pick(60);
        pick(722);
        newMap(3);
        assertEquals(2, me.houseLevel);
        assertEquals(25000, Dialogs.player.rice);
        assertEquals("Nha", ActionHandler.homeName);
    }

    @Test
    public void i_visitFriendHouse() throws Exception {
        walk(Phone.UP, () -> hero.y <= 140);
        use(302, Phone.RIGHT);
        // Command 2021 lists friends' houses. Picking by the friend's id leads to map 2 with that
        // friend as host.
        pick(2021);
        pick(bo.id);
        newMap(2);
        assertEquals(bo.id, ActionHandler.visitedHouse);
        assertEquals("Bo", ActionHandler.friendName);
        assertEquals("Nhà của Bo", ActionHandler.homeName);
        walk(Phone.UP, () -> hero.y <= 140);
        use(202, Phone.RIGHT);
        // Waits only until command 3023 is in the menu, then picks 2024.
        row(3023, false);
        pick(2024);
        text("Khách của Bo\nMai đã ghé thăm nhà");
    }

    @Test
    public void j_logout() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        // Main menu command 0 logs out: the name prompt returns and the server marks the player
        // offline.
        pick(0);
        Phone.waitFor("name prompt", () -> GameCanvas.current instanceof ShopCanvas);
        Phone.waitFor("offline", () -> !me.online());
        assertNull(Phone.dialogText());
    }
}
