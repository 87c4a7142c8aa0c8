/*
 * Keeps each recording's download status and local file path in one SQLite table keyed by
 * recording id, reading and writing them through LiveVod beans.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// vod_id is the primary key, so a second write for the same id hits a conflict, which the
		// replace in UpdateVodId resolves.
		db.execSQL("CREATE TABLE live_vod (vod_id TEXT PRIMARY KEY, status TEXT, local_path TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The recording's row, or an empty LiveVod (status "") when it has none. */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor c = getReadableDatabase().query("live_vod", new String[] { "status", "local_path" },
				"vod_id = ?", new String[] { vodId }, null, null, null);
		// Only the first row is read; the primary key allows at most one per id.
		if (c.moveToFirst()) {
			vod.status = c.getString(0);
			vod.localPath = c.getString(1);
		}
		c.close();
		return vod;
	}

	/** Stores the bean's status and localPath under vodId, making the row when there is none. */
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vod_id", vodId);
		values.put("status", vod.status);
		values.put("local_path", vod.localPath);
		// CONFLICT_REPLACE drops any old row for vodId and inserts the new one, so both columns
		// always come from this bean.
		getWritableDatabase().insertWithOnConflict("live_vod", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
