/*
 * Opens the NetIC SQLite database at the InstallConfig player data path plus /Internal/netic.db3.
 * It uses SQLiteOpenHelper with schema version 1 and runs no table creation or upgrade steps.
 * NetICDao owns one instance and asks it for a writable database.
 */
package com.priroto.player.configui.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priroto.player.configui.config.InstallConfig;
import com.priroto.player.configui.config.ScalaConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final Logger Log = LoggerFactory.getLogger(MySQLiteHelper.class);

    // Installation configuration
    private static InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

    /**
     * The path is read from InstallConfig on each construction, so whatever path is set there
     * before the first NetICDao.init is the one opened.
     */
    public MySQLiteHelper(Context context) {
        // Open database <player data path>/Internal/netic.db3
        super(context,
                // Database path
                installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.NETIC_DB_RELATIVE_PATH,
                // Database cursor factory
                null,
                // Database version
                1);

        Log.debug("MySQLiteHelper init " + installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.NETIC_DB_RELATIVE_PATH);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.debug("onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No SQL update for the moment
    }

}
