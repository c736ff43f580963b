/*
 * Keeps the contact table in the database from InfoDatabase.getInstance, mapping TutorProfile
 * objects to rows and back. Every public method locks on that helper object, which ConversationDao
 * and UsersCacheDao also obtain and lock on. saveContacts replaces the whole table, saveContact
 * and deleteByHxId change one row, and loadAll returns all rows keyed by hx_id. toContentValues
 * and toContact must agree on column names and on how the role picks which subject fields are
 * used.
 */
package cn.elrotia.gaoshou.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.elrotia.gaoshou.model.TutorDetail;
import cn.elrotia.gaoshou.model.TutorProfile;

import com.lidroid.xutils.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人表管理类
 * 
 */
public class ContactDao {
	/** 联系人表名 */
	public static final String TABLE = "contact";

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
	/** 所在地字段 */
	public static final String COLUMN_REGION_ID = "region_id";
	public static final String COLUMN_REGION = "region";
	/** 院校字段 */
	public static final String COLUMN_COLLEGE_ID = "college_id";
	public static final String COLUMN_COLLEGE = "college";
	/** 专业字段 */
	public static final String COLUMN_SUBJECT_ID = "subject_id";
	public static final String COLUMN_SUBJECT = "subject";
	/** 助教Id字段 */
	public static final String COLUMN_ASS_ID = "ass_id";
	/** 助教HxId字段 */
	public static final String COLUMN_ASS_HXID = "ass_hxid";
	/** 是否已经绑定字段 */
	public static final String COLUMN_BIND = "bind";
	/** 聊天对象字段 */
	public static final String COLUMN_CHAT_TO = "chat_to";
	
	/** 更新时间 field */
	public static final String COLUMN_UPDATE_TIME = "update_time";

	private final InfoDatabase dbHelper;

	public ContactDao(Context context) {
		dbHelper = InfoDatabase.getInstance(context);
	}

	/**
	 * 将联系人数据保存至DB。会先清空数据，再保存数据。
	 * 
	 * @param contactList
	 */
	public void saveContacts(List<TutorProfile> contactList) {
		// Every row is deleted first, so contacts not in contactList are gone afterwards. Rows are
		// then written one by one with no transaction, so if a write fails partway only the rows
		// written so far remain.
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete(TABLE, null, null);
			for (TutorProfile user : contactList) {
				ContentValues values = toContentValues(user);
				// Gets a writable database again if the one in hand is found closed before a row
				// is written.
				if (!db.isOpen()) {
					db = dbHelper.getWritableDatabase();
				} /* 存在联系人,替换 */
				db.replace(TABLE, null, values);
			}
		}
	}

	/**
	 * 加载本地所有的联系人数据
	 * 
	 * @return Map<环信id, TutorProfile>. if no data, return an empty map.
	 */
	@SuppressLint("DefaultLocale")
	public Map<String, TutorProfile> loadAll() {
		// If two rows share an hx_id, the row read later overwrites the earlier one in the map. A
		// row with a null hx_id is stored under the null key, which HashMap permits.
		Map<String, TutorProfile> users = new HashMap<String, TutorProfile>();
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if (db.isOpen()) {
				Cursor cursor = db.rawQuery("select * from " + TABLE, null);
				while (!cursor.isClosed() && cursor.moveToNext()) {
					TutorProfile user = toContact(cursor);
					users.put(user.getHxId(), user);
				}
				cursor.close();
			}
		}
		return users;
	}

	/**
	 * 将cursor行数据对象化
	 * 
	 * @param cursor
	 * @return
	 */
	private TutorProfile toContact(Cursor cursor) {
		// Every column is looked up by name through getColumnIndex, so the column order in the
		// table does not matter.
		int userId = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_ID));
		String username = cursor.getString(cursor.getColumnIndex(COLUMN_USERNAME));
		String nick = cursor.getString(cursor.getColumnIndex(COLUMN_NICK));
		String avatar = cursor.getString(cursor.getColumnIndex(COLUMN_AVATAR));
		int sex = cursor.getInt(cursor.getColumnIndex(COLUMN_SEX));
		String regionId = cursor.getString(cursor.getColumnIndex(COLUMN_REGION_ID));
		String region = cursor.getString(cursor.getColumnIndex(COLUMN_REGION));
		int role = cursor.getInt(cursor.getColumnIndex(COLUMN_ROLE));
		String hxId = cursor.getString(cursor.getColumnIndex(COLUMN_HX_ID));
		String collegeId = cursor.getString(cursor.getColumnIndex(COLUMN_COLLEGE_ID));
		String college = cursor.getString(cursor.getColumnIndex(COLUMN_COLLEGE));
		String subjectId = cursor.getString(cursor.getColumnIndex(COLUMN_SUBJECT_ID));
		String subject = cursor.getString(cursor.getColumnIndex(COLUMN_SUBJECT));
		String assUserId = cursor.getString(cursor.getColumnIndex(COLUMN_ASS_ID)); 
		String assHxId = cursor.getString(cursor.getColumnIndex(COLUMN_ASS_HXID));
		long updateTime = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATE_TIME));
		int bind = cursor.getInt(cursor.getColumnIndex(COLUMN_BIND));
		String chatTo = cursor.getString(cursor.getColumnIndex(COLUMN_CHAT_TO));
		
		// Only roles 1 and 3 get subject fields back. Any other role loads with both sets empty,
		// although toContentValues stores targetXuekeId for every role but 1.
		TutorProfile user = new TutorProfile();
		user.userId = userId;
		user.setUsername(username);
		user.setNick(nick);
		user.avatar = avatar;
		user.updateTime = updateTime; /* Update time */
		user.collegeId = collegeId;
		user.college = college;
		//按角色决定专业字段写入哪一组属性
		if (role == 1) {
			user.xuekeId = subjectId;
			user.xueke = subject;
		} else if (role == 3) {
			user.targetXuekeId = subjectId;
			user.targetXueke = subject;
		}
		user.setHxId(hxId);
		user.setRole(role);
		user.regionId = regionId;
		user.region = region;
		user.setSex(sex);
		// Mirrors toContentValues: ass_hxid round-trips assistantSlsId and ass_id round-trips
		// assistantGsUserId.
		user.assistantSlsId = assHxId;
		user.assistantGsUserId = assUserId;
		// bind is written as 1 or 0, so only 1 reads back as true.
		user.bound = bind == 1;
		// chat_to carries extraInfo in both directions.
		user.extraInfo = chatTo;
		return user;
	}

	/**
	 * 将联系人对象映射为数据库数据格式
	 * 
	 * @param user
	 * @return
	 */
	private ContentValues toContentValues(TutorProfile user) {
		// Nick, avatar, hx_id and the two assistant ids are put only when non-empty. Because
		// replace writes a whole new row, those columns then take the table's default rather than
		// keeping an older value.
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
			// A contact with an empty hx_id is still saved; it is only logged.
			LogUtils.w("User " + user.getUsername() + "'s HXId is null.");
		}
		values.put(COLUMN_REGION_ID, user.regionId);
		values.put(COLUMN_REGION, user.region);
		values.put(COLUMN_COLLEGE_ID, user.collegeId);
		values.put(COLUMN_COLLEGE, user.college);
		// Role 1 stores xuekeId and xueke, and every other role stores the target subject fields.
		// So a role-1 profile round-trips its own subject and a role-3 profile its target subject.
		if (user.role == 1) {
			values.put(COLUMN_SUBJECT_ID, user.xuekeId);
			values.put(COLUMN_SUBJECT, user.xueke);
		} else {
			values.put(COLUMN_SUBJECT_ID, user.targetXuekeId);
			// For a TutorDetail, the stored subject name comes from getMasterXueke, not
			// targetXueke.
			if (user instanceof TutorDetail) {
				values.put(COLUMN_SUBJECT, ((TutorDetail)user).getMasterXueke());
			} else {
				values.put(COLUMN_SUBJECT, user.targetXueke);
			}
		}
		if (!TextUtils.isEmpty(user.assistantGsUserId)) {
			values.put(COLUMN_ASS_ID, user.assistantGsUserId);
		}
		if (!TextUtils.isEmpty(user.assistantSlsId)) {
			values.put(COLUMN_ASS_HXID, user.assistantSlsId);
		}
		// update_time is the moment of saving, not the profile's own updateTime, so toContact
		// reads back when the row was last written.
		values.put(COLUMN_UPDATE_TIME, System.currentTimeMillis());
		values.put(COLUMN_BIND, user.bound ? 1 : 0);
		values.put(COLUMN_CHAT_TO, user.extraInfo);
		return values;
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
	 * 保存联系人
	 * 
	 * @param user
	 */
	public void saveContact(TutorProfile user) {
		// update_time is set to the current time on every save, whether the row is new or
		// replaced.
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = toContentValues(user);
			if (db.isOpen()) {
				db.replace(TABLE, null, values);
			}
		}
	}
}
