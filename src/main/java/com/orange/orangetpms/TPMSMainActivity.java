/*
 * Home screen of a tire pressure monitor, which also holds the app-wide state other screens use
 * through static getters and setters, many of which persist to the user database. onCreate opens
 * the car and user databases, loads settings into static fields, wires the tab bar and binds
 * TPMSService; once bound it either reconnects to the stored receiver or opens the device list,
 * and a positive result asks the service to connect. The service reports link changes and incoming
 * frames through onLinkReady, onLinkDown and onFrame, which update the readings, mState and learn
 * flags. refresh then starts or stops the looping alert sound and redraws the four wheels while
 * the activity exists. Commands go out as checksummed frames through SendCmd.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.orangep428.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class TPMSMainActivity extends Activity {

	public static final String TAG = "TPMSMain";
	public static final String DB_USER = "UserDB.db";
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_DIRECT_CONNECT = 2;
	public static final int STATE_IDLE = 0;
	public static final int STATE_OTA = 26;	// the receiver left for its update mode (OTAActivity's OTA_SERVICE_CHECK)
	public static final int STATE_READY = 50;
	public static final int STATE_CMD = 51;	// a command frame waits for the receiver's acknowledgement

	// frames: command, payload length, payload, sum of the preceding bytes
	public static final byte CMD_LEARN_DEFLATE = (byte) 0xA1;
	public static final byte CMD_LEARN_ID = (byte) 0xA2;
	public static final byte CMD_ROTATE = (byte) 0xA3;
	public static final byte CMD_SETTING = (byte) 0xA4;
	public static final byte CMD_READ_ID = (byte) 0xD1;
	public static final byte CMD_OTA = (byte) 0xF0;
	public static final byte RX_ACK = (byte) 0xAA;
	public static final byte RX_TIRE = (byte) 0xC1;
	public static final byte RX_LEARN = (byte) 0xC2;
	public static final byte RX_FWREV = (byte) 0xF1;

	/**
	 * Changed by onLinkReady, onLinkDown, onFrame and SendCmd; setmAutoReconnectScan and
	 * setDefault read it.
	 */
	public static int mState = STATE_IDLE;
	public static boolean mScreenWake = false;
	/**
	 * Computed once when the class loads.
	 */
	public static boolean misSamsungS3 = Build.MODEL != null && Build.MODEL.contains("GT-I930");
	public static TPMSService mService = null;
	/**
	 * 1 or 2; onCreate picks it, updateCarDB sets 2.
	 */
	public static int mDB_CAR_VERSION = 1;

	/**
	 * Application context, so static methods can load strings and sounds without holding the
	 * activity.
	 */
	private static Context mContext;
	/**
	 * Set in onCreate and cleared in onDestroy; refresh redraws only while it is non-null.
	 */
	private static TPMSMainActivity currentActobj;
	private static UserDBManager mUserDB;
	private static CarDBManager mCarDB;
	private static String mPresUnit, mTempUnit, mCarDBVersion, mOTAVersion, mBDaddr, mBDname;
	private static String mFwRev = "";
	private static float mFTire, mRTire, mTempC;
	/**
	 * mBackground is 1-based into BACKGROUNDS; mAlertSound is 0-based into ALERTSOUNDS and
	 * ALERTSOUND_NAMES; mSensorIdx is the optional last byte of the setting command.
	 */
	private static int mAlertSound, mDebugData, mBackground, mSensorIdx;
	private static String[] mTireID = new String[4];
	/**
	 * mConnectMode decides whether a dropped link starts the reconnect scan; mOTAMode makes a drop
	 * lead to STATE_OTA instead.
	 */
	private static boolean mConnectMode = false, mOTAMode = false, mAutoReconnectScan = false;
	/**
	 * Set from RX_LEARN frames; cleared on link down and, for deflate learning, before its command
	 * is sent.
	 */
	private static boolean mLearnDeflate = false, mLearnID = false;
	// readings by wheel 0 FR, 1 RR, 2 RL, 3 FL: pressure kPa, temperature C, low battery
	private static boolean[] mHasData = new boolean[4];
	private static float[] mPres = new float[4];
	private static float[] mTemp = new float[4];
	private static boolean[] mLowBat = new boolean[4];
	/**
	 * Non-null exactly while the alert sound plays; refresh creates and releases it.
	 */
	private static MediaPlayer mAlertPlayer = null;
	private static final int[] BACKGROUNDS = {R.drawable.bg_a01, R.drawable.bg_b01, R.drawable.bg_c01, R.drawable.bg_d01,
		R.drawable.bg_e01, R.drawable.bg_f01, R.drawable.bg_g01, R.drawable.bg_h01};
	private static final int[] CARSKINS = {R.drawable.car001, R.drawable.car002, R.drawable.car003, R.drawable.car004,
		R.drawable.car005, R.drawable.car006, R.drawable.car007, R.drawable.car008};
	/**
	 * Parallel with ALERTSOUND_NAMES; both use mAlertSound as index.
	 */
	private static final int[] ALERTSOUNDS = {R.raw.tpms01, R.raw.tpms02, R.raw.tpms03, R.raw.tpms04, R.raw.tpms05, R.raw.tpms06};
	private static final int[] ALERTSOUND_NAMES = {R.string.alertsound0, R.string.alertsound1, R.string.alertsound2,
		R.string.alertsound3, R.string.alertsound4, R.string.alertsound5};
	public static View CurrentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		currentActobj = this;
		setContentView(R.layout.activity_tpmsmain);
		CurrentView = findViewById(R.id.layout_tpmsmain);
		// Version 2 when the downloaded temporary car database exists in the app's external files
		// directory.
		mDB_CAR_VERSION = new File(getExternalFilesDir(null), CarDBManager.mDB_NAME_TMP).exists() ? 2 : 1;
		mCarDB = CarDBManager.instance(mDB_CAR_VERSION);
		mUserDB = UserDBManager.instance(DB_USER, 1);
		// Needs mUserDB from the line before.
		loadSettings();
		TabBarHandle();
		// The connect flow continues in onServiceConnected once the binding is made.
		bindService(new Intent(this, TPMSService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private static void loadSettings() {
		List<String> mUnit = mUserDB.getTireUnit();
		mPresUnit = mUnit.get(0);
		mTempUnit = mUnit.get(1);
		List<String> mCarOwnerInf = mUserDB.getCarOwnerInfLabels();
		// Fixed positions in the owner info: 6 front and 7 rear standard pressure, 8 temperature
		// alert, 9 debug data, 12 screen wake (1 is on), 13 OTA version, 14 car database version;
		// a non-numeric entry makes parsing throw.
		mFTire = Float.parseFloat(mCarOwnerInf.get(6));
		mRTire = Float.parseFloat(mCarOwnerInf.get(7));
		mTempC = Float.parseFloat(mCarOwnerInf.get(8));
		mDebugData = Integer.parseInt(mCarOwnerInf.get(9));
		mScreenWake = Integer.parseInt(mCarOwnerInf.get(12)) == 1;
		mOTAVersion = mCarOwnerInf.get(13);
		mCarDBVersion = mCarOwnerInf.get(14);
		mBDaddr = mUserDB.getPairBDA().get(0);
		mBDname = mUserDB.getPairBDN().get(0);
		mBackground = mUserDB.getCarThemeLabels().get(0);
		mAlertSound = mUserDB.getAlertSound().get(0);
		// With up to four IDs the result is the four-slot array given, with unused slots null.
		mTireID = mUserDB.getTireID().toArray(new String[4]);
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((TPMSService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "onServiceConnected " + mBDaddr);
			// A stored, non-empty address goes straight to direct connect; otherwise the user
			// picks from a scan.
			if (mBDaddr != null && mBDaddr.length() > 0)
				startDirectConnect();
			else
				startDeviceList();
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	private void startDirectConnect() {
		Intent intent = new Intent(this, DirectConnectActivity.class);
		intent.putExtra(DirectConnectActivity.BDADDR, mBDaddr);
		intent.putExtra(DirectConnectActivity.BDNAME, mBDname);
		intent.putExtra(DeviceListActivity.SRV_UUID, new String[] {TPMSService.TPMS_SERVICE.toString()});
		startActivityForResult(intent, REQUEST_DIRECT_CONNECT);
	}

	private void startDeviceList() {
		Intent intent = new Intent(this, DeviceListActivity.class);
		intent.putExtra(DeviceListActivity.DL_TITLE, "Searching TPMS Receiver");
		intent.putExtra(DeviceListActivity.SRV_UUID, new String[] {TPMSService.TPMS_SERVICE.toString()});
		startActivityForResult(intent, REQUEST_SELECT_DEVICE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
		// RESULT_FIRST_USER from direct connect falls back to the device list; direct connect's
		// RESULT_OK connects to the stored address unchanged.
		if (requestCode == REQUEST_DIRECT_CONNECT && resultCode == Activity.RESULT_FIRST_USER) {
			startDeviceList();
		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_SELECT_DEVICE) {
				// The pick is stored with its name, so the next start can connect directly.
				mBDaddr = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				mBDname = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mBDaddr).getName();
				mUserDB.setPairBDA(mBDaddr);
				mUserDB.setPairBDN(mBDname);
			}
			mConnectMode = true;
			mService.connect(mBDaddr);
		} else {
			// Any other result clears connect mode, so a later link drop starts no reconnect scan.
			mConnectMode = false;
		}
	}

	/* Receiver link, reported by TPMSService on the main thread */
	static void onLinkReady() {
		Log.d(TAG, "onLinkReady");
		mOTAMode = false;
		mState = STATE_READY;
		refresh();
	}

	static void onLinkDown() {
		Log.d(TAG, "onLinkDown " + mOTAMode);
		// In OTA mode the drop is expected, so state becomes STATE_OTA and no reconnect scan
		// starts.
		if (mOTAMode) {
			mState = STATE_OTA;
		} else {
			mState = STATE_IDLE;
			if (mConnectMode)
				setmAutoReconnectScan(true, true);
		}
		// Readings are cleared so the wheels show "--" until new data arrives.
		CleanTireData();
	}

	static void onFrame(byte[] frame) {
		// Byte 1 is the unsigned payload length; a 4-byte payload makes a 7-byte frame.
		if (frame.length < 3 || frame.length != (frame[1] & 0xFF) + 3) {
			Log.e(TAG, "onFrame bad length " + frame.length);
			return;
		}
		// Byte sum wraps modulo 256, matching how SendCmd builds the checksum.
		byte sum = 0;
		for (int i = 0; i < frame.length - 1; i++)
			sum += frame[i];
		if (sum != frame[frame.length - 1]) {
			Log.e(TAG, "onFrame bad checksum");
			return;
		}
		// Opcodes not listed are ignored; CMD_READ_ID doubles as its own reply code.
		switch (frame[0]) {
		case RX_ACK:
			mState = STATE_READY;
			break;
		case RX_TIRE:
			// Byte 2 is the wheel number 1 to 4, giving index 0 to 3 in FR, RR, RL, FL order.
			int wheel = frame[2] - 1;
			// Pressure is unsigned big-endian in bytes 3 and 4, so 00 DC gives 220; temperature is
			// byte 5, signed.
			mPres[wheel] = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
			mTemp[wheel] = frame[5];
			mLowBat[wheel] = frame[6] != 0;
			mHasData[wheel] = true;
			refresh();
			break;
		case RX_LEARN:
			// Byte 2 names the learn command the result belongs to; a non-zero byte 3 sets its
			// flag.
			if (frame[2] == CMD_LEARN_DEFLATE)
				mLearnDeflate = frame[3] != 0;
			else
				mLearnID = frame[3] != 0;
			break;
		case CMD_READ_ID:
			// Four IDs of five bytes each from byte 2, written as uppercase hex, so 12 AB 00 34 CD
			// gives "12AB0034CD"; the set is then persisted.
			for (int i = 0; i < 4; i++) {
				StringBuilder mID = new StringBuilder();
				for (int j = 0; j < 5; j++)
					mID.append(String.format("%02X", frame[2 + 5 * i + j]));
				mTireID[i] = mID.toString();
			}
			mUserDB.setTireID(mTireID);
			mState = STATE_READY;
			break;
		case RX_FWREV:
			// The payload between the length byte and the checksum, decoded with the platform's
			// default charset.
			mFwRev = new String(frame, 2, frame.length - 3);
			break;
		}
	}

	private static void SendCmd(byte mCmd, byte... mPayload) {
		byte[] frame = new byte[mPayload.length + 3];
		frame[0] = mCmd;
		frame[1] = (byte) mPayload.length;
		System.arraycopy(mPayload, 0, frame, 2, mPayload.length);
		// The checksum byte starts at 0 and sums all before it; A3 04 01 02 03 04 gets B1.
		for (int i = 0; i < frame.length - 1; i++)
			frame[frame.length - 1] += frame[i];
		// STATE_CMD is set only if the service took the frame; RX_ACK or a CMD_READ_ID reply
		// returns to STATE_READY.
		if (mService != null && mService.write(frame))
			mState = STATE_CMD;
	}

	public static void SendTpmsCMDA1(byte mWheel) {
		// Cleared first so only a fresh RX_LEARN result can set it.
		mLearnDeflate = false;
		SendCmd(CMD_LEARN_DEFLATE, mWheel);
	}

	public static void SendTpmsCMDA2(byte mWheel, byte[] mID) {
		// mID needs at least five bytes.
		SendCmd(CMD_LEARN_ID, mWheel, mID[0], mID[1], mID[2], mID[3], mID[4]);
	}

	public static void SendTpmsCMDA3(byte mFR, byte mRR, byte mRL, byte mFL) {
		SendCmd(CMD_ROTATE, mFR, mRR, mRL, mFL);
	}

	public static void SendTpmsCMDA4All(byte mMode, boolean mWithSensorIdx) {
		int mF = Math.round(mFTire), mR = Math.round(mRTire);
		// Front and rear pressure in kPa as 16-bit big-endian, so 240 becomes 00 F0; the
		// temperature alert is one byte.
		byte[] mPayload = {mMode, (byte) (mF >> 8), (byte) mF, (byte) (mR >> 8), (byte) mR, (byte) Math.round(mTempC), (byte) mSensorIdx};
		// Without the sensor index the first six bytes go out, so the length byte is 6.
		SendCmd(CMD_SETTING, mWithSensorIdx ? mPayload : Arrays.copyOf(mPayload, 6));
	}

	public static void SendTpmsCMDD1() {
		SendCmd(CMD_READ_ID);
	}

	public static void SetOTAMode() {
		SendCmd(CMD_OTA);
	}

	public static void CleanTireData() {
		for (int i = 0; i < 4; i++)
			mHasData[i] = false;
		mLearnDeflate = false;
		mLearnID = false;
		refresh();
	}

	public static void setmAutoReconnectScan(boolean mOn, boolean mScanNow) {
		Log.d(TAG, "setmAutoReconnectScan " + mOn);
		mAutoReconnectScan = mOn;
		if (!mScanNow)
			return;
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Always stopped first, so the callback is never registered twice.
		mBtAdapter.stopLeScan(mLeScanCallback);
		// Scanning restarts only when switched on and the link is not ready.
		if (mOn && mState != STATE_READY)
			mBtAdapter.startLeScan(mLeScanCallback);
	}

	private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			ScannerServiceParser parser = ScannerServiceParser.getParser();
			try {
				parser.decodeDeviceAdvData(scanRecord, TPMSService.TPMS_SERVICE);
			} catch (Exception e) {
				// A record the parser cannot decode is skipped.
				return;
			}
			// Only the stored receiver matches; scanning stops before connecting, so one match
			// triggers one connect.
			if (mAutoReconnectScan && parser.isValidSensor() && device.getAddress().equals(mBDaddr)) {
				setmAutoReconnectScan(false, true);
				mService.connect(mBDaddr);
			}
		}
	};

	/* Settings */
	public static Context getContext() { return mContext; }
	public static int getmState() { return mState; }
	public static boolean getmConnectMode() { return mConnectMode; }
	public static String getmBDaddr() { return mBDaddr; }
	public static String getmBDname() { return mBDname; }
	/**
	 * Same address as getmBDaddr.
	 */
	public static String getmOTABDaddr() { return mBDaddr; }
	public static String getfwrev() { return mFwRev; }
	public static boolean getmLearnDeflate() { return mLearnDeflate; }
	public static boolean getmLearnID() { return mLearnID; }
	public static void setmOTAMode(boolean mMode) { mOTAMode = mMode; }
	public static void SetmSensorIdx(int mIdx) { mSensorIdx = mIdx; }
	/**
	 * Read from the database at each call rather than cached.
	 */
	public static String getCountry() { return mUserDB.getCarOwnerInfLabels().get(15); }

	public static String getmPresUnit() { return mPresUnit; }
	public static String getmTempUnit() { return mTempUnit; }

	public static void SetmPresUnit(String mUnit) {
		mPresUnit = mUnit;
		// Both units are written together, so each setter keeps the other's current value.
		mUserDB.setTireUnit(mPresUnit, mTempUnit);
	}

	public static void SetmTempUnit(String mUnit) {
		mTempUnit = mUnit;
		mUserDB.setTireUnit(mPresUnit, mTempUnit);
	}

	public static float getmFTire() { return mFTire; }
	public static float getmRTire() { return mRTire; }
	public static float getmTempC() { return mTempC; }

	public static void SetmFTire(float mKPA) {
		mFTire = mKPA;
		// The three tire values are stored together, so each setter passes the other two
		// unchanged.
		mUserDB.setTireInf(mFTire, mRTire, mTempC);
	}

	public static void SetmRTire(float mKPA) {
		mRTire = mKPA;
		mUserDB.setTireInf(mFTire, mRTire, mTempC);
	}

	public static void SetmTempC(float mC) {
		mTempC = mC;
		mUserDB.setTireInf(mFTire, mRTire, mTempC);
	}

	public static int getmAlertSound() { return mAlertSound; }

	public static String getmAlertSoundStr() {
		return mContext.getString(ALERTSOUND_NAMES[mAlertSound]);
	}

	public static void SetmAlertSound(int mSound) {
		mAlertSound = mSound;
		mUserDB.setAlertSound(mSound);
	}

	public static int getmDebugData() { return mDebugData; }

	public static void setmDebugData(int mData) {
		mDebugData = mData;
		mUserDB.setDebugData(mData);
	}

	public static boolean getmScreenWake() { return mScreenWake; }

	public static void setmScreenWake(boolean mWake) {
		mScreenWake = mWake;
		mUserDB.setScreenWake(mWake ? 1 : 0);
	}

	/**
	 * mBackground is 1-based, so 1 gives the first background.
	 */
	public static int getBackgroundImg() { return BACKGROUNDS[mBackground - 1]; }
	public static void setBackgroundImg(int mImg) { mBackground = mImg; }

	public static int getCarSkinImg() {
		// The theme's second label is a 1-based car skin number, read from the database each call.
		return CARSKINS[mUserDB.getCarThemeLabels().get(1) - 1];
	}

	public static String[] getmTireID() { return mTireID; }

	public static void SetmTireID(String[] mID) {
		mTireID = mID;
		mUserDB.setTireID(mID);
	}

	public static String getmCarDBVersion() { return mCarDBVersion; }

	public static void setmCarDBVersion(String mVersion) {
		mCarDBVersion = mVersion;
		mUserDB.setCarDBVersion(mVersion);
	}

	public static String getmOTAVersion() { return mOTAVersion; }

	public static void setmOTAVersion(String mVersion) {
		mOTAVersion = mVersion;
		mUserDB.setOTAVersion(mVersion);
	}

	public static void SetmUserName(String mName) { mUserDB.setUserName(mName); }
	public static void SetmSN(String mSN) { mUserDB.setSN(mSN); }
	public static void SetmPassWord(String mPass) { mUserDB.setPassWord(mPass); }
	public static void SetmEmail(String mEmail) { mUserDB.setEmail(mEmail); }

	public static void setDefault() {
		mPresUnit = "psi";
		mTempUnit = "C";
		mFTire = mRTire = TPMSSettingActivity.PRES_STD;
		mTempC = TPMSSettingActivity.TEMPALERT_STD;
		mUserDB.setTireUnit(mPresUnit, mTempUnit);
		mUserDB.setTireInf(mFTire, mRTire, mTempC);
		SetmAlertSound(0);
		// A ready receiver also gets the new settings, with mode 2 and no sensor index.
		if (mState == STATE_READY)
			SendTpmsCMDA4All((byte) 2, false);
	}

	// the downloaded CarDBTmp.db becomes the car database
	public static void updateCarDB() {
		// The old database is closed before version 2 is opened.
		mCarDB.close();
		mDB_CAR_VERSION = 2;
		mCarDB = CarDBManager.instance(mDB_CAR_VERSION);
	}

	/* Conversions */
	public static float PresFromKPA(float mKPA) {
		// matches on a literal is a whole-string comparison; 220 kPa shows as 31.9 psi or 2.2 bar.
		if (mPresUnit.matches("psi"))
			return mKPA / 6.895f;
		if (mPresUnit.matches("bar"))
			return mKPA / 100;
		return mKPA;
	}

	public static float PresToKPA(float mPres) {
		if (mPresUnit.matches("psi"))
			return mPres * 6.895f;
		if (mPresUnit.matches("bar"))
			return mPres * 100;
		return mPres;
	}

	/**
	 * 30 C gives 30 * 9 / 5 + 32 = 86 F.
	 */
	public static float TempFromC(float mC) {
		if (mTempUnit.matches("F"))
			return mC * 9 / 5 + 32;
		return mC;
	}

	// a wheel is in alert below 80 % or above 150 % of its axle's standard pressure, above the temperature alert, or with a low battery
	static boolean isAlert(int mWheel) {
		// Wheels 0 and 3 (FR, FL) use the front standard; with 220 kPa an alert is below 176 or
		// above 330.
		float mStd = (mWheel == 0 || mWheel == 3) ? mFTire : mRTire;
		return mHasData[mWheel] && (mPres[mWheel] < mStd * 0.8f || mPres[mWheel] > mStd * 1.5f
				|| mTemp[mWheel] > mTempC || mLowBat[mWheel]);
	}

	/* Home screen */
	private static void refresh() {
		boolean mAlert = false;
		for (int i = 0; i < 4; i++)
			mAlert |= isAlert(i);
		// The sound starts once when any wheel alerts and stops when none does.
		if (mAlert && mAlertPlayer == null) {
			mAlertPlayer = MediaPlayer.create(mContext, ALERTSOUNDS[mAlertSound]);
			if (mAlertPlayer != null) {
				mAlertPlayer.setLooping(true);
				mAlertPlayer.start();
			}
		} else if (!mAlert && mAlertPlayer != null) {
			mAlertPlayer.release();
			mAlertPlayer = null;
		}
		// Readings still update with no activity; onResume redraws from them.
		if (currentActobj != null)
			currentActobj.updateTireUI();
	}

	/**
	 * Rows follow the wheel index order FR, RR, RL, FL.
	 */
	private static final int[][] TIRE_VIEWS = {
		{R.id.tv_rxFRPres, R.id.tv_rxFRPresUnit, R.id.tv_rxFRTemp, R.id.tv_rxFRTempUnit, R.id.FRBatImage, R.id.FRTireImage},
		{R.id.tv_rxRRPres, R.id.tv_rxRRPresUnit, R.id.tv_rxRRTemp, R.id.tv_rxRRTempUnit, R.id.RRBatImage, R.id.RRTireImage},
		{R.id.tv_rxRLPres, R.id.tv_rxRLPresUnit, R.id.tv_rxRLTemp, R.id.tv_rxRLTempUnit, R.id.RLBatImage, R.id.RLTireImage},
		{R.id.tv_rxFLPres, R.id.tv_rxFLPresUnit, R.id.tv_rxFLTemp, R.id.tv_rxFLTempUnit, R.id.FLBatImage, R.id.FLTireImage}};

	private void updateTireUI() {
		for (int i = 0; i < 4; i++) {
			int[] ids = TIRE_VIEWS[i];
			float mValue = PresFromKPA(mPres[i]);
			// Bar keeps one decimal; psi and kPa are rounded, so 220 kPa shows as "32" psi.
			String mPresStr = mPresUnit.matches("bar") ? String.format("%.1f", mValue) : String.format("%d", Math.round(mValue));
			((TextView) findViewById(ids[0])).setText(mHasData[i] ? mPresStr : "--");
			((TextView) findViewById(ids[1])).setText(mPresUnit);
			((TextView) findViewById(ids[2])).setText(mHasData[i] ? String.format("%d", Math.round(TempFromC(mTemp[i]))) : "--");
			((TextView) findViewById(ids[3])).setText("\u00B0" + mTempUnit);
			((ImageView) findViewById(ids[4])).setImageResource(!mHasData[i] ? R.drawable.battery_no
					: mLowBat[i] ? R.drawable.battery_warn : R.drawable.battery_yes);
			((ImageView) findViewById(ids[5])).setImageResource(isAlert(i) ? R.drawable.tire_warning01 : R.drawable.tire_normal);
		}
	}

	private void updateBackground() {
		CurrentView.setBackgroundResource(getBackgroundImg());
		((ImageView) findViewById(R.id.CarSkinImg)).setImageResource(getCarSkinImg());
	}

	private void TabBarHandle() {
		int[] mButtons = {R.id.btn_theme, R.id.btn_carowner, R.id.btn_product, R.id.btn_more, R.id.btn_about};
		// Parallel with mButtons, same index.
		final Class<?>[] mScreens = {ThemeActivity.class, CarOwnerActivity.class, ProductActivity.class, MoreActivity.class, AboutActivity.class};
		for (int i = 0; i < mButtons.length; i++) {
			final Class<?> mScreen = mScreens[i];
			((Button) findViewById(mButtons[i])).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Dims on press and opens the screen on release; returning true consumes the
					// touch.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setAlpha(0.5f);
						break;
					case MotionEvent.ACTION_UP:
						v.setAlpha(1.0f);
						startActivity(new Intent(TPMSMainActivity.this, mScreen));
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						v.setAlpha(1.0f);
						break;
					default:
						return false;
					}
					return true;
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read at each resume, so a change made on another screen applies on return.
		if (mScreenWake)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		updateBackground();
		updateTireUI();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Cleared first so refresh no longer touches this activity's views.
		currentActobj = null;
		unbindService(mServiceConnection);
		unbindDrawables(findViewById(R.id.layout_tpmsmain));
		System.gc();
		super.onDestroy();
	}

	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// AdapterView is left out because its removeAllViews throws UnsupportedOperationException.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
}
