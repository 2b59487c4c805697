/*
 * Checks which betting moves the engine offers and how chips move on each street of a limit
 * seven-card stud round. The table helper builds a Solitaire with hand-played seats, a 10 unit and
 * the given up cards, then uses reflection to call the private advancePhase, which opens the
 * betting round. Each test then feeds moves through act and asserts the seat to act, the
 * allowed-move bitmask, bets and stacks. The order of steps matters: the engine needs seats, count
 * and unit before beginRound, and phase must be set before advancePhase.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class MovesTest
{
    /**
     * Short aliases for the engine's move codes; the allowedMoves masks are ORs of these bits.
     */
    private static final int BRING_IN = Solitaire.ACTION_BRING_IN, FOLD = Solitaire.ACTION_FOLD,
        CHECK = Solitaire.ACTION_CHECK, CALL = Solitaire.ACTION_CALL, BET = Solitaire.ACTION_BET,
        RAISE = Solitaire.ACTION_RAISE, DOUBLE_RAISE = Solitaire.ACTION_DOUBLE_RAISE,
        DOUBLE = Solitaire.ACTION_DOUBLE_BET, ALL_IN = Solitaire.ACTION_ALL_IN;

    /** Seats all played by hand, unit 10 (bring-in 10, small bet 20, big bet 40), opening the round after phase. */
    private static Solitaire table(int phase, int[] stacks, String... upCards) throws Exception
    {
        Solitaire t = new Solitaire();
        for (int i = 0; i < stacks.length; i++)
        {
            // The -1 arguments and 999 are passed as they stand; the seat index, chips and cleared
            // hand are then set directly on each seat.
            t.seats[i] = new CardPlayer(-1, -1, t, 999);
            t.seats[i].seat = i;
            t.seats[i].chips = stacks[i];
            Arrays.fill(t.seats[i].hand, -1);
            String[] cs = upCards[i].split(" ");
            for (int j = 0; j < cs.length; j++)
            {
                // Card code is suit index times 13 plus rank index, with up cards stored from hand
                // slot 2 on: "Ks" gives 3 * 13 + 12 = 51, and "3c" gives 0 * 13 + 2 = 2.
                t.seats[i].hand[2 + j] = "cdhs".indexOf(cs[j].charAt(1)) * 13 + "A23456789TJQK".indexOf(cs[j].charAt(0));
            }
            // Every seat gets the same number of up cards, so stage ends up as up-card count plus
            // one: 2 on third street, 4 on fifth.
            t.stage = cs.length + 1;
        }
        t.seatCount = stacks.length;
        t.unit = 10;
        t.nextAction = Solitaire.ENGINE_READY;
        // beginRound runs first and phase is overwritten afterwards, so advancePhase opens the
        // street that comes after the given phase.
        t.beginRound();
        t.phase = phase;
        Method advance = Solitaire.class.getDeclaredMethod("advancePhase");
        advance.setAccessible(true);
        advance.invoke(t);
        return t;
    }

    private static void act(Solitaire t, int code)
    {
        // done is cleared before each move so runFor(-1) drives the engine on to the next
        // decision, which the asserts after every act rely on.
        t.done = false;
        t.applyMove(code);
        t.runFor(-1);
    }

    @Test
    public void thirdStreetBringInCompleteAndThreeRaises() throws Exception
    {
        // Seat 1 shows the lowest up card (3c), so it must open with the bring-in (10) or complete
        // to the small bet (20).
        Solitaire t = table(Solitaire.POINT_DEAL, new int[] { 1000, 1000, 1000 }, "Ks", "3c", "9h");
        assertEquals(1, t.currentIndex);
        assertEquals(BRING_IN | BET, t.allowedMoves);
        act(t, BRING_IN);
        assertEquals(10, t.seats[1].roundBet);
        assertEquals(FOLD | BRING_IN | BET, t.allowedMoves);
        act(t, BET);
        assertEquals(20, t.seats[2].roundBet);
        // After the completion to 20, three raises of 20 reach 80 and no RAISE bit is offered
        // after that; seat 0's call of 80 leaves 1000 - 80 = 920.
        for (int raise = 1; raise <= 3; raise++)
        {
            assertEquals(FOLD | CALL | RAISE, t.allowedMoves);
            act(t, RAISE);
        }
        assertEquals(80, t.currentBet);
        assertEquals(FOLD | CALL, t.allowedMoves);
        act(t, CALL);
        assertEquals(920, t.seats[0].chips);
    }

    @Test
    public void fourthStreetDoubleOnlyWithAnOpenPair() throws Exception
    {
        // Seat 1's open pair of threes is the best showing hand, so it acts first and may also
        // open with the big bet of 40 (DOUBLE).
        Solitaire t = table(Solitaire.POINT_FOURTH_STREET, new int[] { 1000, 1000, 1000 }, "Ks 5d", "3c 3d", "9h 2s");
        assertEquals(1, t.currentIndex);
        assertEquals(FOLD | CHECK | BET | DOUBLE_RAISE | DOUBLE, t.allowedMoves);
        act(t, DOUBLE);
        assertEquals(40, t.seats[1].roundBet);
        assertEquals(FOLD | CALL | RAISE, t.allowedMoves);
        act(t, RAISE);
        assertEquals(80, t.currentBet);

        // Without an open pair, seat 0's king-high board acts first and only the small bet of 20
        // is offered.
        Solitaire u = table(Solitaire.POINT_FOURTH_STREET, new int[] { 1000, 1000, 1000 }, "Ks 5d", "3c 4d", "9h 2s");
        assertEquals(0, u.currentIndex);
        assertEquals(FOLD | CHECK | BET, u.allowedMoves);
        act(u, BET);
        assertEquals(20, u.seats[0].roundBet);
    }

    @Test
    public void laterStreetBetAndAllInWhenShort() throws Exception
    {
        // Fifth street uses the big bet, so seat 1's bet is 40, more than seat 2's 30-chip stack.
        Solitaire t = table(Solitaire.POINT_FIFTH_STREET, new int[] { 1000, 1000, 30 }, "Ks 5d 7c", "3c 3d 8d", "9h 2s Qh");
        assertEquals(FOLD | CHECK | BET, t.allowedMoves);
        act(t, BET);
        assertEquals(40, t.seats[1].roundBet);
        assertEquals(FOLD | CALL, t.allowedMoves);
        // limitMove turns a call the seat cannot cover into ALL_IN; seat 2 puts in its whole 30.
        assertEquals(ALL_IN, t.limitMove(CALL, t.seats[2]));
        act(t, CALL);
        assertEquals(0, t.seats[2].chips);
        assertEquals(30, t.seats[2].roundBet);
        assertEquals(ALL_IN, t.seats[2].lastCode);
        // Seat 0 still faces the full 40 and may raise; pot is 40 + 30 = 70.
        assertEquals(FOLD | CALL | RAISE, t.allowedMoves);
        assertEquals(CALL, t.limitMove(CALL, t.seats[0]));
        assertEquals(70, t.pot);
    }

    @Test
    public void shortAllInReRaiseLeavesTheLastSeatToCallTheRest() throws Exception
    {
        // 4th street: seat 0 bets 20, seat 1 raises to 40, seat 0 to 60, seat 1 raises all in to 70
        Solitaire t = table(Solitaire.POINT_FOURTH_STREET, new int[] { 1000, 70 }, "Ks 5d", "3c 4d");
        // Heads-up: bet 20, raise to 40, raise to 60, then seat 1's raise to 80 is capped by its
        // 70 chips and becomes all-in.
        for (int move : new int[] { BET, RAISE, RAISE, RAISE })
        {
            act(t, move);
        }
        assertEquals(ALL_IN, t.seats[1].lastCode);
        assertEquals(0, t.currentIndex);
        assertEquals(FOLD | CALL, t.allowedMoves);
        act(t, CALL);
        // Seat 0 may only fold or call the extra 10, ending with 1000 - 70 = 930.
        assertEquals(930, t.seats[0].chips);
    }
}
