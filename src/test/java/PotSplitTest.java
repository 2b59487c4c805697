import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class PotSplitTest
{
    /**
     * Hands are written as rank then suit, seven cards per seat, in the order used by showdown().
     */
    private static final String LOW = "2h 3c 4d 6c 8h Td Js", TWO_PAIR = "Kh Kd Qs Qc 3d 4h 7c",
        SAME_TWO_PAIR = "Ks Kc Qh 2c 5s 7d Qd", TRIP_ACES = "Ah Ad 2c 7d 9h Jd As";

    /** 7th street: seat 1 (pair showing) bets 40, seat 2 raises to 80, seat 0 and 1 call; the stacks after the showdown. */
    private static int[] showdown(int stack0, String... hands) throws Exception
    {
        Solitaire t = new Solitaire();
        for (int i = 0; i < 3; i++)
        {
            t.seats[i] = new CardPlayer(-1, -1, t, 999);
            t.seats[i].seat = i;
            t.seats[i].chips = i == 0 ? stack0 : 1000;
            String[] cs = hands[i].split(" ");
            for (int j = 0; j < 7; j++)
            {
                // Card code = suit * 13 + rank, with suits in the order c, d, h, s and ranks
                // counted from A = 0. For example, "Td" = 1 * 13 + 9 = 22.
                t.seats[i].hand[j] = "cdhs".indexOf(cs[j].charAt(1)) * 13 + "A23456789TJQK".indexOf(cs[j].charAt(0));
            }
        }
        t.seatCount = 3;
        t.unit = 10;
        t.nextAction = Solitaire.ENGINE_READY;
        t.beginRound();
        // This jumps straight to the last street; the private advancePhase is reached through
        // reflection.
        t.stage = 6;
        t.phase = Solitaire.POINT_SEVENTH_STREET;
        Method advance = Solitaire.class.getDeclaredMethod("advancePhase");
        advance.setAccessible(true);
        advance.invoke(t);
        int[] moves = { Solitaire.ACTION_BET, Solitaire.ACTION_RAISE, Solitaire.ACTION_CALL, Solitaire.ACTION_CALL };
        for (int move : moves)
        {
            // done is cleared before each step so runFor(-1) runs the next move.
            t.done = false;
            t.applyMove(move);
            t.runFor(-1);
        }
        t.done = false;
        t.runFor(-1);
        // The last entry is the phase, which lets the tests check that the hand reached
        // settlement.
        return new int[] { t.seats[0].chips, t.seats[1].chips, t.seats[2].chips, t.phase };
    }

    @Test
    public void tieSplitsThePotEvenly() throws Exception
    {
        // Each seat puts in 80, making a 240 pot. The two tied seats get 120 each: 1000 - 80 + 120
        // = 1040.
        assertArrayEquals(new int[] { 920, 1040, 1040, Solitaire.POINT_SETTLE },
            showdown(1000, LOW, TWO_PAIR, SAME_TWO_PAIR));
    }

    @Test
    public void allInSeatWinsOnlyWhatItMatched() throws Exception
    {
        // seat 0 is all in for 60 of the 220 pot: it can win 3 x 60, the other 40 goes to the next best hand
        assertArrayEquals(new int[] { 180, 960, 920, Solitaire.POINT_SETTLE },
            showdown(60, TRIP_ACES, TWO_PAIR, LOW));
        // tied with the all-in seat: the 180 is split, the side 40 goes to the seat that covered it
        assertArrayEquals(new int[] { 90, 1050, 920, Solitaire.POINT_SETTLE },
            showdown(60, SAME_TWO_PAIR, TWO_PAIR, LOW));
    }
}
