/*
 * Caches a tree of subjects, given as a JSON array of nested objects, in a flat subject table of
 * the BaseDbHelper database and reads them back as Subject objects. saveSubjects parses the text
 * and has collectValues walk the tree, turning each node into a row whose cIds column lists its
 * direct children's xId values; all rows are then written with replace in one transaction.
 * findSubject, getRootSubjects and getSubjectsByXIds select by xId, by grade 0 or by a list of
 * xIds, always filtered by type, and rebuild objects through readSubject, which parses cIds back
 * into a list. Each public method locks on the shared helper.
 */
package cn.elrotia.gaoshou.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.elrotia.gaoshou.model.Subject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SubjectDao {

    public static final String SUBJECT_TABLE = "subject";
    public static final String ID = "id";
    public static final String X_ID = "xId";
    public static final String NAME = "name";
    public static final String P_ID = "pId";
    public static final String TYPE = "type";
    public static final String GRADE = "grade";

    /**
     * Holds a node's direct children as text such as "['m1','m2']"; readSubject parses it back
     * with JSON.parseArray.
     */
    public static final String C_IDS = "cIds";


    /**
     * Shared helper, also the lock object for every read and write here.
     */
    private final BaseDbHelper dbHelper;

    public SubjectDao(Context context) {
        dbHelper = BaseDbHelper.getInstance(context);
    }

    /**
     * Flattens list into values in pre-order: for a root A with children B and C the order is A,
     * then B, then B's descendants, then C.
     */
    private void collectValues(JSONArray list, List<ContentValues> values, int forceType) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ContentValues value = new ContentValues();
                JSONObject xueke = list.getJSONObject(i);
                if (xueke != null) {
                    value.put(ID, xueke.getIntValue(ID));
                    value.put(X_ID, xueke.getString(X_ID));
                    value.put(NAME, xueke.getString(NAME));
                    value.put(P_ID, xueke.getString(P_ID));
                    // 类型为3时,所有子项都记为类型3
                    if (forceType == 3) {
                        value.put(TYPE, 3);
                    } else {
                        value.put(TYPE, xueke.getIntValue(TYPE));
                    }
                    value.put(GRADE, xueke.getIntValue(GRADE));
                    // Children are read from the "xuekeBeanList" key; a missing or empty list
                    // still yields "[]".
                    JSONArray cList = xueke.getJSONArray("xuekeBeanList");
                    // For children with xId m1 and m2 this builds "['m1','m2']".
                    String cIds = "[";
                    if (cList != null && cList.size() > 0) {
                        for (int j = 0; j < cList.size(); j++) {
                            JSONObject c = cList.getJSONObject(j);
                            if (c != null) {
                                String cXId = c.getString(X_ID);
                                if (j == 0) {
                                    cIds = cIds + "'" + cXId + "'";
                                } else {
                                    cIds = cIds + "," + "'" + cXId + "'";
                                }
                            }
                        }
                    }
                    cIds = cIds + "]";
                    value.put(C_IDS, cIds);
                    values.add(value);
                    // Recurses after adding the parent row; forceType passes down unchanged, so a
                    // type-3 save marks rows at every depth as 3.
                    collectValues(cList, values, forceType);
                }
            }
        }
    }

    public void saveSubjects(String subjects, int forceType) {
        // The whole parse and write runs under the helper lock, so it does not interleave with the
        // reads below.
        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            if (!TextUtils.isEmpty(subjects)) {
                List<ContentValues> values = new ArrayList<>();
                JSONArray list = JSON.parseArray(subjects);
                // Nothing is written when the array is empty or holds no non-null objects.
                if (list.size() > 0) {
                    collectValues(list, values, forceType);
                    if (values.size() > 0) {
                        database.beginTransaction();
                        try {
                            for (ContentValues value : values) {
                                // Reopens the handle if it is closed before writing each row.
                                if (!database.isOpen())
                                    database = dbHelper.getWritableDatabase();
                                // replace overwrites an existing row that conflicts on a unique
                                // key and otherwise inserts, so saving the same subjects again
                                // does not add duplicates.
                                database.replace(SUBJECT_TABLE, null, value);
                            }
                            database.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Ending without setTransactionSuccessful rolls back every row, so one
                            // failing row discards the whole batch.
                            if (database.inTransaction())
                                database.endTransaction();
                            // The handle is closed after each save; the read methods fetch it
                            // again from the helper and check isOpen.
                            database.close();
                        }
                    }
                }
            }
        }
    }

    public Subject findSubject(String xId, int type) {
        Subject sub = null;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db.isOpen()) {
                // xId is bound as an argument while the int type is appended to the text; when
                // several rows match, the loop keeps the last, and null is returned when none
                // match or the database is closed.
                Cursor cursor = db.rawQuery("select * from " + SUBJECT_TABLE + " where " + X_ID + "=? and " + TYPE + "=" + type, new String[]{String.valueOf(xId)});
                while (!cursor.isClosed() && cursor.moveToNext()) {
                    sub = readSubject(cursor);
                }
                cursor.close();
            }
        }
        return sub;
    }

    public List<Subject> getRootSubjects(int type) {
        List<Subject> subs = new ArrayList<>();
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db.isOpen()) {
                // Roots are the rows of the requested type with grade 0.
                Cursor cursor = db.rawQuery("select * from " + SUBJECT_TABLE + " where " + GRADE + "=0 and " + TYPE + "=" + type, null);
                while (!cursor.isClosed() && cursor.moveToNext()) {
                    subs.add(readSubject(cursor));
                }
                cursor.close();
            }
        }
        return subs;

    }

    public List<Subject> getSubjectsByXIds(List<String> xIds, int type) {
        List<Subject> subs = new ArrayList<>();
        // A null or empty list returns an empty list without opening the database.
        if(xIds != null && !xIds.isEmpty()) {
            synchronized (dbHelper) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                if (db.isOpen()) {
                    String in = "";
                    boolean first = true;
                    for (String xId : xIds) {
                        if (first) {
                            first = false;
                            in = in + DatabaseUtils.sqlEscapeString(String.valueOf(xId));
                        } else {
                            in = in + "," + DatabaseUtils.sqlEscapeString(String.valueOf(xId));
                        }
                    }
                    String sql = "select * from " + SUBJECT_TABLE + " where " + TYPE + "=" + type + " and " + X_ID + " in (" + in + ")";

                    Cursor cursor = db.rawQuery(sql, null);
                    while (!cursor.isClosed() && cursor.moveToNext()) {
                        subs.add(readSubject(cursor));
                    }
                    cursor.close();
                }
            }
        }
        return subs;

    }


    private Subject readSubject(Cursor cursor) {
        Subject sub = new Subject();
        sub.id = cursor.getInt(cursor.getColumnIndex(ID));
        sub.xId = cursor.getString(cursor.getColumnIndex(X_ID));
        sub.name = cursor.getString(cursor.getColumnIndex(NAME));
        sub.pId = cursor.getString(cursor.getColumnIndex(P_ID));
        sub.type = cursor.getInt(cursor.getColumnIndex(TYPE));
        sub.grade = cursor.getInt(cursor.getColumnIndex(GRADE));
        String cIds = cursor.getString(cursor.getColumnIndex(C_IDS));
        // A stored "[]" gives an empty array, which leaves xuekeIds as the new Subject's default
        // rather than an empty list.
        JSONArray array = JSON.parseArray(cIds);
        if (array.size() > 0) {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                ids.add(array.getString(i));
            }
            sub.xuekeIds = ids;
        }
        return sub;
    }
}
