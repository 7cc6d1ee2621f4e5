/*
 * Builds one drawable character from a bitmap font glyph and draws it with optional per-channel
 * tint, opacity and nearest-neighbor resizing. The constructor copies the glyph's size, its
 * vertical offset and a per-character pixel array. That array comes from the sprite's 32-bit ARGB
 * table or, failing that, from the shared 16-bit table. The setters only record values and raise
 * dirty flags. paint rebuilds an ARGB buffer on the first draw or after any change, then positions
 * it by anchor and hands it to drawRGB.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A scaled and tinted glyph from a bitmap font.
 */
public final class BoxSprite extends CareerState {

    // current output dimensions + position info
    private int scaledWidth, scaledHeight;
    private int offsetX, offsetY;

    // original glyph dimensions
    private int baseWidth, baseHeight;
    private int baseOffsetX, baseOffsetY;

    // draw position
    private int posX, posY;
    private int anchor;

    // per-channel tint (255 = unchanged)
    private int redScale;
    private int greenScale;
    private int blueScale;
    /**
     * Each dirty flag marks a parameter changed since the last buffer build; paint rebuilds while
     * any is set, and both build methods clear all three.
     */
    private boolean colorDirty;
    private boolean tinted;

    // opacity
    private int  alpha;
    private boolean alphaDirty;
    private boolean alphaTinted;

    // resize factor (256 = normal)
    private int  scale;
    private boolean scaleDirty;
    private boolean scaled;

    /**
     * Stays false when the constructor returns early, which makes paint a no-op and leaves the
     * tint, alpha and scale fields at zero.
     */
    private boolean hasData = false;

    private boolean usesIntPixels = false;

    // cache: skip pixel recompute if params haven't changed
    private boolean cacheValid = false;

    // source pixel arrays (one is set depending on the font's data)
    private int[]   intPixels;
    private short[] shortPixels;

    // render buffer
    private int[]  renderedPixels;
    private Image  cachedImage;

    public BoxSprite(int fontIndex, char ch) {
        BitmapFont font;
        if ((font = Resources.fonts[fontIndex]) == null) {
            return;
        }
        Sprite sprite;
        if ((sprite = font.sprite) == null) {
            return;
        }
        // Characters 32 to 127 map to slots 0 to 95; anything below 32 or from 128 up leaves the
        // glyph without data.
        int slot = ch - 32;
        if (ch < ' ' || ch >= '\u0080') {
            return;
        }

        // dimensions
        baseHeight  = scaledHeight = sprite.getFrameHeight(slot);
        baseWidth   = scaledWidth  = sprite.getFrameWidth(slot);
        baseOffsetX = offsetX      = 0;
        // Only the vertical offset comes from the font; the horizontal base offset is always zero,
        // so scaling never moves a glyph sideways.
        baseOffsetY = offsetY      = font.glyphOffsets[slot];

        // grab pixels from whichever source was set up
        if (sprite.intPixels != null) {
            intPixels = sprite.intPixels[slot];
            if (intPixels != null) {
                hasData = true;
                usesIntPixels = true;
            }
        }
        if (!hasData && Sprite.shortPixels != null) {
            shortPixels = Sprite.shortPixels[slot];
            if (shortPixels != null) {
                hasData = true;
            }
        }

        if (hasData) {
            resetDefaults();
        }
    }

    private void resetDefaults() {
        redScale   = 255;
        greenScale = 255;
        blueScale  = 255;
        alpha      = 255;
        scale      = 256;
        colorDirty = alphaDirty = scaleDirty = false;
        tinted     = alphaTinted = scaled = false;
    }

    public final int getWidth() {
        if (scaled) {
            // Same formula the builds use, so the width is right before the first paint: base 10
            // at scale 384 gives 3840 >> 8 = 15, and at scale 16 gives 0, clamped to 1.
            scaledWidth = (baseWidth * scale) >> 8;
            if (scaledWidth < 1) scaledWidth = 1;
        }
        return scaledWidth;
    }

    public final void setPosition(int x, int y, int anchor) {
        posX   = x;
        posY   = y;
        this.anchor = anchor;
    }

    // usage: setColor(255, 0, 0) keeps only the red channel
    public final void setColor(int r, int g, int b) {
        if (r != redScale)   { redScale   = r; colorDirty = true; }
        if (g != greenScale) { greenScale = g; colorDirty = true; }
        if (b != blueScale)  { blueScale  = b; colorDirty = true; }
        // Recomputed from all three channels on every call, so setting 255, 255, 255 again turns
        // the tint path off, while colorDirty still forces one rebuild.
        tinted = redScale != 255 | greenScale != 255 | blueScale != 255;
    }

    public final void setScale(int s) {
        if (s != scale) {
            scale      = s;
            scaleDirty = true;
        }
        // scaled also stays true right after a change back to 256, so the next build takes the
        // scaled path, which at 256 restores base width, height and offsets; the unscaled paths
        // reset width and height but not the offsets.
        scaled = (scale != 256) || scaleDirty;
    }

    public final void setAlpha(int a) {
        if (alpha != a) {
            alpha      = a;
            alphaDirty = true;
        }
        alphaTinted = (a != 255);
    }

    // expands a 4-bit channel value to 8 bits
    private static int r4to8(int v) {
        v &= 15;
        // Copies the nibble into both halves, so 0 maps to 0 and 15 to 255; for example 10 (0xA)
        // becomes 0xAA = 170.
        return v << 4 | v;
    }

    // builds 32-bit ARGB pixels from int source
    private void buildIntPixels() {
        if (cachedImage != null) {
            cachedImage = null;
            Platform.releaseMemory();
        }

        if (scaled) {
            scaledWidth = (baseWidth * scale) >> 8;
            if (scaledWidth < 1) scaledWidth = 1;
            scaledHeight = (baseHeight * scale) >> 8;
            if (scaledHeight < 1) scaledHeight = 1;

            offsetY = (baseOffsetY * scale) >> 8;
            offsetX = (baseOffsetX * scale) >> 8;

            renderedPixels = new int[scaledWidth * scaledHeight];

            // nearest-neighbor sampling with fixed-point stepping,
            // offset by half a pixel to hit center
            int stepX = (baseWidth  << 8) / scaledWidth;
            int stepY = (baseHeight << 8) / scaledHeight;
            int sy    = stepY >> 1;

            for (int dy = 0; dy < scaledHeight; dy++) {
                int rowOff = dy * scaledWidth;
                int srcRow = (sy >> 8) * baseWidth;
                sy += stepY;
                int sx = stepX >> 1;

                for (int dx = 0; dx < scaledWidth; dx++) {
                    int srcCol = sx >> 8;
                    sx += stepX;
                    if (tinted || alphaTinted) {
                        int pix = intPixels[srcRow + srcCol];
                        // Each channel becomes channel * factor >> 8: the mask keeps the high byte
                        // of the product and the shifts put it in its ARGB slot. Source alpha 255
                        // with alpha 128 gives 32640 >> 8 = 127, and a full 255 channel at factor
                        // 255 comes out as 254.
                        int a = (((pix >> 16) & 65280)   * alpha      & 16711680) << 8;
                        int r = (((pix & 16711680) >> 8)  * redScale  & 16711680);
                        int g = (((pix >> 8)  & 255)    * greenScale & 65280);
                        int b = ((pix         & 255)     * blueScale  & 65280) >> 8;
                        renderedPixels[rowOff + dx] = a | r | g | b;
                    } else {
                        renderedPixels[rowOff + dx] = intPixels[srcRow + srcCol];
                    }
                }
            }
        } else if (tinted || alphaTinted) {
            scaledWidth    = baseWidth;
            scaledHeight   = baseHeight;
            renderedPixels = new int[scaledWidth * scaledHeight];

            for (int i = 0; i < scaledWidth * scaledHeight; i++) {
                int pix = intPixels[i];
                int a = (((pix >> 16) & 65280)   * alpha      & 16711680) << 8;
                int r = (((pix & 16711680) >> 8)  * redScale  & 16711680);
                int g = (((pix >> 8)  & 255)    * greenScale & 65280);
                int b = ((pix         & 255)     * blueScale  & 65280) >> 8;
                renderedPixels[i] = a | r | g | b;
            }
        } else {
            // Shares the source array instead of copying it; no code writes into renderedPixels in
            // place, so the glyph data stays untouched.
            renderedPixels = intPixels;
        }

        colorDirty = alphaDirty = scaleDirty = false;
        cacheValid = true;
    }

    // builds 32-bit ARGB pixels from 4444 source
    private void buildShortPixels() {
        if (cachedImage != null) {
            cachedImage = null;
            Platform.releaseMemory();
        }

        if (scaled) {
            scaledWidth = (baseWidth * scale) >> 8;
            if (scaledWidth < 1) scaledWidth = 1;
            scaledHeight = (baseHeight * scale) >> 8;
            if (scaledHeight < 1) scaledHeight = 1;

            offsetY = (baseOffsetY * scale) >> 8;
            offsetX = (baseOffsetX * scale) >> 8;

            renderedPixels = new int[scaledWidth * scaledHeight];

            // nearest-neighbor sampling with fixed-point stepping,
            // offset by half a pixel to hit center
            int stepX = (baseWidth  << 8) / scaledWidth;
            int stepY = (baseHeight << 8) / scaledHeight;
            int sy    = stepY >> 1;

            for (int dy = 0; dy < scaledHeight; dy++) {
                int rowOff = dy * scaledWidth;
                int srcRow = (sy >> 8) * baseWidth;
                sy += stepY;
                int sx = stepX >> 1;

                for (int dx = 0; dx < scaledWidth; dx++) {
                    int srcCol = sx >> 8;
                    sx += stepX;
                    int pix4 = shortPixels[srcRow + srcCol];
                    // Bit 12 (4096) is the visibility bit, and when it is clear the output pixel
                    // is fully transparent; bits 8-11, 4-7 and 0-3 hold the red, green and blue
                    // nibbles.
                    if ((pix4 & 4096) == 0) {
                        renderedPixels[rowOff + dx] = 0;
                    } else if (tinted || alphaTinted) {
                        // In this scaled path alpha goes in unchanged, so 128 stays 128; the
                        // unscaled tinted path below stores 255 * alpha >> 8 instead, which turns
                        // 128 into 127.
                        int a = alpha << 24;
                        int r = ((r4to8(pix4 >> 8) * redScale)   & 65280) << 8;
                        int g = ((r4to8(pix4 >> 4) * greenScale)  & 65280);
                        int b = ((r4to8(pix4)      * blueScale)   & 65280) >> 8;
                        renderedPixels[rowOff + dx] = a | r | g | b;
                    } else {
                        int r = r4to8(pix4 >> 8) << 16;
                        int g = r4to8(pix4 >> 4) << 8;
                        int b = r4to8(pix4);
                        renderedPixels[rowOff + dx] = -16777216 | r | g | b;
                    }
                }
            }
        } else if (tinted || alphaTinted) {
            scaledWidth    = baseWidth;
            scaledHeight   = baseHeight;
            renderedPixels = new int[scaledWidth * scaledHeight];

            for (int i = 0; i < scaledWidth * scaledHeight; i++) {
                int pix4 = shortPixels[i];
                if ((pix4 & 4096) == 0) {
                    renderedPixels[i] = 0;
                } else {
                    int a = (255 * alpha & 65280) << 16;
                    int r = ((r4to8(pix4 >> 8) * redScale)   & 65280) << 8;
                    int g = ((r4to8(pix4 >> 4) * greenScale)  & 65280);
                    int b = ((r4to8(pix4)      * blueScale)   & 65280) >> 8;
                    renderedPixels[i] = a | r | g | b;
                }
            }
        } else {
            scaledWidth    = baseWidth;
            scaledHeight   = baseHeight;
            renderedPixels = new int[scaledWidth * scaledHeight];

            for (int i = 0; i < scaledWidth * scaledHeight; i++) {
                int pix4 = shortPixels[i];
                if ((pix4 & 4096) == 0) {
                    renderedPixels[i] = 0;
                } else {
                    int r = r4to8(pix4 >> 8) << 16;
                    int g = r4to8(pix4 >> 4) << 8;
                    int b = r4to8(pix4);
                    renderedPixels[i] = -16777216 | r | g | b;
                }
            }
        }

        colorDirty = alphaDirty = scaleDirty = false;
        cacheValid = true;
    }

    public final void paint(Graphics g) {
        if (!hasData) return;

        // Rebuilds only on the first paint or after a setter changed something; otherwise the
        // previous buffer is drawn as it is.
        if (!cacheValid || colorDirty || alphaDirty || scaleDirty) {
            if (usesIntPixels) buildIntPixels();
            else              buildShortPixels();
        }

        if (renderedPixels != null) {
            int drawX = posX + offsetX;
            int drawY = posY + offsetY;
            // Anchor bits follow the MIDP Graphics constants: HCENTER (1) and RIGHT (8) shift left
            // by half or all of the width, and VCENTER (2) and BOTTOM (32) shift up by half or all
            // of the height. Other bits draw from the top-left. With posX 100, offset 0, width 15
            // and HCENTER, drawX is 93.
            if ((anchor & 1) != 0) {
                drawX -= scaledWidth >> 1;
            } else if ((anchor & 8) != 0) {
                drawX -= scaledWidth;
            }
            if ((anchor & 2) != 0) {
                drawY -= scaledHeight >> 1;
            } else if ((anchor & 32) != 0) {
                drawY -= scaledHeight;
            }
            // The scanlength equals the width because the buffer is packed row by row, and
            // processAlpha is true so each pixel's alpha byte is used.
            g.drawRGB(renderedPixels, 0, scaledWidth, drawX, drawY, scaledWidth, scaledHeight, true);
        }
    }

}
