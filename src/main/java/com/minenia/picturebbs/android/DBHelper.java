/*
 * Opens the app's SQLite database through one shared helper and creates its single table on first
 * use. The table holds one row per shared picture, with its ids, location, device and network
 * image paths, counters, dates and upload state. The column names chip_id, link_chip_id and
 * up_status match those the upload service writes.
 */
package com.minenia.picturebbs.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
  * picturebbs SQLite Database
  */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "picturebbs.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases instead of
	 * onCreate.
	 */
	private static final int    DB_VERSION = 1;
	static final String TABLE_SHARED = "shared_tbl";
	/**
	 * Holds the application context rather than the caller's, so the helper does not keep an
	 * Activity alive.
	 */
	private static DBHelper sInstance;
    //インスタンス
    static DBHelper getInstance(Context c) {
    	if (sInstance == null) {
        sInstance = new DBHelper(c.getApplicationContext());
    	}
    	return sInstance;
    }
    private DBHelper(Context c) {
        super(c, DB_NAME, null, DB_VERSION);
    }
    
    //SQLiteOpenHelperから継承
	long updMarkDB; //マークＤＢ上最終更新
	long updSharedDB;  //チップＤＢ上の最終更新

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created; IF NOT EXISTS keeps the statement
		// harmless if the table already exists.
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SHARED).append(" (")
				.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append("gallery_id").append(" INTEGER,")
				.append("chip_id").append(" INTEGER,")
				.append("link_chip_id").append(" INTEGER,")
				.append("title").append(" TEXT,")
				.append("comment").append(" TEXT,")
				
				//位置情報
				.append("latitude").append(" REAL,")
				.append("longitude").append(" REAL,")
				
				//デバイス側画像
				.append("dvt_img_thumbnail").append(" TEXT,")
				.append("dev_img_medium").append(" TEXT,")
				.append("dev_img_src").append(" TEXT,")
				
				//ネットワーク側画像
				.append("net_img_thumbnail").append(" TEXT,")
				.append("net_img_medium").append(" TEXT,")
				.append("net_img_src").append(" TEXT,")
				.append("up_status").append(" INTEGER,")
				
				//状態
				.append("view_count").append(" INTEGER,")
				.append("suteki_count").append(" INTEGER,")
				.append("suteki_myid").append(" INTEGER,")
				
				.append("mark_date").append(" INTEGER,")
				.append("create_date").append(" INTEGER,")
				.append("up_date").append(" INTEGER,")
				
				//★
				.append("star").append(" TEXT,")
				
				//住所情報（仮)
				.append("address").append(" TEXT)");
		
		db.execSQL(sql.toString());
		updSharedDB = 0;
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
