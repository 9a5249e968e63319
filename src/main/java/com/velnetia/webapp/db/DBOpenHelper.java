/*
 * Creates the SQLite database file qugou.db at schema version 2, holding one imagecache table of
 * image records plus an index on imgKey.
 */
package com.velnetia.webapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	public DBOpenHelper(Context context) {
		super(context, "qugou.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE imagecache(" +
						"id integer primary key autoincrement, " +
						"imgKey varchar(64), " +
						"imgSize VARCHAR(12) NULL, " +
						"imgNet varchar(64), " +
						"url varchar(128), " +
						"cacheUrl varchar(128) NULL)"
		);
		// The index serves the imgKey filters that ImgCacheService uses in select and find.
		db.execSQL("create index imgKey on imagecache(imgKey)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
