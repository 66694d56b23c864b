/*
 * Reads and writes the apk table in the SQLite file opened by MySQLiteHelper, through one shared
 * instance. Callers must call init with a Context and then open before any read or write, because
 * database stays null until open runs. Each write uses _id 1, so it replaces that row and keeps
 * only the latest pypid. getApkEntry returns the first row, getAllApkEntries returns every row,
 * and both map rows through cursorToApk.
 */
package com.priroto.player.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.priroto.player.config.ScalaConstants;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApkDao {

	private static final Logger Log = LoggerFactory.getLogger(ApkDao.class);
			
	// Database fields
	  private SQLiteDatabase database;
	  private MySQLiteHelper dbHelper = null;
	  
	// Single instance of the class
	private static final ApkDao instance = new ApkDao();

	// getApkDaoSingleton : return the singleton for the application
	public static ApkDao getApkDaoSingleton() {
		return instance;
	}
	
	private ApkDao() {
	}
	
	public void init(Context context) {
		// Only the first Context creates the helper; later calls keep the existing helper and
		// ignore their Context.
		if (dbHelper == null) {
			dbHelper = new MySQLiteHelper(context);
		}
	}
	  
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		// The database field still refers to the closed handle, so open must run again before the
		// next query.
		dbHelper.close();
	}

	public synchronized void createAndUpdateApkEntry(Integer pypid) {
		ContentValues values = new ContentValues();
		values.put(ScalaConstants.COLUMN_APK_ID, 1);
		values.put(ScalaConstants.COLUMN_APK_PYPID, pypid);
		// replace works as INSERT OR REPLACE, and because _id is the primary key and fixed at 1, a
		// second call overwrites the first row instead of adding one.
		database.replace(ScalaConstants.TABLE_APK_NAME, null, values);
	}

	public Apk getApkEntry() {
		Apk apk;
		String selectQuery = "SELECT  * FROM " + ScalaConstants.TABLE_APK_NAME + " LIMIT 1";
		Cursor cursor = database.rawQuery(selectQuery, null);

		// An empty table throws here, as the callers expect; the cursor is closed either way.
		try {
			cursor.moveToFirst();
			apk = cursorToApk(cursor);
		} finally {
			cursor.close();
		}
		return apk;
	}


	public List<Apk> getAllApkEntries() {
		List<Apk> apkList = new ArrayList<Apk>();
		String selectQuery = "SELECT  * FROM " + ScalaConstants.TABLE_APK_NAME;
		Cursor cursor = database.rawQuery(selectQuery, null);

		// On an empty table moveToFirst leaves the cursor past the end, so the loop never runs and
		// an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Apk apkEntry = cursorToApk(cursor);
			apkList.add(apkEntry);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return apkList;
	}
	
	/*
	 * Private methods
	 */
	private Apk cursorToApk(Cursor cursor) {
		Apk apk = new Apk();
		// The indices depend on SELECT * returning columns in the order of DATABASE_CREATE, with
		// _id first and pypid second.
		apk.setId(cursor.getLong(0));
		apk.setPypid(cursor.getInt(1));
		return apk;
	}
}
