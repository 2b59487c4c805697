/*
 * Checks that options, the current slot and a profile holding a saved tournament come back after
 * the game exits and a new game instance starts. The test toggles two options, picks slot 2,
 * writes a known name and figures into it by reflection, then quits from the main menu and waits
 * for the MIDlet to go. After the restart it compares flags, slot index and every profile field,
 * and checks the Play screen offers to continue the saved tournament level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SavedDataTest
{
    private static final String[] INTS = { "bankroll", "savedLevel", "savedGameKind", "stage" };
    private static final String[] ARRAYS = { "stats", "placeCounts", "handTypeWins", "handTypeLosses" };

    @Test
    public void profilesOptionsAndSavedTournamentSurviveARestart() throws Exception
    {
        GameDriver phone = GameDriver.start().toMainMenu(0);
        phone.press(GameDriver.DOWN, 2);
        phone.press(GameDriver.FIRE);
        phone.waitScreen(7, 3000);
        // Toggles row 0 (flag 0 off) and row 3 (flag 4 on), giving the flag array asserted next.
        phone.press(GameDriver.FIRE);
        phone.press(GameDriver.DOWN, 3);
        phone.press(GameDriver.FIRE);
        int[] flags = ((int[]) phone.get("savedFlags")).clone();
        assertArrayEquals(new int[] { 0, 1, 1, 1, 1, 0, 0, 0 }, flags);
        phone.press(GameDriver.RIGHT_SOFT);
        phone.waitScreen(4, 3000);
        phone.press(GameDriver.UP);
        phone.press(GameDriver.FIRE);
        phone.waitScreen(6, 3000);
        phone.press(GameDriver.FIRE);
        phone.waitScreen(140, 3000);
        // Two Downs on the player list pick slot 2, which the restart must keep as the current
        // slot.
        phone.press(GameDriver.DOWN, 2);
        phone.press(GameDriver.FIRE);
        phone.waitScreen(6, 3000);
        Object slot = phone.get("currentSlot");
        java.lang.reflect.Field name = slot.getClass().getDeclaredField("name");
        name.setAccessible(true);
        name.set(slot, "Ann.B-9");
        // savedLevel 2, savedGameKind 7: a $150 tournament saved at round 2 (as Play Later leaves it); the exit saves it all
        Object[] values = { 777, 2, 7, 1, new int[] { 2100, 0, 3, 1500, 60, 5, 20, 30, 5, 400, 480, 0 },
            new int[] { 1, 0, 2, 0, 0, 0 }, new int[] { 9, 8, 7, 6, 5, 4, 3, 2, 1 }, new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 } };
        for (int i = 0; i < 4; i++)
        {
            slot.getClass().getField(INTS[i]).setInt(slot, (Integer) values[i]);
            System.arraycopy(values[4 + i], 0, GameDriver.field(slot, ARRAYS[i]), 0, ((int[]) values[4 + i]).length);
        }
        phone.press(GameDriver.RIGHT_SOFT);
        phone.waitScreen(4, 3000);
        phone.press(GameDriver.RIGHT_SOFT);
        phone.waitScreen(10, 3000);
        phone.press(GameDriver.LEFT_SOFT);
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds until the emulator's current MIDlet is no longer this one,
        // meaning the exit finished.
        while (MIDletBridge.getCurrentMIDlet() == phone.midlet && System.currentTimeMillis() < end)
        {
            GameDriver.sleep(50);
        }
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());

        GameDriver again = phone.restart().toMainMenu(0);
        // A different game class shows the restart came from a fresh load, so nothing can carry
        // over in static fields.
        assertNotSame(phone.game.getClass(), again.game.getClass());
        assertArrayEquals(flags, (int[]) again.get("savedFlags"));
        assertEquals(2, again.get("currentSlotIndex"));
        Object loaded = again.get("currentSlot");
        assertEquals("Ann.B-9", GameDriver.field(loaded, "name"));
        for (int i = 0; i < 4; i++)
        {
            assertEquals(values[i], GameDriver.field(loaded, INTS[i]));
            assertArrayEquals((int[]) values[4 + i], (int[]) GameDriver.field(loaded, ARRAYS[i]));
        }
        again.press(GameDriver.FIRE);
        again.waitScreen(5, 3000);
        // With the saved tournament the Play screen's second row is text 80 and the pending level
        // and game kind come from the loaded profile.
        assertEquals(again.call(again.game, "getText", 41), again.get("titleText"));
        assertEquals(again.call(again.game, "getText", 78), ((String[]) again.get("rowLabels"))[0]);
        assertEquals(again.call(again.game, "getText", 80), ((String[]) again.get("rowLabels"))[1]);
        assertEquals(2, again.get("pendingLevel"));
        assertEquals(7, again.get("gameKind"));
    }
}
