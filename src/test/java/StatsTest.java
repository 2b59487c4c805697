/*
 * Fills a profile with known figures, opens the statistics pages and checks each page's title, row
 * labels and values. Labels and titles are compared with lines of the English text file, so the
 * helper maps a text id to its file line. Left soft moves from page to page and finally back to
 * screen 6.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StatsTest
{
    @Test
    public void fourPagesShowTheProfileFigures() throws Exception
    {
        GameDriver phone = GameDriver.start().toMainMenu(0);
        Object slot = phone.get("currentSlot");
        slot.getClass().getField("bankroll").setInt(slot, 1234);
        // Stats used below: stats[1] 3, stats[2] 10 tournaments, stats[3] $4500, stats[5..8] 8,
        // 10, 20, 2, stats[9] $300, stats[0] $2500.
        System.arraycopy(new int[] { 2500, 3, 10, 4500, 40, 8, 10, 20, 2, 300 }, 0, GameDriver.field(slot, "stats"), 0, 10);
        System.arraycopy(new int[] { 5, 3, 2, 0, 0, 1 }, 0, GameDriver.field(slot, "placeCounts"), 0, 6);
        String[] won = { "Won", "10", "11", "12", "13", "14", "15", "16", "17", "18" };
        String[] lost = { "Lost", "20", "21", "22", "23", "24", "25", "26", "27", "28" };
        for (int i = 0; i < 9; i++)
        {
            ((int[]) GameDriver.field(slot, "handTypeWins"))[i] = 10 + i;
            ((int[]) GameDriver.field(slot, "handTypeLosses"))[i] = 20 + i;
        }
        phone.press(GameDriver.DOWN);
        go(phone, GameDriver.FIRE, 6);
        phone.press(GameDriver.DOWN, 2);
        go(phone, GameDriver.FIRE, 150);
        // Page one: the player's name, bankroll $1234 and stats[1].
        assertPage(phone, 143, new String[] { "Player1", "$1234", "3" }, 144, 145, 146);

        go(phone, GameDriver.LEFT_SOFT, 151);
        // Place shares are placeCounts over stats[2]: 5 of 10 is 50%, 1 of 10 is 10%.
        assertPage(phone, 147, new String[] { "$4500", "10", "50%", "30%", "20%", "0%", "0%", "10%" }, 148, 149);
        assertArrayEquals(new String[] { "", "", "5", "3", "2", "0", "0", "1" }, rows(phone, "rowRightText", 8));
        assertEquals("6th Place", rows(phone, "rowLabels", 8)[7]);

        go(phone, GameDriver.LEFT_SOFT, 152);
        // Hand shares are of 8 + 10 + 20 + 2 = 40: 10 is 25%, 20 is 50%, 2 is 5%, 8 is 20%.
        assertPage(phone, 151, new String[] { "25%", "50%", "5%", "20%", "$300", "$2500" }, 152, 153, 154, 155, 156, 157);

        go(phone, GameDriver.LEFT_SOFT, 153);
        // The last page lists losses as values and wins in the right-hand column for the nine hand
        // types.
        assertPage(phone, 158, lost, 159, 134, 135, 136, 137, 138, 139, 140, 141, 142);
        assertArrayEquals(won, rows(phone, "rowRightText", 10));
        go(phone, GameDriver.LEFT_SOFT, 6);
    }

    private static void go(GameDriver phone, int key, int screen)
    {
        phone.press(key);
        phone.waitScreen(screen, 3000);
    }

    private static String[] rows(GameDriver phone, String name, int count)
    {
        // The screen arrays can be longer than the rows shown, so only the first count entries are
        // compared.
        return Arrays.copyOf((String[]) phone.get(name), count);
    }

    /** The page's title, row values and row labels (text ids; English text id n is line n - 9 of en-GB.txt). */
    private static void assertPage(GameDriver phone, int title, String[] values, int... labels) throws Exception
    {
        // Text id n is list index n - 10, since the file's line n - 9 is zero-based index n - 10.
        List<String> texts = Files.readAllLines(Paths.get("src/main/lang/en-GB.txt"), StandardCharsets.UTF_8);
        assertEquals(texts.get(title - 10), phone.get("titleText"));
        assertEquals(values.length, phone.get("rowCount"));
        assertArrayEquals(values, rows(phone, "rowValueText", values.length));
        for (int i = 0; i < labels.length; i++)
        {
            assertEquals(texts.get(labels[i] - 10), rows(phone, "rowLabels", labels.length)[i]);
        }
    }
}
