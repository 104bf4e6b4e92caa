/*
 * Runs as a Robolectric test and prints each step to standard output. One queue carries both the
 * BleDevice found by the scan and every callback answer, without its method. Each call is
 * therefore awaited before the next, so that await() takes the answer of the call just made. An
 * answer that never comes shows up as null after ten seconds.
 */
package com.renledex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renledex.buttonsdk.bluetooth.ButtonHelper;
import com.renledex.buttonsdk.bluetooth.SleepData;
import com.renledex.buttonsdk.domain.BleDevice;
import com.renledex.buttonsdk.interfs.BleScanListener;
import com.renledex.buttonsdk.interfs.ResultCallback;
import com.renledex.stubs.StubButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Finds a Button, connects, logs in, sets its clock, reads it, and analyses its nights, as an app
 * does through ButtonHelper. Robolectric is the Android host, and the Button is the stand-in of
 * stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonExample {

    /**
     * Start of the first session in epoch seconds; the other nights follow 86400 seconds apart.
     */
    private static final int FIRST_NIGHT = 1797288000; // 2026-12-14 22:40 UTC

    /**
     * Holds results alone, not their methods; the scan listener also puts the found device here.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final ResultCallback callback = (method, result) -> results.add(result);

    /**
     * Gives null if nothing arrives within ten seconds.
     */
    private Object await() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws InterruptedException {
        // The host's part: the application, Bluetooth on and LE supported, a Button in range
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        StubButton button = new StubButton(app, "C4:7C:8D:6A:10:01", "bt2026000117", "B2026000117");
        button.versionCode = 112;
        button.battery = 83;
        for (int night = 0; night < 3; night++) {
            // Night n lasts 420 + 30n minutes (420, 450 and 480), and its offset, latency and
            // get-up minutes grow with n.
            int minutes = 420 + 30 * night, offset = 5 + night, latency = 12 + 3 * night, getup = 8 + night;
            int[] feature1 = new int[minutes], feature2 = new int[minutes], status = new int[minutes];
            for (int i = 0; i < minutes; i++) {
                // i * 37 % 200 groups as (i * 37) % 200, which keeps readings after the offset in
                // 600..799.
                feature1[i] = i < offset ? 0 : 600 + i * 37 % 200;
                feature2[i] = i * 13 % 50;
                // The flag is 1 while falling asleep and after getting up, and 0 in between.
                status[i] = i < latency || i >= minutes - getup ? 1 : 0;
            }
            // 60-second steps, one session per day.
            button.addSession(FIRST_NIGHT + night * 86400, 60, 0, feature1, feature2, status);
        }

        // The app's part
        ButtonHelper helper = ButtonHelper.getInstance(app);
        System.out.println("Bluetooth LE: " + helper.isSupportBle() + ", on: " + helper.isBluetoothOpen());
        helper.scanBleDevice(new BleScanListener() {
            @Override
            public void onBleScanStart() {
                System.out.println("Scanning...");
            }

            @Override
            public void onBleScan(BleDevice device) {
                System.out.println("Found " + device);
                results.add(device);
            }

            @Override
            public void onBleScanFinish() {
                System.out.println("Scan finished");
            }
        });
        // The advertisement reaches onBleScan, which queues the device for the await below;
        // stopScan then ends the scan.
        button.advertise();
        BleDevice found = (BleDevice) await();
        helper.stopScan();

        helper.connDevice(found, callback);
        // Idling runs the work queued on the main looper, so the connect answer can arrive.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Connected: " + await());
        helper.loginDevice(1001, callback);
        System.out.println("Logged in: " + await());
        helper.syncTimeByThread(callback);
        System.out.println("Clock set: " + await());
        helper.getDeviceVersion(callback);
        System.out.println("Version: " + await());
        helper.getDevicePower(callback);
        System.out.println("Battery: " + await());
        helper.getDeviceId(callback);
        System.out.println("Device id: " + await());

        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Formatting in UTC prints the same times on any host.
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        // From one day before the first night to three days after it, which takes in all three
        // sessions.
        helper.querySleepData(FIRST_NIGHT - 86400, FIRST_NIGHT + 3 * 86400, callback);
        @SuppressWarnings("unchecked")
        List<SleepData> nights = (List<SleepData>) await();
        for (SleepData night : nights) {
            System.out.println(night.summary);
            System.out.println("  slept " + night.analysis.duration + " minutes from "
                    + time.format(new Date(night.analysis.starttime * 1000L)) + " UTC; " + night.analysis);
        }
        // Disconnects before the count is printed.
        helper.disconnect();
        System.out.println("Nights analysed: " + nights.size());
    }
}
