/*
 * Encodes and decodes the framed binary messages exchanged with a Bluetooth device. Each frame is
 * a 7-byte head, a one-byte body type, a type-specific payload, a CRC32 of everything before it
 * and four fixed trailer bytes, all big-endian. DataPacket owns one ByteBuffer: to send, assign
 * msg a PacketBody and call fill, which writes head, body, CRC and trailer and sets the limit at
 * the frame end. To receive, check verifies the CRC, and parse reads PacketHead, then PacketBody,
 * which picks a payload class from the head's packet type and the body's message type. Payload
 * classes extend BasePacket, whose parseBuffer and fillBuffer do nothing, so a class that
 * overrides only one side reads or writes no bytes on the other.
 */
package com.renledex.buttonsdk.bluetooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

public class DataPacket {

    public static class UpgradeStatus {
        public static final int OK = 0x10;
        public static final int RECV_TIMEOUT = 0x11;
        public static final int RECV_FAIL = 0x12;

        public static final int SEND_FAIL = 0x20;

        public static final int FRAME_SIZE = 0x200;
    }

    /**
     * Values of the head's type byte. PacketBody.parseBuffer decodes only FA_ACK, FA_POST and
     * FA_RESPONSE and returns null for any other value, FA_REQUEST included.
     */
    public static class PacketType {
        public static final byte FA_ACK = 0x0;
        public static final byte FA_POST = 0x1;
        public static final byte FA_REQUEST = 0x2;
        public static final byte FA_RESPONSE = 0x3;
    }

    /**
     * Values of the body's type byte. Only the codes listed in PacketBody.parseBuffer's switch get
     * a dedicated payload class; any other code in a response or post, such as the time sync or
     * heartbeat codes, is read as a one-byte MsgResultCodeResp.
     */
    public static class PacketMsgType {
        public static final byte MAT_SDCCP_MSG_HEARTBEAT = 0x00; //心跳包

        public static final byte MAT_SDCCP_MSG_TIME_SYNC = 0x10; //时间同步
        public static final byte MAT_SDCCP_MSG_DEVICE_INFO = 0x11; //设备信息
        public static final byte MAT_SDCCP_MSG_DEVICE_VER = 0x12; //设备软件版本

        public static final byte MAT_SDCCP_MSG_USER_CFG = 0x20; //用户ID(独立配置)
        public static final byte MAT_SDCCP_MSG_SLEEP_CFG = 0x21; //睡眠监测时间(独立配置)
        public static final byte MAT_SDCCP_MSG_SET_ALARM_CFG = 0x22; //设置闹钟

        public static final byte MAT_SDCCP_MSG_COLLECT_STATUS_CHANGE = 0x30;

        public static final byte MAT_SDCCP_MSG_BATTARY_QUERY = 0x40; //电量查询
        public static final byte MAT_SDCCP_MSG_SLEEPSTATE_QUERY = 0x41; //查询睡眠状态
        public static final byte MAT_SDCCP_MSG_COLLECTSTATE_QUERY = 0x42; //查询工作状态

        public static final byte MAT_SDCCP_MSG_HISTORY_SUMM_DATA = 0x50;
        public static final byte MAT_SDCCP_MSG_HISTORY_DETAIL_DATA = 0x51;

        public static final byte MAT_SDCCP_MSG_UPDATE_SUMM_DATA = 0x52;
        public static final byte MAT_SDCCP_MSG_UPDATE_DETAIL_DATA = 0x53;
    }

    /**
     * Fixed 7-byte frame head: five single bytes, then a big-endian short model code, so SIZE
     * equals 5 + 2.
     */
    public static class PacketHead {
        public static final int SIZE = 7;
        public static final byte VER = 0x00;
        /**
         * Process-wide counter shared by every head and handed out by getSenquence; it belongs to
         * no single instance.
         */
        private static byte mSenquence = 0;
        public byte version;
        public byte type;
        public byte btCount;
        public byte btIndex;
        public byte senquence;
        public short usModel;

        public PacketHead() {
        }

        public PacketHead(byte btType, byte btSeq) {
            init(btType, btSeq);
        }

        /**
         * Returns the current value and then increments it; synchronized, so concurrent callers
         * get distinct values within one cycle. Being a byte, it wraps: after returning 127 the
         * next call returns -128, so sequence numbers repeat every 256 calls.
         */
        public static synchronized byte getSenquence() {
            return mSenquence++;
        }

        /**
         * A single frame: count 1, index 0.
         */
        public void init(byte btType, byte btSeq) {
            // The model is fixed to MD_MODEL_BLE_B100 (10); a caller of init cannot choose
            // another.
            this.version = VER;
            this.type = btType;
            btCount = 1;
            btIndex = 0;
            this.senquence = btSeq;
            this.usModel = ModelType.MD_MODEL_BLE_B100;
        }

        public ByteBuffer parseBuffer(ByteBuffer buf) {
            // Absolute rewind: the head is always read from offset 0, wherever the buffer was, and
            // position is left at 7 for PacketBody.
            buf.position(0);
            version = buf.get();
            type = buf.get();
            btCount = buf.get();
            btIndex = buf.get();
            senquence = buf.get();
            usModel = buf.getShort();

            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.position(0);

            // Writes the constant VER rather than the version field, so a version read by
            // parseBuffer is not echoed back.
            buf.put(VER);
            buf.put(type);
            buf.put(btCount);
            buf.put(btIndex);
            buf.put(senquence);
            buf.putShort(usModel);

            return buf;
        }
    }

    /**
     * Payload base. Both methods return buf untouched and neither read nor write bytes; a subclass
     * inherits this for whichever direction it does not override.
     */
    public static class BasePacket {
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            return buf;
        }

        public ByteBuffer fillBuffer(ByteBuffer buf) {
            return buf;
        }
    }

    public static class PacketBody {
        public byte type;
        public BasePacket content;

        public PacketBody() {
        }

        public PacketBody(byte type, BasePacket content) {
            this.type = type;
            this.content = content;
        }

        /**
         * Reads from the current position, which must be just past the head (offset 7). Returns
         * null when the head type is not ack, post or response. It also returns null when the
         * payload parse throws, for example a BufferUnderflowException on a short frame; in that
         * case content holds a partly filled object. DataPacket.parse turns this null into false.
         */
        public ByteBuffer parseBuffer(PacketHead head, ByteBuffer buf) {
            type = buf.get();
            // An ack's payload is always a single result byte, whatever message type the body
            // names.
            if (head.type == PacketType.FA_ACK) {
                content = new MsgResultCodeResp();
            } else if (head.type == PacketType.FA_RESPONSE || head.type == PacketType.FA_POST) {
                switch (type) {
                    case PacketMsgType.MAT_SDCCP_MSG_DEVICE_INFO:
                        content = new DeviceInfoResp();
                        break;
                    case PacketMsgType.MAT_SDCCP_MSG_DEVICE_VER:
                        content = new VerInfoResp();
                        break;
                    case PacketMsgType.MAT_SDCCP_MSG_USER_CFG:
                        content = new UserCfgResp();
                        break;
                    case PacketMsgType.MAT_SDCCP_MSG_SLEEP_CFG:
                        content = new SleepCfgResp();
                        break;

                    case PacketMsgType.MAT_SDCCP_MSG_BATTARY_QUERY:
                        content = new PowerResp();
                        break;
                    case PacketMsgType.MAT_SDCCP_MSG_SLEEPSTATE_QUERY:
                        content = new SleepStatusResp();
                        break;
                    case PacketMsgType.MAT_SDCCP_MSG_COLLECTSTATE_QUERY:
                        content = new CollectStatusResp();
                        break;

                    case PacketMsgType.MAT_SDCCP_MSG_HISTORY_SUMM_DATA:
                        content = new HistorySummaryResp();
                        break;
                    case PacketMsgType.MAT_SDCCP_MSG_HISTORY_DETAIL_DATA:
                        content = new HistoryDetailResp();
                        break;
                    // Unlisted message types fall back to reading one result byte, and the rest of
                    // their payload stays unread in the buffer.
                    default:
                        content = new MsgResultCodeResp();
                        break;
                }
            } else {
                return null;
            }

            try {
                content.parseBuffer(buf);
            } catch (Exception e) {
                return null;
            }

            return buf;
        }

        /**
         * Writes relative to the current position, so the head must already be written. content
         * must be non-null. A payload class without a fillBuffer override adds no bytes. The head
         * argument is not used.
         */
        public ByteBuffer fillBuffer(PacketHead head, ByteBuffer buf) {
            buf.put(type);
            content.fillBuffer(buf);

            return buf;
        }
    }

    /**
     * Payload of exactly one result byte, used for acks and for unrecognised message types.
     */
    public static class MsgResultCodeResp extends BasePacket {
        public byte retCode;

        @Override
        public String toString() {
            return "retCode:" + retCode;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            retCode = buf.get();
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(retCode);

            return buf;
        }
    }

    public static class ParamType {
        public static final byte MAT_SDCCP_PARAM_COLLECT_STOP = 0x00;
        public static final byte MAT_SDCCP_PARAM_COLLECT_START = 0x01;
    }

    /**
     * Reads a result byte, and only when it is 0 a 42-byte DeviceInfo; otherwise xDeviceInfo stays
     * null. It has no fillBuffer of its own, so filling writes nothing for it.
     */
    public static class DeviceInfoResp extends BasePacket {
        public byte retCode;
        public DeviceInfo xDeviceInfo;

        @Override
        public String toString() {
            return "DeviceInfoResp [retCode=" + retCode + ", xDeviceInfo=" + xDeviceInfo + "]";
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            retCode = buf.get();
            if (retCode == 0) {
                xDeviceInfo = new DeviceInfo();
                xDeviceInfo.parseBuffer(buf);
            }
            return buf;
        }
    }

    public static class DeviceInfo extends BasePacket {
        /**
         * parseBuffer reads exactly 14 bytes into each array, while fillBuffer writes whatever
         * length the arrays have. Arrays passed to the constructor should therefore also be 14
         * long to keep the 42-byte layout.
         */
        public byte[] xDeviceName = new byte[14];
        public byte[] xDeviceId = new byte[14];
        public short usModel;
        public short usVerCode;
        public short usFactoryVerCode;
        public int ulFactoryTime;
        public short usFactoryID;
        public short usCoopId;

        @Override
        public String toString() {
            // Decodes with the platform default charset, and any padding bytes in the 14-byte
            // arrays stay in the text.
            return "name:" + new String(xDeviceName) + ",id:" + new String(xDeviceId);
        }

        public DeviceInfo() {
        }

        public DeviceInfo(byte[] xDeviceName, byte[] xDeviceId,
                          short usModel, short usVerCode, short usFactoryVerCode,
                          int ulFactoryTime, short usFactoryID, short usCoopId) {
            this.xDeviceName = xDeviceName;
            this.xDeviceId = xDeviceId;
            this.usModel = usModel;
            this.usVerCode = usVerCode;
            this.usFactoryVerCode = usFactoryVerCode;
            this.ulFactoryTime = ulFactoryTime;
            this.usFactoryID = usFactoryID;
            this.usCoopId = usCoopId;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            // Layout: 14 name + 14 id + 2 model + 2 version + 2 factory version + 4 time + 2
            // factory id + 2 coop id = 42 bytes, read in exactly this order.
            buf.get(xDeviceName);
            buf.get(xDeviceId);
            usModel = buf.getShort();
            usVerCode = buf.getShort();
            usFactoryVerCode = buf.getShort();
            ulFactoryTime = buf.getInt();
            usFactoryID = buf.getShort();
            usCoopId = buf.getShort();

            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(xDeviceName);
            buf.put(xDeviceId);
            buf.putShort(usModel);
            buf.putShort(usVerCode);
            buf.putShort(usFactoryVerCode);
            buf.putInt(ulFactoryTime);
            buf.putShort(usFactoryID);
            buf.putShort(usCoopId);

            return buf;
        }
    }

    /**
     * A result byte, followed by a two-byte version only when the result is MAT_SDCCP_ERR_CODE_OK.
     */
    public static class VerInfoResp extends BasePacket {
        public byte btRspCode;
        public short usVerCode;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            btRspCode = buf.get();
            if (btRspCode == ErrType.MAT_SDCCP_ERR_CODE_OK) {
                usVerCode = buf.getShort();
            }
            return buf;
        }
    }

    /**
     * A result byte; when it is 0, a mode byte follows, and only mode 0 carries the 5-byte
     * SleepCfg. For any other mode xCfg stays null.
     */
    public static class SleepCfgResp extends BasePacket {
        public byte btRspCode;
        public byte btCfgMode;
        public SleepCfg xCfg;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            btRspCode = buf.get();
            if (btRspCode == 0) {
                btCfgMode = buf.get();
                if (btCfgMode == 0) {
                    xCfg = new SleepCfg();
                    xCfg.parseBuffer(buf);
                }
            }
            return buf;
        }
    }

    /**
     * Seven flags packed into one byte, bMON in bit 0 through bSUN in bit 6; bit 7 is ignored. For
     * example, 0x41 parses to bMON and bSUN set, toString gives "1,0,0,0,0,0,1" and getByte
     * returns 0x41 again. 0xC1 also comes back as 0x41.
     */
    public static class WeekBase {
        public boolean bMON;
        public boolean bTUE;
        public boolean bWED;
        public boolean bTHU;
        public boolean bFRI;
        public boolean bSTA;
        public boolean bSUN;

        /**
         * Sets every flag from its bit and returns this, so a new WeekBase can be parsed in one
         * expression.
         */
        public WeekBase parse(byte btWeek) {
            bMON = (btWeek & 0x01) != 0;
            bTUE = (btWeek & 0x02) != 0;
            bWED = (btWeek & 0x04) != 0;
            bTHU = (btWeek & 0x08) != 0;
            bFRI = (btWeek & 0x10) != 0;
            bSTA = (btWeek & 0x20) != 0;
            bSUN = (btWeek & 0x40) != 0;

            return this;
        }

        /**
         * Starts from zero and ORs in each set flag, so the result never has bit 7 set.
         */
        public byte getByte() {
            byte btVal = 0x00;

            btVal |= bMON ? 0x01 : 0;
            btVal |= bTUE ? 0x02 : 0;
            btVal |= bWED ? 0x04 : 0;
            btVal |= bTHU ? 0x08 : 0;
            btVal |= bFRI ? 0x10 : 0;
            btVal |= bSTA ? 0x20 : 0;
            btVal |= bSUN ? 0x40 : 0;

            return btVal;
        }

        @Override
        public String toString() {
            // Flags in bit order, bMON first and bSUN last, as comma-separated 1s and 0s.
            return (bMON ? "1" : "0") + "," +
                    (bTUE ? "1" : "0") + "," +
                    (bWED ? "1" : "0") + "," +
                    (bTHU ? "1" : "0") + "," +
                    (bFRI ? "1" : "0") + "," +
                    (bSTA ? "1" : "0") + "," +
                    (bSUN ? "1" : "0");
        }
    }

    /**
     * Five bytes on the wire: hour, minute, a big-endian short count, then the packed week byte.
     * fillBuffer needs xWeek to be non-null.
     */
    public static class SleepCfg extends BasePacket {
        public byte btHour;
        public byte btMin;
        public short usCount;
        public WeekBase xWeek;

        public SleepCfg() {
        }

        public SleepCfg(byte btHour, byte btMin, short usCount,
                        WeekBase xWeek) {
            this.btHour = btHour;
            this.btMin = btMin;
            this.usCount = usCount;
            this.xWeek = xWeek;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            btHour = buf.get();
            btMin = buf.get();
            usCount = buf.getShort();
            xWeek = new WeekBase();
            xWeek.parse(buf.get());
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(btHour);
            buf.put(btMin);
            buf.putShort(usCount);
            buf.put(xWeek.getByte());

            return buf;
        }
    }

    /**
     * Request payload: the mode byte, 1 by default, followed by the 5-byte SleepCfg, 6 bytes in
     * all. xCfg must be set before filling. There is no parseBuffer override, so reading one
     * consumes nothing.
     */
    public static class SetSleepCfgRequ extends BasePacket {
        public byte btCfgMode = 1; //01_action
        public SleepCfg xCfg;

        public SetSleepCfgRequ() {
        }

        public SetSleepCfgRequ(SleepCfg xCfg) {
            this.xCfg = xCfg;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(btCfgMode);
            xCfg.fillBuffer(buf);
            return buf;
        }
    }

    /**
     * A result byte; when it is 0, a mode byte follows, and only mode 0 carries the four-byte user
     * id. Otherwise ulUserId keeps its previous value, which is 0 for a fresh object.
     */
    public static class UserCfgResp extends BasePacket {
        public byte btRspCode;
        public byte btCfgMode;
        public int ulUserId;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            btRspCode = buf.get();
            if (btRspCode == 0) {
                btCfgMode = buf.get();
                if (btCfgMode == 0) {
                    ulUserId = buf.getInt();
                }
            }
            return buf;
        }
    }

    /**
     * Request payload of five bytes: the mode byte, 1 by default, then the user id as a big-endian
     * int.
     */
    public static class SetUserCfgRequ extends BasePacket {
        public byte btCfgMode = 1;
        public int ulUserId;

        public SetUserCfgRequ() {
        }

        public SetUserCfgRequ(int ulUserId) {
            this.ulUserId = ulUserId;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(btCfgMode);
            buf.putInt(ulUserId);
            return buf;
        }
    }


    /**
     * A single status byte in both directions. The field is package-private, so it can only be set
     * from this package.
     */
    static public class CollectStatusRequ extends BasePacket {
        public static final int SIZE = 1;
        byte status;    // whether Start Stop

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            status = buf.get();
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(status);
            return buf;
        }
    }

    /**
     * Two big-endian ints, matching SIZE of 8.
     */
    public static class HistorySummaryRequ extends BasePacket {
        public static final int SIZE = 4 + 4;
        public int startTime;
        public int endTime;

        public HistorySummaryRequ() {
        }

        public HistorySummaryRequ(int startTime, int endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            startTime = buf.getInt();
            endTime = buf.getInt();
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(startTime);
            buf.putInt(endTime);
            return buf;
        }
    }

    /**
     * A big-endian int, short and byte, matching SIZE of 7.
     */
    public static class HistoryDetailRequ extends BasePacket {
        public static final int SIZE = 4 + 2 + 1;
        public int startTime;
        public short offset;
        public byte count;

        public HistoryDetailRequ() {
        }

        public HistoryDetailRequ(int startTime, short offset, byte count) {
            this.startTime = startTime;
            this.offset = offset;
            this.count = count;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            startTime = buf.getInt();
            offset = buf.getShort();
            count = buf.get();
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(startTime);
            buf.putShort(offset);
            buf.put(count);
            return buf;
        }
    }

    /**
     * fillBuffer writes six bytes starting with the mode byte, while parseBuffer reads only the
     * five that follow it, beginning at validate. xWeek must be non-null before filling.
     */
    protected static class SetAlarmCfgRequ extends BasePacket {
        public byte btCfgMode = 1;
        public byte validate;
        public byte offset;
        public byte hour;
        public byte min;
        public WeekBase xWeek;

        public SetAlarmCfgRequ() {
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            validate = buf.get();
            offset = buf.get();
            hour = buf.get();
            min = buf.get();
            xWeek = new WeekBase();
            xWeek.parse(buf.get());
            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.put(btCfgMode);
            buf.put(validate);
            buf.put(offset);
            buf.put(hour);
            buf.put(min);
            buf.put(xWeek.getByte());
            return buf;
        }
    }

    /**
     * Eight bytes per record: int start time, byte step, short record count, byte stop mode.
     */
    public static class HistorySummary extends BasePacket {
        public int startTime;
        public byte timeStep;
        public short recordCount;
        public byte stopMode;

        @Override
        public String toString() {
            return "MilkyHistorySummary [startTime=" + startTime
                    + ", timeStep=" + timeStep + ", recordCount="
                    + recordCount + ", stopMode=" + stopMode + "]";
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            startTime = buf.getInt();
            timeStep = buf.get();
            recordCount = buf.getShort();
            stopMode = buf.get();

            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(startTime);
            buf.put(timeStep);
            buf.putShort(recordCount);
            buf.put(stopMode);

            return buf;
        }
    }

    public static class HistorySummaryResp extends BasePacket {
        public byte retCode;
        public short count;
        public BasePacket[] responseMsg;

        @Override
        public String toString() {
            return "MilkyHistoryQueryRsp [retCode=" + retCode + ", count="
                    + count + ", responseMsg=" + Arrays.toString(responseMsg) + "]";
        }

        /**
         * A result byte; when it is 0, an unsigned count byte follows, then that many 8-byte
         * summaries. A nonzero result leaves count and responseMsg as they were.
         */
        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            retCode = buf.get();
            if (retCode == 0) {
                // Masking keeps the count in 0..255. A byte 0xC8 gives 200, not -56, so 200 × 8 =
                // 1600 payload bytes must follow or the read throws.
                count = (short) (buf.get() & 0xff);
                if (count > 0) {
                    // When the array already exists, its length decides how many records are read,
                    // not the count just received, and null slots are skipped. PacketBody always
                    // creates a fresh object, so decoding through it takes this first branch.
                    if (responseMsg == null) {
                        responseMsg = new HistorySummary[count];
                        for (int i = 0; i < responseMsg.length; i++) {
                            responseMsg[i] = new HistorySummary();
                            responseMsg[i].parseBuffer(buf);
                        }
                    } else {
                        for (int i = 0; i < responseMsg.length; i++) {
                            if (responseMsg[i] != null) {
                                responseMsg[i].parseBuffer(buf);
                            }
                        }
                    }
                } else {
                    // A count of zero clears any array left from an earlier parse.
                    responseMsg = null;
                }
            }

            return buf;
        }
    }

    /**
     * Five bytes per record: two big-endian chars, read as unsigned 16-bit values, then a status
     * byte.
     */
    public static class HistoryDetail extends BasePacket {
        public char feature1;
        public char feature2;
        public byte statusFlag;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            feature1 = buf.getChar();
            feature2 = buf.getChar();
            statusFlag = buf.get();

            return super.parseBuffer(buf);
        }

    }

    public static class HistoryDetailResp extends BasePacket {
        public byte retCode;
        public short count;
        public BasePacket[] responseMsg;
        public ByteBuffer buffer;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            // Keeps a reference to the caller's buffer, not a copy, so its position and contents
            // follow any later reads and writes on that buffer.
            this.buffer = buf;
            retCode = buf.get();
            if (retCode == 0) {
                // Same scheme as HistorySummaryResp, with an unsigned count of 0..255 but 5-byte
                // records, so a count of 200 needs 1000 more bytes.
                count = (short) (buf.get() & 0xff);
                if (count > 0) {
                    if (responseMsg == null) {
                        responseMsg = new HistoryDetail[count];
                        for (int i = 0; i < responseMsg.length; i++) {
                            responseMsg[i] = new HistoryDetail();
                            responseMsg[i].parseBuffer(buf);
                        }
                    } else {
                        for (int i = 0; i < responseMsg.length; i++) {
                            if (responseMsg[i] != null) {
                                responseMsg[i].parseBuffer(buf);
                            }
                        }
                    }
                } else {
                    responseMsg = null;
                }
            }
            return buf;
        }

    }

    /**
     * Fourteen bytes: short version, then int length and two int CRC values, in that order, which
     * is also the constructor's argument order.
     */
    public static class UpgradeSummary extends BasePacket {
        public int length;
        public int desCrc32;
        public int binCrc32;
        public short usVerCode;

        public UpgradeSummary() {

        }

        public UpgradeSummary(short usVerCode, int length, int desCrc32, int binCrc32) {
            this.length = length;
            this.desCrc32 = desCrc32;
            this.binCrc32 = binCrc32;
            this.usVerCode = usVerCode;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {
            usVerCode = buf.getShort();
            length = buf.getInt();
            desCrc32 = buf.getInt();
            binCrc32 = buf.getInt();

            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putShort(usVerCode);
            buf.putInt(length);
            buf.putInt(desCrc32);
            buf.putInt(binCrc32);

            return buf;
        }
    }

    /**
     * Chunk payload: int start index, unsigned short length, then that many content bytes.
     */
    public static class UpgradeDetail extends BasePacket {
        public int startIndex;
        public short count;
        public byte content[];

        public UpgradeDetail() {

        }

        public UpgradeDetail(int startIndex, short count, byte[] content) {
            this.startIndex = startIndex;
            this.count = count;
            this.content = content;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {

            startIndex = buf.getInt();
            count = buf.getShort();

            // count is an unsigned 16-bit length
            content = new byte[count & 0xffff];
            buf.get(content);

            return buf;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            // With no content, nothing is written, not even the index and count. Otherwise count
            // is written as given and the whole array follows, so count must equal content.length
            // for parseBuffer on the other side to read the right number of bytes.
            if (content != null) {
                buf.putInt(startIndex);
                buf.putShort(count);
                buf.put(content);
            }

            return buf;
        }
    }

    /**
     * Thirteen bytes: int timestamp, int timezone, one special byte, int special offset. It is
     * write-only, since parseBuffer is inherited.
     */
    static public class SyncTimeRequ extends BasePacket {
        public int ulTimestamp;
        public int nTimezone;
        public byte btSpecial;
        public int nSpecialOfs;

        public SyncTimeRequ() {
        }

        public SyncTimeRequ(int ulTimestamp, int nTimezone,
                            byte btSpecial, int nSpecialOfs) {
            this.ulTimestamp = ulTimestamp;
            this.nTimezone = nTimezone;
            this.btSpecial = btSpecial;
            this.nSpecialOfs = nSpecialOfs;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buf) {
            buf.putInt(ulTimestamp);
            buf.putInt(nTimezone);
            buf.put(btSpecial);
            buf.putInt(nSpecialOfs);
            return buf;
        }
    }

    /**
     * A result byte, followed by one status byte only when the result is 0.
     */
    static public class PowerResp extends BasePacket {
        public byte retCode;
        public byte status;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {

            retCode = buf.get();
            if (retCode == 0) {
                status = buf.get();
            }
            return buf;
        }
    }

    /**
     * A result byte; when it is 0, two more bytes follow, sleep status then wakeup status.
     */
    static public class SleepStatusResp extends BasePacket {
        public byte retCode;
        public byte sleepStatus;
        public byte wakeupStatus;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {

            retCode = buf.get();
            if (retCode == 0) {
                sleepStatus = buf.get();
                wakeupStatus = buf.get();
            }

            return buf;
        }

        @Override
        public String toString() {
            return "retCode:" + retCode + ",sleepStatus:" + sleepStatus + ",wakeupStatus:" + wakeupStatus;
        }
    }

    static public class CollectStatusResp extends BasePacket {
        public byte retCode;
        public byte status;
        public int startTime;
        public int countTime;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buf) {

            // Eight bytes when the result is 0: result, status, int start time, short count time.
            // Otherwise only the result byte is read.
            retCode = buf.get();
            if (retCode == 0) {
                status = buf.get();
                startTime = buf.getInt();
                // Read as unsigned: 0xFFFF becomes 65535 instead of -1, which the int field can
                // hold.
                countTime = buf.getShort() & 0xffff;
            }
            return buf;
        }
    }

    /**
     * Result codes. The payload classes that compare against a literal 0 are testing for
     * MAT_SDCCP_ERR_CODE_OK.
     */
    public static class ErrType {
        public static final byte MAT_SDCCP_ERR_CODE_OK = 0;
        public static final byte MAT_SDCCP_ERR_TYPE = 1;
        public static final byte MAT_SDCCP_ERR_PARAM = 2;
        public static final byte MAT_SDCCP_ERR_NOTLOGIN = 3;
        public static final byte MAT_SDCCP_ERR_NODATA = 4;
        public static final byte MAT_SDCCP_ERR_MODEL = 5;
        public static final byte MAT_SDCCP_ERR_UPDATE_CHECK = 6;
        public static final byte MAT_SDCCP_ERR_DEV_INFO = 7;

        public static final byte MAT_SDCCP_ERR_UNKNOWN = -1;
    }

    /**
     * Model codes for the head. PacketHead.init always stamps MD_MODEL_BLE_B100.
     */
    public static class ModelType {
        public static final short MD_MODEL_BLE_RESTON = 1;
        public static final short MD_MODEL_NOX = 2;
        public static final short MD_MODEL_BLE_SP = 3;
        public static final short MD_MODEL_WIFI_RESTON = 4;
        public static final short MD_MODEL_BLE_MAT_ONE = 5;
        public static final short MD_MODEL_WIFI_MAT_ONE = 6;
        public static final short MD_MODEL_BLE_MAT_TWO = 7;
        public static final short MD_MODEL_WIFI_MAT_TWO = 8;

        public static final short MD_MODEL_BLE_RESTON2 = 9;
        public static final short MD_MODEL_BLE_B100 = 10;
    }

    public static final byte MAX_WRITE_SIZE = 20;
    /**
     * parseBuffer sets head and msg when receiving. When sending, the caller assigns msg, and fill
     * builds a new head.
     */
    public PacketHead head;
    public PacketBody msg;
    /**
     * On receive, the CRC stored in the frame as read by parseBuffer; after fill, the CRC that was
     * written.
     */
    public int crc32;
    /**
     * Backing store for both directions. It is heap-allocated, so the array() calls in fill and
     * check have an array to use.
     */
    public ByteBuffer buffer;


    /**
     * Big-endian, so every multi-byte field, the CRC included, is written and read high byte
     * first.
     */
    public DataPacket() {
        buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * n must hold the whole frame, head through trailer; a smaller buffer makes fill throw
     * BufferOverflowException.
     */
    public DataPacket(int n) {
        buffer = ByteBuffer.allocate(n);
        buffer.order(ByteOrder.BIG_ENDIAN);
    }

    public boolean check() {

        return check(buffer);
    }


    /**
     * Assumes the frame starts at array index 0 and ends at data.limit() with a 4-byte CRC and a
     * 4-byte trailer. The CRC32 of bytes [0, limit-8) is compared with the int at limit-8; for a
     * 21-byte frame, it hashes bytes 0..12 and reads bytes 13..16. A limit below 8 gives a
     * negative length, and the update call throws. A null buffer returns false.
     */
    public boolean check(ByteBuffer data) {
        if (data != null) {
            CRC32 crc32obj = new CRC32();
            crc32obj.update(data.array(), 0, data.limit() - 8);
            // The CRC32 value arrives as a long and is cut to its low 32 bits, so it compares with
            // the signed int read from the frame.
            int crc = (int) crc32obj.getValue();
            if (crc == data.getInt(data.limit() - 8)) {
                return true;
            }

        }
        return false;
    }


    /**
     * Decodes only and does not verify the CRC, so call check as well. Returns false for null or
     * when the body cannot be decoded.
     */
    public boolean parse(ByteBuffer data) {
        if (data != null) {

            return parseBuffer(data) != null;
        }

        return false;
    }


    /**
     * A fresh head and body are made each time, so no state survives from an earlier parse, and
     * payload classes start with null arrays.
     */
    public ByteBuffer parseBuffer(ByteBuffer buf) {

        head = new PacketHead();

        msg = new PacketBody();


        // Rewinds to offset 0 itself, so the caller's buffer position does not matter; the body is
        // then read from offset 7 onward.
        head.parseBuffer(buf);

        if (msg.parseBuffer(head, buf) == null) {

            return null;
        }


        // Absolute read of the stored CRC at limit-8; it is kept but not compared here.
        crc32 = buf.getInt(buf.limit() - 8);

        return buf;
    }


    /**
     * Builds a complete outgoing frame in buffer; msg and its content must be set beforehand. With
     * a SetUserCfgRequ body, 7 head + 1 body type + 1 mode + 4 user id = 13 bytes. The CRC goes at
     * bytes 13..16 and the trailer at 17..20, so the limit becomes 21, and check() on this buffer
     * hashes exactly bytes 0..12. Always returns true; running out of room throws instead.
     */
    public boolean fill(byte type, byte seq) {

        head = new PacketHead(type, seq);
        // clear resets position and limit, so an earlier frame's limit cannot cut this one short;
        // old bytes beyond the new end are not zeroed.
        buffer.clear();

        fillBuffer(buffer);


        CRC32 crc32obj = new CRC32();
        // Hashes from offset 0 to the current position, which is just after the body, so the CRC
        // covers head and body only.
        crc32obj.update(buffer.array(), 0, buffer.position());
        crc32 = (int) crc32obj.getValue();
        buffer.putInt(crc32);

        byte[] etx = new byte[]{0x24, 0x5F, 0x40, 0x2D};
        // Four fixed trailer bytes after the CRC. check relies on there being exactly four to find
        // the CRC at limit-8.
        buffer.put(etx);
        // The limit marks the frame end, and position stays equal to it, so a reader must rewind
        // or take bytes 0 up to the limit.
        buffer.limit(buffer.position());


        return true;
    }


    /**
     * Starts at offset 0 and writes the head, then the body, relatively; fill calls this before
     * appending the CRC.
     */
    public ByteBuffer fillBuffer(ByteBuffer buf) {

        buf.position(0);
        head.fillBuffer(buf);
        msg.fillBuffer(head, buf);

        return buf;
    }


}
