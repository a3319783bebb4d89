package com.fenvevo.readerlib;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: the OS's sticky headset-plug broadcast, and waiting for a result
 * while the paused main looper runs.
 */
public final class Jack {

    private Jack() {
    }

    public static void plug(boolean in, boolean microphone) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", in ? 1 : 0);
        intent.putExtra("microphone", microphone ? 1 : 0);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles the main looper until the condition holds or the time runs out, moving the fake clock
     * along with the real one, so main-looper timeouts and background threads keep their pace.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long start = System.nanoTime();
        long end = start + timeoutMs * 1_000_000L;
        long idled = 0;
        while (!condition.getAsBoolean()) {
            long now = System.nanoTime();
            if (now > end) {
                return false;
            }
            long elapsedMs = (now - start) / 1_000_000L;
            ShadowLooper.idleMainLooper(elapsedMs - idled, java.util.concurrent.TimeUnit.MILLISECONDS);
            idled = elapsedMs;
            Thread.sleep(2);
        }
        return true;
    }
}
