/*
 * A Canvas that runs the game: run() repeats update, repaint and serviceRepaints once a frame
 * until shutdown clears running. Canvas events go to abstract hooks that a subclass implements,
 * and the two soft keys go to queueInput instead. The static helpers share the last constructed
 * instance (current) for key actions. They load the text table lazily on the first getString, read
 * whole resources into byte arrays, and keep one record in each numbered record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/*
 * The host glue under GameScreen: the canvas, its events, the game loop, time,
 * resources, the text table and the record stores.
 */
public abstract class Platform extends Canvas implements Runnable {
    static final int FRAME_TIME = 40;  // ms, 25 frames a second

    static int canvasWidth;
    static int canvasHeight;
    static int touchX = -1;
    static int touchY = -1;
    static boolean gameActive;
    static int mode;
    static long pausedAt;         // ms from the end of the last frame to the pause
    static int resourceOffset;
    static int resourceLength;

    /**
     * Set by the constructor, and keyAction calls through it, so a Platform must be built before
     * any key lookup.
     */
    private static Platform current;
    private static boolean running;
    private static long frameEnd;
    /**
     * The text table, null until a load succeeds; a text's id is its line index in the resource.
     */
    private static String[] strings;

    protected Platform() {
        current = this;
    }

    public abstract void update();

    abstract void render(Graphics g);

    protected abstract void onKeyPressed(int keyCode);

    protected abstract void onKeyReleased(int keyCode);

    abstract void onPointerPressed(int x);

    abstract void onPointerReleased();

    protected abstract void onAppSuspend();

    protected abstract void onAppResume();

    abstract void queueInput(boolean actionRight);

    // the game loop: update, then paint, at a steady rate
    public void run() {
        running = true;
        // shutdown only clears the flag, so the frame in progress finishes before the loop ends.
        while (running) {
            long start = now();
            update();
            repaint();
            // serviceRepaints waits for the pending paint, so the measured frame time includes
            // drawing.
            serviceRepaints();
            // Sleeps for the rest of the 40 ms frame, and at least 5 ms: a 30 ms frame waits 10
            // ms, and a frame of 38 ms or more waits 5 ms.
            long wait = FRAME_TIME - (now() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        // The sizes are read on every paint, so render always uses the canvas's current
        // dimensions.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        render(g);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {  // left and right soft keys
            // -7 (right) passes true and -6 passes false; these codes never reach onKeyPressed.
            queueInput(keyCode == -7);
        } else {
            onKeyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        onKeyReleased(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        // Press and drag record the position but release does not, so touchX and touchY keep the
        // last pressed or dragged point.
        touchX = x;
        touchY = y;
        onPointerPressed(x);
    }

    protected void pointerDragged(int x, int y) {
        touchX = x;
        touchY = y;
    }

    protected void pointerReleased(int x, int y) {
        onPointerReleased();
    }

    protected void hideNotify() {
        onAppSuspend();
    }

    protected void showNotify() {
        onAppResume();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static void endFrame() {
        frameEnd = now();
    }

    static void pauseTimers() {
        // The time since the last endFrame call; resetCounters puts it back to 0.
        pausedAt = now() - frameEnd;
    }

    static void resetCounters() {
        pausedAt = 0;
    }

    static void setMode(int value) {
        mode = value;
    }

    static void shutdown() {
        running = false;
    }

    static void releaseMemory() {
        System.gc();
    }

    // the game action of a key code, 0 for a key that has none
    static int keyAction(int keyCode) {
        try {
            return current.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    static String getString(int id) {
        // A load that fails leaves strings null, so a later call tries the load again.
        if (strings == null) {
            loadResource("/language", null, Util.languageIndex);
        }
        return strings[id];
    }

    // the text table of a language: the resource name + index, one text a line, the line number its id
    static void loadResource(String name, Object owner, int index) {
        // The index is appended to the name: "/language" with index 0 reads /language0.
        byte[] data = readResource(owner, name + index);
        if (data == null) {
            return;
        }
        try {
            String text = new String(data, "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            int end;
            // Splits on '\n' only, so a '\r' before it stays in the text; the tail after the last
            // newline is always added, so a trailing newline gives an empty last entry.
            while ((end = text.indexOf('\n', start)) >= 0) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
            lines.addElement(text.substring(start));
            // Replaces the whole table only after decoding succeeds; a failed decode keeps the old
            // table.
            strings = new String[lines.size()];
            lines.copyInto(strings);
        } catch (Exception e) {
        }
    }

    // resource id n is the file /res<n>.bin; its bytes are resourceOffset..resourceOffset + resourceLength
    static byte[] loadResource(int id) {
        // Id 3 reads /res3.bin; the file is used whole, so the offset is 0 and the length is its
        // size, or 0 when it is missing.
        byte[] data = readResource(null, "/res" + id + ".bin");
        resourceOffset = 0;
        resourceLength = data == null ? 0 : data.length;
        return data;
    }

    private static byte[] readResource(Object owner, String name) {
        try {
            // With an owner, the name resolves against the owner's class; otherwise it resolves
            // against Platform.
            InputStream in = (owner != null ? owner.getClass() : Platform.class).getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any read error gives null, the same as a missing resource.
            return null;
        }
    }

    // record n lives alone in the record store "boxal<n>"
    static byte[] readRecord(int id) {
        try {
            // With false, a store that does not exist throws and the catch returns null.
            RecordStore store = RecordStore.openRecordStore("boxal" + id, false);
            // Record ids in a store start at 1; an empty store gives null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(int id, byte[] data) {
        try {
            // With true, the store is created on the first write.
            RecordStore store = RecordStore.openRecordStore("boxal" + id, true);
            // The first write adds record 1, and later writes overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
