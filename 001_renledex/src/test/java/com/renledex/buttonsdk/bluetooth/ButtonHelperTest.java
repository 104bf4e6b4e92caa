/*
 * Drives each public call of ButtonHelper under Robolectric against a StubButton that advertises,
 * accepts links and keeps what it is sent in fields the tests read back. Asynchronous calls answer
 * through one shared ResultCallback that queues method and result pairs. result() takes these
 * pairs in arrival order, so a test must read every answer before the next call or the method
 * check fails. Work queued on the paused main looper runs only when a test idles it, which is why
 * connect() idles before reading its answer. setUp resets the singleton so each test starts with a
 * fresh helper and a fresh button.
 */
package com.renledex.buttonsdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renledex.buttonsdk.domain.BleDevice;
import com.renledex.buttonsdk.domain.Detail;
import com.renledex.buttonsdk.domain.SleepStatus;
import com.renledex.buttonsdk.domain.Summary;
import com.renledex.buttonsdk.interfs.BleScanListener;
import com.renledex.buttonsdk.interfs.Method;
import com.renledex.buttonsdk.interfs.ResultCallback;
import com.renledex.buttonsdk.interfs.UpgradeCallback;
import com.renledex.stubs.StubButton;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job of ButtonHelper, run as an app runs it, against the stand-in Button. */
@RunWith(RobolectricTestRunner.class)
public class ButtonHelperTest {

    /**
     * Address of the StubButton built in setUp; connect() and linksClosed look up the same remote
     * device by it.
     */
    private static final String ADDRESS = "C4:7C:8D:6A:10:01";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the callback below and drained by result(); a blocking queue lets result() wait up
     * to ten seconds for an answer.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final ResultCallback callback = (method, result) -> results.add(new Object[]{method, result});
    private Application app;
    private BluetoothAdapter adapter;
    private StubButton button;
    private ButtonHelper helper;

    @Before
    public void setUp() throws Exception {
        // With LE support declared and the adapter enabled, isSupportBle and isBluetoothOpen are
        // true unless a test turns them off.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // ButtonHelper is a singleton: each test gets one on its own application
        Field instance = ButtonHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Because the static field was just cleared, getInstance builds a helper bound to this
        // test's application rather than reusing one from an earlier test.
        helper = ButtonHelper.getInstance(app);
        // Its name and device id come back through scan and getDeviceId answers;
        // versionIdAndBattery expects B0123456789.
        button = new StubButton(app, ADDRESS, "bt0123456789", "B0123456789");
    }

    /**
     * Waits up to ten seconds for the next answer and fails if none comes or if it belongs to
     * another method, so answers are consumed strictly in order.
     */
    private Object result(Method method) throws InterruptedException {
        Object[] answer = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer to " + method, answer);
        assertEquals(method, answer[0]);
        return answer[1];
    }

    private static BleDevice bleDevice(String address) {
        BleDevice device = new BleDevice();
        device.address = address;
        return device;
    }

    /** Whether each link ButtonHelper opened to this address is closed. */
    private boolean linksClosed(String address) {
        // Robolectric keeps each BluetoothGatt opened to the device; the emptiness check stops
        // allMatch from passing trivially when no link was opened.
        List<BluetoothGatt> links = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        assertFalse(links.isEmpty());
        return links.stream().allMatch(link -> shadowOf(link).isClosed());
    }

    /**
     * Runs the tasks waiting on the paused main looper; callbacks posted to the main thread stay
     * queued until then.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() throws InterruptedException {
        helper.connDevice(bleDevice(ADDRESS), callback);
        idle();
        assertEquals(true, result(Method.CONNECT_DEVICE));
    }

    /** Records of a night: feature1 0 for the first offset minutes; flag 0 (asleep) in between. */
    private static int[][] night(int minutes, int offset, int latency, int getup) {
        // Rows are feature1, feature2 and statusFlag. For night(60, 5, 8, 6), feature1 is 0 for
        // minutes 0-4 and then 305..359, and the flag is 1 for minutes 0-7 and 54-59.
        int[][] records = new int[3][minutes];
        for (int i = 0; i < minutes; i++) {
            records[0][i] = i < offset ? 0 : 300 + i;
            records[1][i] = i % 7;
            records[2][i] = i < latency || i >= minutes - getup ? 1 : 0;
        }
        return records;
    }

    private void addNight(int startTime, int[][] records) {
        // Each record is one 60-second step; rows 0 to 2 go in as feature1, feature2 and
        // statusFlag.
        button.addSession(startTime, 60, 0, records[0], records[1], records[2]);
    }

    @Test
    public void bluetoothReadiness() {
        assertTrue(helper.isSupportBle());
        assertTrue(helper.isBluetoothOpen());
        shadowOf(adapter).setEnabled(false);
        assertFalse(helper.isBluetoothOpen());
        // The check follows without idling, so openBluetooth must enable the adapter before it
        // returns.
        helper.openBluetooth();
        assertTrue(helper.isBluetoothOpen());
    }

    @Test
    public void scanReportsButtonsBetweenStartAndFinish() {
        // This button's name is shorter than the main button's. The expected events show that it
        // is not reported, while bt0123456789 is reported as BT-0123456789.
        StubButton shortName = new StubButton(app, "C4:7C:8D:6A:10:02", "bt0123", "B0123");
        List<String> events = new ArrayList<>();
        helper.scanBleDevice(new BleScanListener() {
            @Override
            public void onBleScanStart() {
                events.add("start");
            }

            @Override
            public void onBleScan(BleDevice device) {
                events.add(device.deviceName + "@" + device.address);
            }

            @Override
            public void onBleScanFinish() {
                events.add("finish");
            }
        });
        button.advertise();
        shortName.advertise();
        assertEquals(Arrays.asList("start", "BT-0123456789@" + ADDRESS), events);
        // Six seconds of looper time end the scan on its own: finish arrives as the third event
        // and no LE scan callback stays registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("finish", events.get(2));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectReportsStatesAndDisconnects() throws InterruptedException {
        List<Integer> states = new ArrayList<>();
        helper.addBleStateChangedListener(states::add);
        connect();
        assertEquals(Arrays.asList(ButtonHelper.STATE_CONNECTING, ButtonHelper.STATE_CONNECTED), states);
        // A second connect to the button that is already connected answers true without the looper
        // being idled.
        helper.connDevice(bleDevice(ADDRESS), callback);
        assertEquals(true, result(Method.CONNECT_DEVICE));
        // The state reads DISCONNECTED as soon as disconnect returns.
        helper.disconnect();
        assertEquals(ButtonHelper.STATE_DISCONNECTED, helper.getConnectState());
    }

    @Test
    public void connectToTheFirstButtonFound() throws InterruptedException {
        // With no device given, the helper scans and connects to the first button that advertises.
        helper.connDevice(callback);
        button.advertise();
        idle();
        assertEquals(true, result(Method.CONNECT_DEVICE));
        assertEquals(ButtonHelper.STATE_CONNECTED, helper.getConnectState());
    }

    @Test
    public void connectFailsWithBluetoothOffOrNoButtonFound() throws InterruptedException {
        helper.connDevice(callback);
        // No button advertises within six seconds, so the scan-and-connect answers false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(false, result(Method.CONNECT_DEVICE));

        shadowOf(adapter).setEnabled(false);
        // With the adapter off, the attempt fails without any looper time passing and the state
        // stays DISCONNECTED.
        helper.connDevice(bleDevice(ADDRESS), callback);
        assertEquals(false, result(Method.CONNECT_DEVICE));
        assertEquals(ButtonHelper.STATE_DISCONNECTED, helper.getConnectState());
    }

    @Test
    public void connectTimeoutClosesTheLinkForTheNextTry() throws InterruptedException {
        List<Integer> states = new ArrayList<>();
        helper.addBleStateChangedListener(states::add);
        // nothing answers at this address
        helper.connDevice(bleDevice("C4:7C:8D:6A:10:09"), callback);
        // Twelve seconds of looper time let the attempt to the silent address time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(false, result(Method.CONNECT_DEVICE));
        assertEquals(Arrays.asList(ButtonHelper.STATE_CONNECTING, ButtonHelper.STATE_DISCONNECTED), states);
        // The timed-out link is closed, and connect() right after it shows that a new attempt
        // still succeeds.
        assertTrue(linksClosed("C4:7C:8D:6A:10:09"));
        connect();
    }

    @Test
    public void droppedLinkIsReported() throws InterruptedException {
        connect();
        List<Integer> states = new ArrayList<>();
        helper.addBleStateChangedListener(states::add);
        // Dropping the link from the button side reports DISCONNECTED at once and closes the
        // helper's link.
        button.dropLink();
        assertEquals(Arrays.asList(ButtonHelper.STATE_DISCONNECTED), states);
        assertTrue(linksClosed(ADDRESS));
        // After the drop, calls fail at once and power answers -1.
        helper.getDevicePower(callback);
        assertEquals(-1, result(Method.GET_DEVICE_POWER));
    }

    @Test
    public void loginSendsTheUserIdAndRefusesZero() throws InterruptedException {
        connect();
        // A user id of 0 is refused; 1001 is accepted and ends up in button.userId.
        helper.loginDevice(0, callback);
        assertEquals(false, result(Method.LOGIN));
        helper.loginDevice(1001, callback);
        assertEquals(true, result(Method.LOGIN));
        assertEquals(1001, button.userId);
    }

    @Test
    public void syncTimeSetsTheDeviceClock() throws InterruptedException {
        connect();
        // Seconds since the epoch, the unit of button.clock; the two-second tolerance covers the
        // time between reading now and the write.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(helper.syncTime());
        assertTrue(Math.abs(button.clock - now) <= 2);
        // Clearing the clock first shows that the threaded variant writes it again, not that the
        // earlier value stayed.
        button.clock = 0;
        helper.syncTimeByThread(callback);
        assertEquals(true, result(Method.SYNC_TIME));
        assertTrue(button.clock >= now);
    }

    @Test
    public void versionIdAndBattery() throws InterruptedException {
        // versionCode 203 comes back as the string 2.03, the code read in hundredths.
        button.versionCode = 203;
        button.battery = 76;
        connect();
        helper.getDeviceVersion(callback);
        assertEquals("2.03", result(Method.GET_DEVICE_VERSION));
        helper.getDeviceId(callback);
        assertEquals("B0123456789", result(Method.GET_DEVICE_ID));
        helper.getDevicePower(callback);
        assertEquals(76, result(Method.GET_DEVICE_POWER));
    }

    @Test
    public void collectStatusAndStop() throws InterruptedException {
        connect();
        helper.getDeviceStatus(callback);
        // A new StubButton reports status 1; stopCollect sets its collectStatus to 0, and the
        // status then reads 0.
        assertEquals(1, result(Method.GET_DEVICE_STATUS));
        helper.stopCollect(callback);
        assertEquals(true, result(Method.STOP_COLLECT));
        assertEquals(0, button.collectStatus);
        helper.getDeviceStatus(callback);
        assertEquals(0, result(Method.GET_DEVICE_STATUS));
    }

    @Test
    public void sleepStatusQueriedAndPushed() throws InterruptedException {
        // sleepFlag 1 on the button gives a SleepStatus with sleepFlag 1 and wakeFlag 0.
        button.sleepFlag = 1;
        connect();
        helper.querySleepStatus(callback);
        SleepStatus status = (SleepStatus) result(Method.QUERY_SLEEP_STATUS);
        assertEquals(1, status.sleepFlag);
        assertEquals(0, status.wakeFlag);

        List<String> pushed = new ArrayList<>();
        helper.addSleepStatusListener(s -> pushed.add(s.sleepFlag + "," + s.wakeFlag));
        // The pushed status reaches the listener without idling, as sleepFlag 0 and wakeFlag 1.
        button.pushSleepStatus(0, 1);
        assertEquals(Arrays.asList("0,1"), pushed);

        // A low-power push becomes a broadcast with ACTION_LOW_POWER; only the latest broadcast is
        // checked.
        button.pushLowPower();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(ButtonHelper.ACTION_LOW_POWER, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void schedulesReachTheDevice() throws InterruptedException {
        connect();
        // One flag per day. The first five set give the mask 0x1F, that is bits 0 to 4 for indexes
        // 0 to 4.
        boolean[] weekdays = {true, true, true, true, true, false, false};
        // starts 1.5 hours early and runs 1.5 hours longer: 21:00 for 22:30 to 07:00 + 90 minutes
        helper.setAutoStart((byte) 22, (byte) 30, (byte) 7, (byte) 0, weekdays, callback);
        assertEquals(true, result(Method.SET_AUTO_START));
        // The 600 is the 510 minutes from 22:30 to 07:00 plus the 90 extra; the last value is the
        // weekday mask.
        assertArrayEquals(new int[]{21, 0, 600, 0x1F}, button.sleepConfig);

        helper.setAlarmTime((byte) 1, (byte) 0, (byte) 10, (byte) 7, (byte) 15, (byte) 0x60, callback);
        assertEquals(true, result(Method.SET_ALARM_TIME));
        // button.alarm holds the first, third, fourth, fifth and sixth arguments; the second, 0,
        // does not appear in it.
        assertArrayEquals(new int[]{1, 10, 7, 15, 0x60}, button.alarm);
    }

    @Test
    public void historySummaryAndDetailInPagesOf100() throws InterruptedException {
        // The 250 records of this night need pages of 100, 100 and 50. Its 3 zero minutes do not
        // move the start time that the summary reports.
        int[][] longNight = night(250, 3, 20, 10);
        addNight(1_700_000_000, longNight);
        addNight(1_700_090_000, night(30, 0, 5, 5));
        addNight(1_800_000_000, night(30, 0, 5, 5));
        connect();

        // The end bound is inclusive: the session starting exactly at 1_700_090_000 is returned
        // and the one at 1_800_000_000 is not.
        List<Summary> summaries = helper.queryHistorySummary(1_699_000_000, 1_700_090_000);
        assertEquals(2, summaries.size());
        assertEquals(1_700_000_000, summaries.get(0).startTime);
        assertEquals(250, summaries.get(0).recordCount);
        assertEquals(60, summaries.get(0).timeStep);

        // The blocking call joins the pages back into arrays equal to the stored records.
        Detail detail = helper.queryHistoryDetail(summaries.get(0));
        assertArrayEquals(longNight[0], detail.feature1);
        assertArrayEquals(longNight[1], detail.feature2);
        assertArrayEquals(longNight[2], detail.statusFlag);

        // The callback variants answer with the same types, a List of Summary and a Detail.
        helper.queryHistorySummary(1_750_000_000, 1_900_000_000, callback);
        @SuppressWarnings("unchecked")
        List<Summary> later = (List<Summary>) result(Method.QUERY_HISTORY_SUMMARY);
        assertEquals(1_800_000_000, later.get(0).startTime);
        helper.queryHistoryDetail(later.get(0), callback);
        assertEquals(30, ((Detail) result(Method.QUERY_HISTORY_DETAIL)).feature1.length);
    }

    @Test
    public void detailOfASessionTheDeviceLacksIsEmpty() throws InterruptedException {
        connect();
        // The button has no session at this start time; recordCount alone sets the lengths of the
        // arrays.
        Summary missing = new Summary();
        missing.startTime = 1_700_000_000;
        missing.recordCount = 3;
        Detail detail = helper.queryHistoryDetail(missing);
        // The answer is arrays of three zeros, not null or a failure.
        assertArrayEquals(new int[3], detail.feature1);
        assertArrayEquals(new int[3], detail.statusFlag);
    }

    @Test
    public void sleepDataIsAnalysedNightByNight() throws InterruptedException {
        int[][] records = night(60, 5, 8, 6);
        addNight(1_700_000_000, records);
        connect();
        // The range 0 to Integer.MAX_VALUE takes in every session; each night comes back as one
        // SleepData.
        helper.querySleepData(0, Integer.MAX_VALUE, callback);
        @SuppressWarnings("unchecked")
        List<SleepData> nights = (List<SleepData>) result(Method.QUERY_DATA);
        assertEquals(1, nights.size());
        SleepData data = nights.get(0);
        assertArrayEquals(records[0], data.detail.feature1);
        // 60 minutes less 8 to fall asleep and 6 after getting up leaves 46.
        assertEquals(60 - 6 - 8, data.analysis.duration);
        // Five zero minutes move the start 300 seconds on, and the summary carries this moved
        // start as well.
        assertEquals(1_700_000_000 + 5 * 60, data.analysis.starttime);
        assertEquals(data.analysis.starttime, data.summary.startTime);
    }

    @Test
    public void firmwareUpgradeAnnouncesTheVersionInHundredths() throws Exception {
        // The CRC32 of these bytes goes to the helper as a signed int, next to the file that holds
        // them.
        byte[] firmware = new byte[1300];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 31);
        }
        File file = folder.newFile("button.bin");
        Files.write(file.toPath(), firmware);
        CRC32 crc = new CRC32();
        crc.update(firmware);
        List<Integer> progress = new ArrayList<>();
        UpgradeCallback upgrade = new UpgradeCallback() {
            @Override
            public void onUpgrade(int percent) {
                progress.add(percent);
            }

            @Override
            public void onResult(Method method, Object result) {
                results.add(new Object[]{method, result});
            }
        };
        connect();

        // Returns true once the image is written, and the button then reports 1.05, the float read
        // in hundredths.
        assertTrue(helper.upgradeFirmware(1.05f, (int) crc.getValue(), 0, file, upgrade));
        // 39 and 78 equal 512 and 1024 of the 1300 bytes as whole percentages rounded down, and
        // the last step reports 100.
        assertEquals(Arrays.asList(39, 78, 100), progress);
        helper.getDeviceVersion(callback);
        assertEquals("1.05", result(Method.GET_DEVICE_VERSION));

        // The threaded variant answers through onResult, which feeds the same results queue as the
        // plain callback.
        helper.upgradeFirmwareByThread(1.17f, (int) crc.getValue(), 0, file, upgrade);
        assertEquals(true, result(Method.UPGRADE_FIRMWARE));
        helper.getDeviceVersion(callback);
        assertEquals("1.17", result(Method.GET_DEVICE_VERSION));
    }

    @Test
    public void callsWhileNotConnectedFailAtOnce() throws InterruptedException {
        // Never connected, so each call answers at once with its failure value: null, false or a
        // sleepFlag of -1. Nothing reaches the button, whose userId stays 0.
        helper.getDeviceVersion(callback);
        assertNull(result(Method.GET_DEVICE_VERSION));
        helper.loginDevice(1001, callback);
        assertEquals(false, result(Method.LOGIN));
        helper.querySleepStatus(callback);
        assertEquals(-1, ((SleepStatus) result(Method.QUERY_SLEEP_STATUS)).sleepFlag);
        assertFalse(helper.syncTime());
        assertNull(helper.getDeviceId());
        assertNull(helper.queryHistorySummary(0, Integer.MAX_VALUE));
        assertEquals(0, button.userId);
    }
}
