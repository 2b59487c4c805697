/*
 * Checks CardPlayer's evaluation and comparison of seven-card hands written as rank and suit, such
 * as "Ah" or "Td". plays turns the text into card codes and lets evaluateHand fill a six-int
 * result whose first entry is the category. compare passes two such results to compareHands, which
 * must return 1, 0 or -1.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HandRankingTest
{
    private static int[] plays(String cards)
    {
        int[] hand = new int[7];
        Arrays.fill(hand, -1);
        String[] cs = cards.split(" ");
        for (int i = 0; i < cs.length; i++)
        {
            // A card code is suit index times 13 plus rank index, suits ordered c, d, h, s and
            // ranks from ace as 0 to king as 12: "Td" is 1 * 13 + 9 = 22. Unused slots stay -1.
            hand[i] = "cdhs".indexOf(cs[i].charAt(1)) * 13 + "A23456789TJQK".indexOf(cs[i].charAt(0));
        }
        int[] plays = new int[6];
        new CardPlayer(-1, -1, new Solitaire(), 999).evaluateHand(hand, plays);
        return plays;
    }

    private static int compare(String a, String b)
    {
        return CardPlayer.compareHands(plays(a), plays(b));
    }

    @Test
    public void categoriesRankFromStraightFlushDownToHighCard()
    {
        String[] best = {
            "9s 8s 7s 6s 5s 2d 2c", "2h 2d 2s 2c 3s 4d 5c", "2h 2d 2s Ac As Qd Qc",
            "Ks 9s 8s 7s 6s 5d 2c", "9h 9d 8s 7c 6s 5d 2c", "9h 9d 9s 6d 5s 3d 2c",
            "Ah Ad Kh Kd Qs Qd 2c", "Ah Ad Kc 7s 5d 3c 2h", "Ah Kd Qs Jc 9s 3d 2c" };
        // best runs from straight flush down to high card, so entry i must have category 9 - i and
        // lose to the entry before it.
        for (int i = 0; i < best.length; i++)
        {
            assertEquals(best[i], 9 - i, plays(best[i])[0]);
            if (i > 0)
            {
                assertEquals(best[i - 1] + " > " + best[i], 1, compare(best[i - 1], best[i]));
            }
        }
    }

    @Test
    public void bestFiveOfSevenKickersAndTies()
    {
        String[][] betterWorse = {
            { "Ah Ad Kc 7s 5d 3c 2h", "As Ac Qc 7h 5h 3d 2s" },
            { "Ah Kd Qs Jc 9s 3d 2c", "Ad Kh Qc Js 8s 7d 2d" },
            { "Ah Ad Kh Kd Qs Qd 2c", "As Ac Ks Kc Js Jd Tc" },
            { "9h 9d 9s Kd 5s 3d 2c", "9c Th 9s 9d Qs 3h 2h" },
            { "Kh Kd Ks 2c 2s Qd Qc", "2h 2d 2s Ac As Qs Qh" },
            { "Ah 3h 6h 9h Jh Kh 2c", "As 3s 6s 9s Js Qs Kd" },
            { "6h 2d 3s 4c 5s Kd Kc", "Ah 2h 3c 4d 5c Ks Kh" },
            { "Ah 2h 3c 4d 5c Ks Kh", "Ad Ac Qh Qd 7c 6s 2s" },
            { "Kh Kd Ks Kc 2s 3d Qc", "Kh Kd Ks Kc Js Td 9c" },
        };
        for (String[] pair : betterWorse)
        {
            assertEquals(pair[0] + " > " + pair[1], 1, compare(pair[0], pair[1]));
            assertEquals(pair[1] + " < " + pair[0], -1, compare(pair[1], pair[0]));
        }
        // Ace-to-five is a straight, category 5; the pairs above rank it below a six-high straight
        // and above two pair.
        assertEquals(5, plays("Ah 2h 3c 4d 5c Ks Kh")[0]);
        // Hands whose best five cards match in rank compare as 0, whether they differ only in
        // cards outside those five or only in suits.
        assertEquals(0, compare("Ah Kd Qs Jc 9s 3d 2c", "Ac Ks Qh Jd 9c 4d 3c"));
        assertEquals(0, compare("Th Jd Qs Kc As 2d 2c", "Tc Js Qh Kd Ah 3d 3c"));
    }
}
