/*
 * Stand-in for the Mirivo SDK's ContactlessCard: a card in the RFID field, by its answer to select.
 */
package com.mirivo.audioreader.rfid;

public class ContactlessCard {

	public final byte[] atr;
	public final byte[] uid;

	ContactlessCard(byte[] atr, byte[] uid) {
		this.atr = atr;
		this.uid = uid;
	}
}
