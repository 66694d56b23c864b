/*
 * Opens the watchdog SQLite database at the install player-data path plus
 * WATCHDOG_DATABASE_RELATIVE_NAME. It creates the single heartbeat table on first open and drops
 * and recreates it when the schema version rises.
 */
package com.priroto.player.watchdog.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priroto.player.watchdog.config.InstallConfig;
import com.priroto.player.watchdog.config.ScalaConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final Logger Log = LoggerFactory.getLogger(MySQLiteHelper.class);

    private static InstallConfig installConfig =InstallConfig.getInstallConfigSingleton();

    public MySQLiteHelper(Context context) {
        // The path is read when the helper is constructed, so
        // InstallConfig.setINSTALL_PLAYER_DATA_PATH must run before this. Later changes to the
        // path do not move an existing helper.
        super(context, installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.WATCHDOG_DATABASE_RELATIVE_NAME, null, ScalaConstants.WATCHDOG_DATABASE_VERSION);

        Log.debug("MySQLiteHelper");

    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.debug("onCreate");

        database.execSQL(ScalaConstants.DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.warn("Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + ScalaConstants.TABLE_WATCHDOG_NAME);
        onCreate(db);
    }
}
