/*
 * Stores UserDetail records in the users table of InfoDatabase, one row per userId, with the rest
 * of the profile kept as JSON in the detail column. saveUser converts a user with toContentValues
 * and writes it with replace; findByHxId, getContacts and queryContactCursor select rows by hxId
 * or by contact = 1 and map them back with readUser. Flags are stored as 1 or 0. The save and
 * query methods lock on the shared InfoDatabase helper.
 */
package cn.elrotia.gaoshou.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.elrotia.gaoshou.model.UserDetail;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class UserDao {

    /* 表 */
    public static final String USERS_TABLE = "users";
    /* 主键 */
    public static final String ID = "id";
    public static final String USERNAME = "username";
    /* 聊天用户名 */
    public static final String HX_ID = "hx_id";
    public static final String ROLE = "role";
    /* 是否绑定 */
    public static final String BIND = "bind";
    /* 是否是联系人 */
    public static final String CONTACT = "contact";
    /* 是否是收藏 */
    public static final String FAV = "fav";
    /* 最后一次信息更新时间 */
    public static final String UPDATE_TIME = "update_time";
    /* 详细信息 */
    public static final String DETAIL = "detail";
    /**
     * Shared helper, also the lock object for saves and queries.
     */
    private final InfoDatabase dbHelper;

    public UserDao(Context context) {
        dbHelper = InfoDatabase.getInstance(context);
    }

    /**
     * 保存用户信息到user表中
     */
    public void saveUser(UserDetail user) {
        // Values are built before taking the lock; user must not be null.
        ContentValues values = toContentValues(user);
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                db.beginTransaction();
                try {
                    // replace overwrites the row with the same id primary key, so saving a user
                    // again updates it.
                    db.replace(UserDao.USERS_TABLE, null, values);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * 通过聊天登陆名在user表中查找,如果找到返回user,没有找到返回null
     */
    public UserDetail findByHxId(String hxId) {
        UserDetail user = null;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db.isOpen()) {
                Cursor cursor = db.rawQuery("select * from " + UserDao.USERS_TABLE + " where " + UserDao.HX_ID + " = ?", new String[]{hxId});
                // Only the first matching row is read; null is returned when none matches or the
                // database is not open.
                if (cursor.moveToFirst()) {
                    user = readUser(cursor);
                }
                cursor.close();
            }
        }
        return user;
    }

    /**
     * 获取user表中所有联系人,以聊天用户名为键
     *
     * @return 返回user表中所有联系人记录
     */
    @SuppressLint("DefaultLocale")
    public Map<String, UserDetail> getContacts() {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Keyed by hxId, so two contact rows with the same hxId leave only the last one read.
            Map<String, UserDetail> users = new HashMap<>();
            // 查询语句
            if (db.isOpen()) {
                Cursor cursor = db.rawQuery("select * from " + UserDao.USERS_TABLE + " where " + UserDao.CONTACT + " = ?", new String[]{"1"});
                while (cursor.moveToNext()) {
                    UserDetail user = readUser(cursor);
                    users.put(user.hxId, user);
                }
                cursor.close();

            }
            return users;
        }
    }
    /**
     * 查询user表中所有联系人,返回游标
     */
    public Cursor queryContactCursor() {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The caller owns the returned cursor and must close it; the lock covers only starting
            // the query.
            return db.rawQuery("select * from " + UserDao.USERS_TABLE + " where " + UserDao.CONTACT + " = ?", new String[]{"1"});
        }
    }

    /**
     * 删除user中记录
     */
    public void deleteById(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen())
            db.delete(UserDao.USERS_TABLE, UserDao.ID + " = ?", new String[]{id});
    }

    /**
     * 删除user中记录
     */
    public void deleteByHxId(String hxId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen())
            db.delete(UserDao.USERS_TABLE, UserDao.HX_ID + " = ?", new String[]{hxId});
    }

    /**
     * 从游标读取 user对象
     *
     * @return user
     */
    public static UserDetail readUser(Cursor cursor) {
        UserDetail user = new UserDetail();
        // Columns are looked up by name, so this works on any select * from the users table,
        // including the cursor from queryContactCursor.
        user.userId = cursor.getInt(cursor.getColumnIndex(ID));
        user.userName = cursor.getString(cursor.getColumnIndex(USERNAME));
        user.role = cursor.getInt(cursor.getColumnIndex(ROLE));
        user.hxId = cursor.getString(cursor.getColumnIndex(HX_ID));
        // Flags are written as 1 or 0; any other stored value reads as false.
        user.bind = cursor.getInt(cursor.getColumnIndex(BIND)) == 1;
        user.contact = cursor.getInt(cursor.getColumnIndex(CONTACT)) == 1;
        user.fav = cursor.getInt(cursor.getColumnIndex(FAV)) == 1;
        user.updateTime = cursor.getLong(cursor.getColumnIndex(UPDATE_TIME));
        //如果有detail数据
        String detail = cursor.getString(cursor.getColumnIndex(DETAIL));
        // With a null or empty detail, the fields that fillDetail would set keep the values of a
        // new UserDetail.
        if (!TextUtils.isEmpty(detail)) {
            user.fillDetail(JSON.parseObject(detail));
        }
        return user;
    }

    private ContentValues toContentValues(@NonNull UserDetail user) {
        ContentValues values = new ContentValues();
        values.put(ID, user.userId);
        values.put(USERNAME, user.userName);
        values.put(ROLE, user.role);
        values.put(HX_ID, user.hxId);
        values.put(BIND, user.bind ? 1 : 0);
        values.put(CONTACT, user.contact ? 1 : 0);
        values.put(FAV, user.fav ? 1 : 0);
        values.put(UPDATE_TIME, user.updateTime);
        // The remaining profile is serialized with toJson here and read back by fillDetail in
        // readUser.
        values.put(DETAIL, user.toJson().toJSONString());
        return values;
    }
}
