/*
 * Stand-in for Pure Data's PdBase, running the reader patch's part: a message sent to
 * "message-to-encode" (three octal digits a byte, least significant first) goes out on the
 * stand-in audio jack, and each answer from the jack comes back on "message-received" as four
 * base-4 digits a byte, least significant first. The patch prints "ready" when audio starts and
 * echoes each sent message. The served pd-core is an Android AAR with native code that can't
 * load on this JVM.
 */
package org.puredata.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import standin.AudioJack;

public final class PdBase {

    private static final String SEND_LABEL = "message-to-encode";
    private static final String RECEIVE_LABEL = "message-received";

    private static volatile PdReceiver sReceiver;
    private static final Set<String> SUBSCRIPTIONS = new HashSet<>();
    private static boolean sPatchOpen;
    private static volatile boolean sAudioStarted;

    private static final AudioJack.Listener JACK_LISTENER = new AudioJack.Listener() {
        @Override
        public void onAnswer(byte[] data) {
            PdReceiver receiver = sReceiver;
            if (receiver != null && sAudioStarted && SUBSCRIPTIONS.contains(RECEIVE_LABEL)) {
                receiver.receiveSymbol(RECEIVE_LABEL, encodeBase4(data));
            }
        }
    };

    private PdBase() {
    }

    public static void setReceiver(PdReceiver receiver) {
        sReceiver = receiver;
    }

    public static synchronized int subscribe(String label) {
        SUBSCRIPTIONS.add(label);
        return 0;
    }

    public static synchronized int openPatch(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        if (!text.startsWith("#N canvas")) {
            throw new IOException("Not a Pure Data patch: " + file);
        }
        sPatchOpen = true;
        return 1;
    }

    /** Returns 0 when the message went out, -1 when no running patch receives it. */
    public static int sendMessage(String receiver, String message) {
        if (!SEND_LABEL.equals(receiver) || !sPatchOpen || !sAudioStarted) {
            return -1;
        }
        AudioJack.play(decodeOctal(message), 0);
        PdReceiver pdReceiver = sReceiver;
        if (pdReceiver != null) {
            pdReceiver.print(message);
        }
        return 0;
    }

    public static synchronized void release() {
        computeAudio(false);
        sReceiver = null;
        SUBSCRIPTIONS.clear();
        sPatchOpen = false;
    }

    /** Called by PdService to start or stop the patch's audio. */
    public static synchronized void computeAudio(boolean on) {
        if (!on) {
            sAudioStarted = false;
            AudioJack.unlisten(JACK_LISTENER);
            return;
        }
        if (sAudioStarted || !sPatchOpen) {
            return;
        }
        sAudioStarted = true;
        AudioJack.listen(JACK_LISTENER);
        PdReceiver receiver = sReceiver;
        if (receiver != null) {
            receiver.print("ready");
        }
    }

    private static byte[] decodeOctal(String octal) {
        byte[] bytes = new byte[octal.length() / 3];
        for (int i = 0; i < bytes.length; i++) {
            int value = 0;
            for (int digit = 2; digit >= 0; digit--) {
                value = (value << 3) | (octal.charAt(i * 3 + digit) - '0');
            }
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    private static String encodeBase4(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            for (int shift = 0; shift < 8; shift += 2) {
                sb.append((char) ('0' + ((b >> shift) & 0x03)));
            }
        }
        return sb.toString();
    }
}
