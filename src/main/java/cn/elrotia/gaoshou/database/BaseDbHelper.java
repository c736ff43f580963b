/*
 * Keeps one SQLite helper for base.db per process. The helper's onCreate makes a college table and
 * a subject table, each keyed by the pair of id and type. getInstance builds the helper lazily
 * from the application context. releaseInstance closes the database and clears the shared
 * instance, so the next getInstance builds a fresh helper.
 */
package cn.elrotia.gaoshou.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "base.db";
	private static final int DB_VERSION = 1;
	private static BaseDbHelper instance;

	private BaseDbHelper(Context context) {
		super(context, getDbName(), null, DB_VERSION);
	}

	/**
	 * Passing the application context means the static field never holds on to an activity.
	 */
	public static BaseDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new BaseDbHelper(context.getApplicationContext());
		}
		return instance;
	}

	private static String getDbName() {
		return DB_NAME;
	}

	/**
	 * The composite key lets one id appear once per type, which is what lets CollegeDao's replace
	 * overwrite a college saved earlier with the same id and type.
	 */
	private static final String CREATE_COLLEGE_TABLE = "CREATE TABLE IF NOT EXISTS college (" + "aid TEXT, "
			+ "type INTEGER, " + "name TEXT, " + "id TEXT, " + "PRIMARY KEY(id,type));";

	private static final String CREATE_SUBJECT_TABLE = "CREATE TABLE subject (" + "xId TEXT, " + "type INTEGER, "
			+ "name TEXT, " + "pId TEXT, " + "grade INTEGER, " + "cIds TEXT, " + "id TEXT, " + "PRIMARY KEY(id,type));";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_COLLEGE_TABLE);
		db.execSQL(CREATE_SUBJECT_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	public void releaseInstance() {
		if (instance != null) {
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}
}
