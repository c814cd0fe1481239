/*
 * Opens a database file by full path in the app's external files folder, not the helper's default
 * folder, and caches the handle. The constructor stores the context, builds the path, then opens
 * it, and an open failure yields null instead of an exception.
 */
package com.orange.orangetpms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {

    private final static int DATABASE_VERSION = 1;
    private final static String DATABASE_NAME = "CarDBTmp";
    /**
     * Set by each constructor; getDatabaseFolder needs a Database to have been created first.
     */
    private static Context mContext;
    private SQLiteDatabase db;
    private String DATABASE_PATH =  null;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        // Must be set before getWritableDatabase, which reads it.
        DATABASE_PATH = getDatabaseFolder() + DATABASE_NAME + ".db";
        db = getWritableDatabase();
    }

    public static String getDatabaseFolder(){
       return mContext.getExternalFilesDir(null).getAbsolutePath() + "/files/";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase database = null;
        try {
            // The cached handle is reused while it is open; the flags omit read-only and
            // create-if-necessary, so the database opens read-write and a missing file gives null.
            if ( db == null || !db.isOpen() )
                database = SQLiteDatabase.openDatabase(DATABASE_PATH, null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            else database = db;
        } catch ( Exception e ) {
            // an unopenable database yields null
        }
        return database;
    }

    @Override
    public synchronized void close() {
        // Setting db to null makes the next getWritableDatabase reopen from the path.
        if ( db != null ) {
            db.close();
            db = null;
        }
        super.close();
    }

}
