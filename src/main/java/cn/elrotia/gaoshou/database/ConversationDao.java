/*
 * Persists group-chat membership in the conversation table: each row ties an hx_id to the hx ids
 * of a student, an assistant and a counselor. loadAll rebuilds ChatGroup objects keyed by hx_id
 * and attaches the chat SDK conversation for that id. saveConversation writes a group only when
 * all four ids are present. loadAll, deleteByHxId and saveConversation lock on the InfoDatabase
 * helper.
 */
package cn.elrotia.gaoshou.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.elrotia.gaoshou.model.ChatGroup;

import com.easemob.chat.EMChatManager;

import java.util.HashMap;
import java.util.Map;

public class ConversationDao {
	/** 会话表名 */
	public static final String TABLE = "conversation";
	
	/** hx_id字段 */
	public static final String COLUMN_HX_ID = "hx_id";
	/** stu_id字段 */
	public static final String COLUMN_STU_ID = "stu_id";
	/** ass_id字段 */
	public static final String COLUMN_ASS_ID = "ass_id";
	/** con_id字段 */
	public static final String COLUMN_CON_ID = "con_id";
	
	private final InfoDatabase dbHelper;
	
	public ConversationDao(Context context){
		dbHelper = InfoDatabase.getInstance(context);
	}
	
	/**
	 * Rows with the same hx_id collapse to the last one read; an unopened database gives an empty
	 * map.
	 */
	public Map<String,ChatGroup> loadAll(){
		Map<String, ChatGroup> cons = new HashMap<String, ChatGroup>();
		
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if (db.isOpen()) {
				Cursor cursor = db.rawQuery("select * from " + TABLE, null);
				while (!cursor.isClosed() && cursor.moveToNext()) {
					ChatGroup conversation = toConversation(cursor);
					cons.put(conversation.hxId, conversation);
				}
				cursor.close();
			}
		}
		return cons;
	}

	/**
	 * 字段转对象
	 * @param cursor
	 * @return
	 */
	public ChatGroup toConversation(Cursor cursor) {
		// stu_id, ass_id and con_id hold member hx ids, which go to setStudent, setAssistant and
		// setCounselor; con_id belongs to the counselor.
		String hxId = cursor.getString(cursor.getColumnIndex(COLUMN_HX_ID));
		String stuId = cursor.getString(cursor.getColumnIndex(COLUMN_STU_ID));
		String assId = cursor.getString(cursor.getColumnIndex(COLUMN_ASS_ID));
		String conId = cursor.getString(cursor.getColumnIndex(COLUMN_CON_ID));
		
		ChatGroup conversation = new ChatGroup();
		conversation.hxId = hxId;
		conversation.setStudent(stuId);
		conversation.setCounselor(conId);
		conversation.setAssistant(assId);
		// The SDK conversation is looked up at load time, so it reflects the chat SDK's state
		// rather than anything stored in this table.
		conversation.conversation = EMChatManager.getInstance().getConversation(hxId);
		
		return conversation;
	}
	

	public void deleteByHxId(String hxId) {
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.isOpen()) {
				db.delete(TABLE, COLUMN_HX_ID + " = ?", new String[] { hxId });
			}
		}
	}
	
	
	/**
	 * 保存群聊信息
	 * @param con
	 */
	public void saveConversation(ChatGroup con){
		synchronized (dbHelper) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.isOpen()) {
				ContentValues values = toContentValues(con);
				// Null means one of the four required ids is missing, and nothing is written.
				if (values != null) {
					db.replace(TABLE, null, toContentValues(con));
				}
			}
		}
	}

	/**
	 * conversation对象转值字段
	 * @param con
	 * @return
	 */
	private ContentValues toContentValues(ChatGroup con) {
		// Returns null as soon as the group hx_id, or the hx id of the student, assistant or
		// counselor, is null or empty. For example, a group with no assistant set is not saved.
		ContentValues values = new ContentValues();
		
		if (!TextUtils.isEmpty(con.hxId)) {
			values.put(COLUMN_HX_ID, con.hxId);
		}else {
			return null;
		}
		if (con.student != null && !TextUtils.isEmpty(con.student.getHxId())) {
			values.put(COLUMN_STU_ID, con.student.getHxId());
		}else {
			return null;
		}
		if (con.assistant != null && !TextUtils.isEmpty(con.assistant.getHxId())) {
			values.put(COLUMN_ASS_ID, con.assistant.getHxId());
		}else {
			return null;
		}
		if (con.counselor != null && !TextUtils.isEmpty(con.counselor.getHxId())) {
			values.put(COLUMN_CON_ID, con.counselor.getHxId());
		}else {
			return null;
		}
		
		return values;
	}
}
