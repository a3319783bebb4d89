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

    /** Idles the main looper in 10 ms steps until the condition holds or the time runs out. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        return true;
    }
}
