/*
 * Unit checks for the PIN+ wire layer, with no reader attached: CRC16, building and parsing
 * message frames, command builders, GMX byte encoding, reassembly of chunked input, and the
 * transport state machine. Each test calls the library's static helpers or constructors directly
 * and compares against fixed bytes, so a change in any encoding breaks one of these assertions.
 * The chunk tests feed the same list to two cache managers, so its size counts messages across
 * both.
 */
package com.fenvevo.readerlib.pinplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvevo.readerlib.pinplus.manchester.negotiation.ManchesterUtil;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.pinplus.model.PinPlusDeviceInfo;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;
import com.fenvevo.readerlib.pinplus.util.BtSmartGmxEncodeUtil;
import com.fenvevo.readerlib.pinplus.util.ChunkUtil;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.CRC16;
import com.fenvevo.readerlib.utils.HexUtils;
import com.fenvevo.readerlib.utils.tlv.Parser;
import com.fenvevo.readerlib.utils.tlv.TlvObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FramingAndCodingTest {

    @Test
    public void crc16IsCcittFalse() {
        // The ASCII digits 1 to 9 are the usual CRC check input, and 0x29B1 is the CCITT-FALSE
        // check value; the byte-array forms are expected high byte first, and the inverted form
        // low byte first.
        CRC16 crc = new CRC16();
        byte[] check = "123456789".getBytes();
        crc.update(check, 0, check.length);
        assertEquals(0x29B1, crc.getValue());
        assertArrayEquals(new byte[] {0x29, (byte) 0xB1}, crc.toByteArray());
        assertArrayEquals(new byte[] {(byte) 0xB1, 0x29}, crc.toInvertedByteArray());
    }

    @Test
    public void framedCommandParsesBackAndABrokenOneIsRejected() {
        // The echo command is built as hex, turned into bytes and framed with sequence number 42,
        // which the parsed message must report back.
        byte[] framed = Utils.getFramedCommand(HexUtils.stringToBytes(PinPlusAdapter.createEchoCommand(new byte[] {7, 8}, 2)), 42);
        BaseMessage message = new BaseMessage(framed, true);
        assertEquals(42, message.getSequenceNumber());
        assertEquals(0x01, message.getModuleId());
        assertEquals(0xFE, message.getCommandId());
        // The payload starts with the module and command ids, then the value 2 given to
        // createEchoCommand as two bytes (0, 2), then the echoed data 7, 8.
        assertArrayEquals(new byte[] {1, (byte) 0xFE, 0, 2, 7, 8}, message.getPayload());
        // removeFrame is expected to drop exactly one leading and three trailing bytes of the
        // frame.
        assertArrayEquals(java.util.Arrays.copyOfRange(framed, 1, framed.length - 3), Utils.removeFrame(framed));

        // A single flipped bit inside the frame must make the constructor throw, as must the
        // too-short four-byte input that follows.
        framed[5] ^= 1;
        assertThrows(PinPlusParseErrorException.class, () -> new BaseMessage(framed, true));
        assertThrows(PinPlusParseErrorException.class, () -> new BaseMessage(new byte[] {2, 0, 9, 1}, true));

        // Unlike the framed inputs above, these raw hex messages are parsed with the flag false;
        // the ACK differs from the NACK only in its last two bytes.
        BaseMessage nack = new BaseMessage(HexUtils.stringToBytes("0004FF8001FFF8"), false);
        assertTrue(nack.isNack());
        assertFalse(nack.isAck());
        assertTrue(new BaseMessage(HexUtils.stringToBytes("0004FF80010000"), false).isAck());

        // Protected: the length counts only the payload after the random server number (5A).
        BaseMessage secured = new BaseMessage(Utils.getFramedCommand(HexUtils.stringToBytes("8003FF5A11223301020304"), 9), true);
        assertTrue(secured.isProtectedMessage());
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33}, secured.getPayload());
    }

    @Test
    public void deviceInfoIsABornDeviceOnlyWhenItsLinkModuleStateIsZero() {
        // Both responses carry the same module and command; only the second has the three extra
        // trailing bytes, ending in zero, that make it a born device.
        assertFalse(new PinPlusDeviceInfo(new ReaderResponse(Utils.getFramedCommand(HexUtils.stringToBytes("0004FF01010000"), 1))).isBornDevice());
        assertTrue(new PinPlusDeviceInfo(new ReaderResponse(Utils.getFramedCommand(HexUtils.stringToBytes("0007FF01010000CB0100"), 1))).isBornDevice());
    }

    @Test
    public void loadFileAndSetComParametersCommandsCarryTheirFields() {
        assertEquals("0009FF020901000401020304", PinPlusAdapter.createLoadFileCommand(new byte[] {1, 2, 3, 4}, "01"));
        // Bytes 5 up to 19 of the set-com-parameters command must parse as TLV whose first tag is
        // 0xE1.
        List<TlvObj> tlv = Parser.parse(java.util.Arrays.copyOfRange(ManchesterUtil.createSetComParametersCommand(30, 2205000), 5, 19));
        assertEquals(0xE1, tlv.get(0).getTagAsInteger());
    }

    @Test
    public void gmxEncodingRoundTripsAndChunksReassemble() {
        byte[] data = {0x00, 0x0A, 0x0E, 0x41, 0x08};
        byte[] encoded = BtSmartGmxEncodeUtil.encode(data, false);
        // The encoding is pinned byte for byte; decode must give back the original five bytes.
        assertArrayEquals(new byte[] {0x0C, 0x0E, (byte) 0xFA, 0x0E, (byte) 0xFE, 0x41, 0x0E, (byte) 0xF8, 0x0E, 0x0E}, encoded);
        assertArrayEquals(data, BtSmartGmxEncodeUtil.decode(encoded));
        // With the flag true the encoded message must end in 0x0F at the same index where the
        // plain encoding ends.
        assertEquals(0x0F, BtSmartGmxEncodeUtil.encode(data, true)[encoded.length - 1]);

        List<byte[]> messages = new ArrayList<>();
        GmxInputCacheManager gmx = new GmxInputCacheManager(messages::add);
        // The ten encoded bytes arrive as four chunks of at most three; the manager must emit one
        // message only once the last chunk is in.
        for (byte[] chunk : ChunkUtil.chunk(encoded, 3)) {
            gmx.addChunk(chunk);
        }
        assertEquals(1, messages.size());
        assertArrayEquals(encoded, messages.get(0));

        byte[] framed = Utils.getFramedCommand(HexUtils.stringToBytes("0004FF80010000"), 3);
        AirInputCacheManager air = new AirInputCacheManager(messages::add);
        byte[] two = Utils.concatByteArrays(framed, framed);
        // Each frame is 11 or 12 bytes, since two of them make five chunks of at most five bytes,
        // so one chunk always straddles the boundary between the two frames.
        List<byte[]> chunks = ChunkUtil.chunk(two, 5);
        assertEquals(5, chunks.size());
        for (byte[] chunk : chunks) {
            air.addChunk(chunk);
        }
        // One message came from the GMX manager and two from the AIR manager, and the last must
        // equal the second frame.
        assertEquals(3, messages.size());
        assertArrayEquals(framed, messages.get(2));
    }

    @Test
    public void transportStateAllowsOnlyItsTransitions() throws Exception {
        // The state must first leave NOT_READY through resetCommunicationErrorCounters and
        // transportReady before send is allowed.
        TransportState state = TransportState.NOT_READY.resetCommunicationErrorCounters().transportReady();
        assertEquals(TransportState.WAIT_FOR_ACK, state.send());
        assertEquals(TransportState.WAIT_FOR_RESPONSE, TransportState.WAIT_FOR_ACK.ackReceived());
        assertEquals(TransportState.IDLE, TransportState.WAIT_FOR_RESPONSE.responseReceived());
        assertEquals(TransportState.IDLE, TransportState.IDLE.nackReceived());
        // A response timeout while IDLE ends in CommunicationFailedException, whereas calls not
        // allowed in a state throw IllegalStateException.
        assertThrows(CommunicationFailedException.class, () -> TransportState.IDLE.responseTimeout());
        assertThrows(IllegalStateException.class, () -> TransportState.IDLE.transportReady());
        assertThrows(IllegalStateException.class, () -> TransportState.STOPPED.send());
    }
}
