/*
 * Checks DataPacket framing both ways. fill writes head, message type, content, CRC32 and trailer
 * into buffer, check verifies the CRC, and parse reads the head and then the content. parse
 * chooses the content type from the head type and the message type. response() builds frames by
 * hand from the layout, so parse is also exercised on bytes that fill did not produce. The last
 * test uses counts and 16-bit values past the signed range to show they are read unsigned.
 */
package com.renledex.buttonsdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renledex.buttonsdk.bluetooth.DataPacket.HistoryDetail;
import com.renledex.buttonsdk.bluetooth.DataPacket.HistoryDetailResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.HistorySummary;
import com.renledex.buttonsdk.bluetooth.DataPacket.HistorySummaryResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.MsgResultCodeResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.PacketBody;
import com.renledex.buttonsdk.bluetooth.DataPacket.PacketMsgType;
import com.renledex.buttonsdk.bluetooth.DataPacket.PacketType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;

public class DataPacketTest {

    /** Fills a frame with a one-byte result as its content and gives its bytes. */
    private static DataPacket filled(byte packetType, byte msgType, int retCode, int seq) {
        // A one-byte result code makes the smallest content, so frame lengths stay easy to count.
        MsgResultCodeResp content = new MsgResultCodeResp();
        content.retCode = (byte) retCode;
        DataPacket pack = new DataPacket();
        pack.msg = new PacketBody(msgType, content);
        // fill writes the whole frame into pack.buffer and sets the buffer's limit to the frame
        // length.
        pack.fill(packetType, (byte) seq);
        return pack;
    }

    private static DataPacket parsed(DataPacket filled) {
        // Only the bytes up to the limit form the frame, so the copy stops there.
        byte[] bytes = Arrays.copyOf(filled.buffer.array(), filled.buffer.limit());
        DataPacket pack = new DataPacket();
        assertTrue(pack.parse(ByteBuffer.wrap(bytes)));
        return pack;
    }

    @Test
    public void filledFrameChecksAndParsesBack() {
        DataPacket sent = filled(PacketType.FA_RESPONSE, PacketMsgType.MAT_SDCCP_MSG_TIME_SYNC, 4, 0x85);
        // head 7, type 1, content 1, CRC 4, trailer 4
        assertEquals(17, sent.buffer.limit());
        assertTrue(sent.check());

        DataPacket got = parsed(sent);
        assertEquals(PacketType.FA_RESPONSE, got.head.type);
        assertEquals((byte) 0x85, got.head.senquence);
        // fill writes usModel 10 into the head without being given it.
        assertEquals(10, got.head.usModel);
        assertEquals(PacketMsgType.MAT_SDCCP_MSG_TIME_SYNC, got.msg.type);
        assertEquals(4, ((MsgResultCodeResp) got.msg.content).retCode);
        assertEquals(sent.crc32, got.crc32);

        // Byte 0 lies in the head, byte 8 is the content and byte 10 is inside the CRC. Flipping a
        // bit in any of them makes check fail.
        for (int i : new int[]{0, 8, 10}) {
            byte[] bytes = Arrays.copyOf(sent.buffer.array(), sent.buffer.limit());
            bytes[i] ^= 0x01;
            assertFalse("byte " + i, sent.check(ByteBuffer.wrap(bytes)));
        }

        // filled again, the same packet takes a longer message
        sent.msg = new PacketBody(PacketMsgType.MAT_SDCCP_MSG_USER_CFG, new DataPacket.SetUserCfgRequ(1001));
        sent.fill(PacketType.FA_REQUEST, (byte) 0x86);
        // 21 = 7 + 1 + 5 + 4 + 4, so the user config content takes 5 bytes.
        assertEquals(21, sent.buffer.limit());
        assertTrue(sent.check());
    }

    @Test
    public void bodyIsReadByTheHeadType() {
        // an ACK carries a result code whatever its message type
        DataPacket ack = parsed(filled(PacketType.FA_ACK, PacketMsgType.MAT_SDCCP_MSG_DEVICE_VER, 3, 1));
        // An ACK is read as a result code even though its message type is DEVICE_VER.
        assertEquals(3, ((MsgResultCodeResp) ack.msg.content).retCode);

        // a REQUEST is not read, nor a payload cut short
        DataPacket request = filled(PacketType.FA_REQUEST, PacketMsgType.MAT_SDCCP_MSG_DEVICE_VER, 0, 2);
        assertFalse(new DataPacket().parse(ByteBuffer.wrap(Arrays.copyOf(request.buffer.array(), request.buffer.limit()))));
        // DEVICE_INFO with a one-byte payload is too short, so parse returns false.
        assertFalse(new DataPacket().parse(response(PacketMsgType.MAT_SDCCP_MSG_DEVICE_INFO, new byte[]{0})));

        // An unknown message type, 0x77, in a POST falls back to a result code.
        DataPacket unknown = parsed(filled(PacketType.FA_POST, (byte) 0x77, 6, 3));
        assertEquals(6, ((MsgResultCodeResp) unknown.msg.content).retCode);
    }

    /** A RESPONSE frame, written from the layout: head, message type, payload, CRC32, trailer. */
    private static ByteBuffer response(byte msgType, byte[] payload) {
        // 7 head bytes, 1 message type byte, the payload, then 4 CRC bytes and 4 trailer bytes.
        ByteBuffer frame = ByteBuffer.allocate(7 + 1 + payload.length + 8);
        // The packet type is the second head byte and usModel 10 the closing big-endian short.
        frame.put((byte) 0).put(PacketType.FA_RESPONSE).put((byte) 1).put((byte) 0).put((byte) 9).putShort((short) 10);
        frame.put(msgType).put(payload);
        CRC32 crc = new CRC32();
        // The CRC32 covers everything written so far: head, message type and payload.
        crc.update(frame.array(), 0, frame.position());
        frame.putInt((int) crc.getValue()).put(new byte[]{0x24, 0x5F, 0x40, 0x2D});
        // flip sets the limit to the frame length and the position to 0, ready for check and
        // parse.
        frame.flip();
        return frame;
    }

    @Test
    public void historyCountsAbove127ReadUnsigned() {
        // The payload is a 0 byte, then the count 200 (which as a signed byte would be -56), then
        // 8 bytes per summary.
        ByteBuffer summaries = ByteBuffer.allocate(2 + 200 * 8).put((byte) 0).put((byte) 200);
        for (int i = 0; i < 200; i++) {
            // Each summary is a 4-byte startTime followed by a byte, a short and a byte.
            summaries.putInt(1_700_000_000 + i).put((byte) 60).putShort((short) 480).put((byte) 0);
        }
        DataPacket summaryPack = new DataPacket();
        ByteBuffer frame = response(PacketMsgType.MAT_SDCCP_MSG_HISTORY_SUMM_DATA, summaries.array());
        assertTrue(summaryPack.check(frame));
        summaryPack.parse(frame);
        HistorySummaryResp summary = (HistorySummaryResp) summaryPack.msg.content;
        assertEquals(200, summary.count);
        assertEquals(1_700_000_199, ((HistorySummary) summary.responseMsg[199]).startTime);

        // 130 details of 5 bytes each, two shorts and a byte. 0xFFFF must come back as 65535, not
        // -1.
        ByteBuffer details = ByteBuffer.allocate(2 + 130 * 5).put((byte) 0).put((byte) 130);
        for (int i = 0; i < 130; i++) {
            details.putShort((short) 0xFFFF).putShort((short) i).put((byte) 1);
        }
        DataPacket detailPack = new DataPacket();
        detailPack.parse(response(PacketMsgType.MAT_SDCCP_MSG_HISTORY_DETAIL_DATA, details.array()));
        HistoryDetailResp detail = (HistoryDetailResp) detailPack.msg.content;
        assertEquals(130, detail.responseMsg.length);
        assertEquals(0xFFFF, ((HistoryDetail) detail.responseMsg[129]).feature1);
        assertEquals(129, ((HistoryDetail) detail.responseMsg[129]).feature2);
    }
}
