/*
 * Keeps an in-memory SQLite database through one shared helper instance. It holds two tables with
 * the same picture columns, and the cruise table also has a sharing-id column. Both tables are
 * created the first time the database is opened.
 */
package com.minenia.picturebbs.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *
 * DB管理クラス（メモリ上のDB）
 *
 */
public class DBMemoryHelper extends SQLiteOpenHelper{
	private static final int DB_VERSION = 1;
	static final String TABLE_CRUISE = "cruise_tbl",
						TABLE_SUTEKI = "suteki_tbl";
	/**
	 * Last-update times for each table. onCreate resets both to 0, so a newly created database
	 * reads as never updated.
	 */
	long updCruiseDB, updSutekiDB;	//更新日時

	//シングルトン
	private static DBMemoryHelper sInstance;
	/**
	 * The first call builds the helper from the application context, so an activity passed in is
	 * not kept. Later calls return the same instance and ignore their argument.
	 */
	static DBMemoryHelper getInstance(Context c){
		if(sInstance==null) sInstance = new DBMemoryHelper(c.getApplicationContext());
		return sInstance;
	}
	private DBMemoryHelper(Context context){
		// A null name makes SQLiteOpenHelper open an in-memory database, so onCreate runs on the
		// first open after the process starts and nothing is kept on disk.
		super(context, null, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		StringBuilder sql = new StringBuilder();
		// chip_id is UNIQUE here, so the cruise table holds at most one row per server id. The
		// suteki table below has no such constraint and accepts repeats.
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CRUISE).append(" (")
		.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")			//主キー
		.append("chip_id").append(" INTEGER UNIQUE,")							//サーバID
		.append("title").append(" TEXT,")										//タイトル
		.append("comment").append(" TEXT,")									//コメント
		.append("latitude").append(" REAL,")									//緯度
		.append("longitude").append(" REAL,")									//経度
		.append("net_img_thumbnail").append(" TEXT,")							//サーバ画像URL小
		.append("net_img_medium").append(" TEXT,")								//サーバ画像URL中
		.append("net_img_src").append(" TEXT,")								//サーバ画像URL大
		.append("view_count").append(" INTEGER,")								//閲覧数
		.append("suteki_count").append(" INTEGER,")							//すてきされた数
		.append("suteki_myid").append(" INTEGER,")								//すてきしたかのフラグ
		.append("mark_date").append(" INTEGER,")								//撮影日時
		.append("create_date").append(" INTEGER,")								//作成or受信日時
		.append("up_date").append(" INTEGER,")									//更新日時
		.append("star").append(" INTEGER,")
		.append("address").append(" TEXT,")									//住所
		.append("share_minenia_id").append(" TEXT)");							//共有するlineverID
		db.execSQL(sql.toString());
		updCruiseDB = 0;

		// Clearing the builder lets it be reused. Without this, the second CREATE would be
		// appended to the first and execSQL would get both statements as one string.
		sql.setLength(0);
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SUTEKI).append(" (")
		.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
		.append("chip_id").append(" INTEGER,")
		.append("title").append(" TEXT,")
		.append("comment").append(" TEXT,")
		.append("latitude").append(" REAL,")
		.append("longitude").append(" REAL,")
		.append("net_img_thumbnail").append(" TEXT,")
		.append("net_img_medium").append(" TEXT,")
		.append("net_img_src").append(" TEXT,")
		.append("view_count").append(" INTEGER,")
		.append("suteki_count").append(" INTEGER,")
		.append("suteki_myid").append(" INTEGER,")
		.append("mark_date").append(" INTEGER,")
		.append("create_date").append(" INTEGER,")
		.append("up_date").append(" INTEGER,")
		.append("star").append(" INTEGER,")
		.append("address").append(" TEXT)");
		db.execSQL(sql.toString());
		updSutekiDB = 0;
	}

	/**
	 * Left empty: DB_VERSION is fixed at 1, so no migration path is defined.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){	}

}
