/*
 * Drives the running game to the options screen and flips each of its four rows, checking the
 * in-memory flag, the On/Off text and the saved record after every press. One sound player is
 * replaced by a proxy that counts start calls, so the test can show an effect plays before the
 * toggles and is no longer started once sound is off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void eachToggleFlipsAndIsSavedAndSoundOffStopsEffects() throws Exception
    {
        GameDriver phone = GameDriver.start().toMainMenu(0);
        int[] flags = (int[]) phone.get("savedFlags");
        Object sound = phone.get("sound");
        Object[] players = (Object[]) GameDriver.field(sound, "players");
        final AtomicInteger starts = new AtomicInteger();
        Class type = players.getClass().getComponentType();
        // The proxy takes the place of player 2 and counts only start calls; every method returns
        // null.
        players[2] = Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method m, Object[] args)
            {
                if (m.getName().equals("start"))
                {
                    starts.incrementAndGet();
                }
                return null;
            }
        });
        phone.call(sound, "playEffect", 2);
        assertEquals(1, starts.get());
        // Two Downs then Fire open screen 7, the options list.
        phone.press(GameDriver.DOWN, 2);
        phone.press(GameDriver.FIRE);
        phone.waitScreen(7, 3000);
        // Rows 0 to 3 map to flags 0, 1, 2 and 4; the first three start on and the fourth off.
        int[] flagOfRow = { 0, 1, 2, 4 };
        String[] onOff = { "Off", "On" };
        for (int row = 0; row < 4; row++)
        {
            int f = flagOfRow[row];
            int was = row < 3 ? 1 : 0;
            assertEquals(row, phone.get("selectedRow"));
            assertEquals(was, flags[f]);
            assertEquals(onOff[was], ((String[]) phone.get("rowValueText"))[row]);
            phone.press(GameDriver.FIRE);
            assertEquals(7, phone.screen());
            assertEquals(1 - was, flags[f]);
            assertEquals(onOff[1 - was], ((String[]) phone.get("rowValueText"))[row]);
            // Flag f is saved as an int at byte 4 + 4 * f of the record, so flag 4 sits at byte
            // 20.
            assertEquals(1 - was, GameDriver.savedRecord(4 + 4 * f).readInt());
            phone.press(GameDriver.DOWN);
        }
        // Once the rows are toggled sound is disabled, and a second playEffect leaves the start
        // count at 1.
        assertFalse((Boolean) GameDriver.field(sound, "soundEnabled"));
        phone.call(sound, "playEffect", 2);
        assertEquals(1, starts.get());
    }
}
