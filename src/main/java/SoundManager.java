import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundManager
{
    public final void setListener(GameSurface gameSurface)
    {
        listener = gameSurface;
    }

    public final void setSoundEnabled(boolean flag)
    {
        stopAllEffects();
        soundEnabled = flag;
    }

    public final void playEffect(int n)
    {
        if (soundEnabled && n != -1)
        {
            try
            {
                players[n].start();
            }
            catch (Exception ex)
            {
                System.out.println("playSound(" + n + ") error: " + ex);
            }
        }
    }
    

    public final void loadAll()
    {
        for (int i = 0; i < SurfaceBase.getSoundCount(); i++)
        {
            loadSound(i);
        }
        stopAllEffects();
    }

    final void loadSound(int n)
    {
        String path = SurfaceBase.getSoundPath(n);
        try
        {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            if (path.endsWith(".wav"))
            {
                players[n] = Manager.createPlayer(resourceAsStream, "audio/x-wav");
                players[n].realize();
            }
            else if (path.endsWith(".amr"))
            {
                players[n] = Manager.createPlayer(resourceAsStream, "audio/amr");
                players[n].realize();
            }
            else if (path.endsWith(".mid"))
            {
                players[n] = Manager.createPlayer(resourceAsStream, "audio/midi");
                players[n].realize();
            }
        }
        catch (Exception ex)
        {
            System.out.println("Failed to load: " + path + " - " + ex);
        }
    }

    public final void stopEffect(int n)
    {
        if (players[n] != null)
        {
            try
            {
                players[n].stop();
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    public final void stopAllEffects()
    {
        for (int i = 0; i < 16; i++)
        {
            stopEffect(i);
        }
        stopMusic();
    }

    public final void playMusicOnce(int n)
    {
        playMusicLoop(n, 1);
    }

    public final void playMusicLoop(int n, int loopCount)
    {
        if (soundEnabled && n != -1)
        {
            stopAllEffects();
            String path = SurfaceBase.getMusicPath(n);
            try
            {
                if (path != "")
                {
                    midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
                    midiPlayer.realize();
                    midiPlayer.setLoopCount(loopCount);
                    midiPlayer.start();
                }
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    public final void stopMusic()
    {
        if (midiPlayer != null)
        {
            try
            {
                midiPlayer.close();
            }
            catch (Exception e) { }
            midiPlayer = null;
        }
    }

    private Player[]  players  = new Player[16];
    private Player    midiPlayer;
    private boolean   soundEnabled = true;
    
    GameSurface listener;
}
