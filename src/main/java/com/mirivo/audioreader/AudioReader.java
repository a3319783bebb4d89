/*
 * Drives a card reader attached through the audio jack. Commands are framed into checksummed
 * packets and played out as sound through AudioReaderPlayer. Replies captured by
 * AudioReaderRecorder are decoded on its callback thread into a shared synchronized packet queue.
 * Every request goes through transmit, which sends a frame, waits on that queue, resends when
 * nothing arrives, flips a toggle bit after each completed exchange and turns a non-zero reply
 * status into an AudioReaderException. powerOn runs the wake-up handshake and starts a keep-alive
 * thread that plays filler bytes on an idle line, close stops the audio paths and that thread, and
 * the public methods build system, smart card, magnetic stripe, key, RFID and barcode commands on
 * top of transmit.
 */
package com.mirivo.audioreader;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.mirivo.audioreader.barcode.Barcode;
import com.mirivo.audioreader.rfid.ContactlessCard;
import com.mirivo.audioreader.rfid.RC663;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioReader {

	private static final String LOG_TAG = "AudioReader";

	/**
	 * Gates all logging here, including the hex dumps of every sent and received frame; it is
	 * static, so it applies to every instance.
	 */
	private static boolean debug = false;

	/**
	 * When true, createPacket puts one zero byte in front of every frame; it is set from the
	 * device model at class load and can be changed later through setSync.
	 */
	private static boolean sync = false;

	// The leading sync byte is disabled on some device models
	static {
		// Matching is by prefix, so any model string that starts with one of these codes also
		// turns the prefix byte off.
		if (!Build.MODEL.startsWith("GT-S6810") && !Build.MODEL.startsWith("GT-S5310")
				&& !Build.MODEL.startsWith("SM-T116") && !Build.MODEL.startsWith("SM-J100")
				&& !Build.MODEL.startsWith("SM-G318")) {
			sync = true;
		} else {
			sync = false;
		}
	}

	/**
	 * Handed only to AudioReaderPlayer at construction; the receive side does not take it here.
	 */
	private static final int BAUD_RATE = 2004;
	/**
	 * Frame start byte that decodePacket scans for; SOH after it marks a data frame, while one or
	 * two SYN bytes mark sync and power-sync frames.
	 */
	private static final int START_PACKET = 0xAC;
	private static final int SOH = 0x01;
	private static final int SYN = 0x11;
	/**
	 * OR-ed into the command type byte and flipped after each exchange that gets a reply, so
	 * consecutive commands differ in this bit while resends of one command keep it.
	 */
	private static final int TOGGLE = 0x80;

	/**
	 * Milliseconds waitForResponse waits per send, counted from the last sign of incoming audio
	 * rather than from the send, so it stretches while a reply is still arriving.
	 */
	private static final int DEFAULT_READ_TIMEOUT = 1500;
	/**
	 * Number of sends transmit makes before it gives up on a command.
	 */
	private static final int DEFAULT_RETRIES = 5;

	/**
	 * Each COMMAND_ value goes into the frame type byte and the matching group constants below it
	 * into the command number byte.
	 */
	private static final int COMMAND_SYSTEM = 0x01;
	private static final int CSYS_GET_IDENT = 0x01;
	private static final int CSYS_SYSTEM_POWER_OFF = 0x03;
	private static final int CSYS_GET_BATTERY = 0x04;
	private static final int CSYS_UPDATE_ENTER = 0x05;
	private static final int CSYS_UPDATE_WRITE = 0x06;
	private static final int CSYS_UPDATE_FINISH = 0x07;
	private static final int CSYS_GET_SERIAL = 0x09;
	private static final int CSYS_GET_RSA_BLOCK = 0x0A;
	private static final int CSYS_GET_KEY_VERSION = 0x0B;
	private static final int CSYS_WRITE_DATA = 0x10;
	private static final int CSYS_READ_DATA = 0x11;
	private static final int CSYS_RANDOM = 0xFA;
	private static final int CSYS_SCR_RANDOM = 0xFE;
	private static final int CSYS_TEST = 0xFF;

	private static final int COMMAND_SMART_CARD = 0x02;
	private static final int CSC_ENABLE = 0x01;
	private static final int CSC_POWER_ON = 0x03;
	private static final int CSC_POWER_OFF = 0x04;
	private static final int CSC_CARD_PRESENT = 0x05;
	private static final int CSC_CARD_PACKET = 0x06;
	private static final int CSC_TRACKS = 0x07;
	private static final int CSC_MASK = 0x08;
	private static final int CSC_MSR = 0x09;
	private static final int CSC_START_CARD_READING = 0x10;
	private static final int CSC_TRANSMIT_ENCRYPTED_MESSAGE = 0x20;
	private static final int CSC_TRANSMIT_MESSAGE = 0x21;

	private static final int COMMAND_KEY_MANAGEMENT = 0x03;
	private static final int CKM_GET_IPEK_VERSION = 0x01;
	private static final int CKM_GET_KEK_VERSION = 0x02;
	private static final int CKM_LOAD_DUKPT_3DES_IPEK = 0x03;
	private static final int CKM_LOAD_3DES_KEK = 0x04;
	private static final int CKM_GET_KSN = 0x05;
	private static final int CKM_SET_INITIAL_VECTOR = 0x06;
	private static final int CKM_SET_READER_ID = 0x07;
	private static final int CKM_ENTER_READER_ID = 0x08;

	private static final int COMMAND_RFID = 0x04;
	private static final int CRFID_TRANSMIT = 0x01;

	private static final int COMMAND_BARCODE = 0x05;
	private static final int CBAR_START = 0x01;
	private static final int CBAR_STOP = 0x02;
	private static final int CBAR_GET_DATA = 0x03;

	/**
	 * Values of the status byte of a reply frame; transmit throws any non-zero one wrapped in an
	 * AudioReaderException.
	 */
	public static final int STATUS_OK = 0x0000;
	public static final int STATUS_GENERAL_ERROR = 0x0001;
	public static final int STATUS_INVALID_COMMAND_TYPE = 0x0002;
	public static final int STATUS_INVALID_COMMAND_NUMBER = 0x0003;
	public static final int STATUS_INVALID_COMMAND_DATA = 0x0004;
	public static final int STATUS_CARD_NOT_ENABLED = 0x0005;
	public static final int STATUS_CARD_NOT_POWERED = 0x0006;
	public static final int STATUS_CARD_NOT_PRESENT = 0x0007;
	public static final int STATUS_CARD_INTERNAL_ERROR = 0x0008;
	public static final int STATUS_INVALID_COMMAND_SEQUENCE = 0x0009;
	public static final int STATUS_INVALID_COMMAND_LENGTH = 0x000A;
	public static final int STATUS_INVALID_NAME = 0x000B;
	public static final int STATUS_INVALID_COMMAND_FORMAT = 0x000C;
	public static final int STATUS_INVALID_ADDRESS = 0x000D;
	public static final int STATUS_ENCRYPTION_ERROR = 0x000E;
	public static final int STATUS_SIGNATURE_ERROR = 0x000F;
	public static final int STATUS_LOW_BATTERY = 0x0010;
	public static final int STATUS_TAMPER = 0x0011;
	public static final int STATUS_INVALID_VERSION = 0x0012;
	public static final int STATUS_INVALID_KEY = 0x0013;
	public static final int STATUS_OTHER_INTERFACE = 0x0014;
	public static final int STATUS_NO_DATA = 0x0015;
	public static final int STATUS_TIMEOUT = 0x0016;
	public static final int STATUS_INVALID_SMART_CARD = 0x0017;

	/**
	 * EMSR codes are this offset plus the status byte inside an EMSR reply payload, e.g. payload
	 * status 6 gives 1006, STATUS_EMSR_NO_DATA, which emsrTest treats as a signal to keep polling.
	 */
	private static final int STATUS_EMSR_OFFSET = 1000;
	public static final int STATUS_EMSR_INVALID_COMMAND = STATUS_EMSR_OFFSET + 1;
	public static final int STATUS_EMSR_NO_PERMITION = STATUS_EMSR_OFFSET + 2;
	public static final int STATUS_EMSR_CARD_ERROR = STATUS_EMSR_OFFSET + 3;
	public static final int STATUS_EMSR_SYNTAX_ERROR = STATUS_EMSR_OFFSET + 4;
	public static final int STATUS_EMSR_NO_RESPONSE = STATUS_EMSR_OFFSET + 5;
	public static final int STATUS_EMSR_NO_DATA = STATUS_EMSR_OFFSET + 6;
	public static final int STATUS_EMSR_BAD_ARRAY = STATUS_EMSR_OFFSET + 16;
	public static final int STATUS_EMSR_NO_BARCODE_READ = STATUS_EMSR_OFFSET + 17;
	public static final int STATUS_EMSR_BARCODE_MISHMASH = STATUS_EMSR_OFFSET + 18;
	public static final int STATUS_EMSR_BARCODE_NO_READER = STATUS_EMSR_OFFSET + 19;
	public static final int STATUS_EMSR_INVALID_LENGTH = STATUS_EMSR_OFFSET + 20;
	public static final int STATUS_EMSR_TAMPERED = STATUS_EMSR_OFFSET + 21;
	public static final int STATUS_EMSR_INVALID_SIGNATURE = STATUS_EMSR_OFFSET + 22;
	public static final int STATUS_EMSR_HARD = STATUS_EMSR_OFFSET + 23;

	public static final int KEY_AES_AUTHENTICATION = (0x00);
	public static final int KEY_AES_DATA_ENCRYPTION = (0x01);
	public static final int KEY_AES_KEK = (0x02);
	public static final int KEY_TMK_AES = (0x10);
	public static final int KEY_DUKPT_MASTER = (0x20);
	public static final int KEY_NO_KEY = (0xFF);

	/**
	 * Each key-encryption variant is its data variant with bit 7 set, e.g. 0x01 and 0x81;
	 * DeviceKey.getKeyName maps these codes to display names.
	 */
	public static final int KEY_TYPE_AES128_DATA = (0x01);
	public static final int KEY_TYPE_AES128_KEK = (0x81);
	public static final int KEY_TYPE_AES256_DATA = (0x02);
	public static final int KEY_TYPE_AES256_KEK = (0x82);
	public static final int KEY_TYPE_DES_DATA = (0x03);
	public static final int KEY_TYPE_DES_KEK = (0x83);
	public static final int KEY_TYPE_3DES_DATA = (0x04);
	public static final int KEY_TYPE_3DES_KEK = (0x84);
	public static final int KEY_TYPE_DUKPT_3DES_DATA = (0x05);
	public static final int KEY_TYPE_RSA2048_DATA = (0x06);

	/**
	 * waitForCard sets a track bit for any mode other than NOT_ALLOWED, and waits again when a
	 * REQUIRED track was not read.
	 */
	public static final int TRACK_READ_MODE_NOT_ALLOWED = 0;
	public static final int TRACK_READ_MODE_ALLOWED = 1;
	public static final int TRACK_READ_MODE_REQUIRED = 2;

	/**
	 * Compared with the first byte of the card-reading reply in waitForCard.
	 */
	public static final int CARD_TYPE_MAGNETIC = 0;
	public static final int CARD_TYPE_SMART_CARD = 1;
	public static final int CARD_TYPE_RFID = 2;

	/**
	 * Sent unchanged in the card-reading request; only ENCRYPTION_TYPE_RSA changes local handling,
	 * in getFinancialCardData.
	 */
	public static final int ENCRYPTION_TYPE_OLD_RSA = 0;
	public static final int ENCRYPTION_TYPE_RSA = 5;
	public static final int ENCRYPTION_TYPE_AES256 = 2;
	public static final int ENCRYPTION_TYPE_IDTECH = 3;

	/**
	 * One decoded reply frame: for sync and power-sync frames status is 0 and data is null, for
	 * data frames data holds the payload and status the reply status byte.
	 */
	private static final class Packet {

		public static final int TYPE_SYN = 1;

		public static final int TYPE_POWER_SYN = 2;

		public static final int TYPE_DATA = 3;

		public final int type;

		public final int status;

		public final byte[] data;

		Packet(int t, int s, byte[] d) {
			type = t;
			status = s;
			data = d;
		}

		;
	}

	/**
	 * Plays three filler bytes whenever more than a second has passed since the last reset;
	 * sendData and both recorder callbacks call reset, so filler goes out only on a quiet line. It
	 * wakes every 50 ms, so filler starts at most about 50 ms after the second runs out, and the
	 * thread ends itself on the first failed send.
	 */
	private final class KeepAliveThread extends Thread {

		/**
		 * Volatile so that finish, called from another thread, is seen by the loop.
		 */
		private volatile boolean mActive;

		/**
		 * Time of the last reset in milliseconds, read against the clock on every wake-up.
		 */
		private volatile long mStartTime;

		public KeepAliveThread() {
			reset();
			// Set before start, so a finish that comes before run begins is not overwritten.
			mActive = true;
		}

		@Override
		public final void run() {
			byte[] data = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA };

			while (mActive) {
				// Sleep 50ms
				try {
					synchronized (this) {
						wait(50);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Checking mActive again after waking lets finish stop the loop without one last
				// send.
				if (mActive && (System.currentTimeMillis() - mStartTime) > 1000) {
					try {
						// sendData itself calls reset, so on a silent line filler goes out about
						// every 1.05 s rather than on every wake-up.
						sendData(data);
					} catch (IOException e) {
						return;
					}
				}
			}
		}

		public final void reset() {
			mStartTime = System.currentTimeMillis();
		}

		/**
		 * Does nothing if the thread is not running; otherwise it clears the flag and notify cuts
		 * the current 50 ms wait short. It does not join, so the thread may still be ending when
		 * this returns.
		 */
		public final void finish() {
			if (!isAlive())
				return;

			mActive = false;
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * Host-side copy of the magnetic stripe, masking and RFID settings; the setters only store
	 * them and waitForCard sends them to the reader on every call.
	 */
	private static final class LocalSettings {

		int msEncryption;

		int msTrack1Mode;

		int msTrack2Mode;

		int msTrack3Mode;

		boolean showServiceCode;

		boolean showExpiration;

		int unmaskedDigitsAtStart;

		int unmaskedDigitsAtEnd;

		int rfSupportedCards;

		public LocalSettings() {
			// Defaults are AES256, all three tracks allowed, expiry and service code hidden and
			// four clear digits at each end; -1 for the RFID mask goes out as 0xFF 0xFF.
			msEncryption = ENCRYPTION_TYPE_AES256;
			showServiceCode = false;
			showExpiration = false;
			unmaskedDigitsAtStart = 4;
			unmaskedDigitsAtEnd = 4;
			msTrack1Mode = TRACK_READ_MODE_ALLOWED;
			msTrack2Mode = TRACK_READ_MODE_ALLOWED;
			msTrack3Mode = TRACK_READ_MODE_ALLOWED;

			rfSupportedCards = -1;
		}
	}

	/**
	 * Shared by all setters and by waitForCard and getFinancialCardData.
	 */
	private final LocalSettings mSettings = new LocalSettings();

	/**
	 * Decoded frames in arrival order; the recorder callback adds to it and waitForPacket removes
	 * oldest first, and the list is also the monitor for their wait and notifyAll.
	 */
	private List<Packet> mPackets;

	/**
	 * Status of the latest reply, stored even when it made transmit throw.
	 */
	private int mLastStatus;

	/**
	 * Start of the current waitForPacket deadline; waitForPacket sets it on entry and
	 * onDataReceiving moves it forward while audio keeps arriving.
	 */
	private long mLastRecvTime;

	/**
	 * Current toggle bit, 0x80 or 0; starts at 0x80 and flips after each exchange that gets a data
	 * reply.
	 */
	private int mToggle;

	/**
	 * Number of sends made by the latest transmit, e.g. 1 when the first send was answered.
	 */
	private int mRetries;

	/**
	 * Last bytes played, including keep-alive filler and the cancel frame, not only command
	 * frames.
	 */
	private byte[] mLastSentData;

	/**
	 * Payload of the last frame taken from the queue; null when that frame was a sync frame.
	 */
	private byte[] mLastRecvData;

	/**
	 * Null until powerOn; each enableKeepAlive(true) replaces it with a new thread.
	 */
	private KeepAliveThread mKeepAlive;

	private AudioReaderPlayer mPlayer;

	private AudioReaderRecorder mRecorder;

	/**
	 * One byte of a table-free CRC-16-CCITT update (polynomial 0x1021): swap the two bytes of the
	 * running value, XOR in the data byte, then fold in shifted copies. From 0 with byte 0x01: the
	 * swap gives 0, the XOR 0x0001, the >>4 step adds nothing, <<12 gives 0x1001 and <<5 gives
	 * 0x1021. From 0 a zero byte leaves 0, which is why the optional leading zero in createPacket
	 * does not change the checksum.
	 */
	static private int crcccit(int crc, int data) {
		crc = ((crc >> 8) & 0xFF) | ((crc << 8) & 0xFFFF);
		crc ^= data & 0xFF;
		crc ^= (crc & 0xFF) >> 4;
		crc ^= (crc << 12) & 0xFFFF;
		crc ^= (crc & 0xFF) << 5;
		return crc & 0xFFFF;
	}

	/**
	 * Starts from 0 and masks each byte to 0..255, the same start value decodePacket uses, so both
	 * sides compute the same checksum over the same bytes.
	 */
	public static int crcccit(byte[] src, int offset, int len) {
		int crc = 0;
		for (int i = 0; i < len; ++i)
			crc = crcccit(crc, src[offset + i] & 0xFF);
		return crc;
	}

	/**
	 * Skips to the first START_PACKET byte, then classifies what follows; returns null when the
	 * bytes are not a whole valid frame. len is compared with absolute indexes into src. A data
	 * frame is start, SOH, 0x00, status, 16-bit big-endian length, payload, then a big-endian CRC
	 * over everything from the start byte through the payload.
	 */
	private static Packet decodePacket(int[] src, int offset, int len) {
		Packet p = null;

		while ((offset < len) && (src[offset] != START_PACKET))
			offset++;

		// Two SYN bytes mean power sync, which waitForResponse reports as a device reset; a single
		// SYN is an ordinary sync frame, which it skips.
		if ((offset < len - 1) && (src[offset + 1] == SYN)) {
			if ((offset < len - 3) && (src[offset + 2] == SYN)) {
				/* Power Synchronize */
				p = new Packet(Packet.TYPE_POWER_SYN, 0, null);

			} else {
				/* Synchronize */
				p = new Packet(Packet.TYPE_SYN, 0, null);
			}

		} else if ((offset < len - 7) && (src[offset + 1] == SOH) && (src[offset + 2] == 0x00)) {
			/* Data packet */
			int i = 0;
			// Entries of src are expected to hold 0..255, so this is the big-endian payload
			// length; full_size adds the six header bytes, e.g. length bytes 0x00 0x02 give size 2
			// and full_size 8, so frame and CRC need 10 entries.
			int size = (src[offset + 4] << 8) | src[offset + 5];
			int full_size = 1 + 1 + 1 + 1 + 2 + size;

			/* Check if there is enough data and check packet checksum */
			if (offset < len - (full_size + 1)) {
				int crc1 = 0;
				crc1 = (src[offset + full_size + 0] << 8) | src[offset + full_size + 1];

				int crc2 = 0;
				// The checksum covers the start byte too, matching what createPacket computes on
				// the sending side.
				while (i < (full_size)) {
					crc2 = crcccit(crc2, src[offset + i]);
					i++;
				}

				/* Checksum */
				if (crc1 == crc2) {
					byte[] data = new byte[size];

					/* Status byte */
					int status = src[offset + 3];
					// The payload begins six entries after the start byte; each int is narrowed to
					// a byte.
					int j = offset + 4 + 1 + 1;

					int n = 0;
					while (n < data.length) {
						data[n] = (byte) src[j + n];
						n++;
					}

					p = new Packet(Packet.TYPE_DATA, status, data);
				} else {
					if (debug)
						Log.w(LOG_TAG, "Invalid packet checksum");
				}
			} else {
				if (debug)
					Log.w(LOG_TAG, "Insufficient packet content");
			}
		} else {
			if (debug)
				Log.w(LOG_TAG, "Invalid packet content");
		}

		return p;
	}

	/**
	 * Big-endian read of length bytes, e.g. {0x01, 0x02} gives 258; beyond four bytes the high
	 * ones are shifted out of the int.
	 */
	private static int byteArrayToInt(byte[] arr, int start, int length) {
		int value = 0;

		while ((length--) > 0) {
			value = (value << 8) + (arr[start++] & 0xFF);
		}

		return value;
	}

	/**
	 * Copies a range; System.arraycopy throws if it runs past the source.
	 */
	private static byte[] byteArrayToSubArray(byte[] arr, int start, int length) {
		byte[] dst = new byte[length];
		System.arraycopy(arr, start, dst, 0, length);
		return dst;
	}

	/**
	 * Upper-case hex, two digits per byte; the & 0x0F masks undo sign extension so byte -1 becomes
	 * "FF", e.g. {0x0A, 0xFF} gives "0AFF".
	 */
	private static final String byteArrayToHexString(byte[] data, int index, int lenght) {
		final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

		char[] out = new char[lenght * 2];

		int i = 0, j = 0;
		int v;

		while (i < lenght) {
			v = data[index + i];
			out[j++] = DIGITS[(v >> 4) & 0x0F];
			out[j++] = DIGITS[(v >> 0) & 0x0F];
			i++;
		}

		return new String(out, 0, j);
	}

	private static final String byteArrayToHexString(byte[] data) {
		return byteArrayToHexString(data, 0, data.length);
	}

	/**
	 * Accepts upper- or lower-case digits in pairs, high nibble first: an even index stores v << 4
	 * and the next odd index adds the low nibble, e.g. "1aF0" gives {0x1A, 0xF0}. An odd length or
	 * any non-hex character throws IllegalArgumentException.
	 */
	public static final byte[] hexStringToByteArray(char[] src, int offset, int len) {
		byte[] out;

		if ((len & 1) != 0) {
			throw new IllegalArgumentException("The argument 'len' can not be odd value");
		}

		out = new byte[len / 2];

		for (int i = 0; i < len; i++) {
			int v = src[offset + i];

			if (('0' <= v) && (v <= '9')) {
				v = v - '0';

			} else if (('A' <= v) && (v <= 'F')) {
				v = v - 'A' + 10;

			} else if (('a' <= v) && (v <= 'f')) {
				v = v - 'a' + 10;

			} else {
				throw new IllegalArgumentException("The argument 'src' can contains only HEX characters");
			}

			if ((i & 1) != 0) {
				out[i / 2] += v;
			} else {
				out[i / 2] = (byte) (v << 4);
			}
		}

		return out;
	}

	public static final byte[] hexStringToByteArray(char[] src) {
		return hexStringToByteArray(src, 0, src.length);
	}

	public static final byte[] hexStringToByteArray(String data) {
		return hexStringToByteArray(data.toCharArray());
	}

	public static void setDebug(boolean debug) {
		AudioReader.debug = debug;
	}

	/**
	 * Static, so it affects every instance and takes effect at the next createPacket.
	 */
	public static void setSync(boolean s) {
		sync = s;
	}

	/**
	 * Always tells any current thread to finish before optionally starting a new one, so at most
	 * one thread keeps sending through this field; a Thread cannot be started twice, hence a new
	 * object each time.
	 */
	private synchronized void enableKeepAlive(boolean enable) {
		if (mKeepAlive != null) {
			mKeepAlive.finish();
		}

		if (enable) {
			mKeepAlive = new KeepAliveThread();
			mKeepAlive.start();
		}
	}

	/**
	 * Builds the bytes for one command: optional zero byte, START_PACKET, SOH, toggle|type,
	 * command number, 16-bit big-endian payload length, payload, 16-bit big-endian CRC, then zero
	 * padding. The base 8 plus 6 (12 for the model checked below) exceeds the 8 or 9 framed bytes,
	 * e.g. an empty command with the sync byte on is 14 bytes: nine framed and five zeros.
	 */
	private byte[] createPacket(int type, int number, byte[] data) throws IOException {
		int size = 8;

		// Extra zero bytes are left at the end of the packet
		if (Build.MODEL.startsWith("GT-I9082")) {
			size += 12;
		} else {
			size += 6;
		}

		if (data != null) {
			size += data.length;
		}

		byte[] packet = new byte[size];

		int i = 0;
		if (sync) {
			packet[i++] = 0;
		}

		packet[i++] = (byte) START_PACKET;
		packet[i++] = SOH;
		// The toggle is read when the frame is built, so every resend inside one transmit carries
		// the same bit.
		packet[i++] = (byte) (mToggle | type);
		packet[i++] = (byte) number;

		if (data != null) {
			packet[i++] = (byte) (data.length >> 8);
			packet[i++] = (byte) data.length;

			System.arraycopy(data, 0, packet, i, data.length);
			i += data.length;
		} else {
			packet[i++] = 0;
			packet[i++] = 0;
		}

		// Covers from index 0, including the sync byte when present; a zero byte leaves a zero CRC
		// unchanged, so the value equals the one decodePacket computes from START_PACKET.
		int crc = crcccit(packet, 0, i);
		packet[i++] = (byte) (crc >> 8);
		packet[i] = (byte) crc;

		return packet;
	}

	/**
	 * powerOn calls this so frames that arrived during the handshake are not later taken as
	 * replies.
	 */
	private void clearPacketBuffer() {
		mPackets.clear();
	}

	/**
	 * Polls the queue in 10 ms waits, woken early by the recorder callback's notifyAll. The
	 * deadline is mLastRecvTime + timeout and onDataReceiving keeps moving mLastRecvTime, so with
	 * 1500 ms and audio still arriving at 1400 ms the wait can last about 2900 ms. Throws
	 * IOException once the recorder is inactive or the deadline passes.
	 */
	private Packet waitForPacket(int timeout) throws IOException {
		mLastRecvTime = System.currentTimeMillis();

		while (mPackets.isEmpty()) {
			if (!mRecorder.isActive()) {
				throw new IOException("Recorder is not active");
			}

			if (mLastRecvTime + timeout < System.currentTimeMillis()) {
				throw new IOException("Reader timeout");
			}

			synchronized (mPackets) {
				try {
					mPackets.wait(10);
				} catch (InterruptedException e) {
				}
			}
		}

		// Takes the oldest frame and records its payload for getLastRecvData.
		Packet p = mPackets.remove(0);
		mLastRecvData = p.data;
		return p;
	}

	/**
	 * Discards data frames until any sync frame, plain or power; each packet wait starts its own
	 * timeout window.
	 */
	private void waitForPowerSyn(int timeout) throws IOException {
		Packet p;

		do {
			p = waitForPacket(timeout);
		} while (p.type != Packet.TYPE_SYN && p.type != Packet.TYPE_POWER_SYN);
	}

	/**
	 * Returns the first data frame and skips plain sync frames. A timeout becomes null so transmit
	 * can resend; a power-sync frame means the reader restarted and is thrown as IOException.
	 */
	private Packet waitForResponse() throws IOException {
		Packet p;

		for (;;) {
			try {
				p = waitForPacket(DEFAULT_READ_TIMEOUT);
			} catch (IOException e) {
				if (debug) {
					Log.d(LOG_TAG, e.getMessage());
				}
				return null;
			}

			if (p.type == Packet.TYPE_POWER_SYN) {
				throw new IOException("Device reset");
			} else if (p.type == Packet.TYPE_DATA) {
				break;
			}
		}

		return p;
	}

	/**
	 * Plays raw bytes with no framing. Holding the player lock across playBytes and flush keeps
	 * transmit, cancel and the keep-alive thread from starting their bytes until this one has
	 * flushed.
	 */
	private void sendData(byte[] data) throws IOException {
		if (AudioReader.debug) {
			final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

			int len = data.length;
			char[] out = new char[len * 3];

			int i = 0;
			int j = 0;
			int v;
			while (i < len) {
				v = data[0 + i];
				out[j++] = DIGITS[(v >> 4) & 0x0F];
				out[j++] = DIGITS[(v >> 0) & 0x0F];
				out[j++] = ' ';
				i++;
			}

			Log.v(LOG_TAG, "Send(" + data.length + "): " + new String(out, 0, j));
		}

		synchronized (mPlayer) {
			mPlayer.playBytes(data);
			mPlayer.flush();
			mLastSentData = data;
		}

		// Any send restarts the keep-alive timer, so filler does not follow directly after a
		// command.
		if (mKeepAlive != null) {
			mKeepAlive.reset();
		}
	}

	/**
	 * Sends the same frame up to retries times, waiting for a data reply after each send; with 5
	 * tries and no answer at all, about 7.5 s pass before IOException "Response timeout". When a
	 * reply arrives its status is recorded and a non-zero one is thrown as AudioReaderException.
	 */
	private synchronized byte[] transmit(int packet_type, int command_number, byte[] data, int retries) throws AudioReaderException, IOException {
		Packet p = null;
		byte[] packet;

		packet = createPacket(packet_type, command_number, data);

		mRetries = 0;
		while (mRetries < retries && p == null) {
			sendData(packet);

			if (debug) {
				Log.d(LOG_TAG, "Waiting for responce");
			}

			// Wait for response
			p = waitForResponse();
			mRetries++;
		}

		if (p == null)
			throw new IOException("Response timeout");

		// Flipped before the status check, so a rejected command still moves the toggle on.
		mToggle ^= TOGGLE;

		mLastStatus = p.status;
		if (mLastStatus != STATUS_OK) {
			throw new AudioReaderException(mLastStatus);
		}

		return p.data;
	}

	/**
	 * Gives callers raw access to any type and number pair with the default number of tries; they
	 * supply the whole payload.
	 */
	public synchronized byte[] transmit(int packet_type, int command_number, byte[] data) throws AudioReaderException, IOException {
		return transmit(packet_type, command_number, data, DEFAULT_RETRIES);
	}

	private synchronized byte[] transmit(int packet_type, int command_number) throws AudioReaderException, IOException {
		return transmit(packet_type, command_number, null);
	}

	/**
	 * Holds the status of the latest reply, including one that was thrown.
	 */
	public int getLastStatus() {
		return mLastStatus;
	}

	public int getLastRetries() {
		return mRetries;
	}

	public byte[] getLastSentData() {
		return mLastSentData;
	}

	public byte[] getLastRecvData() {
		return mLastRecvData;
	}

	/**
	 * Starts the player and recorder at once but does no handshake; powerOn does that.
	 */
	public AudioReader(Context context) {
		// Synchronized because the recorder callback adds on its own thread while waitForPacket
		// removes on the caller's.
		mPackets = Collections.synchronizedList(new ArrayList<Packet>());
		mToggle = TOGGLE;

		mPlayer = new AudioReaderPlayer(context, BAUD_RATE, 3);
		mPlayer.start();

		mRecorder = new AudioReaderRecorder(new AudioReaderRecorder.RecorderListener() {

			@Override
			public boolean onPacketReceived(int index, int[] buffer, int offset, int length) {
				if (AudioReader.debug) {
					final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

					char[] out = new char[length * 3];

					int i = 0;
					int j = 0;
					int v;
					while (i < length) {
						v = buffer[offset + i];
						out[j++] = DIGITS[(v >> 4) & 0x0F];
						out[j++] = DIGITS[(v >> 0) & 0x0F];
						out[j++] = ' ';
						i++;
					}

					Log.v(LOG_TAG, "Recv(" + length + "): " + new String(out, 0, j));
				}

				Packet p;
				if ((p = AudioReader.decodePacket(buffer, offset, length)) != null) {
					if (AudioReader.debug) {
						Log.d(LOG_TAG, "Packet decoded successfully (" + index + ")");
					}

					mPackets.add(p);
					synchronized (mPackets) {
						mPackets.notifyAll();
					}

					if (mKeepAlive != null) {
						mKeepAlive.reset();
					}

					return true;
				} else {
					if (AudioReader.debug) {
						Log.w(LOG_TAG, "Packet decoding failed (" + index + ")");
					}

					return false;
				}
			}

			@Override
			public void onDataReceiving(int iteration) {
				if (AudioReader.debug) {
					Log.d(LOG_TAG, "Reset receiving timer");
				}

				mLastRecvTime = System.currentTimeMillis();

				if (mKeepAlive != null) {
					mKeepAlive.reset();
				}
			}
		});
		mRecorder.setEndLength(1);
		mRecorder.start();
	}

	/**
	 * Leaves the keep-alive thread as it is; close also finishes it.
	 */
	public void stop() {
		mPlayer.stop();
		mRecorder.stop();
	}

	public synchronized void close() {
		stop();
		enableKeepAlive(false);
	}

	/**
	 * Wake-up sequence: play a tone, wait briefly for the reader's sync frame, send two 4-byte
	 * frames of the start byte and three zeros 150 ms apart, then drop everything queued and start
	 * the keep-alive thread. A missing sync is ignored unless the 1500 ms deadline has already
	 * passed.
	 */
	public synchronized void powerOn() throws IOException {
		byte[] data;

		if (debug) {
			Log.d(LOG_TAG, "Power on reader");
		}

		long timeout = System.currentTimeMillis() + 1500;

		mPlayer.playTone(8000, 128, 100);
		mPlayer.flush();

		// Wait for synchronization from reader
		try {
			waitForPowerSyn(100);
		} catch (IOException e) {
			if (System.currentTimeMillis() > timeout) {
				throw e;
			}
		}

		// Wait 150ms
		SystemClock.sleep(150);

		// Send synchronize
		data = new byte[4];
		data[0] = (byte) START_PACKET;
		sendData(data);

		// Wait 150ms
		SystemClock.sleep(150);

		// Send synchronize again
		data = new byte[4];
		data[0] = (byte) START_PACKET;
		sendData(data);

		// Wait 150ms
		SystemClock.sleep(150);

		// Clear data buffer from reader
		clearPacketBuffer();

		// Started only after the queue is cleared, so the first command sees an empty queue.
		enableKeepAlive(true);
	}

	/**
	 * Plays the power-off frame without waiting for a reply, so neither the toggle nor the last
	 * status changes; finishing keep-alive afterwards stops filler from following.
	 */
	public synchronized void powerOff() throws IOException {
		byte[] packet = createPacket(COMMAND_SYSTEM, CSYS_SYSTEM_POWER_OFF, null);
		sendData(packet);

		enableKeepAlive(false);
	}

	public static class Identification {
		public final String name;
		public final String version;

		public Identification(String n, String v) {
			name = n;
			version = v;
		}
	}

	/**
	 * The reply is a zero-terminated name and four version bytes, joined as decimal numbers from
	 * last to first with a dot after the first, e.g. 5, 2, 9, 1 after the terminator give "1.925".
	 * A second request reads the key version: bit 7 set appends "(TEST)" to the name, and a
	 * rejection of that request is ignored.
	 */
	public synchronized Identification getIdent() throws AudioReaderException, IOException {
		byte[] data = transmit(COMMAND_SYSTEM, CSYS_GET_IDENT);

		int i = 0;
		String n = "";
		// Stops at a zero byte or when only five bytes remain, room for the terminator and the
		// four version bytes.
		while ((data[i] != 0) && (i < (data.length - 5))) {
			n += (char) data[i++];
		}

		String v = "";
		v = (data[++i] & 0xFF) + v;
		v = (data[++i] & 0xFF) + v;
		v = "." + (data[++i] & 0xFF) + v;
		v = (data[++i] & 0xFF) + v;

		byte keyVersion;
		try {
			keyVersion = transmit(COMMAND_SYSTEM, CSYS_GET_KEY_VERSION)[0];

			if ((keyVersion & 0x80) != 0) {
				n += "(TEST)";
			}
		} catch (AudioReaderException e) {
		}

		return new Identification(n, v);
	}

	public static class Battery {

		public static final int STATUS_CHARGING = 0;

		public static final int STATUS_NOT_CHARGING = 1;

		public static final int STATUS_CHARGE_DONE = 2;

		public final int voltage;

		public final int level;

		public final int status;

		Battery(int voltage, int level, int status) {
			this.voltage = voltage;
			this.level = level;
			this.status = status;
		}
	}

	/**
	 * Needs exactly 5 reply bytes, else throws STATUS_INVALID_COMMAND_TYPE. voltage is d0 * 1000 +
	 * d1 * 100, e.g. 3 and 8 give 3800; level and status are bytes 2 and 3 as they are, and byte 4
	 * is not read.
	 */
	public synchronized Battery getBattery() throws AudioReaderException, IOException {
		byte[] data;

		data = transmit(COMMAND_SYSTEM, CSYS_GET_BATTERY);
		if (data.length != 5) {
			throw new AudioReaderException(STATUS_INVALID_COMMAND_TYPE);
		}

		int voltage = (data[0] & 0xFF) * 1000 + (data[1] & 0xFF) * 100;
		int level = data[2] & 0xFF;
		int status = data[3] & 0xFF;
		return new Battery(voltage, level, status);
	}

	/**
	 * Characters up to the first zero byte or the end of the reply, each byte cast straight to
	 * char.
	 */
	public synchronized String getSerialNumber() throws IOException {
		byte[] data;

		data = transmit(COMMAND_SYSTEM, CSYS_GET_SERIAL);

		StringBuffer sb = new StringBuffer();
		for (byte b : data) {
			if (b == 0)
				break;
			sb.append((char) b);
		}

		return sb.toString();
	}

	/**
	 * Writes one 128-byte page: the payload is the address as two big-endian bytes and then the
	 * data, 130 bytes in all, e.g. address 384 goes out as 0x01 0x80.
	 * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so only the low 16 bits of the
	 * address are sent.
	 */
	public void writeNVRAM(int address, byte[] data) throws AudioReaderException, IOException {
		if (address % 128 != 0) {
			throw new IllegalArgumentException("The address must be multiple of 128");
		}

		if (data.length != 128) {
			throw new IllegalArgumentException("The data.length must be 128 bytes long");
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(address >> 8);
		baos.write(address);
		baos.write(data);

		byte[] data2 = baos.toByteArray();
		transmit(COMMAND_SYSTEM, CSYS_WRITE_DATA, data2);
	}

	/**
	 * Same 2-byte address as writeNVRAM; the reply payload is returned as is, its length set by
	 * the reader.
	 */
	public byte[] readNVRAM(int address) throws AudioReaderException, IOException {
		if (address % 128 != 0) {
			throw new IllegalArgumentException("The address must be multiple of 128");
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(address >> 8);
		baos.write(address);
		return transmit(COMMAND_SYSTEM, CSYS_READ_DATA, baos.toByteArray());
	}

	/**
	 * Fields parsed from zero-separated text: holder, number, expiry as "MM/YY" and an optional
	 * service code; data keeps the encrypted block by reference.
	 */
	public static class FinancialCard {

		public final String holder;

		public final String number;

		public final int month;

		public final int year;

		public final String service;

		public final byte[] data;

		FinancialCard(byte[] track1, byte[] encryptedRsaBlock) {
			String holder, number;
			String service = null;
			int year = 0;
			int month = 0;

			if (track1 != null) {
				// String.split drops trailing empty fields, so a missing service code just
				// shortens the array.
				String[] tracks = new String(track1).split("\0");

				holder = (tracks.length > 0) ? tracks[0] : null;
				number = (tracks.length > 1) ? tracks[1] : null;

				try {
					// Characters 0-1 are the month and 3-4 the year, matching the "MM/YY" text
					// that getFinancialCardData builds; missing, short or non-numeric text leaves 0.
					month = Integer.parseInt(tracks[2].substring(0, 2));
				} catch (NumberFormatException | IndexOutOfBoundsException e) {
				}

				try {
					year = Integer.parseInt(tracks[2].substring(3, 5));
				} catch (NumberFormatException | IndexOutOfBoundsException e) {
				}

				service = (tracks.length > 3) ? tracks[3] : null;
			} else {
				holder = null;
				number = null;
			}

			this.holder = holder;
			this.number = number;
			this.month = month;
			this.year = year;
			this.service = service;
			this.data = encryptedRsaBlock;
		}
	}

	/**
	 * Card data handed from getFinancialCardData to getFinancialCard in RSA mode; the next
	 * getFinancialCard uses it once and clears it.
	 */
	private byte[] mCachedCardData;

	/**
	 * Takes card data from the cache or CSC_TRACKS, retrying without a payload if the reader
	 * rejects the 2-byte timeout form. It then fetches the RSA block and the masked track text
	 * (null if rejected) and joins byte 0 of card data, the RSA block from byte 2, then card data
	 * from byte 1; e.g. 258 RSA bytes and 100 card bytes give 1 + 256 + 99 = 356 bytes.
	 */
	public synchronized FinancialCard getFinancialCard(int timeout) throws AudioReaderException, IOException {
		byte[] data;

		if (mCachedCardData != null) {
			data = mCachedCardData;
			mCachedCardData = null;
		} else {
			try {
				data = transmit(COMMAND_SMART_CARD, CSC_TRACKS, new byte[] { (byte) (timeout >> 8), (byte) timeout });
			} catch (AudioReaderException e) {
				data = transmit(COMMAND_SMART_CARD, CSC_TRACKS);
			}
		}

		byte[] rsaBlock = transmit(COMMAND_SYSTEM, CSYS_GET_RSA_BLOCK);
		byte[] track1 = null;

		try {
			track1 = transmit(COMMAND_SMART_CARD, CSC_MASK);
		} catch (AudioReaderException e) {
		}

		byte[] resultRsaBlock = new byte[1 + (rsaBlock.length - 2) + (data.length - 1)];

		resultRsaBlock[0] = data[0];
		System.arraycopy(rsaBlock, 2, resultRsaBlock, 1, rsaBlock.length - 2);
		System.arraycopy(data, 1, resultRsaBlock, 1 + (rsaBlock.length - 2), data.length - 1);
		return new FinancialCard(track1, resultRsaBlock);
	}

	public synchronized FinancialCard getFinancialCard() throws AudioReaderException, IOException {
		// waitForCard's fallback passes its millisecond timeout divided by 1000 instead of this
		// default.
		return getFinancialCard(10);
	}

	public static class FirmwareInformation {

		public static final int NOENCRYPTED = 0;

		public static final int ENCRYPTED = 1;

		public final byte[] header;

		public final int encryption;

		public final String version;

		public final String name;

		public final byte[] signature;

		public final byte[] firmware;

		FirmwareInformation(byte[] header, int encryption, String version, String name, byte[] signature, byte[] firmware) {
			this.header = header;
			this.encryption = encryption;
			this.version = version;
			this.name = name;
			this.signature = signature;
			this.firmware = firmware;
		}
	}

	/**
	 * Returning true stops the update before that chunk is sent and skips the finish command.
	 */
	public static interface OnUpdateFirmwareListener {

		public boolean onDataSend(int currentAddress, int maxAddress);
	}

	/**
	 * Reads a 36-byte header, then the signature and the image that follow it in the stream. Byte
	 * orders differ: bytes 4-7 hold the encryption value big-endian, while 28-31 and 32-35 hold
	 * the signature and image lengths little-endian, e.g. 00 01 00 00 at 28 means 256. Bytes 8-11
	 * give the version the same way getIdent builds it and 12-27 the name with zero bytes dropped.
	 */
	public static FirmwareInformation getFirmwareFileInformation(InputStream is) throws IOException {
		byte[] header = new byte[36];
		for (int i = 0; i < header.length; i++) {
			header[i] = (byte) is.read();
		}

		int encryption = ((header[4] & 0xFF) << 24) + ((header[5] & 0xFF) << 16) + ((header[6] & 0xFF) << 8) + ((header[7] & 0xFF) << 0);

		String version = "";
		version = (header[8] & 0xFF) + version;
		version = (header[9] & 0xFF) + version;
		version = "." + (header[10] & 0xFF) + version;
		version = (header[11] & 0xFF) + version;

		String name = "";
		for (int i = 0; i < 16; i++) {
			char ch;

			if ((ch = (char) header[12 + i]) != 0)
				name += ch;
		}

		int sigLength = 0;
		sigLength += header[28] & 0xFF;
		sigLength += (header[29] & 0xFF) << 8;
		sigLength += (header[30] & 0xFF) << 16;
		sigLength += (header[31] & 0xFF) << 24;

		int length = 0;
		length += header[32] & 0xFF;
		length += (header[33] & 0xFF) << 8;
		length += (header[34] & 0xFF) << 16;
		length += (header[35] & 0xFF) << 24;

		byte[] sig = readFirmwareBlock(is, sigLength);

		byte[] data = readFirmwareBlock(is, length);

		return new FirmwareInformation(header, encryption, version, name, sig, data);
	}

	/**
	 * Reads exactly length bytes in reads of up to 4096, since a read may return fewer; a negative
	 * length or an early end of stream throws IOException. The initial buffer is capped at 4096 so
	 * a large declared length is not allocated up front.
	 */
	private static byte[] readFirmwareBlock(InputStream is, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid firmware file block length");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buf = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = is.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new IOException("Unexpected end of firmware file");
			}
			out.write(buf, 0, n);
			remaining -= n;
		}

		return out.toByteArray();
	}

	/**
	 * Sends header plus signature with CSYS_UPDATE_ENTER, then the image in 128-byte chunks each
	 * led by its 32-bit big-endian offset, then CSYS_UPDATE_FINISH and a 2 s pause. Each write is
	 * a full transmit, so a rejected chunk throws and nothing more is sent.
	 */
	public synchronized void updateFirmware(FirmwareInformation firmwareInfo, OnUpdateFirmwareListener listener) throws AudioReaderException, IOException {
		byte[] signature = new byte[firmwareInfo.header.length + firmwareInfo.signature.length];
		System.arraycopy(firmwareInfo.header, 0, signature, 0, firmwareInfo.header.length);
		// A plain String.compareTo, character by character rather than numeric; when the file's
		// version orders at or after the fixed one, the 16 name bytes at offset 12 of this copy
		// are replaced, and firmwareInfo.header itself is left unchanged.
		if ("1.930".compareTo(firmwareInfo.version) <= 0) {
			System.arraycopy("MIRIVO Audio-SCR".getBytes(), 0, signature, 12, "MIRIVO Audio-SCR".length());
		}

		System.arraycopy(firmwareInfo.signature, 0, signature, firmwareInfo.header.length, firmwareInfo.signature.length);

		transmit(COMMAND_SYSTEM, CSYS_UPDATE_ENTER, signature);

		// One buffer serves every chunk and is always sent whole as 132 bytes; a short final chunk
		// overwrites only its first bytes, e.g. a 300-byte image sends offsets 0, 128 and 256, the
		// last with 44 new bytes.
		byte[] data = new byte[128 + 4];
		for (int address = 0; address < firmwareInfo.firmware.length; address += 128) {
			int length = Math.min(firmwareInfo.firmware.length - address, 128);

			data[0] = (byte) (address >> 24);
			data[1] = (byte) (address >> 16);
			data[2] = (byte) (address >> 8);
			data[3] = (byte) (address);

			// Called before each chunk with its offset and the image size.
			if ((listener != null) && (listener.onDataSend(address, firmwareInfo.firmware.length))) {
				return;
			}

			System.arraycopy(firmwareInfo.firmware, address, data, 4, length);
			transmit(COMMAND_SYSTEM, CSYS_UPDATE_WRITE, data);
		}

		transmit(COMMAND_SYSTEM, CSYS_UPDATE_FINISH);

		SystemClock.sleep(2000);
	}

	public static class Transaction {

		public final int rsaKeyVersion;

		public final byte[] rsaBlock;

		Transaction(int rsaKeyVersion, byte[] rsaBlock) {
			this.rsaKeyVersion = rsaKeyVersion;
			this.rsaBlock = rsaBlock;
		}
	}

	/**
	 * In the RSA block reply byte 0 is the key version, byte 1 is skipped and the rest is the
	 * block.
	 */
	public synchronized Transaction startTransaction() throws AudioReaderException, IOException {
		byte[] data = transmit(COMMAND_SYSTEM, CSYS_GET_RSA_BLOCK);
		int rsaKeyVersion = data[0] & 0xFF;

		byte[] rsaBlock = new byte[data.length - 2];
		System.arraycopy(data, 2, rsaBlock, 0, rsaBlock.length);

		return new Transaction(rsaKeyVersion, rsaBlock);
	}

	/**
	 * Enables the slot, then powers the card and returns the reply as the ATR. If power-on is
	 * rejected, power-off is sent before the original error is rethrown; an error from that
	 * power-off replaces it.
	 */
	public synchronized byte[] powerOnSmartCard() throws AudioReaderException, IOException {
		byte[] atr;

		transmit(COMMAND_SMART_CARD, CSC_ENABLE);

		try {
			atr = transmit(COMMAND_SMART_CARD, CSC_POWER_ON);
		} catch (AudioReaderException e) {
			transmit(COMMAND_SMART_CARD, CSC_POWER_OFF);
			throw e;
		}

		return atr;
	}

	public synchronized void powerOffSmartCard() throws AudioReaderException, IOException {
		transmit(COMMAND_SMART_CARD, CSC_POWER_OFF);
	}

	/**
	 * True when the first reply byte is non-zero.
	 */
	public synchronized boolean isCardPresent() throws AudioReaderException, IOException {
		byte[] data = transmit(COMMAND_SMART_CARD, CSC_CARD_PRESENT);
		return data[0] != 0;
	}

	/**
	 * The size goes out in one byte, so 256 asks for 0.
	 */
	public synchronized byte[] random(int size) throws AudioReaderException, IOException {
		return transmit(COMMAND_SYSTEM, CSYS_RANDOM, new byte[] { (byte) size });
	}

	public synchronized byte[] randomSCR() throws AudioReaderException, IOException {
		return transmit(COMMAND_SYSTEM, CSYS_SCR_RANDOM);
	}

	/**
	 * The reader returns each byte inverted: the test passes only when lengths match and every
	 * reply byte XOR 0xFF equals the sent byte, e.g. 0x5A must come back as 0xA5.
	 */
	public synchronized boolean test(byte[] data) throws AudioReaderException, IOException {
		byte[] rcv = transmit(COMMAND_SYSTEM, CSYS_TEST, data);
		boolean result = (data.length == rcv.length);
		for (int i = 0; result && (i < rcv.length); i++) {
			int v1 = data[i] & 0xFF;
			int v2 = (rcv[i] & 0xFF) ^ 0xFF;
			result = (v1 == v2);
		}

		return result;
	}

	/**
	 * Set by cancel and read by waitForCard before each step; the waitForCard that it stops clears
	 * it.
	 */
	private boolean mCancelNextTask;

	/**
	 * Not synchronized, so it can run while another thread is inside transmit; it sets the flag
	 * and plays a 2-byte raw frame, not a createPacket frame, waiting for no reply.
	 */
	public void cancel() throws AudioReaderException, IOException {
		mCancelNextTask = true;

		byte[] packet = new byte[2];
		packet[0] = (byte) 0xC3;
		sendData(packet);
	}

	/**
	 * Only stores the values; waitForCard sends them on its next call.
	 */
	public void setMagneticCardMode(int encryption, int track1Mode, int track2Mode, int track3Mode) {
		mSettings.msEncryption = encryption;
		mSettings.msTrack1Mode = track1Mode;
		mSettings.msTrack2Mode = track2Mode;
		mSettings.msTrack3Mode = track3Mode;
	}

	/**
	 * Leaves showServiceCode as it was; the four-argument form sets it too.
	 */
	public void setMagneticCardMaskMode(boolean showExpiration, int unmaskedDigitsAtStart, int unmaskedDigitsAtEnd) {
		mSettings.showExpiration = showExpiration;
		mSettings.unmaskedDigitsAtStart = unmaskedDigitsAtStart;
		mSettings.unmaskedDigitsAtEnd = unmaskedDigitsAtEnd;
	}

	public void setMagneticCardMaskMode(boolean showExpiration, boolean showServiceCode, int unmaskedDigitsAtStart, int unmaskedDigitsAtEnd) {
		mSettings.showExpiration = showExpiration;
		mSettings.showServiceCode = showServiceCode;
		mSettings.unmaskedDigitsAtStart = unmaskedDigitsAtStart;
		mSettings.unmaskedDigitsAtEnd = unmaskedDigitsAtEnd;
	}

	/**
	 * A 16-bit mask that waitForCard sends high byte first.
	 */
	public void setRFIDCardMode(int cards) {
		mSettings.rfSupportedCards = cards;
	}

	/**
	 * atr is filled only for smart cards, contactlessCard only for RFID cards and the track flags
	 * only for magnetic reads.
	 */
	public static final class CardInfo {
		public final int cardType;
		public final byte[] atr;
		public final boolean track1Read;
		public final boolean track2Read;
		public final boolean track3Read;
		public final ContactlessCard contactlessCard;

		CardInfo(int cardType, byte[] atr, boolean track1Read, boolean track2Read, boolean track3Read, ContactlessCard contactlessCard) {
			this.cardType = cardType;
			this.atr = atr;
			this.track1Read = track1Read;
			this.track2Read = track2Read;
			this.track3Read = track3Read;
			this.contactlessCard = contactlessCard;
		}
	}

	/**
	 * Card read by waitForCard's fallback, handed out once by getCardData or getFinancialCardData.
	 */
	private FinancialCard mFinancialCard;

	/**
	 * Sends the masking setup over EMSR and the RFID setup, ignoring rejections of either, then
	 * asks the reader to wait for any card with the time left until a usable card is reported or
	 * the millisecond timeout runs out, which throws STATUS_CARD_NOT_PRESENT. An RFID card RC663
	 * cannot start, or a magnetic read missing a REQUIRED track, loops back to wait again; cancel
	 * makes it throw STATUS_CARD_NOT_PRESENT at its next check.
	 */
	public CardInfo waitForCard(int timeout) throws AudioReaderException, IOException {
		int newTimeout;
		ByteArrayOutputStream out;
		byte[] data;

		long startTime = System.currentTimeMillis();
		long endTime = startTime + timeout;

		out = new ByteArrayOutputStream();
		out.write(0x51);
		out.write(0x00);
		out.write(0x00);
		out.write(0x04);
		out.write(0x34);
		// Bit 0 shows expiration and bit 1 the service code, e.g. both on gives 3; the counts of
		// clear digits at start and end follow.
		out.write((mSettings.showExpiration ? 1 : 0) + (mSettings.showServiceCode ? 2 : 0));
		out.write(mSettings.unmaskedDigitsAtStart);
		out.write(mSettings.unmaskedDigitsAtEnd);

		try {
			transmitEMSR(out.toByteArray());
		} catch (AudioReaderException ignored) {
		}

		if (mCancelNextTask) {
			mCancelNextTask = false;
			throw new AudioReaderException(STATUS_CARD_NOT_PRESENT);
		}

		out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x10);
		out.write(0x00);
		out.write(0x04);
		// High then low byte of the mask, e.g. the default -1 goes out as 0xFF 0xFF.
		out.write(mSettings.rfSupportedCards >> 8);
		out.write(mSettings.rfSupportedCards);
		out.write(0x00);
		out.write(0xC8);

		try {
			transmitRFID(out.toByteArray());
		} catch (AudioReaderException ignored) {
		}

		if (mCancelNextTask) {
			mCancelNextTask = false;
			throw new AudioReaderException(STATUS_CARD_NOT_PRESENT);
		}

		while (System.currentTimeMillis() < endTime) {
			// Time left in milliseconds, sent as 16 bits, e.g. 30000 goes out as 0x75 0x30.
			newTimeout = (int) (endTime - System.currentTimeMillis());

			out = new ByteArrayOutputStream();
			out.write(0x00);
			out.write(0x00);
			out.write(newTimeout >> 8);
			out.write(newTimeout);
			out.write(mSettings.msEncryption);
			// Track bits 1, 2 and 4 above 0xA0 for each track not NOT_ALLOWED, e.g. all three
			// allowed gives 0xA7.
			out.write(0xA0 + (mSettings.msTrack1Mode != TRACK_READ_MODE_NOT_ALLOWED ? 1 : 0) + (mSettings.msTrack2Mode != TRACK_READ_MODE_NOT_ALLOWED ? 2 : 0) + (mSettings.msTrack3Mode != TRACK_READ_MODE_NOT_ALLOWED ? 4 : 0));
			out.write(0x01);

			if (mCancelNextTask) {
				mCancelNextTask = false;
				throw new AudioReaderException(STATUS_CARD_NOT_PRESENT);
			}

			try {
				data = transmit(COMMAND_SMART_CARD, CSC_START_CARD_READING, out.toByteArray());
			} catch (AudioReaderException e) {
				// On STATUS_INVALID_COMMAND_NUMBER it falls back to getFinancialCard with the
				// timeout in seconds, keeps the card in mFinancialCard and reports a magnetic card
				// with tracks 1 and 2 read.
				if (e.getStatusCode() == STATUS_INVALID_COMMAND_NUMBER) {
					mFinancialCard = getFinancialCard(timeout / 1000);
					return new CardInfo(CARD_TYPE_MAGNETIC, null, true, true, false, null);
				}

				throw e;
			}

			// Reply byte 0 is the card type; type-specific data starts at byte 4.
			int type = data[0] & 0xFF;
			boolean track1Result = false;
			boolean track2Result = false;
			boolean track3Result = false;
			byte[] atr = null;
			ContactlessCard card = null;

			if (type == CARD_TYPE_SMART_CARD) {
				atr = new byte[data.length - 4];
				System.arraycopy(data, 4, atr, 0, atr.length);

			} else if (type == CARD_TYPE_RFID) {
				RC663 rc663 = new RC663(this);
				byte[] atr2 = new byte[data.length - 4];
				System.arraycopy(data, 4, atr2, 0, atr2.length);
				card = rc663.initCard(atr2);

				if (card == null) {
					continue;
				}

			} else if (type == CARD_TYPE_MAGNETIC) {
				// Byte 4 holds one flag bit per magnetic track that was read.
				track1Result = (data[4] & 0x01) != 0;
				track2Result = (data[4] & 0x02) != 0;
				track3Result = (data[4] & 0x04) != 0;

				if (((mSettings.msTrack1Mode == TRACK_READ_MODE_REQUIRED) && !track1Result) || ((mSettings.msTrack2Mode == TRACK_READ_MODE_REQUIRED) && !track2Result) || ((mSettings.msTrack3Mode == TRACK_READ_MODE_REQUIRED)) && !track3Result) {
					continue;
				}
			} else {
				throw new RuntimeException("Illegal card type");
			}

			return new CardInfo(type, atr, track1Result, track2Result, track3Result, card);
		}

		throw new AudioReaderException(STATUS_CARD_NOT_PRESENT);
	}

	/**
	 * Returns the fallback card's data once if present; otherwise requests card reading with seven
	 * zero bytes and drops the 4-byte head of the reply.
	 */
	public byte[] getCardData() throws AudioReaderException, IOException {
		if (mFinancialCard != null) {
			FinancialCard res = mFinancialCard;
			mFinancialCard = null;
			return res.data;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x00);
		out.write(0x00);
		out.write(0x00);
		out.write(0x00);
		out.write(0x00);
		out.write(0x00);

		byte[] data = transmit(COMMAND_SMART_CARD, CSC_START_CARD_READING, out.toByteArray());
		byte[] data2 = new byte[data.length - 4];
		System.arraycopy(data, 4, data2, 0, data2.length);

		return data2;
	}

	/**
	 * Returns the fallback card once if present. Otherwise reads card data; in RSA mode it parks
	 * it in mCachedCardData for getFinancialCard to build the result. Otherwise it asks for masked
	 * track text, and if that is rejected it builds the same zero-separated text from clear track
	 * data inside cardData.
	 */
	public FinancialCard getFinancialCardData() throws AudioReaderException, IOException {
		if (mFinancialCard != null) {
			FinancialCard res = mFinancialCard;
			mFinancialCard = null;
			return res;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x00);
		out.write(0x00);
		out.write(0x00);
		out.write(0x00);
		out.write(0x00);
		out.write(0x00);

		byte[] cardData = getCardData();

		if (mSettings.msEncryption == ENCRYPTION_TYPE_RSA) {
			mCachedCardData = cardData;
			return getFinancialCard();
		}

		byte[] tracksData = null;
		try {
			tracksData = transmit(COMMAND_SMART_CARD, CSC_MASK);
		} catch (AudioReaderException e) {
			/*
			 * Check for possible unencrypted track data from reader
			 */
			if ((cardData[0] >>> 3) == 0x03) {
				int t1len = cardData[3] & 0xFF;
				int t2len = cardData[4] & 0xFF;

				if (t1len > 0) {
					String tr = new String(cardData, 6, t1len);

					// Track 1 reads "%B<number>^<name>^YYMM<service>", giving name, number, then
					// "MM/YY" from the YYMM and optionally three service characters; end + 7 <
					// length makes sure those seven characters exist.
					int begin = tr.indexOf("%B");
					int start;
					if ((begin >= 0) && ((start = tr.indexOf('^', begin + 2)) > 0)) {
						int end = tr.indexOf('^', start + 1);
						if ((end > 0) && (end + 7 < tr.length())) {
							String t1 = "";
							t1 += tr.substring(start + 1, end);
							t1 += "\0";
							t1 += tr.substring(begin + 2, start);
							t1 += "\0";
							t1 += tr.substring(end + 3, end + 5);
							t1 += "/";
							t1 += tr.substring(end + 1, end + 3);
							t1 += "\0";
							if (mSettings.showServiceCode)
								t1 += tr.substring(end + 5, end + 8) + "\0";
							tracksData = t1.getBytes();
						}
					}
				} else if (t2len > 0) {
					// Track 2 reads ";<number>=YYMM<service>"; an empty first field keeps the
					// number in the second slot where FinancialCard expects it.
					String tr = new String(cardData, 6 + t1len, t2len);

					int start = tr.indexOf(';');
					int end = -1;
					if ((start >= 0) && ((end = tr.indexOf('=', start + 1)) > 0) && (end + 7 < tr.length())) {
						String t2 = "";
						t2 += "\0";
						t2 += tr.substring(start + 1, end);
						t2 += "\0";
						t2 += tr.substring(end + 3, end + 5);
						t2 += "/";
						t2 += tr.substring(end + 1, end + 3);
						t2 += "\0";
						if (mSettings.showServiceCode)
							t2 += tr.substring(end + 5, end + 8) + "\0";
						tracksData = t2.getBytes();
					}
				}
			}
		}

		// FinancialCard keeps cardData by reference, so the masking below edits the same array the
		// caller gets back.
		FinancialCard output = new FinancialCard(tracksData, cardData);
		/*
		 * Mask the track 1 format code of unencrypted data
		 */
		if (((output.data[0] >>> 3) == 0x03) && ((output.data[3] & 0xFF) != 0)) {
			// Bytes 6 and 7 are the start of track 1 text; the 'B' after '%' becomes '*'.
			if ((output.data[3 + 3] == '%') && (output.data[3 + 4] == 'B')) {
				output.data[3 + 4] = '*';
			}
		}

		return output;
	}

	public synchronized byte[] transmitEncryptedMessage(byte[] message) throws AudioReaderException, IOException {
		return transmit(COMMAND_SMART_CARD, CSC_TRANSMIT_ENCRYPTED_MESSAGE, message);
	}

	public synchronized byte[] transmitMessage(byte[] message) throws AudioReaderException, IOException {
		return transmit(COMMAND_SMART_CARD, CSC_TRANSMIT_MESSAGE, message);
	}

	/**
	 * Reply layout: command id, reserved byte, 16-bit big-endian length, data; a reply shorter
	 * than its length throws in the copy and extra bytes are dropped.
	 */
	public static class MessageResponse {
		public final int cid;
		public final int reserved;
		public final byte[] data;

		MessageResponse(byte[] data) {
			cid = byteArrayToInt(data, 0, 1);
			reserved = byteArrayToInt(data, 1, 1);
			int len = byteArrayToInt(data, 2, 2);
			this.data = byteArrayToSubArray(data, 4, len);
		}

		@Override
		public String toString() {
			return "MessageResponse [cid=" + cid + ", data(" + data.length + ")=" + byteArrayToHexString(data) + "]";
		}
	}

	/**
	 * Builds the same 4-byte head with the reserved byte left zero, and throws IOException when
	 * the reply carries a different id.
	 */
	public synchronized MessageResponse transmitMessage(int cid, byte[] data) throws AudioReaderException, IOException {
		byte[] message = new byte[4 + data.length];
		message[0] = (byte) cid;
		message[2] = (byte) (data.length >> 8);
		message[3] = (byte) data.length;
		System.arraycopy(data, 0, message, 4, data.length);

		byte[] resp = transmitMessage(message);
		MessageResponse result = new MessageResponse(resp);
		if (cid != result.cid) {
			throw new IOException("Invalid command response data");
		}

		return result;
	}

	public synchronized MessageResponse transmitMessage(int cid) throws AudioReaderException, IOException {
		return transmitMessage(cid, new byte[0]);
	}

	/**
	 * Unwraps a 2-byte head: bit 7 of byte 0 picks the encrypted channel and the low 6 bits of
	 * byte 0 with byte 1 give the length, which must equal the rest, e.g. 0x80 0x05 and five bytes
	 * is an encrypted 5-byte message. The reply gets a head of the same form with bit 7 copied
	 * from the request.
	 */
	public synchronized byte[] processMessage(byte[] message) throws AudioReaderException, IOException {
		if (message.length < 2) {
			throw new IllegalArgumentException("Invalid data content length");
		}

		int len = ((message[0] & 0x3F) << 8) + (message[1] & 0xFF);
		if (len != message.length - 2) {
			throw new IllegalArgumentException("Invalid data content length");
		}

		boolean encryptRequest = (message[0] & 0x80) != 0;

		byte[] message2 = new byte[message.length - 2];
		System.arraycopy(message, 2, message2, 0, message2.length);

		byte[] response2;
		if (encryptRequest) {
			response2 = transmitEncryptedMessage(message2);
		} else {
			response2 = transmitMessage(message2);
		}

		byte[] response = new byte[2 + response2.length];
		response[0] = (byte) ((encryptRequest ? 0x80 : 0) | (response2.length >> 8));
		response[1] = (byte) (response2.length);
		System.arraycopy(response2, 0, response, 2, response2.length);

		return response;
	}

	public interface MessageProcessingResults {

		static final int OK = 0x00;

		static final int CANCELLED = 0x01;

		static final int CARD_BLOCKED = 0x02;

		static final int CARD_MISSING = 0x03;

		static final int CHIP_ERROR = 0x04;

		static final int DATA_ERROR = 0x05;

		static final int EMPTY_LIST = 0x06;

		static final int GPO6985 = 0x07;

		static final int MISSING_DATA = 0x08;

		static final int NO_CARD_INSERTED = 0x09;

		static final int NO_PROFILE = 0x0A;

		static final int NOT_ACCEPTED = 0x0B;

		static final int TIMEOUT = 0x0C;

		static final int ABORTED = 0x0D;

		static final int FALLBACK_PROHIBITED = 0x0E;

		static final int CONFIGURATION_ERROR = 0x0F;

		static final int EMV_LIB = 0x8001;

		static final int FLOW_CONTROL = 0x8002;

		static final int INTERNAL_ERROR = 0x8003;

		static final int RESELECT = 0x8004;

		static final int SECURITY = 0x8005;

		static final int INPUT_DATA_ERROR = 0x8006;

		static final int OUT_OF_MEMORY = 0x8007;
	}

	public synchronized byte[] getConfigurationParameters() throws AudioReaderException, IOException {
		MessageResponse resp = transmitMessage(0x03);
		return resp.data;
	}

	/**
	 * result and status are 16-bit big-endian from bytes 0-1 and 2-3; the flag methods test bits
	 * of status and getProtocol returns its low 4 bits.
	 */
	public static class CardStatusResponse {

		public static final int CARD_AVAILABLE = 0x00000100;

		public static final int CARD_POWERED = 0x00000200;

		public static final int UNKNOWN_PROTOCOL = 0x00000010;

		public final int result;

		public final int status;

		private CardStatusResponse(int r, int s) {
			result = r;
			status = s;
		}

		static CardStatusResponse parse(byte[] d) {
			int r = byteArrayToInt(d, 0, 2);
			int s = byteArrayToInt(d, 2, 2);
			return new CardStatusResponse(r, s);
		}

		public boolean isCardAvailable() {
			return (status & CARD_AVAILABLE) != 0;
		}

		public boolean isCardPowered() {
			return (status & CARD_POWERED) != 0;
		}

		public boolean isUnknownProtocol() {
			return (status & UNKNOWN_PROTOCOL) != 0;
		}

		public int getProtocol() {
			return status & 0x0F;
		}

		@Override
		public String toString() {
			return String.format("CardStatus [result=0x%X, status=0x%X]", result, status);
		}
	}

	public synchronized CardStatusResponse getCardStatus() throws AudioReaderException, IOException {
		MessageResponse resp = transmitMessage(0x05);
		return CardStatusResponse.parse(resp.data);
	}

	/**
	 * The ATR is everything after byte 4; parse hides the parent's static parse and returns a
	 * CardResetResponse typed as the parent.
	 */
	public static class CardResetResponse extends CardStatusResponse {

		public final byte[] atr;

		private CardResetResponse(int r, int s, byte[] a) {
			super(r, s);
			atr = a;
		}

		public static CardResetResponse parse_2(byte[] d) {
			int r = byteArrayToInt(d, 0, 2);
			int s = byteArrayToInt(d, 2, 2);
			byte[] a = byteArrayToSubArray(d, 4, d.length - 4);
			return new CardResetResponse(r, s, a);
		}

		public static CardStatusResponse parse(byte[] d) {
			return parse_2(d);
		}

		@Override
		public String toString() {
			return String.format("ResetResponse [result=0x%X, status=0x%X, atr=%s]", result, status, byteArrayToHexString(atr));
		}
	}

	public synchronized CardResetResponse performCardEMVReset() throws AudioReaderException, IOException {
		MessageResponse resp = transmitMessage(0x06);
		return CardResetResponse.parse_2(resp.data);
	}

	public synchronized CardResetResponse performCardReset() throws AudioReaderException, IOException {
		MessageResponse resp = transmitMessage(0x07);
		return CardResetResponse.parse_2(resp.data);
	}

	public synchronized CardStatusResponse performCardPowerOff() throws AudioReaderException, IOException {
		MessageResponse resp = transmitMessage(0x08);
		return CardStatusResponse.parse(resp.data);
	}

	/**
	 * The timeout goes out as 32 bits big-endian and is passed through unchanged.
	 */
	public synchronized CardResetResponse waitForCardAndEMVReset(int timeout) throws AudioReaderException, IOException {
		MessageResponse resp = transmitMessage(0x09, new byte[] { (byte) (timeout >> 24), (byte) (timeout >> 16), (byte) (timeout >> 8), (byte) timeout });
		return CardResetResponse.parse_2(resp.data);
	}

	public static class EMVChecksumResponse {

		public final int result;

		public final byte[] checksum;

		private EMVChecksumResponse(int r, byte[] c) {
			result = r;
			checksum = c;
		}

		static EMVChecksumResponse parse(byte[] d) {
			int r = byteArrayToInt(d, 0, 2);
			byte[] c = byteArrayToSubArray(d, 2, d.length - 2);
			return new EMVChecksumResponse(r, c);
		}

		@Override
		public String toString() {
			return "EMVChecksumResponse [result=" + result + ", checksum(" + checksum.length + ")=" + byteArrayToHexString(checksum) + "]";
		}
	}

	/**
	 * The name is sent with a trailing zero byte in the platform default charset.
	 */
	public synchronized EMVChecksumResponse getEMVChecksum(String libname) throws AudioReaderException, IOException {
		byte[] data = (libname + '\0').getBytes();
		MessageResponse resp = transmitMessage(0x0A, data);
		return EMVChecksumResponse.parse(resp.data);
	}

	/**
	 * Builds a 24-byte block with the serial at offset 0 and the key version at 16, then returns
	 * two zero bytes, that block and the RSA block from byte 2. System.arraycopy throws if the
	 * serial is longer than 16 or the key version longer than 8 bytes.
	 */
	public synchronized byte[] enterProtectedMode() throws AudioReaderException, IOException {
		byte[] sn = transmit(COMMAND_SYSTEM, CSYS_GET_SERIAL);
		byte[] keyVersion = transmit(COMMAND_SYSTEM, CSYS_GET_KEY_VERSION);

		byte[] snkv = new byte[24];
		System.arraycopy(sn, 0, snkv, 0, sn.length);
		System.arraycopy(keyVersion, 0, snkv, 16, keyVersion.length);

		byte[] data = transmit(COMMAND_SYSTEM, CSYS_GET_RSA_BLOCK);
		data = byteArrayToSubArray(data, 2, data.length - 2);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0);
		baos.write(0);
		baos.write(snkv);
		baos.write(data);

		return baos.toByteArray();
	}

	/**
	 * The first four reply bytes as a big-endian int.
	 */
	public synchronized int kmGetIPEKVersion() throws AudioReaderException, IOException {
		byte[] data = transmit(COMMAND_KEY_MANAGEMENT, CKM_GET_IPEK_VERSION);
		return ((data[0] & 0xFF) << 24) + ((data[1] & 0xFF) << 16) + ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
	}

	public synchronized int kmGetKEKVersion() throws AudioReaderException, IOException {
		byte[] data = transmit(COMMAND_KEY_MANAGEMENT, CKM_GET_KEK_VERSION);
		return ((data[0] & 0xFF) << 24) + ((data[1] & 0xFF) << 16) + ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
	}

	/**
	 * The payload is two zero bytes followed by the key.
	 */
	public synchronized void kmLoadIPEK(int index, byte[] ipek) throws AudioReaderException, IOException {
		byte[] data = new byte[2 + ipek.length];
		System.arraycopy(ipek, 0, data, 2, ipek.length);

		transmit(COMMAND_KEY_MANAGEMENT, CKM_LOAD_DUKPT_3DES_IPEK, data);
	}

	public synchronized void kmLoadKEK(byte[] kek) throws AudioReaderException, IOException {
		transmit(COMMAND_KEY_MANAGEMENT, CKM_LOAD_3DES_KEK, kek);
	}

	public synchronized byte[] kmGetKSN() throws AudioReaderException, IOException {
		return transmit(COMMAND_KEY_MANAGEMENT, CKM_GET_KSN);
	}

	/**
	 * Exactly 8 bytes are required; the reply payload is returned.
	 */
	public synchronized byte[] kmSetInitialVector(byte[] iv) throws AudioReaderException, IOException {
		if (iv.length != 8) {
			throw new IllegalArgumentException("The initial vactor must be 8 bytes long");
		}

		return transmit(COMMAND_KEY_MANAGEMENT, CKM_SET_INITIAL_VECTOR, iv);
	}

	/**
	 * Length is checked before anything is sent.
	 */
	public void kmSetId(byte[] id) throws AudioReaderException, IOException {
		if (id.length > 50) {
			throw new IllegalArgumentException("The id data length must be up to 50 bytes long");
		}

		transmit(COMMAND_KEY_MANAGEMENT, CKM_SET_READER_ID, id);
	}

	public void kmEnterId(byte[] id) throws AudioReaderException, IOException {
		if (id.length > 50) {
			throw new IllegalArgumentException("The id data length must be up to 50 bytes long");
		}

		transmit(COMMAND_KEY_MANAGEMENT, CKM_ENTER_READER_ID, id);
	}

	/**
	 * The 516-byte block is split: the first 256 bytes go with command 13, then the remaining 260
	 * with command 12; a rejection of the first stops before the second is sent.
	 */
	public void kmLoadRSAKey(byte[] keyBlock, int index) throws AudioReaderException, IOException {
		if (keyBlock == null)
			throw new NullPointerException("The parameter 'keyBlock' is null");

		if (keyBlock.length != 516)
			throw new IllegalArgumentException("The parameter 'keyBlock' has invalid length");

		byte[] key_mod = new byte[256];
		byte[] key_pexp = new byte[260];
		System.arraycopy(keyBlock, 0, key_mod, 0, 256);
		transmit(COMMAND_SYSTEM, 13, key_mod);
		System.arraycopy(keyBlock, 256, key_pexp, 0, 260);
		transmit(COMMAND_SYSTEM, 12, key_pexp);
	}

	/**
	 * Only the index is sent, in one byte.
	 */
	public void kmGenerateRSASymmetricKey(int index, int keySize) throws AudioReaderException, IOException {
		transmit(COMMAND_SYSTEM, 14, new byte[] { (byte) index });
	}

	public static class DeviceKey {

		public final int type;

		public final int index;

		public final int version;

		public final String name;

		DeviceKey(int type, int index, int version) {
			this.type = type;
			this.index = index;
			this.version = version;
			this.name = getKeyName(type);
		}

		private static String getKeyName(int keyType) {
			switch (keyType) {
				case KEY_TYPE_AES128_DATA:
					return "AES128 data encryption key";
				case KEY_TYPE_AES128_KEK:
					return "AES128 key encryption key";
				case KEY_TYPE_AES256_DATA:
					return "AES256 data encryption key";
				case KEY_TYPE_AES256_KEK:
					return "AES256 key encryption key";
				case KEY_TYPE_DES_DATA:
					return "DES data encryption key";
				case KEY_TYPE_DES_KEK:
					return "DES key encryption key";
				case KEY_TYPE_3DES_DATA:
					return "3DES data encryption key";
				case KEY_TYPE_3DES_KEK:
					return "3DES key encryption key";
				case KEY_TYPE_DUKPT_3DES_DATA:
					return "DUKPT/3DES data encryption key";
				case KEY_TYPE_RSA2048_DATA:
					return "RSA2048 data encryption key";
				default:
					return "Unknown";
			}
		}
	}

	/**
	 * Parses 6-byte records: byte 0 becomes DeviceKey.type, byte 1 its index and bytes 2-5 a
	 * big-endian version. Entries are keyed by (index << 16) | type so getDeviceKey(type, index)
	 * finds them, and a repeated pair keeps the last record; a reply under 6 bytes gives no keys.
	 */
	public static class DeviceKeysInfo {
		Map<Integer, DeviceKey> mKeys = new HashMap<Integer, AudioReader.DeviceKey>();
		private boolean mTampered;

		DeviceKeysInfo(byte[] d) {
			if (d.length >= 6) {
				for (int i = 0; i < d.length; i += 6) {
					int k = d[i + 0] & 0xFF;
					int t = d[i + 1] & 0xFF;
					int v = ((d[i + 2] & 0xFF) << 24) + ((d[i + 3] & 0xFF) << 16) + ((d[i + 4] & 0xFF) << 8) + ((d[i + 5] & 0xFF) << 0);

					int ktk = (t << 16) | k;
					DeviceKey key = new DeviceKey(k, t, v);
					mKeys.put(ktk, key);
				}
			}

			mTampered = false;
		}

		public boolean isTampered() {
			return mTampered;
		}

		/**
		 * Order follows the HashMap, not the order of the reply.
		 */
		public DeviceKey[] getKeys() {
			DeviceKey[] keys = new DeviceKey[mKeys.size()];

			int i = 0;
			for (DeviceKey key : mKeys.values()) {
				keys[i++] = key;
			}

			return keys;
		}

		public DeviceKey getDeviceKey(int keyType, int keyIndex) {
			int ktk = (keyIndex << 16) | keyType;
			return mKeys.get(ktk);
		}
	}

	public DeviceKeysInfo kmGetKeysInfo() throws AudioReaderException, IOException {
		byte[] data = transmit(COMMAND_SYSTEM, 15);
		return new DeviceKeysInfo(data);
	}

	/**
	 * Two zero bytes go in front of the message and the first two reply bytes are dropped.
	 */
	public synchronized byte[] transmitAPDU(int type, byte[] message) throws AudioReaderException, IOException {
		byte[] message2 = new byte[2 + message.length];
		System.arraycopy(message, 0, message2, 2, message.length);

		byte[] data = transmit(COMMAND_SMART_CARD, CSC_CARD_PACKET, message2);
		byte[] data2 = new byte[data.length - 2];
		System.arraycopy(data, 2, data2, 0, data2.length);

		return data2;
	}

	public synchronized byte[] transmitEMSR(byte[] message) throws AudioReaderException, IOException {
		return transmit(COMMAND_SMART_CARD, CSC_MSR, message);
	}

	/**
	 * Wraps a message as group, zero, 16-bit big-endian length, message. In the reply byte 1 is a
	 * status, turned into STATUS_EMSR_OFFSET + status when non-zero, and bytes 2-3 must equal the
	 * payload length after the 4-byte head, else IOException.
	 */
	private byte[] transmitEMSR(int group, byte[] message) throws AudioReaderException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(group);
		baos.write(0);
		baos.write(message.length >> 8);
		baos.write(message.length);
		baos.write(message);

		byte[] data = transmitEMSR(baos.toByteArray());
		int status = data[1] & 0xFF;

		if (status != 0) {
			throw new AudioReaderException(STATUS_EMSR_OFFSET + status);
		} else {
			int len = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);

			if (len != data.length - 4) {
				throw new IOException("Invalid packet content");
			}

			byte[] result = new byte[len];
			System.arraycopy(data, 4, result, 0, len);
			return result;
		}
	}

	/**
	 * The code goes in front of the message, so it counts in the length field.
	 */
	private byte[] transmitEMSR(int group, int code, byte[] message) throws AudioReaderException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(code);
		baos.write(message);

		return transmitEMSR(group, baos.toByteArray());
	}

	private byte[] transmitEMSR(int group, int code) throws AudioReaderException, IOException {
		return transmitEMSR(group, code, new byte[0]);
	}

	public static class EMSRInformation {

		public final String name;

		public final String version;

		public final String serial;

		EMSRInformation(String name, String version, String serial) {
			this.name = name;
			this.version = version;
			this.serial = serial;
		}
	}

	/**
	 * The name is the first 16 reply bytes trimmed and the version bytes 18 and 19 as "a.b", e.g.
	 * 2 and 5 give "2.5"; the serial is the upper-case hex of a second request.
	 */
	public synchronized EMSRInformation emsrGetInformation() throws AudioReaderException, IOException {
		byte[] data = transmitEMSR(0x01, 0x01);

		String name = new String(data, 0, 16).trim();
		String version = (data[18] & 0xFF) + "." + (data[19] & 0xFF);
		String serial = byteArrayToHexString(transmitEMSR(0x02, 0x0C));

		return new EMSRInformation(name, version, serial);
	}

	public static class EMSRKeyInformation {
		public final boolean tampered;
		public final int version;

		EMSRKeyInformation(boolean t, int v) {
			tampered = t;
			version = v;
		}
	}

	/**
	 * Byte 0 non-zero sets tampered, byte 1 is skipped and bytes 2-5 are a big-endian version.
	 */
	public synchronized EMSRKeyInformation emsrGetKeyInformation(int type) throws AudioReaderException, IOException {
		byte[] data = transmitEMSR(0x51, 0x28, new byte[] { (byte) type });
		boolean tampered = (data[0] != 0);
		int version = ((data[2] & 0xFF) << 24) + ((data[3] & 0xFF) << 16) + ((data[4] & 0xFF) << 8) + ((data[5] & 0xFF) << 0);
		return new EMSRKeyInformation(tampered, version);
	}

	public synchronized void emsrLoadKey(byte[] keyPacket) throws AudioReaderException, IOException {
		transmitEMSR(0x51, keyPacket);
	}

	/**
	 * Sends code 0x01 with 1, polls code 0x02 until it answers with anything but
	 * STATUS_EMSR_NO_DATA, reads code 0x04, then sends 0x01 with 0 and returns the first result
	 * byte reduced modulo 255.
	 */
	public synchronized int emsrTest(int timeout) throws AudioReaderException, IOException {
		byte[] data = null;

		long endTime = System.currentTimeMillis() + timeout;

		transmitEMSR(0x51, 0x01, new byte[] { 1 });

		while (endTime >= System.currentTimeMillis()) {
			try {
				transmitEMSR(0x51, 0x02);
			} catch (AudioReaderException e) {
				if (e.getStatusCode() != STATUS_EMSR_NO_DATA) {
					throw e;
				} else {
					// No data yet: poll again until the deadline passes.
					continue;
				}
			}

			data = transmitEMSR(0x51, 0x04);
			// transmitEMSR returns an array or throws, so the first successful read ends the loop.
			if (data != null) {
				break;
			}
		}

		transmitEMSR(0x51, 0x01, new byte[] { 0 });

		// Reached when the deadline passed before any read, after the closing 0x01 has been sent.
		if ((data == null) || (data.length == 0)) {
			throw new AudioReaderException(STATUS_CARD_NOT_PRESENT);
		}

		return (data[0] & 0xFF) % 255;
	}

	public synchronized byte[] transmitRFID(byte[] data) throws AudioReaderException, IOException {
		return transmit(COMMAND_RFID, CRFID_TRANSMIT, data);
	}

	/**
	 * The timeout goes out as 16 bits big-endian; the reply payload is returned unparsed.
	 */
	public synchronized byte[] getContactlessPaymentCard(int timeout) throws AudioReaderException, IOException {
		return transmit(COMMAND_RFID, 0x02, new byte[] { (byte) (timeout >> 8), (byte) (timeout) });
	}

	/**
	 * Resends the start command for as long as the reader answers STATUS_CARD_NOT_ENABLED, with no
	 * limit on attempts; any other status is thrown.
	 */
	public synchronized void barStartScan() throws AudioReaderException, IOException {
		for (;;) {
			try {
				transmit(COMMAND_BARCODE, CBAR_START);
				break;
			} catch (AudioReaderException e) {
				if (e.getStatusCode() != STATUS_CARD_NOT_ENABLED) {
					throw e;
				}
			}
		}
	}

	/**
	 * Reader rejections are ignored, while I/O failures still propagate.
	 */
	public synchronized void barStopScan() throws AudioReaderException, IOException {
		try {
			transmit(COMMAND_BARCODE, CBAR_STOP);
		} catch (AudioReaderException e) {
		}
	}

	public synchronized Barcode barGetData() throws AudioReaderException, IOException {
		byte[] data = transmit(COMMAND_BARCODE, CBAR_GET_DATA);
		return Barcode.parse(data);
	}

}
