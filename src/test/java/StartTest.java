/*
 * Starts a new game to the main menu with sound off by default, moves the selection to index 1,
 * opens the options and goes back. It then quits and checks the emulator is no longer running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLanguageAndSoundToMainMenuAndQuits() throws Exception {
        Emulator.start(Files.createTempDirectory("boxal").toString());
        Emulator.toMainMenu();
        assertEquals(0, Emulator.getInt("GameScreen", "soundOn"));

        Emulator.key(Emulator.DOWN);
        assertEquals(1, Emulator.call("MenuItem", "getSelectedIndex"));
        Emulator.key(Emulator.FIRE);  // options
        Emulator.waitMenu(9);
        Emulator.key(Emulator.RIGHT_SOFT);  // back
        Emulator.waitMenu(1);

        Emulator.quit();
        assertFalse(Emulator.running());
    }
}
