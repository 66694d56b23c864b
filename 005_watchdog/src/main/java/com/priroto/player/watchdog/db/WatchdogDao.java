/*
 * Stores and reads three heartbeat strings kept in one row (_id 1) of the watchdog table through a
 * process-wide singleton. Callers must call init with a Context, then open, before any insert or
 * read; close releases the database until open is called again. Each insert rewrites the whole row
 * but copies the two columns it does not set from the current row, so the three writers keep each
 * other's values.
 */
package com.priroto.player.watchdog.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchdogDao {

    private static final Logger Log = LoggerFactory.getLogger(WatchdogDao.class);
    private static final WatchdogDao instance = new WatchdogDao();

    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper=null;

    private WatchdogDao() {
    }

    public static WatchdogDao getWdDaoSingleton() {
        return instance;
    }

    public void init(Context context) {
        // Only the first Context is used; later calls keep the existing helper.
        if (dbHelper == null)
            dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        // Throws NullPointerException if init has not run, because dbHelper is still null.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * The subselects read the old row before REPLACE deletes it, so the netic and runic values
     * carry over. On the very first write no row exists, so those two columns become NULL.
     * synchronized keeps writers from interleaving on this shared instance.
     */
    synchronized public void insertOrReplaceApkHeartbeat(final String val) {
        // using the 1 as the primary column begin with
        String sql=
        "INSERT OR REPLACE " +
                "INTO watchdog (_id,apk_heartbeat,netic_heartbeat,runic_heartbeat) " +
                "VALUES (1," + "?, " +
                "(SELECT netic_heartbeat FROM watchdog WHERE _id=1), " +
                "(SELECT runic_heartbeat FROM watchdog WHERE _id=1)" +
                ");";


        database.execSQL(sql, new Object[]{val});

    }

    synchronized public void insertOrReplaceNeticHeartbeat(final String val) {
        // using the 1 as the primary column begin with
        String sql=
                "INSERT OR REPLACE " +
                        "INTO watchdog (_id,apk_heartbeat,netic_heartbeat,runic_heartbeat) " +
                        "VALUES (1, " +
                        "(SELECT apk_heartbeat FROM watchdog WHERE _id=1), " +
                        "?, " +
                        "(SELECT runic_heartbeat FROM watchdog WHERE _id=1)" +
                        ");";


        database.execSQL(sql, new Object[]{val});

    }

    synchronized public void insertOrReplaceRunicHeartbeat(final String val) {
        // using the 1 as the primary column begin with
        String sql=
                "INSERT OR REPLACE " +
                        "INTO watchdog (_id,apk_heartbeat,netic_heartbeat,runic_heartbeat) " +
                        "VALUES (1, (SELECT apk_heartbeat FROM watchdog WHERE _id=1), (SELECT netic_heartbeat FROM watchdog WHERE _id=1),?);";


        database.execSQL(sql, new Object[]{val});

    }


    public WatchdogDbObj getWdEntry(){
        String selectQuery = "SELECT  * FROM watchdog LIMIT 1";
        Cursor cursor = database.rawQuery(selectQuery, null);

        // The result of moveToFirst is not checked, so a row must already exist. On an empty table
        // the column reads below throw.
        cursor.moveToFirst();

        WatchdogDbObj watchdogEntry = cursorToWdObj(cursor);

        // make sure to close the cursor
        cursor.close();
        return watchdogEntry;
    }

    private WatchdogDbObj cursorToWdObj(Cursor cursor) {
        WatchdogDbObj wd = new WatchdogDbObj();
        // Indexes 0 to 3 follow the column order of DATABASE_CREATE, which SELECT * returns.
        wd.setId(cursor.getLong(0));
        wd.setApk_heartbeat(cursor.getString(1));
        wd.setNetic_heartbeat(cursor.getString(2));
        wd.setRunic_heartbeat(cursor.getString(3));
        return wd;
    }

}
