import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayerProfile implements Player2
{
    PlayerProfile() { }

    PlayerProfile(String s, int stat)
    {
        int length;
        if ((length = s.length()) <= 8)
        {
            name = s;
        }
        else
        {
            name = s.substring(0, 7) + s.charAt(length - 1);
        }
        bankroll       = stat;
        bestScores[0]  = stat;
        bonusCount     = bonusKind = folds = 0;
    }

    final void load(DataInputStream dataInputStream)
    {
        try
        {
            int int1;
            char[] array = new char[int1 = dataInputStream.readInt()];
            for (int i = 0; i < 8; i++)
            {
                char char1 = dataInputStream.readChar();
                if (i < int1)
                {
                    array[i] = char1;
                }
            }
            name     = new String(array);
            bankroll  = dataInputStream.readInt();
            bonusCount = dataInputStream.readInt();
            bonusKind  = dataInputStream.readInt();
            folds     = dataInputStream.readInt();
            for (int j = 0; j < 12; j++)
            {
                bestScores[j] = dataInputStream.readInt();
            }
            for (int k = 0; k < 6; k++)
            {
                handCounts[k] = dataInputStream.readInt();
            }
            for (int l = 0; l < 9; l++)
            {
                streaks[l] = dataInputStream.readInt();
            }
            for (int n = 0; n < 9; n++)
            {
                bestStreaks[n] = dataInputStream.readInt();
            }
            return;
        }
        catch (IOException ex)
        {
            System.out.println("PlayerProfile::LoadData() - " + ex);
            return;
        }
    }

    final void save(DataOutputStream dataOutputStream)
    {
        try
        {
            char[] dst = new char[8];
            int min = Math.min(name.length(), 8);
            name.getChars(0, min, dst, 0);
            dataOutputStream.writeInt(min);
            for (int i = 0; i < 8; i++)
            {
                dataOutputStream.writeChar(dst[i]);
            }
            dataOutputStream.writeInt(bankroll);
            dataOutputStream.writeInt(bonusCount);
            dataOutputStream.writeInt(bonusKind);
            dataOutputStream.writeInt(folds);
            for (int i = 0; i < 12; i++)
            {
                dataOutputStream.writeInt(bestScores[i]);
            }
            for (int i = 0; i < 6; i++)
            {
                dataOutputStream.writeInt(handCounts[i]);
            }
            for (int i = 0; i < 9; i++)
            {
                dataOutputStream.writeInt(streaks[i]);
            }
            for (int i = 0; i < 9; i++)
            {
                dataOutputStream.writeInt(bestStreaks[i]);
            }
            return;
        }
        catch (IOException ex)
        {
            System.out.println("PlayerProfile::SaveData() - " + ex);
            return;
        }
    }

    final void updateMax(int index, int score)
    {
        if (score > bestScores[index])
        {
            bestScores[index] = score;
        }
    }

    final void addToStat(int index, int value)
    {
        bestScores[index] += value;
    }

    String name;

    public int   bankroll;
    public int   bonusCount;
    public int   bonusKind;
    public int   folds;
    public int[] bestScores  = new int[12];
    public int[] handCounts  = new int[6];
    public int[] streaks     = new int[9];
    public int[] bestStreaks = new int[9];
}
