/*
 * Manages one Bluetooth Low Energy link to a sleep-sensing button device. A single shared instance
 * scans for advertisers whose names pass SleepUtil.checkButton, connects over GATT, locates one
 * write characteristic and one notify characteristic, and then exchanges DataPacket request and
 * response frames with the device. Each device request goes through the synchronized sendPacket,
 * which writes a frame in small chunks and then waits on a shared queue for the reply carrying the
 * same sequence number. Notifications are reassembled byte by byte in the GATT callback. Replies
 * go to that queue, while unsolicited posts become a low-power broadcast or sleep-status listener
 * calls.
 */
package com.renledex.buttonsdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.renledex.buttonsdk.bluetooth.DataPacket.BasePacket;
import com.renledex.buttonsdk.bluetooth.DataPacket.CollectStatusRequ;
import com.renledex.buttonsdk.bluetooth.DataPacket.CollectStatusResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.DeviceInfoResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.HistoryDetail;
import com.renledex.buttonsdk.bluetooth.DataPacket.HistoryDetailRequ;
import com.renledex.buttonsdk.bluetooth.DataPacket.HistoryDetailResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.HistorySummary;
import com.renledex.buttonsdk.bluetooth.DataPacket.HistorySummaryRequ;
import com.renledex.buttonsdk.bluetooth.DataPacket.HistorySummaryResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.MsgResultCodeResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.PacketBody;
import com.renledex.buttonsdk.bluetooth.DataPacket.PacketHead;
import com.renledex.buttonsdk.bluetooth.DataPacket.PacketMsgType;
import com.renledex.buttonsdk.bluetooth.DataPacket.PacketType;
import com.renledex.buttonsdk.bluetooth.DataPacket.ParamType;
import com.renledex.buttonsdk.bluetooth.DataPacket.PowerResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.SetAlarmCfgRequ;
import com.renledex.buttonsdk.bluetooth.DataPacket.SetSleepCfgRequ;
import com.renledex.buttonsdk.bluetooth.DataPacket.SetUserCfgRequ;
import com.renledex.buttonsdk.bluetooth.DataPacket.SleepCfg;
import com.renledex.buttonsdk.bluetooth.DataPacket.SleepCfgResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.SleepStatusResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.UpgradeDetail;
import com.renledex.buttonsdk.bluetooth.DataPacket.UpgradeStatus;
import com.renledex.buttonsdk.bluetooth.DataPacket.UpgradeSummary;
import com.renledex.buttonsdk.bluetooth.DataPacket.UserCfgResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.VerInfoResp;
import com.renledex.buttonsdk.bluetooth.DataPacket.WeekBase;
import com.renledex.buttonsdk.domain.BleDevice;
import com.renledex.buttonsdk.domain.Detail;
import com.renledex.buttonsdk.domain.SleepStatus;
import com.renledex.buttonsdk.domain.Summary;
import com.renledex.buttonsdk.interfs.BleScanListener;
import com.renledex.buttonsdk.interfs.BleStateChangedListener;
import com.renledex.buttonsdk.interfs.Method;
import com.renledex.buttonsdk.interfs.ResultCallback;
import com.renledex.buttonsdk.interfs.SleepStatusListener;
import com.renledex.buttonsdk.interfs.UpgradeCallback;
import com.renledex.buttonsdk.util.SleepUtil;
import com.renledex.xiangshui.jni.AlgorithmUtils;
import com.renledex.xiangshui.jni.sleepdot.SleepDotAlgorithmOut;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Most public calls come in two forms: one starts a new thread and reports through ResultCallback,
 * the other blocks its caller. Nearly every request first checks that mConnectState is
 * STATE_CONNECTED.
 */
public class ButtonHelper {

	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Scan length in milliseconds; after this long, stopScanTask ends the scan and reports
	 * onBleScanFinish.
	 */
	private static final int SCAN_PERIOD = 6000;
	/**
	 * Milliseconds allowed from connectGatt until service discovery succeeds; after that,
	 * connectTimeoutTask drops the link and reports false.
	 */
	private static final int CONNECT_TIMEOUT = 12000;
	/**
	 * Set while an LE scan runs, so a second scan request cannot start another one and stopScan
	 * acts only once.
	 */
	private boolean mScanning;
	private BleScanListener bleScanListener;
	/**
	 * These three values equal BluetoothProfile's disconnected, connecting and connected values,
	 * so onConnectionStateChange can copy newState into mConnectState directly.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	/**
	 * Set in onServicesDiscovered. sendPacket writes nothing while this or mBluetoothGatt is null.
	 */
	private BluetoothGattCharacteristic gcWrite;
	private BluetoothGattCharacteristic gcNotify;
	/**
	 * GATT callbacks compare their gatt argument with this field, so events from a link that was
	 * already closed and set to null are ignored.
	 */
	private BluetoothGatt mBluetoothGatt;
	private int mConnectState = STATE_DISCONNECTED;
	/**
	 * The write characteristic sits in this service and the notify characteristic in
	 * BLE_NOTIFY_SERVER_UUID; both must be found before the link counts as connected.
	 */
	private static final UUID BLE_WRITE_SERVER_UUID = UUID
			.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
	private static final UUID BLE_WRITE_UUID = UUID
			.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
	private static final UUID BLE_NOTIFY_SERVER_UUID = UUID
			.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID BLE_NOTIFY_UUID = UUID
			.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
	/**
	 * Descriptor that receives ENABLE_NOTIFICATION_VALUE in setCharacteristicNotification.
	 */
	private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Broadcast with no extras when the device posts a battery message unprompted.
	 */
	public static final String ACTION_LOW_POWER = "com.renledex.buttonsdk.Device_LowPower";
	/**
	 * Holds parsed replies until sendPacket takes them. With a capacity of 100, offer drops any
	 * reply that arrives while the queue is full.
	 */
	private static final BlockingQueue<DataPacket> receivePacketQueue = new LinkedBlockingQueue<DataPacket>(
			100);

	/**
	 * Copy-on-write lists let the GATT and worker threads iterate while other threads add or
	 * remove listeners.
	 */
	private final CopyOnWriteArrayList<BleStateChangedListener> bleStateListeners = new CopyOnWriteArrayList<BleStateChangedListener>();
	private final CopyOnWriteArrayList<SleepStatusListener> sleepStatusListeners = new CopyOnWriteArrayList<SleepStatusListener>();
	private static ButtonHelper instance;
	private static final byte[] mLock = new byte[0];

	/**
	 * Keeps the application context rather than the caller's, because the singleton outlives any
	 * single caller.
	 */
	private ButtonHelper(Context context) {
		mContext = context.getApplicationContext();
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

	}

	/**
	 * Creates the helper on the first call. Later calls ignore their context argument and return
	 * the same instance.
	 */
	public static ButtonHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (mLock) {
				if (instance == null)
					instance = new ButtonHelper(context);
			}
		}
		return instance;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
	 * that thread needs a looper. The stop-scan and connect-timeout tasks run there.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

		};

	};

	public boolean isSupportBle() {

		return mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public boolean isBluetoothOpen() {
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing when the adapter is already on or the device has no adapter.
	 */
	public void openBluetooth() {
		if (!isBluetoothOpen()) {
			if (mBluetoothAdapter != null)
				mBluetoothAdapter.enable();
		}

	}

	public int getConnectState() {
		return mConnectState;
	}

	/**
	 * Null and an already registered listener are both ignored, so each listener is called once
	 * per change.
	 */
	public void addBleStateChangedListener(BleStateChangedListener listener) {
		if (listener != null && !bleStateListeners.contains(listener)) {
			bleStateListeners.add(listener);
		}

	}

	public void addSleepStatusListener(SleepStatusListener listener) {
		if (listener != null && !sleepStatusListeners.contains(listener)) {
			sleepStatusListeners.add(listener);
		}

	}

	public void removeBleStateChangedListener(BleStateChangedListener listener) {
		bleStateListeners.remove(listener);

	}

	public void removeSleepStatusListener(SleepStatusListener listener) {
		sleepStatusListeners.remove(listener);

	}

	/**
	 * Listeners run on whichever thread raised the change: a caller's thread, the handler thread
	 * or the GATT callback thread.
	 */
	private void onBleStateChanged(int state) {

		for (BleStateChangedListener listener : bleStateListeners) {
			listener.onStateChanged(state);
		}
	}

	private void onSleepStatusChanged(final SleepStatus status) {

		for (SleepStatusListener listener : sleepStatusListeners) {
			listener.onSleepStatusChanged(status);
		}
	}

	private boolean checkConnect() {

		if (getConnectState() == STATE_CONNECTED) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces the listener from any earlier call before scanning. If a scan is already running,
	 * it is not restarted, but its remaining results and its finish go to this new listener.
	 */
	public void scanBleDevice(BleScanListener bleScanListener) {
		this.bleScanListener = bleScanListener;
		scanBleDevice(SCAN_PERIOD);

	}

	/**
	 * With Bluetooth off, the listener gets onBleScanFinish at once and never gets onBleScanStart.
	 */
	private void scanBleDevice(int scanTime) {
		if (isBluetoothOpen()) {
			if (!mScanning) {
				mScanning = true;
				if (bleScanListener != null) {
					bleScanListener.onBleScanStart();
				}
				// The stop is posted before the scan starts, so every scan that starts also ends
				// after scanTime.
				handler.postDelayed(stopScanTask, scanTime);
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}

		} else {
			if (bleScanListener != null) {
				bleScanListener.onBleScanFinish();
			}
			

		}

	}

	
	/**
	 * Serves both the early stop and the timed stop. Removing the pending stopScanTask keeps a
	 * later scan from being cut short by an old timer.
	 */
	public void stopScan() {
		if (mScanning) {
			mScanning = false;
			handler.removeCallbacks(stopScanTask);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			if (bleScanListener != null) {
				bleScanListener.onBleScanFinish();
			}
			
		}

	}

	private final Runnable stopScanTask = new Runnable() {

		@Override
		public void run() {
			stopScan();

		}
	};

	/**
	 * Uses the name from the advertisement record rather than device.getName(); the latter is kept
	 * as modelName. Names shorter than 12 characters are skipped.
	 */
	private final LeScanCallback mLeScanCallback = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			String deviceName = null;
			String advName = SleepUtil
					.getBleDeviceName(255, scanRecord);
			if (advName != null && advName.length() >= 12) {
				// a 12-character name gets a dash after its two-letter prefix
				if (advName.length() == 12) {
					// For example, an advertised name "ab1234567890" becomes "AB-1234567890".
					// Names longer than 12 characters are kept unchanged.
					deviceName = advName.substring(0, 2).toUpperCase() + "-"
							+ advName.substring(2);
				} else {
					deviceName = advName;
				}
				if (SleepUtil.checkButton(deviceName)) {
					if (bleScanListener != null) {
						BleDevice bleDevice = new BleDevice();
						bleDevice.deviceName = deviceName;
						bleDevice.modelName = device.getName();
						bleDevice.address = device.getAddress();
						bleScanListener.onBleScan(bleDevice);

					}
				}
			}

		}
	};

	/**
	 * A null callback is ignored. The callback runs on the calling thread, often a worker thread
	 * or the GATT callback thread.
	 */
	private void callbackResult(Method method, Object obj,
			ResultCallback resultCallback) {

		if (resultCallback != null) {
			resultCallback.onResult(method, obj);

		}

	}

	/**
	 * Callback of the connect in progress. connectTimeoutTask reports failure to it, or
	 * onServicesDiscovered reports success.
	 */
	private ResultCallback connectCB;

	/**
	 * Scans, then connects to the first button that is found. When the scan ends with no match, or
	 * Bluetooth is off, bleDevice is still null and connDevice reports false.
	 */
	public void connDevice(ResultCallback resultCallback) {

		scanBleDevice(new BleScanListener() {
			BleDevice bleDevice = null;

			@Override
			public void onBleScanStart() {

			}

			@Override
			public void onBleScanFinish() {
				connDevice(bleDevice, resultCallback);
			}

			@Override
			public void onBleScan(BleDevice bleDevice) {
				// The device must be stored before stopScan, because stopScan calls
				// onBleScanFinish synchronously, and that call connects using this field.
				this.bleDevice = bleDevice;
				stopScan();

			}
		});

	}

	/**
	 * The result arrives later through the GATT callback or the timeout. A call made while another
	 * connect is in progress returns without ever calling its own callback.
	 */
	public void connDevice(BleDevice bleDevice, ResultCallback resultCallback) {

		if (bleDevice == null || !isBluetoothOpen()) {
			callbackResult(Method.CONNECT_DEVICE, false, resultCallback);
			return;
		}
		if (mConnectState == STATE_CONNECTED) {
			callbackResult(Method.CONNECT_DEVICE, true, resultCallback);
			return;
		}
		if (mConnectState == STATE_CONNECTING) {
			return;
		}

		connectCB = resultCallback;
		mConnectState = STATE_CONNECTING;
		onBleStateChanged(mConnectState);
		// Removing any earlier timeout first means only this attempt's 12-second timer is pending.
		handler.removeCallbacks(connectTimeoutTask);
		handler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bleDevice.address);
		// With autoConnect false, the outcome comes through mGattCallback:
		// onConnectionStateChange, then onServicesDiscovered.
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);

	}

	/**
	 * Sends the user id in up to six attempts, 20 ms apart. Each attempt can wait up to 1000 ms
	 * for a reply, so a failing login takes roughly six seconds before it drops the link and
	 * reports false.
	 */
	public void loginDevice(final int uid, final ResultCallback resultCallback) {
		if (uid <= 0 || !checkConnect()) {
			callbackResult(Method.LOGIN, false, resultCallback);
			return;
		}
		Thread loginThread = new Thread() {

			@Override
			public void run() {
				boolean loginRes = false;
				SetUserCfgRequ userRequ = new DataPacket.SetUserCfgRequ(uid);
				UserCfgResp resp = null;
				for (int i = 0; i < 6; i++) {
					resp = (UserCfgResp) sendPacket(
							PacketType.FA_REQUEST,
							PacketMsgType.MAT_SDCCP_MSG_USER_CFG, userRequ);

					// Only a reply with btRspCode 0 counts. A null reply means the write failed or
					// no matching reply came in time.
					if (resp != null && resp.btRspCode == 0) {
						loginRes = true;
						break;
					}
					SystemClock.sleep(20);

				}
				if (!loginRes) {
					disconnect();
				}
				callbackResult(Method.LOGIN, loginRes, resultCallback);
			}

		};
		loginThread.start();

	}

	/**
	 * Runs on the handler thread when neither a connection nor its service discovery has finished.
	 * It reports whatever state disconnect leaves and false to connectCB.
	 */
	private Runnable connectTimeoutTask = new Runnable() {

		@Override
		public void run() {
			disconnect();
			onBleStateChanged(mConnectState);
			callbackResult(Method.CONNECT_DEVICE, false, connectCB);

		}
	};

	/**
	 * Closes and forgets the link and marks the state as disconnected without notifying listeners;
	 * callers that need listeners to know do so themselves. gcWrite and gcNotify keep their
	 * values, but sendPacket also needs mBluetoothGatt.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}

		mBluetoothGatt.close();
		mBluetoothGatt.disconnect();
		mBluetoothGatt = null;
		mConnectState = STATE_DISCONNECTED;

	}

	/**
	 * Reports -1 when not connected, when no reply arrives, or when retCode is nonzero; otherwise
	 * it reports the device's status byte.
	 */
	public void getDeviceStatus(final ResultCallback resultCallback) {
		if (!checkConnect()) {
			callbackResult(Method.GET_DEVICE_STATUS, -1, resultCallback);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				int deviceStatus = -1;
				CollectStatusResp resp = (CollectStatusResp) sendPacket(
						PacketType.FA_REQUEST,
						PacketMsgType.MAT_SDCCP_MSG_COLLECTSTATE_QUERY, new BasePacket());
				if (resp != null && resp.retCode == 0) {
					deviceStatus = resp.status;
				}
				callbackResult(Method.GET_DEVICE_STATUS, deviceStatus,
						resultCallback);
			}

		}.start();

	}

	/**
	 * Blocks its caller for up to the 1000 ms reply timeout. True only for a reply with retCode 0.
	 */
	private boolean setDeviceStatus(byte status) {
		if (!checkConnect()) {
			return false;
		}
		CollectStatusRequ collectStatusRequ = new DataPacket.CollectStatusRequ();
		collectStatusRequ.status = status;

		MsgResultCodeResp resp = (MsgResultCodeResp) sendPacket(
				PacketType.FA_REQUEST,
				PacketMsgType.MAT_SDCCP_MSG_COLLECT_STATUS_CHANGE, collectStatusRequ);
		if (resp != null && resp.retCode == 0) {
			return true;
		}

		return false;
	}

	public void stopCollect(final ResultCallback resultCallback) {
		if (!checkConnect()) {
			callbackResult(Method.STOP_COLLECT, false, resultCallback);
			return;
		}
		new Thread() {
			public void run() {
				boolean res = setDeviceStatus(ParamType.MAT_SDCCP_PARAM_COLLECT_STOP);
				callbackResult(Method.STOP_COLLECT, res, resultCallback);

			}
		}.start();

	}

	/**
	 * Has no connection check of its own; the blocking overload returns null when not connected,
	 * and that null is what the callback receives.
	 */
	public void queryHistorySummary(final int startTime, final int endTime,
			final ResultCallback resultCallback) {

		new Thread() {
			public void run() {
				final ArrayList<Summary> list = queryHistorySummary(startTime,
						endTime);

				callbackResult(Method.QUERY_HISTORY_SUMMARY, list,
						resultCallback);
			}
		}.start();

	}

	/**
	 * Returns null when not connected or when all five attempts get no reply, and an empty list
	 * when the device replies with no summaries. Attempts are 100 ms apart with no pause after the
	 * last, so a failure takes at most about 5.4 seconds.
	 */
	public ArrayList<Summary> queryHistorySummary(final int startTime,
			final int endTime) {
		ArrayList<Summary> list = null;
		if (!checkConnect()) {

			return list;
		}
		HistorySummaryRequ query = new DataPacket.HistorySummaryRequ(startTime,
				endTime);
		HistorySummaryResp summaryData = null;
		int tryTimes = 5;
		for (int i = 0; i < tryTimes; i++) {
			summaryData = (HistorySummaryResp) sendPacket(
					PacketType.FA_REQUEST,
					PacketMsgType.MAT_SDCCP_MSG_HISTORY_SUMM_DATA, query);
			if (summaryData == null) {
				if (i < tryTimes - 1) {
					SystemClock.sleep(100);
				}
				continue;
			}

			HistorySummary[] summarys = (HistorySummary[]) summaryData.responseMsg;

			int summDataLen = 0;
			if (summarys != null) {
				summDataLen = summarys.length;
			}

			list = new ArrayList<Summary>(summDataLen);

			for (int count = 0; count < summDataLen; count++) {
				Summary summ = new Summary();
				summ.startTime = summarys[count].startTime;
				// The timezone comes from the phone when the reply is read, not from the device.
				summ.timezone = SleepUtil.getTimeZone();
				summ.recordCount = summarys[count].recordCount;
				summ.timeStep = summarys[count].timeStep;
				summ.stopMode = summarys[count].stopMode;
				list.add(summ);

			}
			break;
		}

		return list;
	}

	/**
	 * Like the summary wrapper, this relies on the blocking overload for the connection check and
	 * may deliver null.
	 */
	public void queryHistoryDetail(final Summary summ,
			final ResultCallback resultCallback) {

		new Thread() {
			@Override
			public void run() {
				Detail detail = queryHistoryDetail(summ);
				callbackResult(Method.QUERY_HISTORY_DETAIL, detail,
						resultCallback);

			}

		}.start();

	}

	/**
	 * Returns null when summ is null, the link is down or recordCount is negative. Otherwise it
	 * returns arrays of length recordCount, and pages that fail are left as zeros with no retry.
	 */
	public Detail queryHistoryDetail(final Summary summ) {
		Detail detail = null;
		if (summ == null || !checkConnect()) {
			return detail;

		}
		int startTime = summ.startTime;
		int count = summ.recordCount;
		if (count < 0) {
			return detail;
		}
		// records are read in pages of 100, the last page holds the remainder
		int eachCount = 100;
		// For count 250: cycles is 2 and toReadCount is 50, so pages cover positions 0 to 99, 100
		// to 199 and 200 to 249. For count 200, the last pass asks for 100 records starting at
		// 200; count minus startPos is 0, so nothing from it is stored. For count 0, one request
		// is sent and empty arrays come back.
		int cycles = count / eachCount;
		int startPos = 0;
		int toReadCount = eachCount;
		if (count % eachCount != 0) {
			toReadCount = count % eachCount;
		}
		int[] feature1 = new int[count];
		int[] feature2 = new int[count];
		int[] statusFlag = new int[count];
		for (int j = 0; j <= cycles; j++) {
			startPos = j * eachCount;

			if (j == cycles && toReadCount != 0) {
				eachCount = toReadCount;

			}

			HistoryDetailRequ req = new DataPacket.HistoryDetailRequ(startTime,
					(short) (startPos & 0xffff), (byte) (eachCount & 0xff));
			HistoryDetailResp rsp = (HistoryDetailResp) sendPacket(
					PacketType.FA_REQUEST,
					PacketMsgType.MAT_SDCCP_MSG_HISTORY_DETAIL_DATA, req);
			if (rsp != null && rsp.retCode == 0) {
				HistoryDetail[] historyDetails = (HistoryDetail[]) rsp.responseMsg;
				if (historyDetails != null) {
					// The bound keeps writes inside the arrays even if the device returns more
					// entries than requested or than remain.
					int readCount = Math.min(eachCount,
							Math.min(historyDetails.length, count - startPos));

					for (int i = 0; i < readCount; i++) {
						HistoryDetail historyDetail = historyDetails[i];
						if (historyDetail == null) {
							continue;
						}

						feature1[startPos + i] = historyDetail.feature1;

						feature2[startPos + i] = historyDetail.feature2;
						// Casting through char stores the flag's low 16 bits as an unsigned value.
						statusFlag[startPos + i] = (char) historyDetail.statusFlag;
					}

				}

			}

		}

		detail = new Detail();
		detail.feature1 = feature1;
		detail.feature2 = feature2;
		detail.statusFlag = statusFlag;

		return detail;
	}

	public void getDeviceVersion(final ResultCallback resultCallback) {
		if (!checkConnect()) {
			callbackResult(Method.GET_DEVICE_VERSION, null, resultCallback);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				String version = null;
				VerInfoResp resp = (VerInfoResp) sendPacket(
						PacketType.FA_REQUEST,
						PacketMsgType.MAT_SDCCP_MSG_DEVICE_VER, new BasePacket());
				if (resp != null && resp.btRspCode == 0) {
					// The version code holds the version times 100, so 105 becomes "1.05" and 1230
					// becomes "12.30".
					version = String.format("%d.%02d", (resp.usVerCode / 100),
							(resp.usVerCode % 100));
				}
				callbackResult(Method.GET_DEVICE_VERSION, version, resultCallback);
			}

		}.start();
	}

	/**
	 * Reports -1 when the link is down or the reply is missing or has a nonzero retCode.
	 */
	public void getDevicePower(final ResultCallback resultCallback) {
		if (!checkConnect()) {
			callbackResult(Method.GET_DEVICE_POWER, -1, resultCallback);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				int power = -1;
				PowerResp resp = (PowerResp) sendPacket(
						PacketType.FA_REQUEST,
						PacketMsgType.MAT_SDCCP_MSG_BATTARY_QUERY, new BasePacket());
				if (resp != null && resp.retCode == 0) {
					power = resp.status;
				}

				callbackResult(Method.GET_DEVICE_POWER, power, resultCallback);
			}

		}.start();
	}

	/**
	 * The callback always receives a SleepStatus object. It keeps its default fields when not
	 * connected or when no valid reply arrives.
	 */
	public void querySleepStatus(final ResultCallback resultCallback) {

		final SleepStatus sleepStatus = new SleepStatus();
		if (!checkConnect()) {
			callbackResult(Method.QUERY_SLEEP_STATUS, sleepStatus,
					resultCallback);
			return;
		}
		new Thread() {
			@Override
			public void run() {

				SleepStatusResp rsp = (SleepStatusResp) sendPacket(
						PacketType.FA_REQUEST,
						PacketMsgType.MAT_SDCCP_MSG_SLEEPSTATE_QUERY, new BasePacket());
				if (rsp != null && rsp.retCode == 0) {
					sleepStatus.sleepFlag = rsp.sleepStatus;
					sleepStatus.wakeFlag = rsp.wakeupStatus;
				}
				callbackResult(Method.QUERY_SLEEP_STATUS, sleepStatus,
						resultCallback);

			}

		}.start();
	}

	/**
	 * repeat needs at least seven entries, read Monday to Sunday. The device gets a start time 90
	 * minutes before sHour:sMinute and a duration that runs to eHour:eMinute.
	 */
	public void setAutoStart(final byte sHour,final byte sMinute,final byte eHour,final byte eMinute,final boolean[] repeat,final ResultCallback resultCallback

	) {

		if (!checkConnect()) {
			callbackResult(Method.SET_AUTO_START, false, resultCallback);
			return;
		}
		new Thread() {

			public void run() {

				boolean res = false;

				WeekBase week = new WeekBase();
				week.bMON = repeat[0];
				week.bTUE = repeat[1];
				week.bWED = repeat[2];
				week.bTHU = repeat[3];
				week.bFRI = repeat[4];
				week.bSTA = repeat[5];
				week.bSUN = repeat[6];

				// the device starts 1.5 hours before the given start and runs 1.5 hours longer
				int sleepMin = sMinute - 30;
				int sleepHour = sHour - 1;
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, sHour);
				cal.set(Calendar.MINUTE, sMinute);
				long stime = cal.getTimeInMillis();
				cal.set(Calendar.HOUR_OF_DAY, eHour);
				cal.set(Calendar.MINUTE, eMinute);
				long etime = cal.getTimeInMillis();
				long time = (etime - stime);
				// A negative span means the end is on the following day. Both times share the same
				// seconds field, so the span is a whole number of minutes.
				if (time < 0) {

					cal.add(Calendar.DAY_OF_MONTH, 1);
					time = (cal.getTimeInMillis() - stime);
				}

				// For example, start 23:00 and end 07:00: the span becomes 480 minutes after the
				// day is added, and sleepTime is 570. Below, sleepMin -30 becomes 30 and sleepHour
				// 22 becomes 21, so the device starts at 21:30 and runs 570 minutes, until 07:00.
				int sleepTime = (int) (time / 1000 / 60 + 90);
				if (sleepMin < 0) {
					sleepMin += 60;
					sleepHour--;
				}
				// For start 00:10: sleepMin -20 becomes 40, and sleepHour goes from -1 to -2 and
				// then to 22, giving 22:40.
				if (sleepHour < 0) {
					sleepHour += 24;
				}

				SleepCfg cfg = new DataPacket.SleepCfg(
						(byte) (sleepHour & 0xff), (byte) (sleepMin & 0xff),
						(short) (sleepTime & 0xffff), week);
				SetSleepCfgRequ sleepReq = new SetSleepCfgRequ(cfg);
				SleepCfgResp resp = (SleepCfgResp) sendPacket(
						PacketType.FA_REQUEST,
						PacketMsgType.MAT_SDCCP_MSG_SLEEP_CFG, sleepReq);
				if (resp != null && resp.btRspCode == 0) {
					res = true;
				}
				callbackResult(Method.SET_AUTO_START, res, resultCallback);

			}

		}.start();
	}

	public void setAlarmTime(final byte alartOFF,final byte autoGet,final byte autoMove,final byte hourOfDay,final byte minute,final byte repeat,final ResultCallback resultCallback) {
		if (!checkConnect()) {
			callbackResult(Method.SET_ALARM_TIME, false, resultCallback);
			return;
		}
		new Thread() {
			@Override
			public void run() {

				boolean res = false;
				SetAlarmCfgRequ cfg = new SetAlarmCfgRequ();
				cfg.validate = alartOFF;
				cfg.offset = autoMove;
				cfg.hour = hourOfDay;
				cfg.min = minute;
				WeekBase wb = new WeekBase();
				// The single repeat byte is turned into per-day flags by WeekBase.parse.
				wb.parse(repeat);
				cfg.xWeek = wb;
				MsgResultCodeResp resp = (MsgResultCodeResp) sendPacket(
						PacketType.FA_REQUEST,
						PacketMsgType.MAT_SDCCP_MSG_SET_ALARM_CFG, cfg);
				if (resp != null && resp.retCode == 0) {
					res = true;
				}
				callbackResult(Method.SET_ALARM_TIME, res, resultCallback);

			}

		}.start();

	}

	public void getDeviceId(final ResultCallback resultCallback) {

		new Thread() {
			public void run() {
				String deviceId = getDeviceId();

				callbackResult(Method.GET_DEVICE_ID, deviceId, resultCallback);
			}

		}.start();

	}

	/**
	 * Blocks until the reply or its timeout. new String uses the platform default charset, and
	 * trim strips leading and trailing characters up to a space, including zero padding; the
	 * result is null when not connected or on a failed reply.
	 */
	public String getDeviceId() {
		String deviceMDID = null;
		if (!checkConnect()) {
			return deviceMDID;
		}
		DeviceInfoResp resp = (DeviceInfoResp) sendPacket(
				PacketType.FA_REQUEST,
				PacketMsgType.MAT_SDCCP_MSG_DEVICE_INFO, new BasePacket());
		if (resp != null && resp.retCode == 0) {
			deviceMDID = new String(resp.xDeviceInfo.xDeviceId).trim();
		}
		return deviceMDID;
	}
	
	/**
	 * The same callback receives progress and the final boolean result, so an UpgradeCallback must
	 * also be usable as a ResultCallback.
	 */
	public void upgradeFirmwareByThread(final float versionCode,final int crcBin,final int crcDes, final File file,
			final UpgradeCallback callback) {
		new Thread() {
			public void run() {
				boolean res=upgradeFirmware(versionCode, crcBin, crcDes,file, callback);
				callbackResult(Method.UPGRADE_FIRMWARE, res, callback);
			}

		}.start();
	}

	/**
	 * Sends a summary first, allowing five attempts, and streams the file only after it is
	 * accepted. Returns true only when every byte has been acknowledged; an empty file sends just
	 * the summary and returns true.
	 */
	public boolean upgradeFirmware(float versionCode,int crcBin,int crcDes, File file,
			UpgradeCallback callback) {
		if (file == null || !file.exists()) {

			return false;
		}

		int fileLen = (int) file.length();
		UpgradeSummary summary = new DataPacket.UpgradeSummary(
				(short) Math.round(versionCode * 100), fileLen, crcDes, crcBin);

		boolean res = sendUpdateSummary(summary, 5);

		if (res) {
			InputStream in = null;
			int startIndex = 0;
			int remain = fileLen;
			try {
				in = new FileInputStream(file);
				// the firmware is sent in chunks of at most 512 bytes
				while (remain > 0) {

					// Each chunk is FRAME_SIZE bytes, except the last, which takes what remains.
					// Every chunk carries its byte offset in the file.
					byte[] buff = new byte[remain > UpgradeStatus.FRAME_SIZE ? UpgradeStatus.FRAME_SIZE
							: remain];
					in.read(buff);
					UpgradeDetail detail = new DataPacket.UpgradeDetail(
							startIndex, (short) (buff.length & 0xffff), buff);
					boolean sendDetailRes = false;
					// The final chunk is allowed 6000 ms per attempt to be acknowledged; earlier
					// chunks are allowed 1000 ms.
					if (remain <= UpgradeStatus.FRAME_SIZE) {
						sendDetailRes = sendUpdateDetail(detail, 5, 6000);

					} else {
						sendDetailRes = sendUpdateDetail(detail, 5, 1000);
					}
					// A chunk that fails all five attempts ends the transfer with remain above
					// zero, so the method returns false.
					if (!sendDetailRes) {
						break;
					}
					startIndex += buff.length;
					remain = remain - buff.length;
					// For a 1300-byte file sent in chunks of 512, 512 and 276 bytes, progress
					// reports 39, 78 and 100.
					int progress = (int) (((float) (fileLen - remain) / fileLen) * 100);
					if (callback != null) {
						callback.onUpgrade(progress);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
				}

			}
			if (remain == 0) {
				return true;

			}
		}

		return false;

	}

	/**
	 * Retries until a reply has retCode 0, pausing 100 ms after each failed attempt, including the
	 * last one.
	 */
	private boolean sendUpdateSummary(UpgradeSummary summary, int tryTimes) {
		if (!checkConnect()) {
			return false;
		}

		MsgResultCodeResp resp = null;
		for (int i = 0; i < tryTimes; i++) {
			resp = (MsgResultCodeResp) sendPacket(
					PacketType.FA_REQUEST,
					PacketMsgType.MAT_SDCCP_MSG_UPDATE_SUMM_DATA, summary);
			if (resp != null && resp.retCode == 0) {
				return true;
			}
			SystemClock.sleep(100);

		}

		return false;
	}

	/**
	 * Same retry rule as the summary, but with the reply timeout chosen by the caller.
	 */
	private boolean sendUpdateDetail(UpgradeDetail detail, int tryTimes,
			int timeout) {
		if (!checkConnect()) {
			return false;
		}

		MsgResultCodeResp resp = null;
		for (int i = 0; i < tryTimes; i++) {
			resp = (MsgResultCodeResp) sendPacket(
					PacketType.FA_REQUEST,
					PacketMsgType.MAT_SDCCP_MSG_UPDATE_DETAIL_DATA, detail, timeout);
			if (resp != null && resp.retCode == 0) {
				return true;
			}
			SystemClock.sleep(100);
		}

		return false;
	}

	public void syncTimeByThread(final ResultCallback resultCallback) {
		new Thread() {
			public void run() {
				boolean res=syncTime();
				callbackResult(Method.SYNC_TIME, res, resultCallback);

			}
		}.start();

	}

	/**
	 * Sends the phone's Unix time in seconds and its UTC offset in seconds. SleepUtil.getTimeZone
	 * is in hours, so 8 becomes 28800 and 5.5 becomes 19800.
	 */
	public boolean syncTime() {
		if (!checkConnect()) {
			return false;
		}

		int timestamp = (int) (System.currentTimeMillis() / 1000);
		int timezone = (int) (SleepUtil.getTimeZone() * 60 * 60);

		DataPacket.SyncTimeRequ req = new DataPacket.SyncTimeRequ(timestamp,
				timezone, (byte) 0, 0);

		MsgResultCodeResp rsp = null;
		for (int i = 0; i < 6; i++) {
			rsp = (MsgResultCodeResp) sendPacket(
					PacketType.FA_REQUEST,
					PacketMsgType.MAT_SDCCP_MSG_TIME_SYNC, req);
			// Any reply stops the retries, even one with a nonzero retCode. Success still needs
			// retCode 0 below.
			if (rsp != null) {
				break;
			}
			SystemClock.sleep(20);
		}

		if (rsp != null && rsp.retCode == 0) {
			return true;
		}

		return false;

	}

	/**
	 * Each packet gets a new sequence number from PacketHead, which sendPacket uses to pair the
	 * request with its reply.
	 */
	private DataPacket buildDataPacket(byte packetType, byte msgType,
			DataPacket.BasePacket content) {
		byte headSequence = PacketHead.getSenquence();
		DataPacket pack = new DataPacket();
		pack.msg = new PacketBody(msgType, content);
		pack.fill(packetType, headSequence);

		return pack;
	}

	/**
	 * Default reply timeout of 1000 ms.
	 */
	private BasePacket sendPacket(byte packetType, byte msgType,
			BasePacket basePack) {
		return sendPacket(packetType, msgType, basePack, 1000);

	}

	/**
	 * Synchronized so only one request waits at a time. Replies from earlier requests that timed
	 * out can still be queued, and the loop discards them until one has this packet's sequence
	 * number. The timeout applies to each poll, so each stale reply restarts the wait.
	 */
	private synchronized BasePacket sendPacket(byte packetType, byte msgType,
			BasePacket basePack, int timeout) {

		DataPacket pack = buildDataPacket(packetType, msgType, basePack);

		boolean res = sendPacket(pack);
		if (res) {
			DataPacket resultPack;
			// skip responses until the one matching this request's sequence arrives
			while (true) {
				resultPack = null;
				try {
					resultPack = receivePacketQueue.poll(timeout,
							TimeUnit.MILLISECONDS);
				} catch (java.lang.InterruptedException ex) {
				}

				if (resultPack == null) {

					return null;
				}
				if (resultPack.head.senquence == pack.head.senquence) {
					break;

				}
			}

			// Returns only the body. Each caller casts it to the reply type it expects for its
			// message type.
			return resultPack.msg.content;

		}

		return null;
	}

	/**
	 * Writes the buffer from index 0 up to its limit. With a 20-byte MAX_WRITE_SIZE, 45 bytes go
	 * out as 20, 20 and 5. Returns false if the link or write characteristic is missing, or if any
	 * chunk fails every attempt.
	 */
	private boolean sendPacket(DataPacket pack) {
		boolean res = false;
		if (pack == null || pack.buffer == null) {
			return res;
		}

		byte[] buf = pack.buffer.array();
		int totalLength = pack.buffer.limit();

		int offset = 0;
		int remaining = (totalLength - offset);

		// the packet is written in chunks of at most 20 bytes
		do {
			int countWrite = remaining < DataPacket.MAX_WRITE_SIZE ? remaining : DataPacket.MAX_WRITE_SIZE;

			if (mBluetoothGatt != null && gcWrite != null) {
				byte[] send_buf = new byte[countWrite];
				System.arraycopy(buf, offset, send_buf, 0, countWrite);
				gcWrite.setValue(send_buf);
				int nRetry = 3;
				// Up to three write attempts per chunk, 20 ms apart. nRetry ends at -1 only when
				// all three failed, and then the remaining chunks are not sent.
				while (nRetry-- > 0) {
					res = mBluetoothGatt.writeCharacteristic(gcWrite);
					if (res) {

						break;
					}
					SystemClock.sleep(20);

				}

				if (!res) {
					if (nRetry < 0) {
						return res;
					}
				}
				// A 20 ms pause follows every chunk before the next write.
				SystemClock.sleep(20);
			}

			offset += countWrite;
			remaining -= countWrite;

		} while (remaining > 0);

		return res;
	}

	/**
	 * Runs on the Bluetooth callback thread. mReceivePack keeps partial data between
	 * notifications, because one packet can span several notifications.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		private DataPacket mReceivePack = new DataPacket();

		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {

			if (gatt == mBluetoothGatt) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// The state stays connecting until services are found; only
					// onServicesDiscovered marks the link connected.
					mBluetoothGatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// Closes and clears the link before the state is published, so listeners see
					// mBluetoothGatt already null.
					disconnect();
					mConnectState = newState;
					onBleStateChanged(mConnectState);
				}

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// The link counts as connected only when both services and both characteristics are
			// present. Otherwise the connect timeout later fails the attempt.
			if ((gatt == mBluetoothGatt)
					&& (status == BluetoothGatt.GATT_SUCCESS)) {
				BluetoothGattService gattServiceWrite = gatt
						.getService(BLE_WRITE_SERVER_UUID);
				BluetoothGattService gattServiceRead = gatt
						.getService(BLE_NOTIFY_SERVER_UUID);
				if ((gattServiceWrite != null) && (gattServiceRead != null)) {
					gcWrite = gattServiceWrite
							.getCharacteristic(BLE_WRITE_UUID);
					gcNotify = gattServiceRead
							.getCharacteristic(BLE_NOTIFY_UUID);

					if ((gcWrite != null) && (gcNotify != null)) {

						int charaRxProp = gcNotify.getProperties();
						if ((charaRxProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
							// Notifications must be on for any reply to reach
							// onCharacteristicChanged.
							setCharacteristicNotification(gcNotify, true);
						}
						// The timeout is removed before success is reported, so connectCB is not
						// also told false.
						handler.removeCallbacks(connectTimeoutTask);
						mConnectState = STATE_CONNECTED;
						onBleStateChanged(mConnectState);
						callbackResult(Method.CONNECT_DEVICE, true, connectCB);

					}

				}

			}
		}

		// Reads are never requested; all device data arrives as notifications.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			if ((gatt == mBluetoothGatt)
					&& BLE_NOTIFY_UUID.equals(characteristic.getUuid())) {
				final byte[] data = characteristic.getValue();

				int len = (data == null) ? 0 : data.length;

				if (len > 0) {
					for (int i = 0; i < len; i++) {
						// A full buffer is cleared, and the bytes gathered so far are discarded,
						// rather than overflowing.
						if (!mReceivePack.buffer.hasRemaining()) {
							mReceivePack.buffer.clear();
						}
						mReceivePack.buffer.put(data[i]);
						// a packet is complete once its four-byte tail marker has arrived
						if (mReceivePack.buffer.position() >= 4) {
							// The int at the last four bytes is read in the buffer's byte order
							// and compared with the fixed end value.
							if (mReceivePack.buffer.getInt(mReceivePack.buffer
									.position() - 4) == 610222125) {
								// The limit marks the end of this packet, so check and parse see
								// only its bytes.
								mReceivePack.buffer.limit(mReceivePack.buffer
										.position());
								if (mReceivePack.check()) {
									if (mReceivePack.parse(mReceivePack.buffer)) {

										// Replies go to the queue for sendPacket. Other packet
										// types are posts the device sends without a request.
										if (mReceivePack.head.type == PacketType.FA_RESPONSE) {
											receivePacketQueue
													.offer(mReceivePack);

										} else if (mReceivePack.head.type == PacketType.FA_POST) {
											// An unprompted battery message is treated as a
											// low-power warning and broadcast to the app.
											if (mReceivePack.msg.type == PacketMsgType.MAT_SDCCP_MSG_BATTARY_QUERY) {
												Intent intent = new Intent(
														ACTION_LOW_POWER);
												mContext.sendBroadcast(intent);

											} else if (mReceivePack.msg.type == PacketMsgType.MAT_SDCCP_MSG_SLEEPSTATE_QUERY) {
												SleepStatusResp status = (SleepStatusResp) mReceivePack.msg.content;
												if (status != null) {
													SleepStatus sleepStatus = new SleepStatus();
													sleepStatus.sleepFlag = status.sleepStatus;
													sleepStatus.wakeFlag = status.wakeupStatus;
													onSleepStatusChanged(sleepStatus);
												}

											}

										}

									}

								}
								// A new packet object is started after every end marker, whether
								// or not the packet was valid. This means a packet already placed
								// in the queue is never overwritten by later bytes.
								newReceivePack();

							}
						}

					}

				}
			}
		}

		// Gives the new packet an empty head for parse to fill.
		private void newReceivePack() {
			mReceivePack = new DataPacket();
			mReceivePack.head = new PacketHead();

		}
	};

	/**
	 * setCharacteristicNotification only enables local delivery. Writing ENABLE_NOTIFICATION_VALUE
	 * to the descriptor asks the device to start sending notifications.
	 */
	private void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {

			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Reads all summaries in the range, then each summary's detail, and runs
	 * AlgorithmUtils.analysis on each pair. The callback gets an empty list when no summaries
	 * could be read.
	 */
	public void querySleepData(final int startTime, final int endTime,
			final ResultCallback resultCallback) {

		new Thread() {
			@Override
			public void run() {
				List<SleepData> result = new ArrayList<SleepData>();

				final ArrayList<Summary> list = queryHistorySummary(startTime,
						endTime);

				if (list != null) {
					for (Summary summary : list) {
						Detail detail = queryHistoryDetail(summary);

						SleepDotAlgorithmOut analysis = AlgorithmUtils
								.analysis(summary.startTime, detail);
						// The summary is changed in place, so the Summary inside each SleepData
						// carries the start time the analysis chose rather than the device's.
						summary.startTime = analysis.getStarttime();

						result.add(new SleepData(summary, detail, analysis));
					}
				}

				callbackResult(Method.QUERY_DATA, result, resultCallback);
			}

		}.start();

	}

}
