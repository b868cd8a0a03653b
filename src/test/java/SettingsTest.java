/*
 * Drives the settings screen twice. The first pass toggles the guide checkbox and confirms with
 * the left soft key, which must update Dialogs.guideMode and the stored "guide" value. The second
 * pass reopens the screen and expects the toggled state to be shown again, then toggles once more
 * and leaves with the right soft key, which must leave the saved mode as it was.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Settings: the guide checkbox is stored with OK, kept when the screen is opened again. */
public class SettingsTest {
    static SettingsScreen open() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        Phone.fire(Phone.menuCommand(15), null);
        Phone.waitFor("settings", () -> GameCanvas.current instanceof SettingsScreen);
        return (SettingsScreen) GameCanvas.current;
    }

    static CommandMenuItem guideBox(SettingsScreen s) {
        return (CommandMenuItem) s.content.get(0);
    }

    @Test
    public void guideChoiceIsStoredAndShownAgain() throws Exception {
        Phone.start();
        MapCanvas map = Phone.login("An");
        SettingsScreen s = open();
        boolean before = guideBox(s).checked;
        CommandMenuItem box = guideBox(s);
        Phone.tap(box.getX() + 2, box.getY() + 2);
        assertEquals(!before, box.checked);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("back on the map", () -> GameCanvas.current == map);
        // A checked box stores mode 1 and an unchecked one mode 0, so a box that starts unchecked
        // ends at 1.
        assertEquals(before ? 0 : 1, Dialogs.guideMode);
        assertEquals(new Integer(Dialogs.guideMode), Storage.getInt("guide"));

        s = open();
        assertEquals(!before, guideBox(s).checked);
        Phone.tap(guideBox(s).getX() + 2, guideBox(s).getY() + 2);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("back leaves", () -> GameCanvas.current == map);
        assertEquals(before ? 0 : 1, Dialogs.guideMode);
    }
}
