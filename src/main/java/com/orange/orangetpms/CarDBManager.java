/*
 * Provides one shared read-write SQLite handle to a car catalog and runs the lookups behind a
 * chain of selections: region, then manufacturer, model, year and submodel, then tire values and
 * sensor indexes, plus part numbers by sensor index. On first construction it picks a folder from
 * the version number, copies either the bundled asset or a temporary file into the database path,
 * and opens that file into the static handle that every query reads. A static download saves a
 * remote file to app-private storage, and copyServerDatabase copies that file over the database
 * path. close clears the singleton, so the next instance call copies and opens again.
 */
package com.orange.orangetpms;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class CarDBManager extends SQLiteOpenHelper {

    public static final String TAG = "CarDBManager";
/*
 *The Android's default system path of your application database.
 */
    private static String mDB_PATH = TPMSMainActivity.getContext().getFilesDir().getParentFile().getPath() + "/databases/";
    /**
     * Used instead of the internal databases folder when the version is not 1; it is evaluated at
     * class load, so the main activity's context must already exist.
     */
    private static String mDB_PATH_NEW = TPMSMainActivity.getContext().getExternalFilesDir(null).getAbsolutePath() + "/";
    private static String mDB_NAME_ASSETS = "CarDB.db";
    /**
     * Name of the file that copyDataBase reads from mDB_PATH when the version is not 1.
     */
    public static String mDB_NAME_TMP = "CarDBTmp.db";

    /**
     * Set to the asset name by the constructor; together with mDB_PATH it forms the path that is
     * copied to and opened.
     */
    private static String mDB_NAME = "";
    /**
     * Set from the constructor argument and overwritten by each copyDataBase call.
     */
    public static int mDB_VERSION = 0;

    /**
     * Shared by all query methods; it stays null until openDataBase succeeds.
     */
    private static SQLiteDatabase mDataBase;
    private static CarDBManager sInstance = null;
    private static final String TABLE_CARMODEL = "CarModel";
    private static final String TABLE_SENSORTYPE = "SensorTypeIdx";
    /**
     * Read with a default of 1 when the key is absent; the value is only logged.
     */
    private static final String SP_KEY_DB_VER    = "db_ver";

    /**
     * Constructor
     * Copies the database into place and opens it.
     * @param dbVersion 1 for the bundled asset database, otherwise the downloaded temporary database is used
     */
    private CarDBManager(int dbVersion) {
        // The helper is named after the asset file, so getReadableDatabase works on a file of that
        // name in the default databases folder; SQLiteOpenHelper rejects a version below 1.
        super(TPMSMainActivity.getContext(), mDB_NAME_ASSETS, null, dbVersion);
        try {
            mDB_NAME = mDB_NAME_ASSETS;
            mDB_VERSION = dbVersion;
            // The path is static, so once switched to external storage it stays switched for later
            // instances in this process.
            if(mDB_VERSION != 1){
                mDB_PATH = mDB_PATH_NEW;
            }
            // The copy must happen before the open so that the handle sees the replaced file; an
            // IOException here is only printed, and the handle keeps its previous value.
            createDataBase();
            openDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * To get CarDBManager instance
     */
    public static CarDBManager instance(int dbVersion) {
        // Only the first call's dbVersion takes effect; later calls return the existing instance
        // whatever the argument, until close resets it.
        if(sInstance == null) {
            Log.d(TAG, "Assign new CarDBManager  " + dbVersion);
            sInstance = new CarDBManager(dbVersion);
        }
        return sInstance;
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    private void createDataBase() throws IOException{
        boolean dbExist = checkDataBase();
        Log.d(TAG, "createDataBase " + dbExist);
        if(dbExist){
            Log.d(TAG, "database already exist ");
 //******* Old db version pickup *********
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TPMSMainActivity.getContext());
            int old_version = sharedPref.getInt(SP_KEY_DB_VER, 1);
            Log.i(TAG, "old database version " + old_version );
//******* Remove old db ******
            File  oldFile = TPMSMainActivity.getContext().getDatabasePath(mDB_NAME);

            // This deletes the file in the default databases folder, which is not mDB_PATH when
            // the version is not 1.
            boolean deleted = oldFile.delete();
            if (deleted) {
                Log.i(TAG, "revise the database");
                // A copy failure becomes an Error, which the constructor's IOException handler
                // does not catch, so it propagates out of instance.
                this.getReadableDatabase();
                try {
                    copyDataBase(mDB_VERSION);
                } catch (IOException e) {
                    throw new Error("Error copying database " + e.getMessage());
                }
            } else {
                // not allowed to rewrite db
                Log.i(TAG, "Unable to update database");
            }
        } else {
            //By calling this method and empty database will be created into the default system path of your application
            //so we are gonna be able to overwrite that database with our database.
            this.getReadableDatabase();
            try {
                copyDataBase(mDB_VERSION);
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
        // Returns true only if the file exists and opens read-write; a missing file returns early,
        // and an open failure leaves checkDB null, so the result is false.
        SQLiteDatabase checkDB = null;
        try{
            String myPath = mDB_PATH + mDB_NAME;
            Log.d(TAG, "checkDataBase " + myPath);
            File f = new File(myPath);
            if(!f.exists()){
                Log.d(TAG, "checkDataBase " +  myPath + " not exist!");
                return false;
            }
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        }catch(SQLiteException e){
            Log.d(TAG, "checkDataBase database doesn't exist yet.");
        }
        // The handle is only a probe and is closed at once.
        if(checkDB != null){
            checkDB.close();
        }
        return checkDB != null ? true : false;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transfering bytestream.
     * */
    public void copyDataBase(int DbVersion) throws IOException{
        // The source is the asset for version 1, otherwise mDB_PATH plus the temporary name; the
        // target is mDB_PATH plus mDB_NAME, truncated first. For example, version 2 reads
        // CarDBTmp.db from external storage and writes CarDB.db beside it.
        Log.d(TAG, "copyDataBase " + DbVersion);
        mDB_VERSION = DbVersion;
        // The asset is always opened first, then swapped for the temporary file when the version
        // is not 1.
        InputStream myInput = TPMSMainActivity.getContext().getAssets().open(mDB_NAME_ASSETS);

        File file = new File(mDB_PATH, mDB_NAME_TMP);
        if(DbVersion != 1) // from server open the temporary file
           { myInput.close(); myInput = new FileInputStream(file); }

        // Path to the just created empty db
        String outFileName = mDB_PATH + mDB_NAME;

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte file goes over
        // as 1024, 1024 and 452.
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    public void openDataBase() throws SQLException{
        //Open the database
        String myPath = mDB_PATH + mDB_NAME;
        // Opens by path, bypassing the helper; throws SQLException if the file cannot be opened.
        mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        Log.d(TAG, "close ");
        if(mDataBase != null)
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
     * Filters by SensorIdx and groups by part number, so each distinct part number appears once
     * (column index 2); no match gives an empty list.
     */
    public List<String> getSensorPartNoLabels(String mSensorIdx) {

        List<String> labels = new ArrayList<String>();
        String[]colum = new String[] {"_id","SensorIdx","OrangeESensorPartNo" };
        String idx_col = "SensorIdx";
        String group_col = "OrangeESensorPartNo";

        Cursor cursor = mDataBase.query(TABLE_SENSORTYPE, colum, idx_col + "=?", new String[] {mSensorIdx}, group_col, null, null);

        if (cursor.moveToFirst()) {
            do {
                labels.add(cursor.getString(2));
            } while (cursor.moveToNext());
        }

        cursor.close();

        // returning labels
        return labels;

    }

    public List<String> getRegionLabels() {
        List<String> labels = new ArrayList<String>();
        // Both selected columns are Country and index 1 is read; GROUP BY and ORDER BY give
        // distinct, sorted names.
        String selectQuery = "SELECT Country, Country  FROM " + TABLE_CARMODEL + " GROUP BY country ORDER BY country";

        Cursor cursor = mDataBase.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                labels.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // returning labels
        return labels;

    }

    public List<String> getManfLabels(String mCountry) {

        List<String> labels = new ArrayList<String>();
        String[]colum = new String[] {"_id", "manufacturer" };
        String Country_col = "Country";
        String[] check_col = new String[] {mCountry};
        String group_col = "manufacturer";

        // No orderBy is given, so the order of the distinct manufacturers is left to SQLite.
        Cursor cursor = mDataBase.query(TABLE_CARMODEL, colum, Country_col + "=?", check_col, group_col, null, null);

        if (cursor.moveToFirst()) {
            do {
                Log.d(TAG, "getManfLabels " + cursor.getString(1) + " " + mCountry);
                labels.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        cursor.close();

        // returning labels
        return labels;

    }

public List<String> getModelLabels(String mManf,  String mCountry)
{
    List<String> labels = new ArrayList<String>();
    String[]colum = new String[] {"_id", "manufacturer", "model" };
    String manf_col =  "manufacturer";

    String[] check_col = new String[] {mManf, mCountry};
    String group_col = "model";

    // Arguments bind by position, so manufacturer must come before country.
    Cursor cursor = mDataBase.query(TABLE_CARMODEL, colum, manf_col + "=? and Country = ?", check_col, group_col, null, null);

    if (cursor.moveToFirst()) {
        do {
            labels.add(cursor.getString(2));
        } while (cursor.moveToNext());
    }

    cursor.close();

    // returning labels
    return labels;

}

    public List<String> getYearLabels(String mManf,  String mModel, String mCountry)
    {
        List<String> labels = new ArrayList<String>();
        String[]colum = new String[] {"_id", "manufacturer",
                "model", "year" };
        String group_col = "year";
        String[] check_col = new String[] {mManf, mModel, mCountry};

        // The placeholder order is manufacturer, model, country, matching check_col.
        Cursor cursor = mDataBase.query(TABLE_CARMODEL, colum, "manufacturer=? and " +
                "model=? and Country = ?", check_col, group_col, null, null);

        if (cursor.moveToFirst()) {
            do {
                labels.add(cursor.getString(3));
            } while (cursor.moveToNext());
        }

        cursor.close();

        // returning labels
        return labels;

    }

    public List<String> getSubModelLabels(String mManf,  String mModel, String mYear,  String mCountry)
    {
        List<String> labels = new ArrayList<String>();
        String[]colum = new String[] {"_id", "manufacturer",
                "model", "year",
                "submodel"};
        String group_col = "submodel";
        String[] check_col = new String[] {mManf, mModel, mYear, mCountry};

        // Each distinct submodel for the given manufacturer, model, year and country appears once,
        // read from column index 4.
        Cursor cursor = mDataBase.query(TABLE_CARMODEL, colum, "manufacturer=? and " +
                "model=? and year=? and Country = ?", check_col, group_col, null, null);

        if (cursor.moveToFirst()) {
            do {
                labels.add(cursor.getString(4));
            } while (cursor.moveToNext());
        }

        cursor.close();
        // returning labels
        return labels;

    }

    /**
     * There is no grouping, so each matching row appends two values, front then rear; two rows
     * give [f1, r1, f2, r2], and no rows give an empty list.
     */
    public List<Integer> getTireLabels(String mManf,  String mModel, String mYear, String mSubModel,  String mCountry)
    {
        List<Integer> labels = new ArrayList<Integer>();

        String[]colum = new String[] {"_id", "manufacturer",
                "model", "year",
                "submodel", "ftire", "rtire"};
        String[] check_col = new String[] {mManf, mModel, mYear, mSubModel, mCountry};

        Cursor cursor = mDataBase.query(TABLE_CARMODEL, colum, "manufacturer=? and " +
                "model=? and year=? and " +
                "submodel=?" + " and Country = ?", check_col, null, null, null);

        Log.d(TAG, "getTireLabels " + mManf + " " +mModel + " " +mYear + " " +mSubModel + " " + mCountry);
        // The moveToFirst inside the log positions the cursor, and the loop below calls it again.
        Log.d(TAG, "getTireLabels " + cursor.moveToFirst() + " " + cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                labels.add(cursor.getInt(5));
                labels.add(cursor.getInt(6));
            } while (cursor.moveToNext());
        }

        cursor.close();
        // returning labels
        return labels;

    }

    public List<Integer> getSensorIdxLabels(String mManf,  String mModel, String mYear, String mSubModel, String mCountry) {

        // if manufacturer and model both end with "Orange", assign country to "Any Country"

        if( mManf.endsWith("Orange") && mModel.endsWith("Orange")){ // this is the dummy car model
            mCountry = "Any Country";
        }

        Log.d(TAG, "getSensorIdxLabels " + mManf + " " +mModel + " " +mYear + " " +mSubModel + " " + mCountry);

        List<Integer> labels = new ArrayList<Integer>();
        String[]colum = new String[] {"_id","manufacturer", "model",
                "year", "submodel",  "SensorIdx"  };

        String[] check_col = new String[] {mManf, mModel, mYear, mSubModel, mCountry}; // where clause arguments

        Cursor cursor = mDataBase.query(TABLE_CARMODEL,
                colum,
                "manufacturer=? and model=? and year=? and submodel=? and " +
                        "Country = ?", check_col, null, null, null);


        // One SensorIdx per matching row; when nothing matches, a single 0 is returned, so the
        // list is never empty.
        if (cursor.moveToFirst()) {
            do {
                Log.d(TAG, "getSensorIdxLabels " + cursor.getInt(5));
                labels.add(cursor.getInt(5));
            } while (cursor.moveToNext());
        } else{
            labels.add(0);
        }

        cursor.close();

        return labels;

    }
    /**
     * downloadDatabase downloads the latest car database and saves it to the phone's storage.
     * @return true if the entire database was downloaded correctly, false otherwise
     *
     */
    public static boolean downloadDatabase(Context context) {
    // Returns true only after the whole response is read and written; any exception is logged and
    // false is returned.
    boolean success = false;
    try {
    URL url = new URL("http://some-url.com/db/db_name.s3db");
    URLConnection ucon = url.openConnection();

    InputStream is = ucon.getInputStream();
    BufferedInputStream bis = new BufferedInputStream(is);

    // The buffer starts at 50 bytes and grows as bytes are appended one read at a time until read
    // returns -1.
    ByteArrayBuffer baf = new ByteArrayBuffer(50);
    int current = 0;
    try {
    while ((current = bis.read()) != -1) {
        baf.append((byte) current);
    }
    } finally {
        bis.close();
    }

    // MODE_PRIVATE replaces any earlier file in app-private storage, which is where
    // copyServerDatabase reads from, not mDB_PATH.
    FileOutputStream fos = context.openFileOutput("db_name.s3db", Context.MODE_PRIVATE);
    try {
    fos.write(baf.toByteArray());
    } finally {
    fos.close();
    }
    return true;
} catch (IOException e) {
    Log.e(TAG, "downloadDatabase Error: ", e);
} catch (NullPointerException e) {
    Log.e(TAG, "downloadDatabase Error: ", e);

} catch (Exception e) {
    Log.e(TAG, "downloadDatabase Error: ", e);
}
        return success;
    }

    public void copyServerDatabase(Context mContext)
    {
        // This closes the helper's handle, not mDataBase, and the shared handle is not reopened
        // after the copy.
        SQLiteDatabase db = this.getReadableDatabase(); // ensures the databases folder has been created
        db.close(); // close db before overwriting it

        InputStream is = null;
        OutputStream os = null;

        try {
            is = mContext.openFileInput("db_name.s3db");
            os = new FileOutputStream(mDB_PATH + mDB_NAME);
            copyFile(os,is);
        } catch (Exception e) {
            // Failures are logged, not thrown, and the streams that were opened are closed in
            // finally.
            Log.e(TAG, "Server Database was not found - did it download correctly?",e);
        } finally {
            try {
                if(os != null)
                    os.close();
                if(is != null)
                    is.close();
            } catch (IOException e) {
                Log.e(TAG, "failed to close databases");
            }
        }
    }

    /**
     * Closes neither stream; the caller owns both and flushes through this method before closing.
     */
    public void copyFile(OutputStream os, InputStream is) throws IOException{
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer))>0){
            os.write(buffer, 0, length);
        }

        //Flush the output stream
        os.flush();
    }

}
