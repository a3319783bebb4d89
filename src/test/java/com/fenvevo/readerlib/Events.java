/*
 * Callbacks from reader threads are recorded in one synchronized list while the test thread waits
 * in take. take idles the main looper through Jack.await, so callbacks posted to the main thread
 * also arrive. Events are matched only by name: take removes the oldest event with that name and
 * leaves the rest, so a test can ignore callbacks it does not check, such as started.
 */
package com.fenvevo.readerlib;

import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.UpdateMirivoFirmwareInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * A card reader listener that records each callback as "name" with its value, for tests to wait
 * on and read.
 */
public class Events implements CardReaderDevice.OnCardReaderListener {

    /**
     * One callback. name is the key tests take by, and value is the payload most relevant to it:
     * the device, card, response, error or progress.
     */
    public static final class Event {
        public final String name;
        public final Object value;

        Event(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    private final List<Event> mEvents = new ArrayList<>();

    /**
     * Synchronized together with poll and names, because callbacks may come from any thread while
     * the test thread reads.
     */
    private synchronized void add(String name, Object value) {
        mEvents.add(new Event(name, value));
    }

    /**
     * Returns a copy, so the error message in take can list the names without holding the lock.
     */
    public synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        for (Event event : mEvents) {
            names.add(event.name);
        }
        return names;
    }

    /** Waits for the next event of this name after the ones already taken, and takes it. */
    @SuppressWarnings("unchecked")
    public <T> T take(String name) throws InterruptedException {
        // A one-element array lets the lambda hand out the event it polled, since a local variable
        // cannot be assigned from inside the lambda.
        Event[] found = new Event[1];
        // Polls for up to 20 seconds; if time runs out, found stays null.
        Jack.await(() -> (found[0] = poll(name)) != null, 20000);
        if (found[0] == null) {
            throw new AssertionError("No " + name + " in " + names());
        }
        return (T) found[0].value;
    }

    /**
     * Removes and returns the earliest event with this name, or null. Two takes of one name
     * therefore need two callbacks.
     */
    private synchronized Event poll(String name) {
        for (int i = 0; i < mEvents.size(); i++) {
            if (mEvents.get(i).name.equals(name)) {
                return mEvents.remove(i);
            }
        }
        return null;
    }

    @Override public void onStarted(CardReaderDevice device) { add("started", device); }
    @Override public void onStopped(CardReaderDevice device) { add("stopped", device); }
    @Override public void onReady(CardReaderDevice device) { add("ready", device); }
    @Override public void onReadComplete(CardReaderDevice device, CardReaderDevice.CardInfo card) { add("read", card); }
    @Override public void onEnteredProtectedMode(CardReaderDevice device, ReaderResponse response) { add("protected", response); }
    @Override public void onDeviceInfoReceived(CardReaderDevice device) { add("deviceInfo", device); }
    /**
     * Only the exception is kept; the connection mode is dropped.
     */
    @Override public void onDeviceInfoError(PinPlusParseErrorException e, ConnectionMode mode) { add("deviceInfoError", e); }
    @Override public void onWaitingForCardResultMirivo(CardReaderDevice device, Integer result) { add("waitMirivo", result); }
    @Override public void onWaitingForCardResultPinPlus(CardReaderDevice device, ReaderResponse result) { add("waitPinPlus", result); }
    @Override public void onCardStatusResult(CardReaderDevice device, ReaderResponse result) { add("cardStatus", result); }
    @Override public void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> result) { add("processed", result); }
    /**
     * Only the error is kept; the device and the response list are dropped.
     */
    @Override public void onError(CardReaderDevice device, List<ReaderResponse> result, ReaderError error) { add("error", error); }
    @Override public void onDisplayTextPleaseWait(CardReaderDevice device) { add("pleaseWait", device); }
    @Override public void onEchoResult(CardReaderDevice device, ReaderResponse response) { add("echo", response); }
    @Override public void onSetComParams(CardReaderDevice device) { add("comParams", device); }
    @Override public void onPrepareFileLoadResult(CardReaderDevice device) { add("prepareFileLoad", device); }
    @Override public void onLoadFileResult(CardReaderDevice device) { add("loadFile", device); }
    @Override public void onUpdateFirmwareInfo(CardReaderDevice device, UpdateMirivoFirmwareInfo info) { add("firmware", info); }
}
