/*
 * Checks two refusals, first with a bankroll of 150 and then with none. With 150, the chosen
 * buy-in leads to screen 133, whose text 125 has its $ replaced by $200. Nothing changes: the
 * bankroll stays 150, stats[2] stays 0 and inGame stays false. With a bankroll of 0, FIRE on the
 * main menu shows screen 138 with text 124 under title text 34.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoneyTest
{
    @Test
    public void buyInAboveBankrollIsRefusedAndEmptyBankrollCannotPlay() throws Exception
    {
        GameDriver phone = GameDriver.start().toMainMenu(0);
        Object slot = phone.get("currentSlot");
        slot.getClass().getField("bankroll").setInt(slot, 150);
        phone.press(GameDriver.FIRE);
        phone.waitScreen(5, 3000);
        phone.press(GameDriver.DOWN);
        phone.press(GameDriver.FIRE);
        phone.waitScreen(12, 3000);
        phone.press(GameDriver.DOWN);
        phone.press(GameDriver.FIRE);
        phone.waitScreen(133, 3000);
        String need = (String) phone.call(phone.game, "getText", 125);
        assertEquals(need.replace("$", "$200"), phone.shownText());
        assertEquals(150, GameDriver.field(slot, "bankroll"));
        assertEquals(0, ((int[]) GameDriver.field(slot, "stats"))[2]);
        assertEquals(false, phone.get("inGame"));

        phone.press(GameDriver.RIGHT_SOFT);
        phone.waitScreen(5, 3000);
        phone.press(GameDriver.RIGHT_SOFT);
        phone.waitScreen(4, 3000);
        // The bankroll is set to 0 only after returning to the main menu, so the next FIRE meets
        // an empty bankroll.
        slot.getClass().getField("bankroll").setInt(slot, 0);
        phone.press(GameDriver.FIRE);
        phone.waitScreen(138, 3000);
        assertEquals(phone.call(phone.game, "getText", 124), phone.shownText());
        assertEquals(phone.call(phone.game, "getText", 34), phone.get("titleText"));
    }
}
