/*
 * Stand-in for the Mirivo SDK's AudioReaderManager: hands out a new AudioReader on the jack.
 */
package com.mirivo.audioreader;

import android.content.Context;

public class AudioReaderManager {

	public static AudioReader getReader(Context context) {
		return new AudioReader(context);
	}
}
