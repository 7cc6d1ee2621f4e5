/*
 * Drives the menus through help and options. It checks that the controls text wraps past its box
 * and scrolls one line per key, stopping at the end. It then checks that resetting progress asks
 * first, clears fighter 6 and keeps 0 and 3 unlocked. Finally, a font draws text with a line break
 * and a character it lacks without throwing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
    @Test
    public void helpTextWrapsAndScrollsAndResetProgressAsksThenResets() throws Exception {
        Emulator.start(Files.createTempDirectory("boxal").toString());
        Emulator.toMainMenu();

        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);  // help
        Emulator.waitMenu(11);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);  // controls: a long text
        Emulator.waitMenu(25);
        Class<?> textBox = Emulator.game("TextBox");
        Object box = Emulator.get("GameMenu", "textBox");
        int lineHeight = ((Number) Emulator.game("BitmapFont").getMethod("getLineHeight")
                .invoke(Emulator.get(textBox, box, "font"))).intValue();
        int textHeight = (Integer) Emulator.get(textBox, box, "textHeight");
        assertTrue(textHeight > (Integer) Emulator.get(textBox, box, "height"));  // wrapped into many lines
        Emulator.key(Emulator.DOWN);
        // One DOWN scrolls by exactly one line height.
        assertEquals(lineHeight, Emulator.get(textBox, box, "scrollY"));
        Emulator.hold(Emulator.DOWN, true);
        Thread.sleep(3000);
        Emulator.hold(Emulator.DOWN, false);
        // Held for three seconds, DOWN stops at the bottom, textHeight - height; one UP from there
        // goes back a single line.
        assertEquals(textHeight - (Integer) Emulator.get(textBox, box, "height"), Emulator.get(textBox, box, "scrollY"));
        Emulator.key(Emulator.UP);
        assertEquals(textHeight - (Integer) Emulator.get(textBox, box, "height") - lineHeight,
                Emulator.get(textBox, box, "scrollY"));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitMenu(11);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitMenu(1);

        // The asserts below read this same array, so they see the reset only if it clears the
        // array in place.
        boolean[] unlocked = (boolean[]) Emulator.get("CareerState", "unlockedFighters");
        unlocked[6] = true;
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);  // options
        Emulator.waitMenu(9);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);  // reset progress: asks first
        // Before confirming, only the popup shows, and fighter 6 is still unlocked.
        assertTrue((Boolean) Emulator.get("GameMenu", "popupVisible"));
        assertTrue(unlocked[6]);
        Emulator.key(Emulator.LEFT_SOFT);  // yes
        assertFalse(unlocked[6]);
        assertTrue(unlocked[0] && unlocked[3]);
        assertTrue((Boolean) Emulator.get("GameMenu", "popupVisible"));  // progress reset.
        Emulator.key(Emulator.LEFT_SOFT);
        assertFalse((Boolean) Emulator.get("GameMenu", "popupVisible"));

        // the popup's font draws a text that holds a line break and a character it lacks
        Object font = ((Object[]) Emulator.get("Resources", "fonts"))[0];
        Class<?> bitmapFont = Emulator.game("BitmapFont");
        byte[] text = (byte[]) bitmapFont.getMethod("encodeText", String.class).invoke(font, "ROUND 1\nFIGHT \u263a");
        // No result is checked: the test passes if drawing on the 240 by 40 image throws nothing.
        bitmapFont.getMethod("drawWithOffsets", Graphics.class, byte[].class, int.class, int.class, int.class, int[].class,
                int.class, int.class).invoke(font, Image.createImage(240, 40).getGraphics(), text, 120, 0, 1, null, 0, 0);
    }
}
