import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The loaded sprites, fonts and screen metrics, and the plain screens drawn with them.
 * Sprites load in groups (the table's second column); a bank is a slot that holds one loaded group.
 */
public final class Resources {
    static Sprite[] sprites = new Sprite[Sprite.MAX_SPRITES];
    static BitmapFont[] fonts = new BitmapFont[4];  // 0 large, 2 small; 1 and 3 their focused look
    // [1] margin, [2] item width, [3] item height, [12] versus stripe, [13] scroll bar width, [14] its least thumb
    static short[] metrics = {0, 8, 160, 28, 0, 0, 0, 0, 0, 0, 0, 0, 40, 6, 12};
    static int[] scaleTable = {256, 0, 0, 0, 0, 0};  // 256 = 1:1; [0] particle speed, [5] soft key label offset
    static int loadedCount;
    static int totalCount;
    static Image loadedData;  // the backdrop of the first and last screens
    private static int[] bankGroups = {-1, -1, -1, -1, -1, -1, -1, -1};
    private static int[] overlayLine;

    static boolean hasSprite(int id) {
        return id >= 0 && id < sprites.length && sprites[id] != null;
    }

    static void loadSprite(int id) {
        if (!hasSprite(id) && Sprite.files[id] != null) {
            totalCount++;
            sprites[id] = Sprite.load(id, 0);
            if (sprites[id] != null) {
                loadedCount++;
            }
        }
    }

    static void unloadSprite(int id) {
        sprites[id] = null;
    }

    static void loadGroup(int group) {
        for (int id = 0; id < sprites.length; id++) {
            if (Sprite.files[id] != null && Sprite.groups[id] == group) {
                loadSprite(id);
            }
        }
    }

    static void loadGroup(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            loadSprite(ids[i]);
        }
    }

    static void loadGroupAt(int group, int bank) {
        loadGroup(group);
        bankGroups[bank] = group;
    }

    // bank n of the first screens holds the table's group n
    static void setBank(int bank) {
        loadGroupAt(bank, bank);
    }

    static boolean isBankLoaded(int bank) {
        return bankGroups[bank] >= 0;
    }

    static void unloadBank(int bank) {
        for (int id = 0; id < sprites.length; id++) {
            if (Sprite.groups[id] == bankGroups[bank]) {
                unloadSprite(id);
            }
        }
        bankGroups[bank] = -1;
    }

    // sprites load at once, so nothing is ever waiting
    static boolean isBusy() {
        return false;
    }

    static boolean isReady() {
        return !isBusy();
    }

    static int countItems() {
        int count = 0;
        for (int id = 0; id < sprites.length; id++) {
            if (sprites[id] != null) {
                count++;
            }
        }
        return count;
    }

    static void clearAll() {
        for (int bank = 0; bank < bankGroups.length; bank++) {
            bankGroups[bank] = -1;
        }
        for (int id = 0; id < sprites.length; id++) {
            unloadSprite(id);
        }
        Platform.releaseMemory();
    }

    static void reset() {
        loadedCount = 0;
        totalCount = 0;
    }

    static void prepare() {
        try {
            loadedData = Image.createImage("/splash.png");
        } catch (Exception e) {
        }
    }

    static void releaseSplash() {
        loadedData = null;
    }

    // font set 0 the large font, 1 the small one: font resource n with the glyph sprite 100 + n
    static void setFontSet(int set) {
        fonts[set * 2] = new BitmapFont(set, 100 + set, false);
        fonts[set * 2 + 1] = fonts[set * 2];
    }

    static void fillBackground(Graphics g) {
        fillBackground(g, 0);
    }

    static void fillBackground(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    // a translucent layer over the whole screen
    static void fillOverlay(Graphics g, int argb) {
        int width = GameScreen.screenWidth;
        if (overlayLine == null || overlayLine.length != width) {
            overlayLine = new int[width];
        }
        for (int x = 0; x < width; x++) {
            overlayLine[x] = argb;
        }
        for (int y = 0; y < GameScreen.screenHeight; y++) {
            g.drawRGB(overlayLine, 0, width, 0, y, width, 1, true);
        }
    }

    // the backdrop in the middle of the screen; without keepBackground on black
    static void drawBackdrop(Graphics g, boolean keepBackground) {
        if (!keepBackground) {
            fillBackground(g);
        }
        if (loadedData != null) {
            g.drawImage(loadedData, GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    static void draw(Graphics g) {
        drawBackdrop(g, false);
    }

    // the loading bar, bar from 0 to 256
    static void drawProgress(Graphics g, int bar) {
        int width = GameScreen.screenWidth * 3 / 4;
        int x = GameScreen.centerX - width / 2;
        fillBackground(g);
        g.setColor(0x808080);
        g.drawRect(x, GameScreen.centerY - 4, width, 8);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 2, GameScreen.centerY - 2, (width - 3) * Math.min(bar, 256) / 256, 5);
    }

    static void drawFittedString(Graphics g, int font, String text, int x, int y, int maxWidth, int anchor) {
        drawFittedText(g, font, fonts[font].encodeText(text), x, y, maxWidth, anchor);
    }

    // the text, cut off at maxWidth
    static void drawFittedText(Graphics g, int font, byte[] text, int x, int y, int maxWidth, int anchor) {
        drawInBox(g, fonts[font], text, x, y, maxWidth, -1, 0, anchor);
    }

    // the font's drawBytesWrapped, with the clip it changes put back; returns its flags
    static int drawInBox(Graphics g, BitmapFont font, byte[] text, int x, int y, int width, int height, int scrollY,
            int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int flags = font.drawBytesWrapped(g, text, x, y, width, height, scrollY, anchor);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return flags;
    }
}
