/*
 * Holds one player's name, bankroll, saved progress and fixed-size statistics, and writes and
 * reads them as a fixed binary record through Data streams. save and load must keep the same field
 * order: name length, eight chars, four ints, then 12 stats, 6 place counts, and 9 hand-type wins
 * and 9 losses, 180 bytes in all.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayerProfile implements Player2
{
    PlayerProfile() { }

    PlayerProfile(String s, int bankroll)
    {
        int length;
        if ((length = s.length()) <= 8)
        {
            name = s;
        }
        else
        {
            // Names over eight characters keep the first seven plus the last, so "ABCDEFGHIJ"
            // becomes "ABCDEFGJ".
            name = s.substring(0, 7) + s.charAt(length - 1);
        }
        this.bankroll  = bankroll;
        stats[0]       = bankroll;
        savedLevel     = savedGameKind = stage = 0;
    }

    final void load(DataInputStream dataInputStream)
    {
        try
        {
            int nameLength;
            char[] nameChars = new char[nameLength = dataInputStream.readInt()];
            // Exactly eight chars are read to stay aligned with save's padding; only the first
            // nameLength are kept, so a stored length below eight gives a shorter name.
            for (int i = 0; i < 8; i++)
            {
                char ch = dataInputStream.readChar();
                if (i < nameLength)
                {
                    nameChars[i] = ch;
                }
            }
            name           = new String(nameChars);
            bankroll       = dataInputStream.readInt();
            savedLevel     = dataInputStream.readInt();
            savedGameKind  = dataInputStream.readInt();
            stage          = dataInputStream.readInt();
            for (int j = 0; j < 12; j++)
            {
                stats[j] = dataInputStream.readInt();
            }
            for (int k = 0; k < 6; k++)
            {
                placeCounts[k] = dataInputStream.readInt();
            }
            for (int l = 0; l < 9; l++)
            {
                handTypeWins[l] = dataInputStream.readInt();
            }
            for (int n = 0; n < 9; n++)
            {
                handTypeLosses[n] = dataInputStream.readInt();
            }
            return;
        }
        catch (IOException ex)
        {
            // Only IOException is caught; fields read before the failure keep their new values and
            // the rest keep their old ones.
            System.out.println("PlayerProfile::LoadData() - " + ex);
            return;
        }
    }

    final void save(DataOutputStream dataOutputStream)
    {
        try
        {
            char[] nameChars = new char[8];
            // The name is cut to at most eight chars, and unused slots are written as zero chars
            // for padding.
            int nameLength = Math.min(name.length(), 8);
            name.getChars(0, nameLength, nameChars, 0);
            dataOutputStream.writeInt(nameLength);
            for (int i = 0; i < 8; i++)
            {
                dataOutputStream.writeChar(nameChars[i]);
            }
            dataOutputStream.writeInt(bankroll);
            dataOutputStream.writeInt(savedLevel);
            dataOutputStream.writeInt(savedGameKind);
            dataOutputStream.writeInt(stage);
            for (int i = 0; i < 12; i++)
            {
                dataOutputStream.writeInt(stats[i]);
            }
            for (int i = 0; i < 6; i++)
            {
                dataOutputStream.writeInt(placeCounts[i]);
            }
            for (int i = 0; i < 9; i++)
            {
                dataOutputStream.writeInt(handTypeWins[i]);
            }
            for (int i = 0; i < 9; i++)
            {
                dataOutputStream.writeInt(handTypeLosses[i]);
            }
            return;
        }
        catch (IOException ex)
        {
            System.out.println("PlayerProfile::SaveData() - " + ex);
            return;
        }
    }

    final void updateMax(int index, int value)
    {
        // Keeps the largest value seen; equal or smaller values leave the stat unchanged.
        if (value > stats[index])
        {
            stats[index] = value;
        }
    }

    final void addToStat(int index, int value)
    {
        stats[index] += value;
    }

    String name;

    public int   bankroll;
    public int   savedLevel;
    public int   savedGameKind;
    public int   stage;
    /**
     * These sizes are fixed by the record format, so changing one means changing save and load
     * together.
     */
    public int[] stats          = new int[12];
    public int[] placeCounts    = new int[6];
    public int[] handTypeWins   = new int[9];
    public int[] handTypeLosses = new int[9];
}
