/*
 * Walks the player screens through the key driver: choosing a saved slot, creating a new player
 * over it, resetting its figures and using the bank. After each step it checks the live profile
 * object and the saved record bytes, where a 40-byte header holds the current slot index at byte
 * 36 and each profile takes 180 bytes after it. Stats are altered through reflection between steps
 * so the test can see which screen clears or keeps them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.DataInputStream;

import org.junit.Test;

public class PlayersTest
{
    @Test
    public void selectNewPlayerResetAndBank() throws Exception
    {
        GameDriver phone = GameDriver.start().toMainMenu(0);
        pick(phone, 1, 6);
        pick(phone, 0, 140);
        pick(phone, 1, 6);
        assertEquals(1, phone.get("currentSlotIndex"));
        Object old = ((Object[]) phone.get("profiles"))[1];
        assertEquals(old, phone.get("currentSlot"));
        // The chosen slot index is saved as the int at byte 36.
        assertEquals(1, GameDriver.savedRecord(36).readInt());

        ((int[]) GameDriver.field(old, "stats"))[4] = 9;
        pick(phone, 1, 16);
        pick(phone, 0, 146);
        // Left soft opens the name entry (screen 142); the arrow presses below spell "QP".
        phone.press(GameDriver.LEFT_SOFT);
        phone.waitScreen(142, 3000);
        phone.press(GameDriver.LEFT, 6);
        phone.press(GameDriver.UP);
        phone.press(GameDriver.RIGHT);
        phone.press(GameDriver.DOWN);
        pick(phone, 0, 16);
        Object slot = phone.get("currentSlot");
        // A new player replaces the slot with a fresh object, so the stats[4] of 9 set earlier is
        // gone.
        assertNotSame(old, slot);
        assertEquals("QP", GameDriver.field(slot, "name"));
        assertEquals(500, GameDriver.field(slot, "bankroll"));
        assertEquals(0, ((int[]) GameDriver.field(slot, "stats"))[4]);
        // Slot 1's profile starts at 40 + 180 = 220 with the name length, then the name chars.
        DataInputStream record = GameDriver.savedRecord(36 + 4 + 180);
        assertEquals(2, record.readInt());
        assertEquals('Q', record.readChar());
        assertEquals('P', record.readChar());

        ((int[]) GameDriver.field(slot, "stats"))[2] = 4;
        ((int[]) GameDriver.field(slot, "placeCounts"))[0] = 1;
        ((int[]) GameDriver.field(slot, "handTypeWins"))[3] = 2;
        pick(phone, 1, 143);
        phone.press(GameDriver.LEFT_SOFT);
        phone.waitScreen(16, 3000);
        slot = phone.get("currentSlot");
        assertEquals(500, GameDriver.field(slot, "bankroll"));
        // Reset leaves bankroll at 500 and clears every figure except stats[0], which takes the
        // bankroll.
        assertArrayEquals(new int[] { 500, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, (int[]) GameDriver.field(slot, "stats"));
        assertArrayEquals(new int[6], (int[]) GameDriver.field(slot, "placeCounts"));
        assertArrayEquals(new int[9], (int[]) GameDriver.field(slot, "handTypeWins"));

        // With 20 chips the bank tops the bankroll up to 500 and adds the 480 given to stats[10];
        // text 51's "$" is replaced by the new amount.
        slot.getClass().getField("bankroll").setInt(slot, 20);
        pick(phone, 1, 145);
        assertEquals(500, GameDriver.field(slot, "bankroll"));
        assertEquals(480, ((int[]) GameDriver.field(slot, "stats"))[10]);
        assertEquals(((String) phone.call(phone.game, "getText", 51)).replace("$", "$500"), phone.shownText());
        // Byte 256 is the first stats int of slot 1's profile (220 + 4 name length + 16 name chars
        // + four ints).
        assertEquals(500, GameDriver.savedRecord(36 + 4 + 180 + 36).readInt());
        phone.press(GameDriver.RIGHT_SOFT);
        phone.waitScreen(16, 3000);
        slot.getClass().getField("bankroll").setInt(slot, 50);
        // At 50 the bank leaves bankroll and stats[10] unchanged and shows text 52 instead.
        pick(phone, 0, 145);
        assertEquals(50, GameDriver.field(slot, "bankroll"));
        assertEquals(480, ((int[]) GameDriver.field(slot, "stats"))[10]);
        assertEquals(((String) phone.call(phone.game, "getText", 52)).replace("$", "$50"), phone.shownText());
    }

    private static void pick(GameDriver phone, int downs, int screen)
    {
        phone.press(GameDriver.DOWN, downs);
        phone.press(GameDriver.FIRE);
        phone.waitScreen(screen, 3000);
    }
}
