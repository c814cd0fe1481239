/*
 * Keeps one SQLite database file, copied on first use from the app's assets into the app's
 * databases folder, and exposes its settings as setter and getter pairs. instance builds one
 * shared object whose constructor copies the file if needed and then opens it into the static
 * mDataBase, which every query uses. Each setter updates only the row whose _ID is 1. Each getter
 * reads every row and appends values chosen by column position, so a list grows by a fixed count
 * per row. close clears both the handle and the instance, so the next instance call reopens the
 * file.
 */
package com.orange.orangetpms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UserDBManager extends SQLiteOpenHelper {
	private static final boolean DEBUG = false;
	public static final String TAG = "UserDBManager";

	/**
	 * Worked out once, when the class loads, so TPMSMainActivity.getContext() must already return
	 * a context by then; a files dir of /data/data/pkg/files gives /data/data/pkg/databases/.
	 */
	private static String DB_PATH = TPMSMainActivity.getContext().getFilesDir().getParentFile().getPath() + "/databases/";
	/**
	 * Set by the constructor and used twice: as the asset name to copy from and as the file name
	 * under DB_PATH.
	 */
	private static String DB_NAME = "";
	/**
	 * Static handle behind every read and write; openDataBase replaces it, and close and
	 * getCarOwnerInfLabels close it.
	 */
	private static SQLiteDatabase mDataBase;

	private static final String TABLE_USERINF = "UserInf";
	private static final String TABLE_CAROWNER = "CarOwnerInf";
	private static final String TABLE_TIREID = "TireID";
	private static final String TABLE_TIREUNIT = "TireUnit";
	private static final String TABLE_CARTHEME ="CarTheme";

	/**
	 * Copies, then opens, in that order, so the open finds the asset's tables. A failed copy
	 * reaches the caller as an Error thrown by createDataBase, which this catch does not take.
	 */
	private UserDBManager(String dbname,int version) {
		super(TPMSMainActivity.getContext(), dbname, null, version);
		try {
			DB_NAME = dbname;
			createDataBase();
			openDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private static UserDBManager sInstance = null;

	/**
	 * The arguments matter only on the first call, or the first after close; later calls return
	 * the existing object whatever name and version they pass.
	 */
	public static UserDBManager instance(String dbname,int version) {
		if (sInstance == null) {
			Log.d(TAG, "Assign new UserDBManager  " + dbname + " " + version);
			sInstance = new UserDBManager(dbname,version);
		}
		return sInstance;
	}

	/**
	 * When the file is missing or will not open, getReadableDatabase first has the helper create
	 * its own database, which also creates the databases folder; copyDataBase then writes the
	 * asset over that path.
	 */
	private void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();
		Log.d(TAG, "createDataBase ");
		if (dbExist) {
			Log.d(TAG, "database already exist ");
		} else {
			this.getReadableDatabase();
			try {
				copyDataBase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time
	 * you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;

		try {
			String myPath = DB_PATH + DB_NAME;
			Log.d(TAG, "checkDataBase "+myPath );
			File Dbfile = new File(myPath);
			// A missing file returns false at once. An existing file counts only if SQLite can
			// open it read-write; otherwise the SQLiteException leaves checkDB null, the result is
			// false, and the asset is copied over it.
			if( !Dbfile.exists() )
			{
				Log.d(TAG, "checkDataBase "+myPath +" not exist!" );
				return false;
			}
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READWRITE);

		} catch (SQLiteException e) {
			Log.d(TAG, "checkDataBase database doesn't exist yet.");

		}

		if (checkDB != null) {
			checkDB.close();
		}
		// The probe handle is closed before returning, because openDataBase opens its own.
		return checkDB != null ? true : false;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	public void copyDataBase() throws IOException {

		// Public, so a call after startup overwrites the current file with the asset's bytes.
		Log.d(TAG, "copyDataBase ");
		// Open your local db as the input stream
		InputStream myInput = TPMSMainActivity.getContext().getAssets()
				.open(DB_NAME);

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1024-byte chunks and stops at the first read that returns no bytes, which is
		// -1 at end of stream.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	private void openDataBase() throws SQLException {
		// Open the database
		String myPath = DB_PATH + DB_NAME;
		// Opens read-write, so every setter can update through this handle; a file that cannot be
		// opened throws SQLException.
		mDataBase = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);

	}

	@Override
	public synchronized void close() {
		Log.d(TAG, "close ");
		if (mDataBase != null)
			mDataBase.close();
		sInstance = null;
		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Like every setter here, this changes only row _ID 1; if that row is absent, nothing is
	 * written and no row is added.
	 */
	public void setPairBDN(String mBDName) {
		ContentValues cv = new ContentValues();
		cv.put("bdname",mBDName);
		mDataBase.update(TABLE_CAROWNER, cv, "_ID=1", null);
	}

	/**
	 * Reads column 11 of each row by position, so it depends on the table's column order; an empty
	 * table yields an empty list.
	 */
	public List<String> getPairBDN() {
		List<String> labels = new ArrayList<String>();
		String selectQuery = "select  * from " + TABLE_CAROWNER;
		Cursor cursor = mDataBase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				labels.add(cursor.getString(11));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return labels;
	}

	public void setPairBDA(String mBDAddr) {
		ContentValues cv = new ContentValues();
		cv.put("bdaddr",mBDAddr);
		mDataBase.update(TABLE_CAROWNER, cv, "_ID=1", null);
	}

	/**
	 * Reads column 2 of each row, one string per row.
	 */
	public List<String> getPairBDA() {
		List<String> labels = new ArrayList<String>();
		String selectQuery = "select  * from " + TABLE_CAROWNER;
		Cursor cursor = mDataBase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				labels.add(cursor.getString(2));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return labels;
	}


	/**
	 * Writes to the CarTheme row that getAlertSound reads back from column 3.
	 */
	public void setAlertSound(int mAlertSound) {
		ContentValues cv = new ContentValues();
		cv.put("alertsound",mAlertSound);
		mDataBase.update(TABLE_CARTHEME, cv, "_ID=1", null);
	}

	public void setCarTheme(int mBackground,int mCarSkin) {
		ContentValues cv = new ContentValues();
		cv.put("background", mBackground);
		cv.put("carskin", mCarSkin);
		mDataBase.update(TABLE_CARTHEME, cv, "_ID=1", null);
	}

	public List<Integer> getAlertSound() {
		List<Integer> labels = new ArrayList<Integer>();
		String selectQuery = "select  * from " + TABLE_CARTHEME;
		Cursor cursor = mDataBase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				labels.add(cursor.getInt(3));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return labels;
	}

	/**
	 * Two ints per row, columns 1 then 2; a single row gives a list of size 2.
	 */
	public List<Integer> getCarThemeLabels() {
		List<Integer> labels = new ArrayList<Integer>();
		String selectQuery = "select  * from " + TABLE_CARTHEME;
		Cursor cursor = mDataBase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				labels.add(cursor.getInt(1));
				labels.add(cursor.getInt(2));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return labels;
	}

	/**
	 * mTireID needs at least four entries, or an ArrayIndexOutOfBoundsException is thrown; entries
	 * 0 to 3 go to fr, rr, rl and fl.
	 */
	public void setTireID(String[] mTireID) {
		ContentValues cv = new ContentValues();
		cv.put("fr", mTireID[0]);
		cv.put("rr", mTireID[1]);
		cv.put("rl", mTireID[2]);
		cv.put("fl", mTireID[3]);
		mDataBase.update(TABLE_TIREID, cv, "_ID=1", null);
	}

	/**
	 * Four strings per row, columns 1 to 4 in table order; one row gives four entries.
	 */
	public List<String> getTireID() {
		List<String> labels = new ArrayList<String>();
		String selectQuery = "select  * from " + TABLE_TIREID;
		Cursor cursor = mDataBase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				labels.add(cursor.getString(1));
				labels.add(cursor.getString(2));
				labels.add(cursor.getString(3));
				labels.add(cursor.getString(4));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return labels;
	}

	public void setTireUnit(String mPresUnit, String mTempUnit) {
		ContentValues cv = new ContentValues();
		cv.put("pres", mPresUnit);
		cv.put("temp", mTempUnit);
		mDataBase.update(TABLE_TIREUNIT, cv, "_ID=1", null);
	}

	/**
	 * Two strings per row, columns 1 and 2.
	 */
	public List<String> getTireUnit() {
		List<String> labels = new ArrayList<String>();
		String selectQuery = "select  * from " + TABLE_TIREUNIT;
		Cursor cursor = mDataBase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				labels.add(cursor.getString(1));
				labels.add(cursor.getString(2));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return labels;
	}

	/**
	 * Sets initial to 1 with the car data. Region is one of the two columns getCarOwnerInfLabels
	 * adds to the 16-column layout.
	 */
	public void setCarOwnerCarInf(String mRegion,String mManf, String mModel,
								  String mYear, String mSubModel,int mFTire, int mRTire) {
		Log.d(TAG,
				"setCarOwnerCarInf " + mRegion +" "+ mManf + " " +mModel+" "+ mYear
						+ " " + mSubModel+" "+ mFTire +" "+ mRTire);

		ContentValues cv = new ContentValues();
		cv.put("initial", 1);
		cv.put("manf", mManf);
		cv.put("model", mModel);
		cv.put("year", mYear);
		cv.put("submodel", mSubModel);
		cv.put("front", mFTire);
		cv.put("rear", mRTire);
		cv.put("Region", mRegion);
		mDataBase.update(TABLE_CAROWNER, cv, "_ID=1", null);
	}

	/**
	 * Writes the same front and rear columns that setCarOwnerCarInf fills, here as floats, along
	 * with tempc.
	 */
	public void setTireInf(float mFront, float mRear, float mTempC) {
		ContentValues cv = new ContentValues();
		cv.put("front",mFront);
		cv.put("rear",mRear);
		cv.put("tempc",mTempC);
		mDataBase.update(TABLE_CAROWNER, cv, "_ID=1", null);
	}

	public void setDebugData(int mDebugDataSet) {
		Log.d(TAG, "setDebugEnable " + mDebugDataSet);
		ContentValues cv = new ContentValues();
		cv.put("debugdata", mDebugDataSet);
		mDataBase.update(TABLE_CAROWNER, cv, "_ID=1", null);
	}

	public void setScreenWake(int mScreenWake) {
		Log.d(TAG, "setScreenWake " + mScreenWake);
		ContentValues cv = new ContentValues();
		cv.put("screenwake", mScreenWake);
		mDataBase.update(TABLE_CAROWNER, cv, "_ID=1", null);
	}

	public void setOTAVersion(String mOTAVersion) {
		Log.d(TAG, "setOTAVersion " + mOTAVersion);
		ContentValues cv = new ContentValues();
		cv.put("otaversion", mOTAVersion);
		mDataBase.update(TABLE_CAROWNER, cv, "_ID=1", null);
	}

	/**
	 * One string per row from column 14; each value is also logged.
	 */
	public List<String> getOTAVersion() {
		List<String> labels = new ArrayList<String>();
		String selectQuery = "select  * from " + TABLE_CAROWNER;
		Cursor cursor = mDataBase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				Log.d(TAG, "getOTAVersion " + cursor.getString(14));
				labels.add(cursor.getString(14));

			} while (cursor.moveToNext());
		}
		cursor.close();
		return labels;
	}

	public void setCarDBVersion(String mCarDBVersion) {
		Log.d(TAG, "setCarDBVersion " + mCarDBVersion);
		ContentValues cv = new ContentValues();
		cv.put("cardbversion", mCarDBVersion);
		mDataBase.update(TABLE_CAROWNER, cv, "_ID=1", null);
	}

	/**
	 * One string per row from column 15.
	 */
	public List<String> getCarDBVersion() {
		List<String> labels = new ArrayList<String>();
		String selectQuery = "select  * from " + TABLE_CAROWNER;
		Cursor cursor = mDataBase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				Log.d(TAG, "getCarDBVersion " + cursor.getString(15));
				labels.add(cursor.getString(15));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return labels;
	}

	public List<String> getCarOwnerInfLabels() {
		List<String> labels = new ArrayList<String>();
		String selectQuery = "select  * from " + TABLE_CAROWNER;
		Cursor cursor = mDataBase.rawQuery(selectQuery, null);
		// A count of exactly 16 marks the older layout. Adding Region and SQLVersion brings it to
		// 18, so the branch does not run again for this file.
		if (cursor.getColumnCount() == 16) {
			mDataBase.execSQL("ALTER TABLE "+TABLE_CAROWNER+" add Column Region Text");
			mDataBase.execSQL("ALTER TABLE "+TABLE_CAROWNER+" add Column SQLVersion Text");
			// Reopen the database after altering the table
			mDataBase.close();
			openDataBase();
			// Writes default car values and fills both new columns in row 1.
			ContentValues cv = new ContentValues();
			cv.put("manf", "Orange");
			cv.put("model", "Orange");
			cv.put("year", "");
			cv.put("submodel", "");
			cv.put("front", 234);
			cv.put("rear", 234);
			cv.put("tempc", 80);
			cv.put("Region", "Any Country");
			cv.put("SQLVersion", "20161026");
			mDataBase.update(TABLE_CAROWNER, cv, "_ID=1", null);
			cursor.close();
			// Queries again on the reopened handle so the cursor sees the two added columns.
			selectQuery = "select  * from " + TABLE_CAROWNER;
			cursor = mDataBase.rawQuery(selectQuery, null);
		}
		Log.d(TAG, "getCarOwnerInfLabels " + cursor.getColumnCount() + " "
				+ cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				// Sixteen entries per row from columns 1 to 16. With 18 columns (indexes 0 to 17),
				// column 0 and column 17 are left out of the list.
				labels.add(cursor.getString(1));
				labels.add(cursor.getString(2));
				labels.add(cursor.getString(3));
				labels.add(cursor.getString(4));
				labels.add(cursor.getString(5));
				labels.add(cursor.getString(6));
				// Columns 7 to 10 and 13 are read as ints and turned into decimal strings, so the
				// list stays all strings.
				labels.add(Integer.toString(cursor.getInt(7)));
				labels.add(Integer.toString(cursor.getInt(8)));
				labels.add(Integer.toString(cursor.getInt(9)));
				labels.add(Integer.toString(cursor.getInt(10)));
				labels.add(cursor.getString(11));
				labels.add(cursor.getString(12));
				labels.add(Integer.toString(cursor.getInt(13)));
				labels.add(cursor.getString(14));
				labels.add(cursor.getString(15));
				labels.add(cursor.getString(16));

			} while (cursor.moveToNext());
		}
		cursor.close();
		return labels;
	}

	/**
	 * Writes all four UserInf fields of row 1 in one update; the setters below each change one of
	 * them.
	 */
	public void setUserInf(String mUserName, String mSN, String mPassWord,
						   String mEmail) {
		ContentValues cv = new ContentValues();
		cv.put("username", mUserName);
		cv.put("sn", mSN);
		cv.put("password", mPassWord);
		cv.put("email", mEmail);
		mDataBase.update(TABLE_USERINF, cv, "_ID=1", null);
	}

	public void setUserName(String mUserName) {
		ContentValues cv = new ContentValues();
		cv.put("username", mUserName);
		mDataBase.update(TABLE_USERINF, cv, "_ID=1", null);
	}

	public void setSN(String mSN) {
		ContentValues cv = new ContentValues();
		cv.put("sn", mSN);
		mDataBase.update(TABLE_USERINF, cv, "_ID=1", null);
	}

	public void setPassWord(String mPassWord) {
		ContentValues cv = new ContentValues();
		cv.put("password", mPassWord);
		mDataBase.update(TABLE_USERINF, cv, "_ID=1", null);
	}

	public void setEmail(String mEmail) {
		ContentValues cv = new ContentValues();
		cv.put("email", mEmail);
		mDataBase.update(TABLE_USERINF, cv, "_ID=1", null);
	}

	/**
	 * Four strings per row, columns 1 to 4, in table order.
	 */
	public List<String> getUserInfLabels() {
		List<String> labels = new ArrayList<String>();
		String selectQuery = "select  * from " + TABLE_USERINF;
		Cursor cursor = mDataBase.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				labels.add(cursor.getString(1));
				labels.add(cursor.getString(2));
				labels.add(cursor.getString(3));
				labels.add(cursor.getString(4));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return labels;
	}
}
