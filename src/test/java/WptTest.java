/*
 * Tries the fourth Play row's table at bankrolls of 9999 and 10000. Below 10000 entry is refused
 * with text 126 and nothing changes; at 10000 the 2000 buy-in is taken, stats[2] counts the entry,
 * and a six-seat table of game kind 9 starts.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class WptTest
{
    @Test
    public void refusedBelowTenThousandElseTheBuyInIsTakenAndTheTableStarts() throws Exception
    {
        GameDriver phone = GameDriver.start().toMainMenu(0);
        Object slot = phone.get("currentSlot");
        Field bankroll = slot.getClass().getField("bankroll");
        bankroll.setInt(slot, 9999);
        phone.press(GameDriver.FIRE, () -> phone.screen() == 5);
        phone.press(GameDriver.DOWN, 3);
        phone.press(GameDriver.FIRE, () -> phone.screen() == 139);
        assertEquals(phone.call(phone.game, "getText", 126), phone.shownText());
        assertEquals(phone.call(phone.game, "getText", 42), phone.get("titleText"));
        assertEquals(9999, bankroll.getInt(slot));
        assertEquals(false, phone.get("inGame"));
        // Right soft leaves the refusal back to the Play screen so Fire retries the same row.
        phone.press(GameDriver.RIGHT_SOFT, () -> phone.screen() == 5);
        bankroll.setInt(slot, 10000);
        phone.press(GameDriver.FIRE, () -> phone.screen() == 123);
        assertEquals(true, phone.get("inGame"));
        assertEquals(8000, bankroll.getInt(slot));
        assertEquals(1, ((int[]) GameDriver.field(slot, "stats"))[2]);
        Object table = phone.get("currentTable");
        assertEquals(6, GameDriver.field(table, "seatCount"));
        assertEquals(9, GameDriver.field(table, "gameKind"));
    }
}
