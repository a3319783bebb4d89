/*
 * Builds reader command payloads and sends them through the shared TransportController, which
 * reports each outcome to an OnReaderResponse callback. Fixed commands are hex strings.
 * Table-driven commands come as Base64 from the UnprotectedCommand map, which
 * setUnprotectedCommands must fill before any method that looks them up is called. Every send ends
 * in sendData(byte[]), which frames the payload with an increasing sequence number. The static
 * builders produce hex strings of block length, FF, command code and data.
 */
package com.fenvevo.readerlib.pinplus;

import android.content.Context;
import android.util.Base64;

import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.ManchesterUtil;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PinPlusAdapter {

    public static final int TIMEOUT_GET_DEVICE_INFO_MS = 30000;

    public static final String PREPARE_FILE_LOAD_COMMAND = "0208";
    public static final String LOAD_FILE_COMMAND = "0209";

    private static final String ECHO_COMMAND = "01FE";
    private static final String COMMAND_GET_DEVICE_INFO = "0011000101C1C2C3C4C5C6C7C8C9CACBCCCDCECF";
    private static final int FILE_LOAD_TIMEOUT_MILLISECONDS = 30000;
    private static final int ECHO_TIMEOUT_MS = 10000;
    public static final int LEAVE_PROTECTED_MODE_TIMEOUT_MS = 5000;

    private static final int BLOCK_NR_LENGTH = 1;
    private static final int BLOCK_LENGTH_LENGTH = 2;

    private TransportController mTransportController;
    /**
     * Keyed by command type; the map starts empty.
     */
    private Map<UnprotectedCommand.Type, UnprotectedCommand> mUnprotectedCommands = new HashMap<>();
    /**
     * Starts at 1 and is incremented on every send by this adapter.
     */
    private int mSequenceNumber = 1;

    public PinPlusAdapter(final Context context, final ReaderParameters readerParameters, final TransportController.TransportControllerListener listener) {
        // prepare receives the context, parameters and listener before getInstance fetches the
        // shared controller that this adapter then uses.
        TransportController.prepare(context, readerParameters, listener);
        mTransportController = TransportController.getInstance();
    }

    public void setUnprotectedCommands(final List<UnprotectedCommand> unprotectedCommands) {
        // Entries are added without clearing earlier ones, and a duplicate type replaces the
        // earlier command.
        for (final UnprotectedCommand command : unprotectedCommands) {
            mUnprotectedCommands.put(command.getType(), command);
        }
    }

    public void setComParameters(final OnReaderResponse callback, int preCarrierMs, int rxDivider) {
        // The RX divider is converted to a frequency in millihertz and cast to int.
        sendData(ManchesterUtil.createSetComParametersCommand(preCarrierMs, (int) ManchesterUtil.calcFrequencyMilliHz(rxDivider)), callback, TIMEOUT_GET_DEVICE_INFO_MS);
    }

    public void getDeviceInfo(final OnReaderResponse readerResponse) {
        sendData(COMMAND_GET_DEVICE_INFO, readerResponse, TIMEOUT_GET_DEVICE_INFO_MS);
    }

    public void cardStatus(final OnReaderResponse onReaderResponse) {
        sendData(getByteForCommand(UnprotectedCommand.Type.CardStatus), onReaderResponse, getTimeoutForCommand(UnprotectedCommand.Type.CardStatus));
    }

    public void initTransaction(final OnReaderResponse onReaderResponse) {
        sendData(getByteForCommand(UnprotectedCommand.Type.InitTransaction), onReaderResponse, getTimeoutForCommand(UnprotectedCommand.Type.InitTransaction));
    }

    public void displayTextInsertCard(final OnReaderResponse onReaderResponse) {
        sendData(getByteForCommand(UnprotectedCommand.Type.DisplayInsertCard), onReaderResponse, getTimeoutForCommand(UnprotectedCommand.Type.DisplayInsertCard));
    }

    public void displayTextPleaseWait(final OnReaderResponse onReaderResponse) {
        sendData(getByteForCommand(UnprotectedCommand.Type.DisplayPleaseWait), onReaderResponse, getTimeoutForCommand(UnprotectedCommand.Type.DisplayPleaseWait));
    }

    public void waitForCard(final OnReaderResponse onReaderResponse) {
        sendData(getByteForCommand(UnprotectedCommand.Type.CardWait), onReaderResponse, getTimeoutForCommand(UnprotectedCommand.Type.CardWait));
    }

    public void leaveProtectedModeUnencrypted(final OnReaderResponse onReaderResponse) {
        // A block length of 2 covers only the two-byte command code 0202 that follows FF.
        final String blockLengthHex = HexUtils.bsToString(Utils.getBlockLengthBytes(BLOCK_LENGTH_LENGTH));
        sendData(blockLengthHex + "FF0202", onReaderResponse, LEAVE_PROTECTED_MODE_TIMEOUT_MS);
    }

    private void sendData(final String message, final OnReaderResponse onReaderResponse, final int timeout) {
        sendData(HexUtils.stringToBytes(message), onReaderResponse, timeout);
    }

    public void sendData(final byte[] message, final OnReaderResponse onReaderResponse, final int timeout) {
        // Post-increment: the first send is framed with 1, the next with 2, and so on.
        final byte[] fullCommand = Utils.getFramedCommand(message, mSequenceNumber++);
        mTransportController.sendData(fullCommand, onReaderResponse, timeout);
    }

    public void enterProtectedMode(final OnReaderResponse onReaderResponse) {
        sendData(getByteForCommand(UnprotectedCommand.Type.EnterProtectedSession), onReaderResponse, getTimeoutForCommand(UnprotectedCommand.Type.EnterProtectedSession));
    }

    public void prepareFileLoad(final byte[] signatureAndFileHeader, final OnReaderResponse onReaderResponse) {
        sendData(createPrepareFileLoadCommand(signatureAndFileHeader), onReaderResponse, FILE_LOAD_TIMEOUT_MILLISECONDS);
    }

    static String createPrepareFileLoadCommand(final byte[] signatureAndFileHeader) {
        // command length (2) + signature len
        final int blockLength = BLOCK_LENGTH_LENGTH + signatureAndFileHeader.length;
        final String blockLengthHex = HexUtils.bsToString(Utils.getBlockLengthBytes(blockLength), false);
        return blockLengthHex + "FF" + PREPARE_FILE_LOAD_COMMAND + HexUtils.bsToString(signatureAndFileHeader, false);
    }

    public void echoCommand(byte[] echoData, final int responseLength, final OnReaderResponse onReaderResponse) {
        sendData(createEchoCommand(echoData, responseLength), onReaderResponse, ECHO_TIMEOUT_MS);
    }

    public static String createEchoCommand(final byte[] echoData, final int responseLength) {
        // command length (2) + response length (2) + echo length
        final int blockLength = BLOCK_LENGTH_LENGTH + 2 + echoData.length;
        final String blockLengthHex = HexUtils.bsToString(Utils.getBlockLengthBytes(blockLength), false);
        // The requested response length is written as a two-byte field between the command code
        // and the echo data.
        return blockLengthHex + "FF" + ECHO_COMMAND + HexUtils.bsToString(HexUtils.intToBinaryBs(responseLength, 2, 2, true)) + HexUtils.bsToString(echoData);
    }

    public void loadFile(final byte[] descriptor, final boolean useMacs, final OnReaderResponse onReaderResponse) {
        // "01" asks for MAC-protected loading, "00" for plain.
        final String protectedFlag = (useMacs) ? "01" : "00";
        sendData(createLoadFileCommand(descriptor, protectedFlag), onReaderResponse, FILE_LOAD_TIMEOUT_MILLISECONDS);
    }

    public static String createLoadFileCommand(final byte[] descriptor, final String protectedFlag) {
        // command length (2) + descLen (2) + protected flag (1) + descriptor
        final int blockLength = BLOCK_LENGTH_LENGTH + 2 + 1 + descriptor.length;
        final String hexBlockLength = HexUtils.bsToString(Utils.getBlockLengthBytes(blockLength), false);
        return hexBlockLength + "FF" + LOAD_FILE_COMMAND + protectedFlag + HexUtils.bsToString(Utils.getBlockLengthBytes(descriptor.length), false) +
                HexUtils.bsToString(descriptor, false);
    }

    public void stop() {
        mTransportController.stop();
    }

    private byte[] getByteForCommand(final UnprotectedCommand.Type type) {
        // If setUnprotectedCommands supplied no entry for this type, the lookup returns null and
        // the next line throws NullPointerException.
        final UnprotectedCommand command = mUnprotectedCommands.get(type);
        return Base64.decode(command.getCommandData(), Base64.DEFAULT);
    }

    private int getTimeoutForCommand(final UnprotectedCommand.Type type) {
        // The timeout comes from the same table entry as the command bytes, so it has the same
        // precondition.
        final UnprotectedCommand command = mUnprotectedCommands.get(type);
        return command.getAppTimeout();
    }

    public static byte[] getCommandGetDeviceInfo() {
        // Returns the unframed payload, without the sequence-number framing that sendData adds.
        return HexUtils.stringToBytes(COMMAND_GET_DEVICE_INFO);
    }

    public boolean isTransportConnected() {
        return mTransportController.isDeviceConnected();
    }

    public void setNewEOMSupported() {
        mTransportController.setNewEOMSupported();
    }

    public ConnectionMode getConnectionMode() {
        return mTransportController.getConnectionMode();
    }
}
