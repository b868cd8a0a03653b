/*
 * Drives the inbox screen through the test phone against the in-process game server. The class
 * setup logs a player in, seeds seven messages and two friend requests on the server under its
 * lock, and opens the inbox from the main menu. Tests run in name order and share that one screen,
 * so each starts where the previous one left it; later tests rely on sections that earlier ones
 * opened or closed. Helpers read rows on the game loop thread, fire a row's command as a click
 * would, and report whether a wait overlay appeared, which the tests treat as a server request.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Inbox (InboxScreen): sections open into their pages; friend requests are answered yes or no. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InboxTest {
    /**
     * Server-side record of the logged-in player, shared by all tests, which read and change it
     * directly.
     */
    static GameServer.Player me;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.login("Ines");
        me = GameServer.player("Ines");
        // The server's lists are changed under the lock on the server object, so the seeding does
        // not interleave with the server's own updates.
        synchronized (GameServer.current) {
            for (int i = 0; i < 7; i++) {
                me.messages.add("Thư " + i);
            }
            // Each request id has its text stored under the same id. Later tests expect "Chào
            // Ines" to come from Minh and the other request from Lan, so they rely on ids 1 and 2
            // belonging to those players.
            me.requests.add(1);
            me.requests.add(2);
            me.requestTexts.put(1, "Chào");
            me.requestTexts.put(2, "Chào Ines");
        }
        // Soft-left opens the main menu, and command 20 is fired directly instead of moving the
        // focus to it.
        Phone.key(Phone.SOFT_LEFT);
        Phone.fire(Phone.menuCommand(20), null);
        // The section row ends with its entry count in brackets (7 messages here), so this wait
        // passes only once the server's counts reach the screen.
        Phone.waitFor("inbox pages", () -> row(Strings.get("inboxMessage") + " (7)") != null);
    }

    /** On the loop thread: the inbox row whose text holds part, or null. */
    static ValueButton row(String part) {
        // If any other screen is shown, this returns null instead of failing the cast below.
        if (!(GameCanvas.current instanceof InboxScreen)) {
            return null;
        }
        // The first content item is read as the list of sections and entries. Only ValueButton
        // rows are matched, by substring, and the first match wins.
        ItemList l = (ItemList) GameCanvas.current.content.get(0);
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i) instanceof ValueButton && ((ValueButton) l.get(i)).text.indexOf(part) >= 0) {
                return (ValueButton) l.get(i);
            }
        }
        return null;
    }

    static ValueButton find(String part) throws Exception {
        // Runs the same lookup from the test thread, but on the loop thread, so the list is not
        // read while the loop changes it.
        return Phone.onLoop(() -> row(part));
    }

    /** Fires the row's command as a click does; true when a wait box (a request) followed. */
    static boolean click(String part) throws Exception {
        ValueButton b = find(part);
        // The command fires and the overlay is checked in one loop task, so no frame passes in
        // between and a fast reply cannot clear the overlay before it is seen.
        boolean wait = Phone.onLoop(() -> {
            b.command.fire(new Object[] {b.command, b});
            return GameCanvas.current.waitOverlay != null;
        });
        // If no overlay was shown, this wait passes at once.
        Phone.waitFor("reply", () -> GameCanvas.current.waitOverlay == null);
        return wait;
    }

    static PageState section(String title) throws Exception {
        // A section header's value is its PageState, which holds the expanded flag and the current
        // page index.
        return (PageState) find(title).value;
    }

    @Test
    public void a_tappingASectionShowsTheEntriesOfItsFirstPage() throws Exception {
        ValueButton header = find(Strings.get("inboxMessage"));
        // The tap lands just inside the header's top-left corner, so it goes through the pointer
        // path instead of firing the command.
        Phone.tap(header.getX() + 2, header.getY() + 2);
        assertTrue(section(Strings.get("inboxMessage")).expanded);
        // A page holds five entries. Of seven messages, Thư 0 to Thư 4 show, Thư 5 does not, and a
        // >>> row leads to the next page.
        for (int i = 0; i < 5; i++) {
            assertNotNull(find("Thư " + i));
        }
        assertNull(find("Thư 5"));
        assertNotNull(find(">>>"));
    }

    @Test
    public void b_collapseGoesBackToPageZeroAndAsksIt() throws Exception {
        // Asking for the next page is a server request. Page 1 holds the remaining 7 − 5 = 2
        // entries, Thư 5 and Thư 6, and no longer shows Thư 0.
        assertTrue(click(">>>"));
        assertNotNull(find("Thư 6"));
        assertNull(find("Thư 0"));
        assertEquals(1, section(Strings.get("inboxMessage")).page);
        // Clicking an expanded header collapses the section and resets it to page 0, and that
        // reset asks the server again, so a wait box shows.
        assertTrue(click(Strings.get("inboxMessage")));
        PageState s = section(Strings.get("inboxMessage"));
        assertFalse(s.expanded);
        assertEquals(0, s.page);
        // Expanding again is answered without a request and shows page 0 once more.
        assertFalse(click(Strings.get("inboxMessage")));
        assertNotNull(find("Thư 0"));
        assertNull(find("Thư 6"));
    }

    @Test
    public void c_aSectionWithoutEntriesSendsNoRequest() throws Exception {
        // The invitation section has no entries yet, so expanding it sends no request and the list
        // ends with the empty label.
        assertFalse(click(Strings.get("inboxInvite")));
        assertTrue(section(Strings.get("inboxInvite")).expanded);
        assertTrue(Phone.onLoop(() -> {
            ItemList l = (ItemList) GameCanvas.current.content.get(0);
            return l.get(l.size() - 1) instanceof TextLabel && ((TextLabel) l.get(l.size() - 1)).text.equals(Strings.get("empty"));
        }));
        assertFalse(click(Strings.get("inboxInvite")));
        assertFalse(section(Strings.get("inboxInvite")).expanded);
    }

    @Test
    public void d_declinedRequestSendsNo() throws Exception {
        // Opens the friend request section, whose row joins the sender's name, a phrase and the
        // request text.
        click(Strings.get("inboxFriend"));
        assertNotNull(find("Minh muốn kết bạn: Chào Ines"));
        // Clicking a request row opens a dialog naming the sender; soft-right answers no.
        click("Minh");
        assertTrue(Phone.dialogText().indexOf("Minh") >= 0);
        Phone.key(Phone.SOFT_RIGHT);
        assertNull(Phone.dialogText());
        // The answer reaches the server asynchronously, so these checks are waits. A refusal drops
        // the request, makes no friend, and puts a message starting with the inbox owner's name
        // first in the sender's messages.
        Phone.waitFor("request answered", () -> !me.requests.contains(GameServer.player("Minh").id));
        assertFalse(me.friends.contains(GameServer.player("Minh")));
        assertTrue(GameServer.player("Minh").messages.get(0).startsWith("Ines"));
        assertTrue(GameServer.player("Minh").messages.get(0).indexOf("từ chối") > 0);
        // The answered row leaves the screen only after the reply arrives, hence a second wait.
        Phone.waitFor("answered request leaves the inbox", () -> row("Minh") == null);
    }

    @Test
    public void e_acceptedRequestMakesAFriend() throws Exception {
        // The friend section is still open from the previous test, so the remaining row is clicked
        // directly; soft-left answers yes.
        click("Lan");
        Phone.key(Phone.SOFT_LEFT);
        assertNull(Phone.dialogText());
        Phone.waitFor("friend", () -> me.friends.contains(GameServer.player("Lan")));
        Phone.waitFor("answered request leaves the inbox", () -> row("Lan") == null);
        // With both requests answered, the header count shows zero.
        assertNotNull(find(Strings.get("inboxFriend") + " (0)"));
        // Soft-right returns to the map, where main menu command 21 lists friends. A list with
        // exactly one item shows the new friend is the only one.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("map", () -> GameCanvas.current instanceof MapCanvas);
        Phone.key(Phone.SOFT_LEFT);
        Phone.fire(Phone.menuCommand(21), null);
        Phone.waitFor("friend menu", () -> GameCanvas.current.activeMenu != null && GameCanvas.current.activeMenu.items.length == 1);
        // Checks only that a command with the new friend's id is present, since menuCommand throws
        // otherwise.
        Phone.menuCommand(GameServer.player("Lan").id);
        assertEquals("Lan", Phone.onLoop(() -> ((CommandMenuItem) GameCanvas.current.activeMenu.items[0]).text));
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void f_acceptedInvitationLeadsToTheInvitersHouse() throws Exception {
        GameServer.Player hoa = GameServer.player("Hoa");
        synchronized (GameServer.current) {
            // An invitation is added on the server under its lock. The inbox is then reopened from
            // the main menu, and the wait holds until its count reads 1.
            me.invites.add(hoa.id);
        }
        Phone.key(Phone.SOFT_LEFT);
        Phone.fire(Phone.menuCommand(20), null);
        Phone.waitFor("invitation listed", () -> row(Strings.get("inboxInvite") + " (1)") != null);
        click(Strings.get("inboxInvite"));
        // Accepting with soft-left moves the player to the inviter's house map. The player's owner
        // becomes the inviter, the invite list empties, and the inviter's first message records
        // the acceptance.
        click("Hoa");
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("Hoa's house", () -> GameCanvas.current instanceof MapCanvas && ActionHandler.visitedHouse == hoa.id);
        assertEquals(hoa.id, me.owner);
        assertTrue(me.invites.isEmpty());
        assertTrue(hoa.messages.get(0).indexOf("nhận lời mời") > 0);
    }
}
