import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * The MIDlet: shows the game's canvas full screen and sets its loop going.
 */
public class BoxALMidlet extends MIDlet {
    static BoxALMidlet instance;
    static int doublePressDelay = -999;  // ms between two presses of a double press; -999: 400 ms
    static boolean preloadExtras;
    static boolean preloadAll;
    static boolean forcePlainFonts;
    static int offsetY;

    private GameScreen screen;

    public BoxALMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            screen.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
