/*
 * Picks row 2 of the language list and checks the German main menu. Its title, text 33, and its
 * five rows, texts 34 to 37 and 68, must equal the lines of the German text file and differ from
 * the English ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class LanguageTest
{
    @Test
    public void germanGivesTheGermanMainMenu() throws Exception
    {
        List<String> de = Files.readAllLines(Paths.get("src/main/lang/de-DE.txt"), StandardCharsets.UTF_8);
        List<String> en = Files.readAllLines(Paths.get("src/main/lang/en-GB.txt"), StandardCharsets.UTF_8);
        GameDriver phone = GameDriver.start().toMainMenu(2);
        assertEquals(de.get(33 - 10), phone.get("titleText"));
        assertNotEquals(en.get(33 - 10), phone.get("titleText"));
        int[] ids = { 34, 35, 36, 37, 68 };
        String[] rows = (String[]) phone.get("rowLabels");
        assertEquals(5, phone.get("rowCount"));
        for (int i = 0; i < ids.length; i++)
        {
            assertEquals(de.get(ids[i] - 10), rows[i]);
            assertNotEquals(en.get(ids[i] - 10), rows[i]);
        }
    }
}
