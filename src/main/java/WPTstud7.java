/*
 * MIDlet entry point: startApp builds the CardStudCanvas once, using a static flag so resuming
 * after a pause does not recreate it; destroyApp only sets the canvas's quit flag, and quit calls
 * notifyDestroyed.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class WPTstud7 extends MIDlet
{
    CardStudCanvas  game;
    static boolean  firstLaunch = true;

    public final void startApp() throws MIDletStateChangeException
    {
        if (firstLaunch)
        {
            firstLaunch = false;
            game        = new CardStudCanvas(this);
        }
    }

    public final void pauseApp() { }

    public final void quit() {  notifyDestroyed();  }

    public final void destroyApp(boolean unconditional)
    {
        CardStudCanvas.quitRequested = true;
    }
}
