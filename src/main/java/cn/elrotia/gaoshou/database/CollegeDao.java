/*
 * Stores and reads college rows in the college table of base.db through the shared BaseDbHelper,
 * locking on that helper around each database use. saveColleges parses a JSON array string and
 * writes each object in one transaction, tagging every row with the caller's type. findCollege and
 * findCollegesByAid read rows back filtered by type and turn them into College objects through
 * toCollege.
 */
package cn.elrotia.gaoshou.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.elrotia.gaoshou.model.College;

import java.util.ArrayList;
import java.util.List;

public class CollegeDao {

	public static final String TABLE = "college";

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_AID = "aid";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_TYPE = "type";

	private final BaseDbHelper dbHelper;

	public CollegeDao(Context context) {
		dbHelper = BaseDbHelper.getInstance(context);
	}

	/**
	 * Null or empty input, or an empty array, writes nothing. Because replace works on the (id,
	 * type) key, saving the same list twice still leaves one row per college and type. Any
	 * exception inside the loop skips setTransactionSuccessful, so endTransaction rolls the whole
	 * batch back.
	 */
	public void saveColleges(String collegeList, int type) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (!TextUtils.isEmpty(collegeList)) {
				JSONArray array = JSON.parseArray(collegeList);
				if (array.size() > 0) {
					db.beginTransaction();
					try {
						for (int i = 0; i < array.size(); i++) {
							if (!db.isOpen()) {
								db = dbHelper.getWritableDatabase();
							}
							db.replace(TABLE, null, toContentValues(array.getJSONObject(i), type));
						}
						db.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}
				}
			}
		}
	}

	/**
	 * The JSON keys id, aid and name fill their columns, while type comes from the caller and not
	 * from the JSON. A null element gives values with no columns.
	 */
	private ContentValues toContentValues(JSONObject obj, int type) {
		ContentValues value = new ContentValues();
		if (obj != null) {
			value.put(COLUMN_ID, obj.getString("id"));
			value.put(COLUMN_AID, obj.getString("aid"));
			value.put(COLUMN_NAME, obj.getString("name"));
			value.put(COLUMN_TYPE, type);
		}
		return value;
	}

	/**
	 * The (id, type) key lets at most one row match; if none does, or the database is not open,
	 * null is returned. A null id is bound as the text "null" by String.valueOf.
	 */
	public College findCollege(String id, int type) {
		College college = null;
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if (db.isOpen()) {
				String sql = "select * from " + TABLE + " where " + COLUMN_ID + "=? and " + COLUMN_TYPE + "=?";
				Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(id), String.valueOf(type) });
				while (cursor.moveToNext()) {
					college = toCollege(cursor);
				}
				cursor.close();
			}

		}
		return college;
	}

	/**
	 * Returns an empty list when nothing matches or the database is not open, never null.
	 */
	public List<College> findCollegesByAid(String rId, int type) {
		List<College> sub = new ArrayList<College>();
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if (db.isOpen()) {
				String sql = "select * from " + TABLE + " where " + COLUMN_AID + "=? and " + COLUMN_TYPE + "=?";
				Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(rId), String.valueOf(type) });
				while (cursor.moveToNext()) {
					sub.add(toCollege(cursor));
				}
				cursor.close();
			}
		}
		return sub;
	}

	/**
	 * Columns are looked up by name, so their order in the table does not matter; aid fills
	 * regionId.
	 */
	private College toCollege(Cursor cursor) {
		College college = new College();
		college.collegeId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
		college.regionId = cursor.getString(cursor.getColumnIndex(COLUMN_AID));
		college.collegeName = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
		college.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
		return college;
	}
}
