/*
 * Preloads sound effects into up to 16 MMAPI players and plays one MIDI music track at a time,
 * taking resource paths from SurfaceBase. Starting music and toggling sound both stop every effect
 * and close the current music player first, so the midiPlayer field never holds more than one live
 * player.
 */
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
        // Everything is stopped before the flag changes, so disabling sound also silences anything
        // already playing.
        soundEnabled = flag;
    }

    public final void playEffect(int effect)
    {
        if (soundEnabled && effect != -1)
        {
            try
            {
                // An empty slot or an out-of-range index throws inside the try and is only logged.
                players[effect].start();
            }
            catch (Exception ex)
            {
                System.out.println("playSound(" + effect + ") error: " + ex);
            }
        }
    }
    

    public final void loadAll()
    {
        for (int i = 0; i < SurfaceBase.getSoundCount(); i++)
        {
            loadSound(i);
        }
        // Stopping after loading leaves every realized player idle.
        stopAllEffects();
    }

    final void loadSound(int index)
    {
        String path = SurfaceBase.getSoundPath(index);
        try
        {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            // The player type is chosen by file extension; any other extension leaves the slot
            // empty, and a failure in realize leaves an unrealized player in it.
            if (path.endsWith(".wav"))
            {
                players[index] = Manager.createPlayer(resourceAsStream, "audio/x-wav");
                players[index].realize();
            }
            else if (path.endsWith(".amr"))
            {
                players[index] = Manager.createPlayer(resourceAsStream, "audio/amr");
                players[index].realize();
            }
            else if (path.endsWith(".mid"))
            {
                players[index] = Manager.createPlayer(resourceAsStream, "audio/midi");
                players[index].realize();
            }
        }
        catch (Exception ex)
        {
            System.out.println("Failed to load: " + path + " - " + ex);
        }
    }

    public final void stopEffect(int effect)
    {
        if (players[effect] != null)
        {
            try
            {
                players[effect].stop();
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    public final void stopAllEffects()
    {
        // 16 matches the size of players.
        for (int i = 0; i < 16; i++)
        {
            stopEffect(i);
        }
        stopMusic();
    }

    public final void playMusicOnce(int track)
    {
        playMusicLoop(track, 1);
    }

    public final void playMusicLoop(int track, int loopCount)
    {
        if (soundEnabled && track != -1)
        {
            // Closes the previous music player before a new one is created for this track.
            stopAllEffects();
            String path = SurfaceBase.getMusicPath(track);
            try
            {
                if (path != "")
                {
                    midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
                    midiPlayer.realize();
                    // A loop count of 1, as playMusicOnce passes, plays once; MMAPI treats -1 as
                    // looping indefinitely.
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
            // Clearing the reference lets later calls skip the close.
            midiPlayer = null;
        }
    }

    private Player[]  players  = new Player[16];
    private Player    midiPlayer;
    private boolean   soundEnabled = true;
    
    GameSurface listener;
}
