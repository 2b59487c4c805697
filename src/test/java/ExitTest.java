/*
 * Sets the bankroll to 1234 and presses the right soft key on the main menu. Screen 10 must show
 * title text 38 and body text 62. Confirming with the left soft key goes to screen 191 and writes
 * one record holding 1234 at byte 60. It then destroys the MIDlet, so MicroEmulator's launcher
 * becomes the current MIDlet and quitRequested is true.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitConfirmsThenSavesShowsSplashAndDestroysTheMidlet() throws Exception
    {
        List<String> en = Files.readAllLines(Paths.get("src/main/lang/en-GB.txt"), StandardCharsets.UTF_8);
        GameDriver phone = GameDriver.start().toMainMenu(0);
        RecordStore store = RecordStore.openRecordStore("WPTstud7Dat", false);
        // The store must already exist yet hold no record, so the single record counted after the
        // exit is the save the exit made.
        assertEquals(0, store.getNumRecords());
        Object slot = phone.get("currentSlot");
        Field bankroll = slot.getClass().getDeclaredField("bankroll");
        bankroll.setAccessible(true);
        bankroll.setInt(slot, 1234);
        phone.press(GameDriver.RIGHT_SOFT);
        phone.waitScreen(10, 3000);
        assertEquals(en.get(38 - 10), phone.get("titleText"));
        assertEquals(en.get(62 - 10), phone.shownText());
        phone.press(GameDriver.LEFT_SOFT);
        phone.waitScreen(191, 3000);
        assertEquals(1, RecordStore.openRecordStore("WPTstud7Dat", false).getNumRecords());
        assertEquals(1234, GameDriver.savedRecord(60).readInt());
        phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 15000);
        assertEquals(Boolean.TRUE, GameDriver.field(phone.game, "quitRequested"));
        assertEquals(191, phone.screen());
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
