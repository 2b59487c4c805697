/*
 * Plays a whole sit-and-go with animations off and checks the buy-in and prize flow. Starting from
 * the profile's bankroll, the entry takes 80, first place pays prizeTable[3][0] of 250, and the
 * result screen, the stats, the place count and the saved bankroll must all agree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SitAndGoTest
{
    @Test
    public void buyInIsTakenAndThePlacePaysItsPrize() throws Exception
    {
        GameDriver phone = GameDriver.start().toMainMenu(0).withoutAnimations();
        Object slot = phone.get("currentSlot");
        int bankroll = (Integer) GameDriver.field(slot, "bankroll");
        phone.press(GameDriver.FIRE, () -> phone.screen() == 5);
        phone.press(GameDriver.DOWN);
        // The second Play row opens screen 12, the table for this tournament.
        phone.press(GameDriver.FIRE, () -> phone.screen() == 12);
        int place = (Integer) GameDriver.field(phone.playTournament(), "finishPlace");
        assertEquals(1, place);
        int prize = ((short[][]) GameDriver.field(phone.cls("Player2"), "prizeTable"))[3][place - 1];
        assertEquals(250, prize);
        assertEquals(137, phone.screen());
        String message = (String) phone.get("pendingMessage");
        assertTrue(message, message.contains("$" + prize));
        assertEquals(message, phone.shownText());
        // Bankroll is the start less the 80 buy-in plus the prize.
        assertEquals(bankroll - 80 + prize, GameDriver.field(slot, "bankroll"));
        assertEquals(1, ((int[]) GameDriver.field(slot, "stats"))[2]);
        assertEquals(prize, ((int[]) GameDriver.field(slot, "stats"))[3]);
        assertEquals(1, ((int[]) GameDriver.field(slot, "placeCounts"))[place - 1]);
        // Byte 60 is the first profile's bankroll: 40 header + 4 name length + 16 name chars.
        assertEquals(bankroll - 80 + prize, GameDriver.savedRecord(60).readInt());
    }
}
