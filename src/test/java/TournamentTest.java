/*
 * Wins a tournament from the third Play row, then chooses to play the next level later and checks
 * what is saved and offered. Winning leaves a bankroll of 450 and shows screen 130; the choice
 * screen's second row returns to the main menu after saving level 3 and game kind 6. The Play
 * screen then shows two rows, the second being text 80.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class TournamentTest
{
    @Test
    public void aPlaceThatGoesThroughCanBePlayedLater() throws Exception
    {
        GameDriver phone = GameDriver.start().toMainMenu(0).withoutAnimations();
        Object slot = phone.get("currentSlot");
        phone.press(GameDriver.FIRE, () -> phone.screen() == 5);
        phone.press(GameDriver.DOWN, 2);
        phone.press(GameDriver.FIRE, () -> phone.screen() == 13);
        assertEquals(1, GameDriver.field(phone.playTournament(), "finishPlace"));
        assertEquals(450, GameDriver.field(slot, "bankroll"));
        assertEquals(130, phone.screen());
        phone.press(GameDriver.FIRE, () -> phone.screen() == 132);
        String[] rows = (String[]) phone.get("rowLabels");
        assertEquals(phone.call(phone.game, "getText", 78), rows[0]);
        assertEquals(phone.call(phone.game, "getText", 79), rows[1]);
        phone.press(GameDriver.DOWN);
        phone.press(GameDriver.FIRE, () -> phone.screen() == 4);
        // Bytes 64 and 68 are the first profile's savedLevel and savedGameKind (60 is its
        // bankroll).
        DataInputStream saved = GameDriver.savedRecord(64);
        assertEquals(3, saved.readInt());
        assertEquals(6, saved.readInt());
        phone.press(GameDriver.FIRE, () -> phone.screen() == 5);
        assertEquals(phone.call(phone.game, "getText", 41), phone.get("titleText"));
        assertEquals(2, phone.get("rowCount"));
        rows = (String[]) phone.get("rowLabels");
        assertEquals(phone.call(phone.game, "getText", 78), rows[0]);
        assertEquals(phone.call(phone.game, "getText", 80), rows[1]);
    }
}
