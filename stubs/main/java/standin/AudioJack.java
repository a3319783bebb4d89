/*
 * Stand-in for the phone's headset jack and the cable behind it: what the phone plays goes to the
 * stand-in device plugged in, and what the device answers goes to every phone-side listener. All
 * of it runs on one line thread, never inside the caller's send. With nothing plugged in the line
 * is silent. The OS's plug broadcast is the caller's to send.
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AudioJack {

    /** A device on the far end of the cable. */
    public interface Plug {
        /** Bytes the phone played; divider is the phone's Manchester TX divider, 0 on other links. */
        void hear(byte[] data, int divider);

        /** The wake tone the phone played. */
        void hearTone();
    }

    /** Phone side: receives what the device answers. */
    public interface Listener {
        void onAnswer(byte[] data);
    }

    private static final ExecutorService LINE = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "audio-line");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile Plug sPlug;

    private AudioJack() {
    }

    public static void plug(Plug plug) {
        sPlug = plug;
    }

    public static void unplug() {
        sPlug = null;
    }

    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    public static void unlisten(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static void play(final byte[] data, final int divider) {
        final byte[] copy = data.clone();
        LINE.execute(() -> {
            Plug plug = sPlug;
            if (plug != null) {
                plug.hear(copy, divider);
            }
        });
    }

    public static void playTone() {
        LINE.execute(() -> {
            Plug plug = sPlug;
            if (plug != null) {
                plug.hearTone();
            }
        });
    }

    /** Called by the device; reaches the phone only while the device is still plugged in. */
    public static void answer(Plug from, byte[] data) {
        if (sPlug != from) {
            return;
        }
        for (Listener listener : LISTENERS) {
            listener.onAnswer(data.clone());
        }
    }
}
