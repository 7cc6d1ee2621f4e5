import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * An image cut into frames, as the sprite table (/res.dat) gives it: one line a sprite,
 * "id group file frameWidth frameHeight"; the frames are read row by row from the image.
 */
public final class Sprite {
    static final int MAX_SPRITES = 128;

    static String[] files = new String[MAX_SPRITES];
    static int[] groups = new int[MAX_SPRITES];
    static int[] frameWidths = new int[MAX_SPRITES];
    static int[] frameHeights = new int[MAX_SPRITES];
    static short[][] shortPixels;
    static int screenWidth;
    static int screenHeight;
    private static int defaultFrom = -1;
    private static int defaultTo;

    int[][] intPixels;
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int columns;
    private int frameCount;
    private int colorFrom;
    private int colorTo;

    // reads the sprite table
    static void load(String table) {
        try {
            InputStream in = Sprite.class.getResourceAsStream(table);
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                if (c == '\n' || c < 0) {
                    addEntry(line.toString().trim());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            } while (c >= 0);
            in.close();
        } catch (Exception e) {
        }
    }

    private static void addEntry(String entry) {
        if (entry.length() == 0 || entry.charAt(0) == '#') {
            return;
        }
        String[] parts = new String[5];
        int start = 0;
        for (int i = 0; i < 5; i++) {
            int end = entry.indexOf(' ', start);
            parts[i] = end < 0 ? entry.substring(start) : entry.substring(start, end);
            start = end + 1;
        }
        int id = Integer.parseInt(parts[0]);
        groups[id] = Integer.parseInt(parts[1]);
        files[id] = parts[2];
        frameWidths[id] = Integer.parseInt(parts[3]);
        frameHeights[id] = Integer.parseInt(parts[4]);
    }

    // the sprite of the table's line id, null where the table has none
    static Sprite load(int id, int flags) {
        if (files[id] == null) {
            return null;
        }
        try {
            Sprite sprite = new Sprite();
            sprite.image = Image.createImage(files[id]);
            sprite.frameWidth = frameWidths[id];
            sprite.frameHeight = frameHeights[id];
            sprite.columns = sprite.image.getWidth() / sprite.frameWidth;
            sprite.frameCount = sprite.columns * (sprite.image.getHeight() / sprite.frameHeight);
            sprite.colorFrom = defaultFrom;
            sprite.colorTo = defaultTo;
            return sprite;
        } catch (Exception e) {
            return null;
        }
    }

    // the screen that frames are drawn on; frames wholly outside it are skipped
    static void setSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    // the colour range of the sprites loaded from now on
    static void setDefaultColorRange(int from, int to, int first, int alpha) {
        defaultFrom = from;
        defaultTo = to;
    }

    // back to the images' own colours for the sprites loaded from now on
    static void rebuild() {
        defaultFrom = -1;
    }

    int getWidth() {
        return frameWidth;
    }

    int getHeight() {
        return frameHeight;
    }

    int getFrameCount() {
        return frameCount;
    }

    int getFrameWidth(int frame) {
        return frameWidth;
    }

    int getFrameHeight(int frame) {
        return frameHeight;
    }

    // the width of a frame's edge, where the sprite is the frame of a box
    int getMarginX() {
        return frameWidth;
    }

    int getMarginY() {
        return frameHeight;
    }

    void draw(Graphics g, int x, int y, int anchor) {
        drawFrame(g, x, y, 0, anchor);
    }

    // anchor: 1 centred, 8 right, 2 middle, 32 bottom; 512 mirrored
    void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
        if ((anchor & 8) != 0) {
            x -= frameWidth;
        } else if ((anchor & 1) != 0) {
            x -= frameWidth >> 1;
        }
        if ((anchor & 32) != 0) {
            y -= frameHeight;
        } else if ((anchor & 2) != 0) {
            y -= frameHeight >> 1;
        }
        if (frame >= frameCount || x >= screenWidth || y >= screenHeight || x + frameWidth <= 0
                || y + frameHeight <= 0) {
            return;
        }
        int transform = (anchor & 512) != 0 ? 2 : 0;  // TRANS_MIRROR or TRANS_NONE
        g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight,
                transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void clearColors() {
        colorFrom = -1;
    }

    void setColorRange(int from, int to, int first, int alpha, int count) {
        colorFrom = from;
        colorTo = to;
    }

    void copyPalette(Sprite source) {
        colorFrom = source.colorFrom;
        colorTo = source.colorTo;
    }

    void setPalette(int color) {
        colorFrom = color;
        colorTo = color;
    }

    // recolours the image's pixels: from colorFrom at the top of a frame to colorTo at its bottom
    void prepare() {
        if (colorFrom == -1) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            int row = y % frameHeight;
            int color = GameScreen.easedLerp(colorFrom & 0xFF0000, colorTo & 0xFF0000, row, frameHeight, 1) & 0xFF0000
                    | GameScreen.easedLerp(colorFrom & 0xFF00, colorTo & 0xFF00, row, frameHeight, 1) & 0xFF00
                    | GameScreen.easedLerp(colorFrom & 0xFF, colorTo & 0xFF, row, frameHeight, 1);
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = pixels[y * width + x] & 0xFF000000 | color;
            }
        }
        image = Image.createRGBImage(pixels, width, height, true);
    }
}
