import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the WPTstud7 MIDlet headless in MicroEmulator, presses its keys and reads its state.
 * The game's classes are loaded by MicroEmulator's class loader, so they are reached by reflection.
 */
class GameDriver
{
    /**
     * Codes passed to keyPressed: negative for fire, soft keys and arrows. Digits use their
     * character code instead.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    MIDlet midlet;
    Object game;

    /** Starts the MIDlet with an empty record store in memory. */
    static GameDriver start()
    {
        Headless.main(new String[] { "WPTstud7" });
        return new GameDriver().attach();
    }

    /** Starts the MIDlet again on the same record store, after the last one was destroyed. */
    GameDriver restart()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new GameDriver().attach();
    }

    private GameDriver attach()
    {
        // The MIDlet and its game field appear some time after launch. Both are polled for up to
        // 20 s and must be non-null before returning.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("WPTstud7"))
            {
                game = field(midlet, "game");
                if (game != null)
                {
                    return this;
                }
            }
            sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Presses and releases a key; the game runs a whole frame with the key down, then one with it up. */
    void press(int keyCode)
    {
        hold(keyCode);
        release(keyCode);
    }

    /** Presses a key and waits for its effect. */
    void press(int keyCode, Callable<Boolean> effect) throws Exception
    {
        press(keyCode);
        // Settling after the effect keeps the next key out of the frame that produced it.
        waitFor("the effect of key " + keyCode, effect, 5000);
        settle();
    }

    void hold(int keyCode)
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        // Two settles are needed: the first may only finish the frame already running when the key
        // arrived, and the second waits for a frame that starts with the key down.
        settle();
        settle();
    }

    void release(int keyCode)
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        settle();
        settle();
    }

    /** Waits until the events queued so far, the game's running frame among them, have been handled. */
    void settle()
    {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() { public void run() { done.countDown(); } });
        try
        {
            // The wait is capped at 5 s; a timeout returns without error.
            done.await(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    void waitFor(String what, Callable<Boolean> done, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        // Polled every 20 ms. The condition is checked before the deadline, so it passes if it
        // becomes true at the last poll.
        while (!done.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    void press(int keyCode, int times)
    {
        for (int i = 0; i < times; i++)
        {
            press(keyCode);
        }
    }

    /** Presses the digit key n (1 to 9). */
    void digit(int n)
    {
        // digit(1) sends key code 49, the character '1'.
        press('0' + n);
    }

    int screen()
    {
        return ((Integer) get("screen")).intValue();
    }

    void waitScreen(int screen, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (screen() != screen)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("expected screen " + screen + " but it is " + screen());
            }
            sleep(50);
        }
        // Settling once the screen matches lets its first frame run before any field is read.
        settle();
    }

    /** Goes through intro, language list (row n) and loading to the main menu. */
    GameDriver toMainMenu(int language)
    {
        waitScreen(2, 15000);
        // The list starts on row 0, so n DOWN presses select row n.
        press(DOWN, language);
        press(FIRE);
        waitScreen(4, 30000);
        return this;
    }

    /** Buys in with FIRE and plays the table to its end, the human checking or calling: each deal gives the opponents
     *  one chip, and the first is seeded so that the human's cards win it; key 0 is held for speed. Returns the human's seat. */
    Object playTournament() throws Exception
    {
        final GameDriver phone = this;
        final Field chips = phone.cls("CardPlayer").getDeclaredField("chips");
        chips.setAccessible(true);
        final Object[] human = new Object[1];
        final boolean[] over = new boolean[1];
        final Display display = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().getDisplay();
        // The runnable queues itself again on every run until over. It therefore touches seats
        // only on the event thread, between frames.
        display.callSerially(new Runnable()
        {
            public void run()
            {
                Object table = phone.get("currentTable");
                // over turns true only after a table was seen (human set) and currentTable has
                // since become null.
                over[0] = human[0] != null && table == null;
                if (table != null && (Integer) GameDriver.field(table, "phase") == 1)
                {
                    Object[] seats = (Object[]) GameDriver.field(table, "seats");
                    if (human[0] == null)
                    {
                        // This runs once, on the first phase-1 pass, so the seed fixes the deals
                        // from that point on.
                        human[0] = seats[0];
                        ((Random) GameDriver.field(table, "random")).setSeed(2);
                    }
                    for (int i = 1; i < seats.length; i++)
                    {
                        try
                        {
                            // Every opponent is capped at 1 chip; a stack already at 0 stays 0.
                            chips.setInt(seats[i], Math.min(1, chips.getInt(seats[i])));
                        }
                        catch (IllegalAccessException e)
                        {
                            throw new RuntimeException(e);
                        }
                    }
                }
                if (!over[0])
                {
                    display.callSerially(this);
                }
            }
        });
        phone.press(GameDriver.FIRE);
        phone.hold('0');
        long end = System.currentTimeMillis() + 120000;
        while (!over[0] && System.currentTimeMillis() < end)
        {
            // At a bet prompt, key 0 is released so the choice key acts alone: 1 if optionMoves[0]
            // is non-negative, else 2.
            if ((Integer) phone.get("betPhase") == 2)
            {
                phone.release('0');
                phone.digit(((int[]) phone.get("optionMoves"))[0] >= 0 ? 1 : 2);
                phone.hold('0');
            }
            else if (Boolean.TRUE.equals(phone.get("showingHand")) || (Integer) phone.get("panelState") == 3)
            {
                // Hand results and the game menu are both dismissed with LEFT_SOFT.
                phone.press(GameDriver.LEFT_SOFT);
            }
            GameDriver.sleep(50);
        }
        phone.release('0');
        if (!over[0])
        {
            throw new AssertionError("the tournament did not end");
        }
        return human[0];
    }

    /** The game's save record, record 1 of "WPTstud7Dat", read from byte offset on. */
    static DataInputStream savedRecord(int offset) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("WPTstud7Dat", false);
        // The bytes are copied out before the store is closed. getRecord throws if record 1 does
        // not exist yet.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skipBytes(offset);
        return in;
    }

    /** The body text on screen: the wrapped lines joined by spaces. */
    String shownText()
    {
        StringBuilder text = new StringBuilder();
        for (Object line : (Iterable) get("wrappedLines"))
        {
            // Adds a space only between lines, never before the first.
            text.append(text.length() > 0 ? " " : "").append(line);
        }
        return text.toString();
    }

    /** Turns the animation and street-info options off, for speed. */
    GameDriver withoutAnimations()
    {
        ((int[]) get("savedFlags"))[1] = 0;
        ((int[]) get("savedFlags"))[2] = 0;
        return this;
    }

    /** A field of the canvas, static or not. */
    Object get(String name)
    {
        return field(game, name);
    }

    void set(String name, Object value)
    {
        try
        {
            find(game.getClass(), name).set(game, value);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A game class as MicroEmulator loaded it. */
    Class cls(String name)
    {
        try
        {
            return midlet.getClass().getClassLoader().loadClass(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }

    Object call(Object target, String name, Object... args)
    {
        // A Class target means a static call. The first method found with this name and argument
        // count is used, searching up the superclasses, so same-count overloads are not told
        // apart.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    try
                    {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object field(Object target, String name)
    {
        try
        {
            Class c = target instanceof Class ? (Class) target : target.getClass();
            return find(c, name).get(target instanceof Class ? null : target);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static Field find(Class c, String name)
    {
        // Walks up the superclasses so inherited fields are found. If a name is shadowed, the one
        // nearest the runtime class wins.
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                continue;
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
