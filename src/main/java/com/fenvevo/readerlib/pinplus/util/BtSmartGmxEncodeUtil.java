package com.fenvevo.readerlib.pinplus.util;

import java.io.ByteArrayOutputStream;

/**
 * Escaping scheme: 0x00 becomes 0x0C, and the control bytes 0x08, 0x0A, 0x0C, 0x0D and 0x0E become
 * 0x0E followed by the byte with its high nibble set.
 */
public class BtSmartGmxEncodeUtil {
	/**
	 * Encodes control bytes with an extra escape byte.
	 * @return encoded data followed by 0x0E 0x0E.
	 */
	public static byte[] encode(byte[] bytes) {
		return encode(bytes, false);
	}
	
	public static byte[] encode(byte[] bytes, boolean endsWith0f) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		for (byte b : bytes) {
			switch (b) {
			case 0x0A:
			case 0x0C:
			case 0x0D:
			case 0x0E:
			case 0x08:
				out.write(0x0E);
				// For example, 0x0A is written as 0x0E 0xFA. Decoding masks the second byte with
				// 0x0F and gets 0x0A back.
				out.write(b | 0xf0);
				break;
			case 0x00:
				out.write(0x0C);
				break;
			default:
				out.write(b);
			}
		}
		
		/* append end ESC */
		out.write(0x0e);
		// The second terminator byte is chosen by the flag: 0x0F when it is set, otherwise 0x0E.
		if (endsWith0f)
			/* EXT_03 */
			out.write(0x0f);
		else
			/* EXT_01 */
			out.write(0x0e);
		
		return out.toByteArray();
	}

	/**
	 * Decodes the given data, reversing the escaping done by encode.
	 */
	public static byte[] decode(byte[] bytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		boolean last = false;
		for(int i = 0; i < bytes.length; i++) {
			// The byte following an escape 0x0E is unmasked. A second 0x0E, as in the 0x0E 0x0E
			// terminator, produces no output.
			if (last) {
				last = false;
				if (bytes[i] != 0x0E)
					out.write(bytes[i] & 0x0F);
			} else {
				if (bytes[i] == 0x0C)
					out.write(0);
				else if (bytes[i] == 0x0E)
					last = true;
				else
					out.write(bytes[i]);
			}
		}

		return out.toByteArray();
	}
}
