/*
 * Opens the main-menu entry reached with UP then FIRE and waits for screen 9. The title must be
 * English text 68, and the first two wrapped lines must be the name and the version. The body must
 * be those two lines followed by texts 91 and 90. The right soft key then returns to the main
 * menu, screen 4.
 */
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class AboutTest
{
    @Test
    public void aboutShowsNameAndVersion() throws Exception
    {
        // Line id - 10 of this file is the English text with that id, because Babble stores line k
        // under id 10 + k.
        List<String> en = Files.readAllLines(Paths.get("src/main/lang/en-GB.txt"), StandardCharsets.UTF_8);
        GameDriver phone = GameDriver.start().toMainMenu(0);
        phone.press(GameDriver.UP);
        phone.press(GameDriver.FIRE);
        phone.waitScreen(9, 3000);
        assertEquals(en.get(68 - 10), phone.get("titleText"));
        Vector lines = (Vector) phone.get("wrappedLines");
        assertEquals("WPT7CardStud", lines.get(0));
        assertEquals("v: 1.3.4", lines.get(1));
        StringBuilder body = new StringBuilder();
        for (Object line : lines)
        {
            body.append(line);
        }
        String expected = "WPT7CardStud" + "v: 1.3.4" + en.get(91 - 10) + en.get(90 - 10);
        // Whitespace and the literal backslash-n escapes of the text file are dropped on both
        // sides, so where the screen breaks lines does not matter.
        assertEquals(expected.replace("\\n", "").replaceAll("\\s", ""), body.toString().replaceAll("\\s", ""));
        phone.press(GameDriver.RIGHT_SOFT);
        phone.waitScreen(4, 3000);
    }
}
