/*
 * Caches basic user records (id, username, nick, sex, avatar, role, hx_id and update time) in the
 * users_cache table of the InfoDatabase helper, locking on that helper in every public method.
 * saveUsers replaces the whole table, saveUser and deleteByHxId touch single rows, and
 * loadAllUsers returns the table as a map keyed by hx_id. Writing goes through toContentValues,
 * while reading maps the same columns back inline in loadAllUsers, so a column added on one side
 * must be added on the other.
 */
package cn.elrotia.gaoshou.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.elrotia.gaoshou.model.User;

import com.lidroid.xutils.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User表管理类
 * 
 */
@SuppressLint("DefaultLocale")
public class UsersCacheDao {
	/** 用户缓存表名 */
	public static final String TABLE = "users_cache";

	/** 用户Id字段 */
	public static final String COLUMN_USER_ID = "user_id";
	/** 用户名字段 */
	public static final String COLUMN_USERNAME = "username";
	/** 呢称字段 */
	public static final String COLUMN_NICK = "nick";
	/** 性别字段 */
	public static final String COLUMN_SEX = "sex";
	/** 头像字段 */
	public static final String COLUMN_AVATAR = "avatar";
	/** 角色字段 */
	public static final String COLUMN_ROLE = "role";
	/** hxId字段 */
	public static final String COLUMN_HX_ID = "hx_id";
	/** 更新时间 field */
	public static final String COLUMN_UPDATE_TIME = "update_time";

	private final InfoDatabase dbHelper;

	public UsersCacheDao(Context context) {
		dbHelper = InfoDatabase.getInstance(context);
	}

	/**
	 * 将用户数据保存至DB。会先清空数据，再保存数据。
	 * 
	 * @param contactList
	 */
	public void saveUsers(List<User> contactList) {
		// The delete and the inserts run only when the database is open. With no transaction, rows
		// become visible one at a time, and an empty list leaves the table empty.
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.isOpen()) {
				db.delete(TABLE, null, null);
				for (User user : contactList) {
					db.replace(TABLE, null, toContentValues(user));
				}
			}
		}
	}

	/**
	 * 加载本地所有的用户数据
	 * 
	 * @return Map<环信id, User>. if no data, return an empty map.
	 */
	@SuppressLint("DefaultLocale")
	public Map<String, User> loadAllUsers() {
		// Duplicate hx ids keep the last row read, and a row whose hx_id is null is stored under
		// the null key.
		Map<String, User> users = new HashMap<String, User>();
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if (db.isOpen()) {
				Cursor cursor = db.rawQuery("select * from " + TABLE, null);
				while (!cursor.isClosed() && cursor.moveToNext()) {
					int userId = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID));
					String username = cursor.getString(cursor.getColumnIndex(COLUMN_USERNAME));
					String nick = cursor.getString(cursor.getColumnIndex(COLUMN_NICK));
					String avatar = cursor.getString(cursor.getColumnIndex(COLUMN_AVATAR));
					int sex = cursor.getInt(cursor.getColumnIndex(COLUMN_SEX));
					int role = cursor.getInt(cursor.getColumnIndex(COLUMN_ROLE));
					String hxId = cursor.getString(cursor.getColumnIndex(COLUMN_HX_ID));
					long updateTime = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATE_TIME));

					User user = new User();
					user.userId = userId;
					user.setUsername(username);
					user.setNick(nick);
					user.avatar = avatar;
					user.updateTime = updateTime; /* Update time */
					user.setHxId(hxId);
					user.setRole(role);
					user.setSex(sex);

					users.put(hxId, user);
				}
				cursor.close();
			}
			// Returned from inside the lock; when the database is not open the map is empty.
			return users;
		}
	}

	/**
	 * 根据HXId删除
	 * 
	 * @param hxId
	 */
	public void deleteByHxId(String hxId) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.isOpen()) {
				db.delete(TABLE, COLUMN_HX_ID + " = ?", new String[] { hxId });
			}
		}
	}

	/**
	 * 保存用户
	 * 
	 * @param user
	 */
	public void saveUser(User user) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.isOpen()) {
				// replace lets a repeated save of the same user take the place of any existing row
				// that conflicts with the new one.
				db.replace(TABLE, null, toContentValues(user));
			}
		}
	}

	/**
	 * 将用户对象映射为数据库数据格式
	 * 
	 * @param user
	 * @return
	 */
	private ContentValues toContentValues(User user) {
		// Nick, avatar and hx_id are left out when empty, so replace writes the row without them
		// instead of keeping earlier values. update_time is the moment of saving, which
		// loadAllUsers reads back into updateTime.
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_ID, user.userId);
		values.put(COLUMN_USERNAME, user.getUsername());
		if (!TextUtils.isEmpty(user.getNick())) {
			values.put(COLUMN_NICK, user.getNick());
		}
		values.put(COLUMN_SEX, user.getSex());
		if (!TextUtils.isEmpty(user.avatar)) {
			values.put(COLUMN_AVATAR, user.avatar);
		}
		values.put(COLUMN_ROLE, user.role);
		if (!TextUtils.isEmpty(user.getHxId())) {
			values.put(COLUMN_HX_ID, user.getHxId());
		} else {
			// A user with an empty hx_id is logged but still saved.
			LogUtils.w("User " + user.getUsername() + "'s HXId is null.");
		}
		values.put(COLUMN_UPDATE_TIME, System.currentTimeMillis());
		return values;
	}
}
