/*
 * Plays one hand at a two-seat cash table and checks the payout and the saved bankroll, then
 * checks one clamp in CardPlayer's threshold computation. During the hand, key 0 is held and each
 * bet prompt is answered with 1 or 2. Meanwhile a background thread samples the table on the event
 * thread, so the last state before the payout can be compared with the state after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class CashTableTest
{
    @Test
    public void aHandPaysTheWinnerAndQuitSavesTheTableStack() throws Exception
    {
        GameDriver phone = GameDriver.start().toMainMenu(0).withoutAnimations();
        Object slot = phone.get("currentSlot");
        Field bankroll = slot.getClass().getDeclaredField("bankroll");
        bankroll.setAccessible(true);
        // A known bankroll of 1000 is the base of the chip-total check below, which expects 1000 +
        // 500 chips in all.
        bankroll.setInt(slot, 1000);
        phone.press(GameDriver.FIRE, () -> phone.screen() == 5);
        phone.press(GameDriver.FIRE, () -> phone.screen() == 11);
        phone.press(GameDriver.FIRE, () -> phone.screen() == 15);
        // UP keeps its effect only once the selected row's label reads "1"; FIRE then opens the
        // table, screen 123.
        phone.press(GameDriver.UP, () -> "1".equals(((String[]) phone.get("rowLabels"))[(Integer) phone.get("selectedRow")]));
        phone.press(GameDriver.FIRE, () -> phone.screen() == 123);
        Object table = phone.get("currentTable");
        Object[] seats = (Object[]) GameDriver.field(table, "seats");
        assertEquals(2, GameDriver.field(table, "seatCount"));
        // lastBets keeps the last snapshot taken while the table's phase was 11, so it ends as the
        // pot and stacks just before the payout; it stays null if phase 11 was never seen.
        AtomicReference<int[]> lastBets = new AtomicReference<int[]>();
        Thread watch = new Thread(() -> {
            // Sampling stops when showingHand turns true, which ends the thread and with it the
            // wait loop below.
            while (!(Boolean) phone.get("showingHand"))
            {
                int[] s = snapshot(phone, table, seats);
                lastBets.set(s[0] == 11 ? s : lastBets.get());
            }
        });
        watch.start();
        phone.hold('0');
        // A hand that is still running after 60 s fails the test.
        long end = System.currentTimeMillis() + 60000;
        while (watch.isAlive())
        {
            assertTrue("the hand did not end", System.currentTimeMillis() < end);
            // betPhase 2 means the game waits for a choice: key 0 is let go, 1 is pressed if the
            // first optionMoves entry is non-negative and 2 otherwise, and the press waits until
            // betPhase leaves 2 before 0 is held again.
            if ((Integer) phone.get("betPhase") == 2)
            {
                phone.release('0');
                phone.press(((int[]) phone.get("optionMoves"))[0] >= 0 ? '1' : '2', () -> (Integer) phone.get("betPhase") != 2);
                phone.hold('0');
            }
            GameDriver.sleep(20);
        }
        phone.release('0');
        int[] before = lastBets.get(), after = snapshot(phone, table, seats);
        assertNotNull("no state seen between the last bet and the payout", before);
        // Each seat at position 1 is a winner and gets the earlier pot divided by the winner
        // count, in integer division; a pot of 301 split by 2 gives 150 each, and the remainder 1
        // is in no stack.
        int winners = 0, chips = 0;
        for (int i = 0; i < 2; i++)
        {
            winners += (Integer) GameDriver.field(seats[i], "position") == 1 ? 1 : 0;
        }
        for (int i = 0; i < 2; i++)
        {
            boolean won = (Integer) GameDriver.field(seats[i], "position") == 1;
            assertEquals("seat " + i, before[2 + i] + (won ? before[1] / winners : 0), after[2 + i]);
            chips += after[2 + i] + (Integer) GameDriver.field(seats[i], "offTableChips");
        }
        // Stacks plus offTableChips, with that split remainder added back, must add up to 1500
        // chips.
        assertEquals(1000 + 500, chips + before[1] % winners);
        // The human's total is seat 0's stack plus its offTableChips, and it must already be the
        // slot's bankroll and the int at byte 60 of the save record.
        int stack = after[2] + (Integer) GameDriver.field(seats[0], "offTableChips");
        assertEquals(stack, bankroll.getInt(slot));
        assertEquals(stack, GameDriver.savedRecord(60).readInt());

        // The right soft key opens the game menu (panelState 3), UP selects row 3, labelled text
        // 59, FIRE opens panelKind 3, and the left soft key leaves the table for the main menu.
        phone.press(GameDriver.RIGHT_SOFT, () -> (Integer) phone.get("panelState") == 3);
        phone.press(GameDriver.UP, () -> (Integer) phone.get("selectedRow") == 3);
        assertEquals(phone.call(phone.game, "getText", 59), ((String[]) phone.get("rowLabels"))[3]);
        phone.press(GameDriver.FIRE, () -> (Integer) phone.get("panelKind") == 3);
        phone.press(GameDriver.LEFT_SOFT, () -> phone.screen() == 4);
        // After leaving, no table is current, and both the bankroll and the saved int still hold
        // the stack.
        assertNull(phone.get("currentTable"));
        assertEquals(stack, bankroll.getInt(slot));
        assertEquals(stack, GameDriver.savedRecord(60).readInt());
    }

    /** Phase, pot and the two stacks, read on the event thread between two frames. */
    private static int[] snapshot(GameDriver phone, Object table, Object[] seats)
    {
        AtomicReference<int[]> out = new AtomicReference<int[]>();
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().getDisplay().callSerially(() -> out.set(new int[] {
            (Integer) GameDriver.field(table, "phase"), (Integer) GameDriver.field(table, "pot"),
            (Integer) GameDriver.field(seats[0], "chips"), (Integer) GameDriver.field(seats[1], "chips") }));
        // Busy-waits in 2 ms steps until the runnable has filled out; there is no timeout.
        while (out.get() == null)
        {
            GameDriver.sleep(2);
        }
        return out.get();
    }

    @Test
    public void computerTopThresholdIsClampedIntoItsRange() throws Exception
    {
        // The four fields are set by reflection to 0, 333, 666 and a high bound before each
        // computeThresholds call.
        CardPlayer computer = new CardPlayer(0, -1, new Solitaire(), 999);
        // Each pair is a highBound value and the highLimit expected from it: 875 gives 890, and
        // 1100 gives 1010.
        int[][] highBoundAndLimit = { { 875, 890 }, { 1100, 1010 } };
        String[] names = { "styleFlags", "lowBound", "midBound", "highBound" };
        for (int[] bound : highBoundAndLimit)
        {
            int[] values = { 0, 333, 666, bound[0] };
            for (int i = 0; i < names.length; i++)
            {
                Field f = CardPlayer.class.getDeclaredField(names[i]);
                f.setAccessible(true);
                f.setInt(computer, values[i]);
            }
            computer.computeThresholds();
            assertEquals(bound[1], GameDriver.field(computer, "highLimit"));
        }
    }
}
