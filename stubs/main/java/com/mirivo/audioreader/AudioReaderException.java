/*
 * Stand-in for the Mirivo SDK's AudioReaderException: a reader status carried as an IOException.
 */
package com.mirivo.audioreader;

import java.io.IOException;

public class AudioReaderException extends IOException {

	private final int mStatusCode;

	public AudioReaderException(int statusCode) {
		super("Reader status " + statusCode);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
