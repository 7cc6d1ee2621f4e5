/*
 * Turns sound on in the options, toggles it off and on again, and quits. It then starts again on
 * the same home directory to check that soundOn and the first option value both come back as 1.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class OptionsRecordTest {
    @Test
    public void soundOptionIsSavedAndReadAtTheNextStart() throws Exception {
        String home = Files.createTempDirectory("boxal").toString();
        Emulator.start(home);
        Emulator.toMainMenu();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitMenu(9);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);  // sound: off -> on
        // The first press turns sound on from the default 0.
        assertEquals(1, Emulator.getInt("GameScreen", "soundOn"));
        Emulator.key(Emulator.FIRE);  // on -> off
        Emulator.key(Emulator.FIRE);  // off -> on
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitMenu(1);
        Emulator.quit();

        Emulator.start(home);
        Emulator.waitMenu(21);
        assertEquals(1, Emulator.getInt("GameScreen", "soundOn"));
        assertEquals(1, ((int[]) Emulator.get("GameMenu", "optionValues"))[0]);
    }
}
