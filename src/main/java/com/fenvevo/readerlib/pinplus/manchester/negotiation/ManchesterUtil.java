/*
 * Builds the reader command that sets the audio link's communication parameters, and turns
 * sample-rate dividers into frequencies. The command nests two primitive TLV objects, pre-carrier
 * time and receive frequency, inside one constructed object, then puts a block length and a
 * three-byte header in front. The frequency helpers divide the device's native music-stream output
 * sample rate by a divider.
 */
package com.fenvevo.readerlib.pinplus.manchester.negotiation;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.tlv.ConstructedObject;
import com.fenvevo.readerlib.utils.tlv.PrimitiveObject;
import com.fenvevo.readerlib.utils.tlv.TlvObj;

public class ManchesterUtil {

    private static final int MODULE_ID = 0x01;
    private static final int COMMAND_ID = 0x10;
    private static final int SEQUENCE_NUMBER = 0x01;

    private static final int MODULE_ID_AND_COMMAND_ID_LENGTH = 2;

    public static final int PRECARRIER_MS = 30;

    // Default values
    public static final int DEFAULT_RX_DIVIDER_TARGET = 4;
    /**
     * Upper bounds that SpeedNegotiation enforces when validating RX and TX dividers; going above
     * them ends a run with an error.
     */
    public static final int DEFAULT_RX_DIVIDER_MAX = 40;
    public static final int DEFAULT_RX_DIVIDER = 20;
    public static final int DEFAULT_TX_DIVIDER_TARGET = 4;
    public static final int DEFAULT_TX_DIVIDER_MAX = 20;
    public static final int DEFAULT_TX_DIVIDER = 20;


    /**
     * The pre-carrier child is serialized before the receive-frequency child, and both values are
     * sent as Utils.intToBytes output. The block length is the serialized TLV length plus
     * MODULE_ID_AND_COMMAND_ID_LENGTH (2). The result is laid out as block length, then module,
     * sequence and command bytes, then the TLV.
     */
    public static byte[] createSetComParametersCommand(int preCarrierMs, int rxDividerFrequencyMilliHz) {

        byte[] preCarrier = Utils.intToBytes(preCarrierMs);
        byte[] rxDividerFrequency = Utils.intToBytes(rxDividerFrequencyMilliHz);

        // Structure of the TLV command
        final PrimitiveObject rxDividerTlvObject = new PrimitiveObject(0xc1, rxDividerFrequency);
        final PrimitiveObject preCarrierTlvObject = new PrimitiveObject(0xc2, preCarrier);
        final ConstructedObject calibrationTlvObject = new ConstructedObject(0xe1,
                new TlvObj[]{preCarrierTlvObject, rxDividerTlvObject});

        // Create byte[] from TLV structure
        byte[] tlvObject = calibrationTlvObject.serialize();

        // Get block length of tlvObject
        int blockLength = tlvObject.length + MODULE_ID_AND_COMMAND_ID_LENGTH;
        byte[] blockLengthBytes = Utils.getBlockLengthBytes(blockLength);

        // Prepend block length and other parameters
        return Utils.concatByteArrays(blockLengthBytes, new byte[]{MODULE_ID, SEQUENCE_NUMBER, COMMAND_ID}, tlvObject);
    }


    /**
     * The rate comes from the platform's native output rate for STREAM_MUSIC, so it depends on the
     * phone.
     */
    public static int getDeviceSampleRate() {
        return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
    }

    public static float calcFrequencyMilliHz(int divider) {
        return calcFrequencyMilliHz(getDeviceSampleRate(), divider);
    }

    public static float calcFrequencyMilliHz(int sampleRate, int divider) {
        return calcFrequencyHz(sampleRate, divider) * 1000f;
    }

    /**
     * A zero divider returns 0 instead of dividing by zero. For example, 44100 / 20 = 2205 Hz, and
     * calcFrequencyMilliHz turns that into 2205000.
     */
    public static float calcFrequencyHz(int sampleRate, int divider) {
        if (divider == 0) {
            return 0f;
        }
        return ((float) sampleRate) / divider;
    }
}
