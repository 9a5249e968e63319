/*
 * Reads and writes image records in the imagecache table, getting the database from the shared
 * DBOpenHelper inside every method. save calls select to look a record up by imgKey, imgSize and
 * imgNet, then either inserts it or passes it to update. find(Integer) and select each return a
 * single record. find(ImageCache) picks one record per key and size and prefers a network other
 * than 3g. getScrollData pages through all records by id, while payment, getCursorScrollData and
 * getCount work on a person table instead.
 */
package com.velnetia.webapp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velnetia.webapp.entity.ImageCache;

import java.util.ArrayList;
import java.util.List;

public class ImgCacheService {
	/**
	 * Its getReadableDatabase and getWritableDatabase calls run DBOpenHelper.onCreate on first
	 * use, so the table exists before any query here.
	 */
	private DBOpenHelper dbOpenHelper;

	public ImgCacheService(Context context) {
		this.dbOpenHelper = new DBOpenHelper(context);
	}

	/**
	 * 转帐
	 */
	public void payment() {
		// Both updates run in one transaction. If either throws, setTransactionSuccessful is never
		// reached and endTransaction in finally rolls back, so the 10 units move fully or not at
		// all.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();    //开始事务
		try {
			db.execSQL("update person set amount=amount-10 where personid=1");
			db.execSQL("update person set amount=amount+10 where personid=2");
			db.setTransactionSuccessful();    //设置事务标志为成功，当结束事务时就会提交事务
		} finally {
			db.endTransaction();    //结束事务
		}
	}


	/**
	 * Insert-or-update keyed on imgKey, imgSize and imgNet. synchronized only serializes save
	 * calls on the same instance, so two saves cannot both see no row and both insert.
	 */
	public synchronized void save(ImageCache img) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		ImageCache imageCache = select(img);
		if (null == imageCache) {
			// cacheUrl is not part of the insert, so new rows start with it NULL.
			db.execSQL("insert into imagecache(imgKey, imgSize, imgNet,url) values(?,?,?,?)",
							new Object[]{img.getImgKey(), img.getImgSize(), img.getImgNet(), img.getUrl()}
			);
		} else {
			update(img);
		}
	}

	public void delete(Integer id) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("delete from imagecache where id=?", new Object[]{id});
	}

	/**
	 * Matches on imgKey, imgSize and imgNet and writes imgNet back with the same value, so url is
	 * the only column that can change; when no row matches, nothing is changed.
	 */
	public void update(ImageCache img) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("update imagecache set imgNet=?,url=? where imgKey=? and imgSize=? and imgNet=?",
						new Object[]{img.getImgNet(),img.getUrl(),img.getImgKey(),img.getImgSize(),img.getImgNet()}
		);
	}

	/**
	 * Returns the record whose primary key is id, or null when none exists; since id is unique,
	 * the ordering never affects the result.
	 */
	public ImageCache find(Integer id) {
		ImageCache imgCache = null;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from imagecache where id=? order by imgNet desc", new String[]{id.toString()});
		if (cursor.moveToFirst()) {
			String imgKey = cursor.getString(cursor.getColumnIndex("imgKey"));
			String imgSize = cursor.getString(cursor.getColumnIndex("imgSize"));
			String imgNet = cursor.getString(cursor.getColumnIndex("imgNet"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			String cacheUrl = cursor.getString(cursor.getColumnIndex("cacheUrl"));
			imgCache = new ImageCache(id, imgKey, imgSize, imgNet, url, cacheUrl);
		}
		cursor.close();
		return imgCache;
	}

	/**
	 * Returns the first row that matches all three fields exactly, or null. save relies on this to
	 * choose between insert and update, and the cursor is closed on both branches.
	 */
	public ImageCache select(ImageCache img) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(
						"select * from imagecache where imgKey=? and imgSize=? and imgNet=?",
						new String[]{img.getImgKey(), img.getImgSize(), img.getImgNet()}
		);
		ImageCache imgCache = null;
		if (cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String imgKey = cursor.getString(cursor.getColumnIndex("imgKey"));
			String imgSize = cursor.getString(cursor.getColumnIndex("imgSize"));
			String imgNet = cursor.getString(cursor.getColumnIndex("imgNet"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			String cacheUrl = cursor.getString(cursor.getColumnIndex("cacheUrl"));
			imgCache = new ImageCache(id, imgKey, imgSize, imgNet, url, cacheUrl);
			cursor.close();
		}else {
			cursor.close();
		}
		return imgCache;
	}


	/**
	 * Picks one record for an imgKey and imgSize across networks. Rows are sorted by imgNet
	 * ascending, and if the first is 3g and a second row exists, the second is returned instead.
	 * Example: rows with imgNet 3g and wifi sort as 3g, wifi, so the wifi row is returned; with
	 * only a 3g row, that row is returned; with no match, null.
	 */
	public ImageCache find(ImageCache img) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(
			"select * from imagecache where imgKey=? and imgSize=? order by imgNet asc",
						new String[]{ img.getImgKey(), img.getImgSize()}
		);
		ImageCache imgCache = null;
		if (cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String imgKey = cursor.getString(cursor.getColumnIndex("imgKey"));
			String imgSize = cursor.getString(cursor.getColumnIndex("imgSize"));
			String imgNet = cursor.getString(cursor.getColumnIndex("imgNet"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			String cacheUrl = cursor.getString(cursor.getColumnIndex("cacheUrl"));
			if(!"3g".equals(imgNet)){

			}else{
				// 优先取3g以外网络的下一条记录
				if(cursor.moveToNext()) {
					id = cursor.getInt(cursor.getColumnIndex("id"));
					imgKey = cursor.getString(cursor.getColumnIndex("imgKey"));
					imgSize = cursor.getString(cursor.getColumnIndex("imgSize"));
					imgNet = cursor.getString(cursor.getColumnIndex("imgNet"));
					url = cursor.getString(cursor.getColumnIndex("url"));
					cacheUrl = cursor.getString(cursor.getColumnIndex("cacheUrl"));
				}
			}
			imgCache = new ImageCache(id, imgKey, imgSize, imgNet, url, cacheUrl);
			cursor.close();
		}else {
			cursor.close();
		}
		return imgCache;
	}

	/**
	 * Returns up to maxResult records in id order after skipping offset rows, logging each one,
	 * and an empty list when the range lies past the end. Example: offset 20 and maxResult 10
	 * yield the 21st to 30th records.
	 */
	public List<ImageCache> getScrollData(int offset, int maxResult) {
		List<ImageCache> imgs = new ArrayList<ImageCache>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        /*
         * limit给定两个参数，则第一参数是偏移量，第2参数是记录个数。
		 */
		Cursor cursor = db.rawQuery("select * from imagecache order by id asc limit ?,?",
						new String[]{String.valueOf(offset), String.valueOf(maxResult)}
		);
		while (cursor.moveToNext()) {
			 int id = cursor.getInt(cursor.getColumnIndex("id"));
			 String imgKey = cursor.getString(cursor.getColumnIndex("imgKey"));
			 String imgSize = cursor.getString(cursor.getColumnIndex("imgSize"));
			 String imgNet = cursor.getString(cursor.getColumnIndex("imgNet"));
			 String url = cursor.getString(cursor.getColumnIndex("url"));
			 String cacheUrl = cursor.getString(cursor.getColumnIndex("cacheUrl"));
			 ImageCache imgCache = new ImageCache(id, imgKey, imgSize, imgNet, url, cacheUrl);
			Log.i("zgy",imgCache.toString());
			 imgs.add(imgCache);
		}
		 cursor.close();
		return imgs;
	}



// 注意：查询时被返回的结果集中必须包含_id字段，否则无法运行。
	public Cursor getCursorScrollData(int offset, int maxResult) {
		// The cursor is returned open and the caller must close it; personid is aliased to _id to
		// meet the requirement noted above.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        /*
         * limit给定两个参数，则第一参数是偏移量，第2参数是记录个数
		 */
		Cursor cursor = db.rawQuery(
			"select personid as _id,name,phone,amount from person order by personid asc limit ?,?",
						new String[]{String.valueOf(offset), String.valueOf(maxResult)}
		);
		return cursor;
	}

	public long getCount() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// count(*) always yields exactly one row, so moveToFirst succeeds and column 0 holds the
		// count, which is 0 for an empty table.
		Cursor cursor = db.rawQuery("select count(*) from person", null);
		cursor.moveToFirst();
		long result = cursor.getLong(0);
		cursor.close();
		return result;
	}
}
