/*
 * Stand-in for the Mirivo SDK's RC663 RFID front end: asks the reader for the card in its field
 * through transmitRFID and gives the card, or null when none answers.
 */
package com.mirivo.audioreader.rfid;

import com.mirivo.audioreader.AudioReader;
import com.mirivo.audioreader.AudioReaderException;

import java.io.IOException;

public class RC663 {

	/** Request of a card's UID (ISO 14443 anticollision, cascade level 1). */
	private static final byte[] SELECT_UID = { (byte) 0x93, 0x20 };

	private final AudioReader mReader;

	public RC663(AudioReader reader) {
		mReader = reader;
	}

	public ContactlessCard initCard(byte[] atr) throws IOException {
		byte[] uid;
		try {
			uid = mReader.transmitRFID(SELECT_UID);
		} catch (AudioReaderException e) {
			return null;
		}
		return uid.length == 0 ? null : new ContactlessCard(atr, uid);
	}
}
