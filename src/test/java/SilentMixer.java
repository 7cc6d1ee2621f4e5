import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/*
 * Test stand-in for a sound device, for machines that have none: one mixer whose clips play silently and never
 * end on their own. It answers only what MicroEmulator's player and AudioSystem call, and keeps its clips so a
 * test can ask whether one plays.
 */
public class SilentMixer extends MixerProvider implements InvocationHandler {
    private static final Mixer.Info INFO = new Mixer.Info("silent", "test", "silent stand-in", "1") {
    };
    /**
     * Clips are never removed, so playing() sees every clip made in the run.
     */
    private static final Vector<SilentMixer> clips = new Vector<SilentMixer>();
    private boolean running;

    static boolean playing() {
        for (SilentMixer clip : clips) {
            if (clip.running) {
                return true;
            }
        }
        return false;
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // One handler answers the mixer's calls; each clip gets its own handler with its own
        // running flag.
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, this);
    }

    // the mixer's and the clips' calls
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        // Any line asked for is answered with a clip.
        if (name.equals("getLine")) {
            SilentMixer clip = new SilentMixer();
            clips.add(clip);
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Clip.class}, clip);
        }
        // Only start, loop, stop and close change the flag, so a clip runs until one of them stops
        // it.
        if (name.equals("start") || name.equals("loop")) {
            running = true;
        } else if (name.equals("stop") || name.equals("close")) {
            running = false;
        }
        Class<?> type = method.getReturnType();
        if (type == int.class) {
            return Integer.valueOf(AudioSystem.NOT_SPECIFIED);
        }
        // Any other call gets true, 0 or null, whichever fits its return type.
        return type == boolean.class ? Boolean.TRUE : type == long.class ? Long.valueOf(0) : null;
    }
}
