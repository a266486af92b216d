/*
 * Provides an SQLite helper for sdanalytics.db that creates, on first open, an events table with a
 * required time and device ID plus optional channel, site, account, sub-app, event ID and data
 * text columns.
 */
package com.evrivio.sdanalytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SQLAnalyticsDataStorage extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "sdanalytics.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases that already exist.
     */
    public static final int DATABASE_VERSION = 1 ;

    public SQLAnalyticsDataStorage(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database file does not exist yet; time and deviceID are NOT NULL, and
        // the other columns accept null.
        sqLiteDatabase.execSQL( "CREATE TABLE \"events\" ( `time` INTEGER NOT NULL, `deviceID` TEXT NOT NULL," +
                "`channelName` TEXT ,`siteName` TEXT , `accountID` TEXT, `subAppID` TEXT, `eventID` TEXT, `data` TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

}
