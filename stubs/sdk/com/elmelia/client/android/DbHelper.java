// Stand-in for the video ad SDK's database: an empty store. Values are absent, queries give empty
// cursors with the columns asked for, and deletes remove nothing.
package com.elmelia.client.android;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.HashMap;
import java.util.Map;

final class DbHelper {

	DbHelper(Context context) {
	}

	DbHelper open() {
		return this;
	}

	void closeDb() {
	}

	String getValue(String key) {
		return null;
	}

	Cursor queryPlaylists(long now) {
		return new MatrixCursor(new String[] { "_id", "validTo" });
	}

	Cursor queryAds(AdType type, boolean toFetch) {
		return new MatrixCursor(new String[] { "_id", "fileUrl", "localFile", "adType", "md5" });
	}

	Cursor queryTrackers() {
		return new MatrixCursor(new String[] { "_id", "adId" });
	}

	Cursor queryTrackerIds() {
		return new MatrixCursor(new String[] { "_id" });
	}

	int deletePlaylists(long now) {
		return 0;
	}

	int deleteAds(long now) {
		return 0;
	}

	int deleteTracker(long id) {
		return 0;
	}

	static Map<String, Integer> columnIndexMap(Cursor cursor, String[] columns) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (String column : columns) {
			map.put(column, cursor.getColumnIndexOrThrow(column));
		}
		return map;
	}
}
