/*
 * Stand-in for the Mirivo SDK's Barcode: the scanned code as the reader returns it, its text.
 */
package com.mirivo.audioreader.barcode;

public class Barcode {

	public final String text;

	private Barcode(String text) {
		this.text = text;
	}

	/** Null when the reader had no code to give. */
	public static Barcode parse(byte[] data) {
		return data.length == 0 ? null : new Barcode(new String(data));
	}
}
