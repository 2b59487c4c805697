/*
 * Follows the start-up screens in order: intro (190), the six-language list (2), loading (3) and
 * the English main menu (4).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
    @Test
    public void introThenLanguageListThenLoadingThenMainMenu()
    {
        GameDriver phone = GameDriver.start();
        phone.waitScreen(190, 5000);
        phone.waitScreen(2, 15000);
        assertEquals(6, phone.get("rowCount"));
        assertEquals("ENGLISH", ((String[]) phone.get("rowLabels"))[0]);
        assertEquals("CESKY", ((String[]) phone.get("rowLabels"))[5]);
        phone.press(GameDriver.FIRE);
        phone.waitScreen(3, 5000);
        phone.waitScreen(4, 30000);
        // The large white font must exist once the main menu shows.
        assertNotNull(phone.get("fontLargeWhite"));
        assertEquals("Main Menu", phone.get("titleText"));
        assertEquals("Play", ((String[]) phone.get("rowLabels"))[0]);
    }
}
