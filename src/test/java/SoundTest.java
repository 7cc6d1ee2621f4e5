/*
 * Starts with sound chosen yes and checks through SilentMixer that a clip is running at the main
 * menu. It then turns sound off in the options and checks that no clip runs.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class SoundTest {
    @Test
    public void menuTrackPlaysOnWithSoundOnAndStopsWithSoundOff() throws Exception {
        Emulator.start(Files.createTempDirectory("boxal").toString());
        Emulator.waitMenu(21);
        Emulator.key(Emulator.FIRE);
        Emulator.waitMenu(15);
        Emulator.key(Emulator.LEFT_SOFT);  // sound: yes
        Emulator.waitMenu(1);
        Thread.sleep(1000);
        assertTrue(SilentMixer.playing());

        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitMenu(9);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);  // sound: on -> off
        assertFalse(SilentMixer.playing());
    }
}
