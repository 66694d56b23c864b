/*
 * Singleton gateway to the NetIC database: init creates the MySQLiteHelper once from a Context,
 * open obtains a writable database, getMac reads one value and close releases it. Calls must
 * follow that order, because open dereferences the helper and getMac dereferences the database
 * field.
 */
package com.priroto.player.configui.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetICDao {

    private static final Logger Log = LoggerFactory.getLogger(NetICDao.class);
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper = null;
    private static final NetICDao instance =  new NetICDao();

    // Prevent instantiation from other classes
    private NetICDao() { }

    /**
     * Get the singleton of NetICDao.
     * @return the NetICDao singleton
     */
    public static NetICDao getNetICDaoSingleton() {
        return instance;
    }

    /**
     * Init the singleton of NetICDao.
     * @param context context used to create the database helper
     */
    public void init(Context context) {
        // Later calls keep the first helper, so the Context passed first is the one used.
        if(dbHelper == null) {
            dbHelper = new MySQLiteHelper(context);
        }
    }

    /**
     * Open the NetICdb database.
     *
     * @throws SQLException
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Close the NetICdb database.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Get the mac stored in netic db.
     *
     * @return mac
     */
    public String getMac() {
        Cursor cursor = null;
        String mac = null;
        try {

            String selectQuery = "SELECT  * FROM st_mac LIMIT 1";

            cursor = database.rawQuery(selectQuery, null);
            cursor.moveToFirst();
            // Returns the first column of the first row; with an empty table the cursor is not on
            // a row, the read throws, and the catch leaves mac null.
            mac = cursor.getString(0);

        }catch (Exception e) {
            Log.error("Failed to get mac", e);
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return mac;
    }

}
