/*
 * Stand-in for Pure Data's PdPreferences: the audio settings have no defaults to store here.
 */
package org.puredata.android.service;

import android.content.Context;

public class PdPreferences {

    public static void initPreferences(Context context) {
    }
}
