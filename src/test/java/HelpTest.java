/*
 * Opens main-menu row 3, then walks both help menus. On screen 8, row 0 or 1 opens submenu screen
 * 17 or 18, and each of its four rows must open the page listed in topics. Each page's title, and
 * its body compared without whitespace, must match the English texts. The right soft key goes back
 * one level each time.
 */
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class HelpTest
{
    @Test
    public void eachTopicOpensItsPage() throws Exception
    {
        // Each entry is { page screen, title text id, body text id } for one submenu row; the
        // outer index is the help menu.
        int[][][] topics = {
            { { 160, 70, 81 }, { 161, 71, 82 }, { 162, 72, 83 }, { 167, 77, 87 } },
            { { 163, 73, 84 }, { 165, 74, 85 }, { 166, 75, 86 }, { 168, 76, 88 } } };
        List<String> en = Files.readAllLines(Paths.get("src/main/lang/en-GB.txt"), StandardCharsets.UTF_8);
        GameDriver phone = GameDriver.start().toMainMenu(0);
        select(phone, 3);
        phone.press(GameDriver.FIRE);
        for (int menu = 0; menu < 2; menu++)
        {
            phone.waitScreen(8, 3000);
            select(phone, menu);
            phone.press(GameDriver.FIRE);
            for (int row = 0; row < 4; row++)
            {
                int[] page = topics[menu][row];
                phone.waitScreen(17 + menu, 3000);
                select(phone, row);
                phone.press(GameDriver.FIRE);
                phone.waitScreen(page[0], 3000);
                assertEquals(en.get(page[1] - 10), phone.get("titleText"));
                // A help page must have no selectable rows.
                assertEquals(0, phone.get("rowCount"));
                assertEquals(en.get(page[2] - 10).replace("\\n", "").replaceAll("\\s", ""), phone.shownText().replaceAll("\\s", ""));
                phone.press(GameDriver.RIGHT_SOFT);
            }
            phone.waitScreen(17 + menu, 3000);
            phone.press(GameDriver.RIGHT_SOFT);
        }
        phone.waitScreen(8, 3000);
    }

    private static void select(GameDriver phone, int row)
    {
        // DOWN is pressed at most 8 times, so a row that is never reached fails the assertion
        // instead of looping forever.
        for (int i = 0; i < 8 && ((Integer) phone.get("selectedRow")) != row; i++)
        {
            phone.press(GameDriver.DOWN);
        }
        assertEquals(row, phone.get("selectedRow"));
    }
}
