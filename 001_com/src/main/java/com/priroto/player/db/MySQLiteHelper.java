/*
 * Opens the apk database file under the install configuration's player data path. It creates the
 * apk table the first time the file is opened, and rebuilds it when the stored schema version is
 * lower than APK_DATABASE_VERSION.
 */
package com.priroto.player.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.ScalaConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLiteHelper extends SQLiteOpenHelper {
	
	private static final Logger Log = LoggerFactory.getLogger(MySQLiteHelper.class);
	/**
	 * Fetched once when the class loads, so the data path comes from whatever state the install
	 * configuration singleton is in at that time.
	 */
	private static InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

	
	public MySQLiteHelper(Context context) {
	    // The name is a full path, the player data path plus "/Internal/apk_db.db3", so the file
	    // sits beside the player's data rather than in the app's default database folder.
	    super(context, installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.APK_DATABASE_RELATIVE_NAME, null, ScalaConstants.APK_DATABASE_VERSION);
	    Log.debug("MySQLiteHelper");
	}
	
	public void onCreate(SQLiteDatabase database) {
		Log.debug("onCreate");
		database.execSQL(ScalaConstants.DATABASE_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.warn("Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		
		// Dropping before onCreate loses the stored pypid row, and reads of the single entry fail
		// until createAndUpdateApkEntry writes it again.
		db.execSQL("DROP TABLE IF EXISTS " + ScalaConstants.TABLE_APK_NAME);
		onCreate(db);
	}

}
