package com.fenvevo.readerlib.model;

import org.json.JSONObject;

/**
 * Details for the backend log, posted on the event bus.
 */
public class BackendLogEvent {

    private final JSONObject mDetails;

    public BackendLogEvent(JSONObject details) {
        mDetails = details;
    }

    public JSONObject getDetails() {
        return mDetails;
    }

    @Override
    public String toString() {
        return "BackendLogEvent{" + mDetails + '}';
    }
}
