import javax.microedition.lcdui.Graphics;

/*
 * A box of wrapped text that scrolls a line at a time, with a scroll bar where the text does not fit.
 * Holding a scroll key moves one line, then a line a frame after the delay.
 */
public final class TextBox {
    private int width;
    private int height;
    private int gap;
    private String title;
    private byte[] text;
    private BitmapFont font;
    private ScrollBar scrollBar;
    private Pointer pointer;
    private int textHeight;
    private int scrollY;
    private int delay;
    private long lastScroll;
    private long repeatAt;
    private int lastDirection;

    public TextBox(int width, int height, int gap, String title, String text, BitmapFont font, ScrollBar scrollBar) {
        this.width = width;
        this.height = height;
        this.gap = gap;
        this.title = title;
        this.font = font;
        this.scrollBar = scrollBar;
        this.text = font.encodeText(text);
        textHeight = font.wrapText(this.text, width - gap) * font.getLineHeight();
    }

    void setDelay(int ms) {
        delay = ms;
    }

    void setPointer(Pointer pointer) {
        this.pointer = pointer;
    }

    void scrollUp() {
        scroll(-1);
    }

    void scrollDown() {
        scroll(1);
    }

    private void scroll(int direction) {
        long now = Platform.now();
        boolean newPress = direction != lastDirection || now - lastScroll > 2 * Platform.FRAME_TIME;
        lastScroll = now;
        lastDirection = direction;
        if (newPress) {
            repeatAt = now + delay;
        } else if (now < repeatAt) {
            return;
        }
        scrollY += direction * font.getLineHeight();
        scrollY = Math.max(0, Math.min(scrollY, textHeight - height));
    }

    void paint(Graphics g, int x, int y) {
        if (title != null) {
            font.drawText(g, title, x, y - font.getLineHeight(), 0);
        }
        int flags = Resources.drawInBox(g, font, text, x, y, width - gap, height, scrollY, 0);
        if ((flags & 0x600000) != 0) {  // cut at the top or at the bottom
            scrollBar.paint(g, x + width - gap / 2, y, scrollY, height, textHeight);
        }
    }

    void release() {
        text = null;
    }
}
