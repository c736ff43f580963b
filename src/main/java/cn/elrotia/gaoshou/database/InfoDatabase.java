/*
 * Opens one SQLite file named from the AppConfig prefix and keeps it in a single shared helper
 * that UserDao reaches through getInstance and locks on. A fresh file gets the contact,
 * users_cache, conversation and users tables at version 2, while onUpgrade adds only the users
 * table to an older file. deleteInfoDatabase closes and clears the shared helper before deleting
 * the file, so the next getInstance builds a new helper.
 */
package cn.elrotia.gaoshou.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.elrotia.gaoshou.sync.AppConfig;

public class InfoDatabase extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, and onUpgrade acts
     * only when the new version is 2.
     */
    private static final int DB_VERSION = 2;
    private static final String CREATE_CONTACT_TABLE = "CREATE TABLE contact (username TEXT, hx_id TEXT, chat_to TEXT, role INTEGER, nick TEXT, avatar TEXT, region_id TEXT, region TEXT, sex INTEGER, college_id TEXT, college TEXT, subject_id TEXT, subject TEXT, ass_id TEXT, ass_hxid TEXT, update_time INTEGER, bind INTEGER, user_id INTEGER PRIMARY KEY);";
    private static final String CREATE_USERS_CACHE_TABLE = "CREATE TABLE users_cache (hx_id TEXT, username TEXT, role INTEGER, nick TEXT, avatar TEXT, sex INTEGER, update_time INTEGER, user_id TEXT PRIMARY KEY);";
    private static final String CREATE_CONVERSATION_TABLE = "CREATE TABLE conversation (stu_id TEXT, ass_id TEXT, con_id TEXT, hx_id TEXT PRIMARY KEY);";
    /**
     * Column names come from UserDao, so this schema and the keys UserDao puts in ContentValues
     * stay in step.
     */
    private static final String CREATE_USERS_TABLE = "CREATE TABLE " + UserDao.USERS_TABLE + " ("
            + UserDao.ID + " INTEGER PRIMARY KEY, "
            + UserDao.HX_ID + " TEXT, "
            + UserDao.USERNAME + " TEXT, "
            + UserDao.ROLE + " INTEGER, "
            + UserDao.BIND + " INTEGER, "
            + UserDao.CONTACT + " INTEGER, "
            + UserDao.FAV + " INTEGER, "
            + UserDao.DETAIL + " TEXT, "
            + UserDao.UPDATE_TIME + " TEXT);";
    /**
     * Shared helper returned by getInstance and cleared by closeInstance.
     */
    private static InfoDatabase instance;

    private InfoDatabase(Context context) {
        super(context, getDbName(), null, DB_VERSION);
    }

    public static InfoDatabase getInstance(Context context) {
        // The application context is kept so the long-lived helper does not hold a shorter-lived
        // context.
        if (instance == null)
            instance = new InfoDatabase(context.getApplicationContext());
        return instance;
    }

    private static String getDbName() {
        // With the prefix "abc" this gives "abc_info.db", so each prefix maps to its own file.
        return AppConfig.getInstance().getDbPrefix() + "_info" + ".db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CONTACT_TABLE);
        db.execSQL(CREATE_USERS_CACHE_TABLE);
        db.execSQL(CREATE_CONVERSATION_TABLE);

        db.execSQL(CREATE_USERS_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only the users table is created here, inside a transaction so a failed CREATE is rolled
        // back; the exception is printed and not rethrown.
        if (newVersion == 2) {
            db.beginTransaction();
            try {
                db.execSQL(CREATE_USERS_TABLE);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void closeInstance() {
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the static reference makes the next getInstance construct a new helper.
            instance = null;
        }
    }

    public static void deleteInfoDatabase(Context context) {
        // Gets or creates the shared helper just to close it, so the file has no open connection
        // when deleted.
        InfoDatabase dbHelper = InfoDatabase.getInstance(context);
        dbHelper.closeInstance();
        // Uses the same name builder as the constructor, so the prefix must be the same as when
        // the file was opened.
        context.deleteDatabase(InfoDatabase.getDbName());
    }
}
