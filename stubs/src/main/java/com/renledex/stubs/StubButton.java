/*
 * Stand-in for the Button, the Bluetooth LE sleep monitor, which can't be had here. It lives on
 * Robolectric's Bluetooth shadows: it advertises its name to the LE scans in progress, serves the
 * GATT layout that ButtonHelper looks up, takes the request frames written to it and answers each
 * from its own state. It writes its frames itself from the protocol's layout, without DataPacket,
 * so that a fault in the codec shows.
 */
package com.renledex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Answers the app as a Button would, over Robolectric's Bluetooth shadows. The constructor hooks
 * connectGatt, so each connection runs onConnect, which offers the two services and places Link in
 * front of the app's callback. Each write to the write characteristic goes through Link into
 * received, which gathers pieces until a trailer ends a frame whose CRC32 matches. answer then
 * reads that frame, updates or reads the public fields and replies through send. send, like the
 * push methods, hands 20-byte pieces straight to the callback saved at connect, so pushes and
 * dropLink need a connection first.
 */
public class StubButton {

    static final UUID WRITE_SERVICE = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_CHARACTERISTIC = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Frame layout: head (version, type, count, index, sequence, model), message type, payload, CRC32, trailer. */
    static final int HEAD_SIZE = 7;
    static final byte[] TRAILER = {0x24, 0x5F, 0x40, 0x2D};
    static final int MAX_NOTIFY = 20;
    static final short MODEL = 10;
    static final byte POST = 1;
    static final byte REQUEST = 2;
    static final byte RESPONSE = 3;
    static final byte OK = 0;
    static final byte ERR_TYPE = 1;
    static final byte ERR_PARAM = 2;
    static final byte ERR_NODATA = 4;

    /** One recorded night: a record a time step, each with two features and a status flag. */
    public static class Session {
        public final int startTime;
        public final int timeStep;
        public final int stopMode;
        public final int[] feature1;
        public final int[] feature2;
        public final int[] statusFlag;

        public Session(int startTime, int timeStep, int stopMode, int[] feature1, int[] feature2, int[] statusFlag) {
            this.startTime = startTime;
            this.timeStep = timeStep;
            this.stopMode = stopMode;
            this.feature1 = feature1;
            this.feature2 = feature2;
            this.statusFlag = statusFlag;
        }
    }

    public final String address;
    public final String name;

    /** What the device reports, as its user sets it. */
    public String deviceId;
    public int versionCode = 100;
    public int battery = 100;
    public int sleepFlag;
    public int wakeFlag;
    public int collectStatus = 1;
    public int collectStartTime;
    public int collectCount;
    public final List<Session> sessions = new ArrayList<>();

    /** What the device was sent and keeps. */
    public int userId;
    public int clock;
    public int timezone;
    /** start hour, start minute, minutes, week mask */
    public int[] sleepConfig;
    /** on, offset, hour, minute, week mask */
    public int[] alarm;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private byte postSequence;
    private int upgradeVersion;
    private int upgradeCrc;
    private byte[] firmware;
    private final BitSet firmwareReceived = new BitSet();

    /** A Button at this address; its name is the 12 characters it advertises. */
    public StubButton(Context context, String address, String name, String deviceId) {
        this.address = address;
        this.name = name;
        this.deviceId = deviceId;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public void addSession(int startTime, int timeStep, int stopMode, int[] feature1, int[] feature2, int[] statusFlag) {
        sessions.add(new Session(startTime, timeStep, stopMode, feature1, feature2, statusFlag));
    }

    /** Advertises to each LE scan in progress, with the name in a manufacturer-specific field. */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[31];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = (byte) 0xFF;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, record);
        }
    }

    /** Pushes a sleep and wake status, as the device does when they change. */
    public synchronized void pushSleepStatus(int sleep, int wake) {
        sleepFlag = sleep;
        wakeFlag = wake;
        send(POST, postSequence++, (byte) 0x41, new byte[]{OK, (byte) sleep, (byte) wake});
    }

    /** Pushes the low-power notice. */
    public synchronized void pushLowPower() {
        send(POST, postSequence++, (byte) 0x40, new byte[]{OK, (byte) battery});
    }

    /** Drops the link, as a device out of range does. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService writeService = new BluetoothGattService(WRITE_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeService.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService notifyService = new BluetoothGattService(NOTIFY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        notifyService.addCharacteristic(notifyCharacteristic);
        shadow.addDiscoverableService(writeService);
        shadow.addDiscoverableService(notifyService);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        synchronized (this) {
            gatt = newGatt;
            notify = notifyCharacteristic;
            app = shadow.getGattCallback();
            incoming.reset();
        }
        shadow.setGattCallback(new Link(app));
        // connectGatt has to return before the link comes up
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** Sits between the GATT and the app's callback, to take the bytes written to the device. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (WRITE_CHARACTERISTIC.equals(characteristic.getUuid())) {
                received(characteristic.getValue());
            }
        }
    }

    /** Puts the written pieces back together; a frame ends with the trailer. */
    private synchronized void received(byte[] piece) {
        incoming.write(piece, 0, piece.length);
        byte[] frame = incoming.toByteArray();
        int length = frame.length;
        if (length < HEAD_SIZE + 1 + 8
                || !Arrays.equals(Arrays.copyOfRange(frame, length - 4, length), TRAILER)) {
            return;
        }
        incoming.reset();
        CRC32 crc = new CRC32();
        crc.update(frame, 0, length - 8);
        if ((int) crc.getValue() == ByteBuffer.wrap(frame).getInt(length - 8)) {
            answer(ByteBuffer.wrap(frame, 0, length - 8));
        }
    }

    private void answer(ByteBuffer in) {
        in.get();
        byte type = in.get();
        in.get();
        in.get();
        byte sequence = in.get();
        in.getShort();
        byte message = in.get();
        if (type != REQUEST) {
            return;
        }
        ByteBuffer out = ByteBuffer.allocate(1024);
        switch (message) {
            case 0x20:
                in.get();
                userId = in.getInt();
                out.put(OK).put((byte) 1);
                break;
            case 0x10:
                clock = in.getInt();
                timezone = in.getInt();
                out.put(OK);
                break;
            case 0x21:
                in.get();
                sleepConfig = new int[]{in.get(), in.get(), in.getShort() & 0xffff, in.get()};
                out.put(OK).put((byte) 1);
                break;
            case 0x22:
                in.get();
                alarm = new int[]{in.get(), in.get(), in.get(), in.get(), in.get()};
                out.put(OK);
                break;
            case 0x30:
                collectStatus = in.get();
                out.put(OK);
                break;
            case 0x11:
                out.put(OK).put(padded(name, 14)).put(padded(deviceId, 14)).putShort(MODEL)
                        .putShort((short) versionCode).putShort((short) 0).putInt(0).putShort((short) 0)
                        .putShort((short) 0);
                break;
            case 0x12:
                out.put(OK).putShort((short) versionCode);
                break;
            case 0x40:
                out.put(OK).put((byte) battery);
                break;
            case 0x41:
                out.put(OK).put((byte) sleepFlag).put((byte) wakeFlag);
                break;
            case 0x42:
                out.put(OK).put((byte) collectStatus).putInt(collectStartTime).putShort((short) collectCount);
                break;
            case 0x50:
                summaries(in.getInt(), in.getInt(), out);
                break;
            case 0x51:
                details(in.getInt(), in.getShort() & 0xffff, in.get() & 0xff, out);
                break;
            case 0x52:
                upgradeVersion = in.getShort();
                firmware = new byte[in.getInt()];
                in.getInt();
                upgradeCrc = in.getInt();
                firmwareReceived.clear();
                out.put(OK);
                break;
            case 0x53:
                firmwareChunk(in.getInt(), in.getShort() & 0xffff, in, out);
                break;
            default:
                out.put(ERR_TYPE);
                break;
        }
        out.flip();
        byte[] body = new byte[out.remaining()];
        out.get(body);
        send(RESPONSE, sequence, message, body);
    }

    private void summaries(int from, int to, ByteBuffer out) {
        List<Session> found = new ArrayList<>();
        for (Session session : sessions) {
            if (session.startTime >= from && session.startTime <= to) {
                found.add(session);
            }
        }
        out.put(OK).put((byte) found.size());
        for (Session session : found) {
            out.putInt(session.startTime).put((byte) session.timeStep)
                    .putShort((short) session.feature1.length).put((byte) session.stopMode);
        }
    }

    private void details(int startTime, int offset, int count, ByteBuffer out) {
        for (Session session : sessions) {
            if (session.startTime == startTime) {
                int from = Math.min(offset, session.feature1.length);
                int to = Math.min(offset + count, session.feature1.length);
                out.put(OK).put((byte) (to - from));
                for (int i = from; i < to; i++) {
                    out.putShort((short) session.feature1[i]).putShort((short) session.feature2[i])
                            .put((byte) session.statusFlag[i]);
                }
                return;
            }
        }
        out.put(ERR_NODATA);
    }

    /** Takes one chunk; once every byte is in and their CRC32 is the announced one, runs the new version. */
    private void firmwareChunk(int start, int count, ByteBuffer in, ByteBuffer out) {
        if (firmware == null || start < 0 || start + count > firmware.length) {
            out.put(ERR_PARAM);
            return;
        }
        in.get(firmware, start, count);
        firmwareReceived.set(start, start + count);
        if (firmwareReceived.cardinality() == firmware.length) {
            CRC32 crc = new CRC32();
            crc.update(firmware);
            if ((int) crc.getValue() == upgradeCrc) {
                versionCode = upgradeVersion;
            }
        }
        out.put(OK);
    }

    /** Writes a whole frame and notifies it in pieces of 20 bytes or fewer. */
    private synchronized void send(byte type, byte sequence, byte message, byte[] body) {
        ByteBuffer frame = ByteBuffer.allocate(HEAD_SIZE + 1 + body.length + 8);
        frame.put((byte) 0).put(type).put((byte) 1).put((byte) 0).put(sequence).putShort(MODEL);
        frame.put(message).put(body);
        CRC32 crc = new CRC32();
        crc.update(frame.array(), 0, frame.position());
        frame.putInt((int) crc.getValue()).put(TRAILER);
        byte[] bytes = frame.array();
        for (int offset = 0; offset < bytes.length; offset += MAX_NOTIFY) {
            byte[] piece = Arrays.copyOfRange(bytes, offset, Math.min(offset + MAX_NOTIFY, bytes.length));
            notify.setValue(piece);
            app.onCharacteristicChanged(gatt, notify, piece);
        }
    }

    private static byte[] padded(String text, int size) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), size);
    }
}
