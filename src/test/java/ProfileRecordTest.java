/*
 * Writes a save record of three profiles in the same layout as the game: a 40-byte header of ten
 * ints followed by each profile's save output. It checks byte offsets in the result to pin that
 * layout, then reads the profiles back with load from just past the header and compares every
 * field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class ProfileRecordTest
{
    @Test
    public void recordOfThreeProfilesIsWrittenAndReadBack() throws Exception
    {
        PlayerProfile[] profiles = { new PlayerProfile("Alexandra", 500), new PlayerProfile("Bob", 0),
            new PlayerProfile("Carolina", 12345) };
        // Names are cut to eight characters.
        assertEquals("Alexanda", profiles[0].name);
        for (int k = 0; k < 3; k++)
        {
            PlayerProfile p = profiles[k];
            p.savedLevel = k + 1;
            p.savedGameKind = k + 2;
            p.stage = k + 3;
            for (int i = 0; i < 12; i++) p.stats[i] = 1000 * k + i;
            for (int i = 0; i < 6; i++) p.placeCounts[i] = 100 * k + i;
            for (int i = 0; i < 9; i++) p.handTypeWins[i] = 10 * k + i;
            for (int i = 0; i < 9; i++) p.handTypeLosses[i] = 70000 * k + i;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: one leading int, eight flag ints and the slot index, 40 bytes in all.
        out.writeInt(130206);
        for (int i = 0; i < 8; i++) out.writeInt(1);
        out.writeInt(2);
        for (PlayerProfile p : profiles) p.save(out);
        byte[] record = bytes.toByteArray();
        // 580 = 40 + 3 * 180; each profile is a 4-byte name length, eight 2-byte chars, four ints
        // and 12 + 6 + 9 + 9 array ints.
        assertEquals(580, record.length);

        ByteBuffer at = ByteBuffer.wrap(record);
        // The stored name length is 8, the truncated length.
        assertEquals(8, at.getInt(40));
        assertEquals('A', at.getChar(44));
        assertEquals(3, at.getInt(40 + 180));
        // "Bob" is padded with zero chars; char index 3 is 6 bytes after the name start.
        assertEquals(0, at.getChar(44 + 180 + 6));
        assertEquals(12345, at.getInt(40 + 360 + 20));
        assertEquals(3, at.getInt(40 + 360 + 24));
        // Byte 176 is the last handTypeLosses int: 70000 * 2 + 8 = 140008.
        assertEquals(140008, at.getInt(40 + 360 + 176));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, 40, 540));
        for (PlayerProfile p : profiles)
        {
            PlayerProfile back = new PlayerProfile();
            back.load(in);
            assertEquals(p.name, back.name);
            assertArrayEquals(new int[] { p.bankroll, p.savedLevel, p.savedGameKind, p.stage },
                new int[] { back.bankroll, back.savedLevel, back.savedGameKind, back.stage });
            assertArrayEquals(p.stats, back.stats);
            assertArrayEquals(p.placeCounts, back.placeCounts);
            assertArrayEquals(p.handTypeWins, back.handTypeWins);
            assertArrayEquals(p.handTypeLosses, back.handTypeLosses);
        }
        // load must consume exactly 540 bytes for three profiles.
        assertEquals(0, in.available());
    }
}
