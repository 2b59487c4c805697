/*
 * Starts a hand at screen 123, waits for betPhase 2, then checks the game menu. Its title, four
 * row labels and three value texts must match the game's texts. FIRE on row 0 toggles the first
 * saved flag, writes it at byte 4 of the save and leaves the pot alone, and closing the menu
 * returns to the same bet. It then puts a Form over the canvas, checks that the game suspends and
 * stops counting frames, paints the suspension screen into a recording Graphics, and resumes with
 * FIRE.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class InGameTest
{
    @Test
    public void gameMenuTogglesAndResumesAndAHiddenScreenSuspends() throws Exception
    {
        GameDriver phone = GameDriver.start().toMainMenu(0).withoutAnimations();
        phone.press(GameDriver.FIRE, () -> phone.screen() == 5);
        phone.press(GameDriver.FIRE, () -> phone.screen() == 11);
        phone.press(GameDriver.FIRE, () -> phone.screen() == 15);
        phone.press(GameDriver.UP, () -> (Integer) phone.get("selectedRow") == 4);
        phone.press(GameDriver.FIRE, () -> phone.screen() == 123);
        Object table = phone.get("currentTable");
        phone.waitFor("the bet options", () -> (Integer) phone.get("betPhase") == 2, 30000);
        // This pot is the reference: the menu must leave it as it is, and pressing 1 later must
        // raise it.
        int pot = (Integer) GameDriver.field(table, "pot");

        phone.press(GameDriver.RIGHT_SOFT, () -> (Integer) phone.get("panelState") == 3);
        assertEquals(text(phone, 58), phone.get("titleText"));
        assertEquals(4, phone.get("rowCount"));
        assertArrayEquals(new String[] { text(phone, 54), text(phone, 55), text(phone, 56), text(phone, 59) },
            Arrays.copyOf((String[]) phone.get("rowLabels"), 4));
        assertArrayEquals(new String[] { text(phone, 60), text(phone, 61), text(phone, 61) },
            Arrays.copyOf((String[]) phone.get("rowValueText"), 3));
        // FIRE on the first row sets savedFlags[0] to 0, its value text becomes text 61, and the
        // game saves at once, as the int at byte 4 of record 1 shows.
        phone.press(GameDriver.FIRE, () -> ((int[]) phone.get("savedFlags"))[0] == 0);
        assertEquals(text(phone, 61), ((String[]) phone.get("rowValueText"))[0]);
        assertEquals(0, GameDriver.savedRecord(4).readInt());
        assertEquals(3, phone.get("panelState"));
        assertEquals(pot, GameDriver.field(table, "pot"));

        phone.press(GameDriver.RIGHT_SOFT, () -> (Integer) phone.get("panelState") == 0);
        assertEquals(2, phone.get("betPhase"));
        phone.press('1', () -> (Integer) GameDriver.field(table, "pot") > pot);

        // Making another Displayable current hides the canvas; runState 1 and a frameCount
        // unchanged after 500 ms show that the game loop has stopped, and panelState falls to 1.
        Display display = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().getDisplay();
        Form call = new Form("Incoming call");
        display.callSerially(() -> display.setCurrent(call));
        phone.waitFor("the suspension", () -> (Integer) phone.get("runState") == 1, 3000);
        long frames = (Long) phone.get("frameCount");
        GameDriver.sleep(500);
        assertEquals(frames, phone.get("frameCount"));
        assertEquals(1, phone.get("panelState"));
        // Showing the canvas again does not resume play: 300 ms later runState is still 1, until a
        // key is pressed.
        display.callSerially(() -> display.setCurrent((Displayable) phone.game));
        phone.waitFor("the canvas shown", () -> (Boolean) phone.call(phone.game, "isShown"), 3000);
        GameDriver.sleep(300);
        assertEquals(1, phone.get("runState"));
        StringBuilder shown = new StringBuilder();
        // paint is called directly with a Graphics that records only drawString, so the test sees
        // exactly the strings drawn, each followed by |.
        phone.call(phone.game, "paint", new Graphics()
        {
            public void setColor(int rgb)
            {
            }

            public void setClip(int x, int y, int w, int h)
            {
            }

            public void fillRect(int x, int y, int w, int h)
            {
            }

            public void setFont(Font font)
            {
            }

            public void drawString(String s, int x, int y, int anchor)
            {
                shown.append(s).append('|');
            }
        });
        assertEquals("Game Suspended|Press Any Key|", shown.toString());
        // A key resumes the game, which comes back with the game menu open; once it is closed,
        // frames must be running again, over 5 more than at the suspension.
        phone.press(GameDriver.FIRE, () -> (Integer) phone.get("runState") == 0);
        phone.waitFor("the game menu", () -> (Integer) phone.get("panelState") == 3, 3000);
        phone.press(GameDriver.RIGHT_SOFT, () -> (Integer) phone.get("panelState") == 0);
        assertTrue((Long) phone.get("frameCount") > frames + 5);
    }

    private static String text(GameDriver phone, int id)
    {
        return (String) phone.call(phone.game, "getText", id);
    }
}
