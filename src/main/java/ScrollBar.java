import javax.microedition.lcdui.Graphics;

/*
 * A vertical scroll bar: a track and a thumb of at least minThumb pixels.
 */
public final class ScrollBar {
    private int width;
    private int height;
    private int minThumb;

    public ScrollBar(int width, int height, int minThumb) {
        this.width = width;
        this.height = height;
        this.minThumb = minThumb;
    }

    // shows visible pixels from offset on of total
    void paint(Graphics g, int x, int y, int offset, int visible, int total) {
        int thumb = Math.max(minThumb, height * visible / total);
        int thumbY = (height - thumb) * offset / Math.max(1, total - visible);
        g.setColor(0x404040);
        g.fillRect(x, y, width, height);
        g.setColor(0xE0E0E0);
        g.fillRect(x, y + thumbY, width, thumb);
    }
}
