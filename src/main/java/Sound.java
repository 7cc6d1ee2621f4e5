import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/*
 * Sound through MMAPI: sound id n is the clip /snd<n>.wav; one plays at a time.
 */
public final class Sound implements PlayerListener {
    private static boolean enabled;
    private static Player player;
    private static boolean loop;
    private static Player ended;  // the last clip that played to its end

    static void play(int id) {
        play(id, false);
    }

    static void play(int id, boolean looping) {
        if (!enabled) {
            return;
        }
        // One clip at a time: the previous one is closed before the next opens.
        stopAll();
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream("/snd" + id + ".wav"), "audio/x-wav");
            player.addPlayerListener(new Sound());
            player.realize();
            if (looping) {
                player.setLoopCount(-1);
            }
            loop = looping;
            player.start();
        } catch (Exception e) {
            // A clip that fails to load or start is closed, and the game goes on silent.
            stopAll();
        }
    }

    // lets go of the clip once it has played to its end
    static void stop() {
        // A clip that is still playing is left to go on.
        if (player != null && player == ended) {
            stopAll();
        }
    }

    // silences the game
    static void stopAll() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stopAll();
        }
    }

    // sound as the options record has it
    static void start() {
        setEnabled(GameScreen.soundOn == 1);
    }

    static void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    // a looping clip goes on where it stopped
    static void resume() {
        try {
            // Only a looping clip is started again; a paused one-shot clip stays stopped.
            if (player != null && loop) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    static void release() {
        stopAll();
        Platform.releaseMemory();
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (END_OF_MEDIA.equals(event)) {
            // This is called on the media thread; stop() compares the player against it.
            ended = p;
        }
    }
}
