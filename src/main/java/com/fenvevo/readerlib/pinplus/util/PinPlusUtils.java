package com.fenvevo.readerlib.pinplus.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenvevo.readerlib.utils.HexUtils;

public class PinPlusUtils {

	public static final int SVPP_SOFTWARE_VERSION_BYTES_LENGTH = 4;

	/**
	 * A null array yields 0. Otherwise the first four bytes are read as an integer.
	 */
	public static int getFirmwareVersionInteger(byte[] bytes) {
		if (bytes == null)
			return 0;
		return HexUtils.binaryBsToInt(bytes, SVPP_SOFTWARE_VERSION_BYTES_LENGTH);
	}

	/**
	 * Each byte is printed unsigned and joined with dots, so {1, 2, 0xFF} becomes "1.2.255". Null
	 * gives "".
	 */
	public static String getFirmwareVersionAsString(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Utils.unsignedByte(bytes[i]));
			if (i < bytes.length - 1) {
				sb.append(".");
			}
		}
		return sb.toString();
	}

	public static String getSerialNumberAsString(byte[] bytes) {
		// The value is zero-padded to at least 12 digits, so 42 is shown as "000000000042".
		return String.format("%012d", getSerialNumberAsLong(bytes));
	}

	public static long getSerialNumberAsLong(byte[] bytes) {
		// The two lowest bits are dropped, so a raw value of 0x0D gives 3. An empty array gives 0.
		return bytes.length == 0 ? 0 : HexUtils.binaryBsToLong(bytes) >> 2;
	}

	/**
	 * Plays a 1 kHz tone for 1.5 seconds to wake the pin+ device.
	 */
	public static void wakePinPlusAudio() {
		double duration = 1.5;
		int sampleRate = 8000;
		// 8000 Hz for 1.5 s gives 12000 samples, which is 24000 bytes of 16-bit PCM.
		double dnumSamples = sampleRate * duration;
		dnumSamples = Math.ceil(dnumSamples);
		int numSamples = (int) dnumSamples;
		double sample[] = new double[numSamples];
		byte generatedSnd[] = new byte[2 * numSamples];
		double freqOfTone = 1000;
		for (int i = 0; i < numSamples; ++i) { // Fill the sample array
			// The period is 8000 / 1000 = 8 samples per cycle.
			sample[i] = Math.sin(2 * Math.PI * i / (sampleRate / freqOfTone));
		}
		// convert to 16 bit pcm sound array
		// assumes the sample buffer is normalised.
		int idx = 0;
		int i = 0;

		for (i = 0; i < numSamples; ++i) {
			double dVal = sample[i];
			// scale to maximum amplitude
			final short val = (short) ((dVal * 32767));
			// in 16 bit wav PCM, first byte is the low order byte
			generatedSnd[idx++] = (byte) (val & 0x00ff);
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
		// A static-mode buffer must be sized to the whole sound, and the write must happen before
		// play.
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				 sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				 AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length,
				 AudioTrack.MODE_STATIC);
		audioTrack.write(generatedSnd, 0, generatedSnd.length);
		audioTrack.play();
	}
}
