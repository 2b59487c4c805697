import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void introLeadsToTheLanguageListWhichFireLeaves()
    {
        GameDriver phone = GameDriver.start();
        phone.waitScreen(2, 15000);
        assertEquals(6, ((Integer) phone.get("rowCount")).intValue());
        assertEquals("ENGLISH", ((String[]) phone.get("rowLabels"))[0]);
        assertEquals("CESKY", ((String[]) phone.get("rowLabels"))[5]);
        phone.press(GameDriver.FIRE);
        assertNotEquals(2, phone.screen());
    }
}
