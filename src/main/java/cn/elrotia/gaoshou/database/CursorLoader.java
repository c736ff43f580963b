/*
 * Runs an SQLiteDatabase query in the background through the framework loader machinery and keeps
 * the latest Cursor, closing the cursors it replaces. The long constructor or the setters supply
 * the helper, table and query clauses. loadInBackground calls queryCursor, the framework passes
 * the result to deliverResult on the main thread, and replaceCursor swaps it in. Each cursor
 * registers the loader's ForceLoadContentObserver and watches notificationUri, so a change
 * notified on that uri triggers a reload. The short constructor leaves every query field null, so
 * the setters must be called before the first load.
 */
package cn.elrotia.gaoshou.database;

import android.annotation.TargetApi;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CursorLoader extends AsyncTaskLoader {

    final Loader<Cursor>.ForceLoadContentObserver observer = new Loader.ForceLoadContentObserver();
    SQLiteOpenHelper dbHelper;
    Uri notificationUri;
    String table, groupBy, having, orderBy, selection;
    String[] columns, selectionArgs;
    Cursor cursor;

    public CursorLoader(Context context) {
        super(context.getApplicationContext());
    }

    /**
     * 创建CursorLoader.
     * 
     * @param context 上下文对象
     * @param sqLiteOpenHelper 数据库访问对象
     * @param notificationUri 通知Uri对象，用于注册内容监听对象
     * @param table 表名
     * @param columns 数据查询返回的列，null则返回所有列
     * @param selection 查询条件：id = ? and ......
     * @param selectionArgs 查询条件值
     * @param groupBy 分组类型及另加条件
     * @param having 分组后另加参数
     *
     * @param orderBy 排序
     */
    public CursorLoader(Context context, SQLiteOpenHelper sqLiteOpenHelper, Uri notificationUri, String table, String[] columns,
                        String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        super(context.getApplicationContext());
        this.notificationUri = notificationUri;
        this.table = table;
        this.columns = columns;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.dbHelper = sqLiteOpenHelper;
    }

    /**
     * 数据库查询单元
     */
    public Cursor queryCursor() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query(
                table, columns, selection,
                selectionArgs, groupBy, having, orderBy);
        if (cursor != null) {
            // getCount makes SQLite run the query and fill its window here on the background
            // thread, not on the main thread when the cursor is first read.
            cursor.getCount();// Ensure the query is actually executed
            cursor.registerContentObserver(observer);
            cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);// 监听数据
        }
        return cursor;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(Object objcet) {
        replaceCursor((Cursor) objcet);
    }

    public void replaceCursor(Cursor newCursor) {
        // After a reset nothing will consume the cursor, so it is closed instead of stored.
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        Cursor oldCursor = cursor; // 将游标设定为新的对象
        cursor = newCursor;

        // A loader that is stopped but not reset keeps the new cursor without delivering it, and
        // onStartLoading delivers it later.
        if (isStarted()) {
            super.deliverResult(newCursor);
        }
        // The old cursor is closed only after the new one is delivered, so clients never hold a
        // closed cursor. The identity check stops a re-delivered cursor from closing itself, as
        // happens when onStartLoading passes in the cursor already held.
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            closeCursor(oldCursor);
        }
    }

    /**
     * 加载数据的主要方法
     */
    @Override
    protected void onStartLoading() {
        // The cached cursor is delivered again first so a restarted client sees data at once. A
        // reload then happens only if content changed while stopped or nothing has loaded yet.
        if (cursor != null) {
            replaceCursor(cursor);
        }
        if (takeContentChanged() || cursor == null) {// 如果数据发生了改变
            forceLoad(); // 调用自己的查询方法进行查询
        }
    }

    /**
     * Must be called from the UI thread
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * cursor卸载方法，如需重写，可参考该方法
     *
     * @param objcet
     */
    @Override
    public void onCanceled(Object objcet) {
        // A cancelled load still produced a cursor that nothing will use, so it is closed here.
        closeCursor((Cursor) objcet);
    }

    /**
     * 关于卸载的一堆方法之一，当cursor不空是调用close方法，如果需要自己重写了，可参考该方法
     *
     * @param cursor
     */
    public void closeCursor(Cursor cursor) {
        if (cursor != null) {
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onReset() {
        // Cancels any running load, then closes and drops the held cursor, so the next start finds
        // cursor null and queries afresh.
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    @Override
    public Object loadInBackground() {
        return queryCursor();
    }

	/*
    * ------------------------------
	* 
	* 几个操作数据库查询变量的get/set方法<br>
	* 
	* -------------------------------
	*/

    public SQLiteOpenHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * The setters affect only the next query; a cursor already delivered is not re-queried until a
     * reload.
     */
    public void setDbHelper(SQLiteOpenHelper mSqLiteOpenHelper) {
        this.dbHelper = mSqLiteOpenHelper;
    }

    public Uri getNotificationUri() {
        return notificationUri;
    }

    public void setNotificationUri(Uri mNotificationUri) {
        this.notificationUri = mNotificationUri;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String mTable) {
        this.table = mTable;
    }

    public String[] getColumns() {
        return columns;
    }

    public void setColumns(String[] mColumns) {
        this.columns = mColumns;
    }

    public String getSelection() {
        return selection;
    }

    public void setSelection(String mSelection) {
        this.selection = mSelection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public void setSelectionArgs(String[] mSelectionArgs) {
        this.selectionArgs = mSelectionArgs;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String mGroupBy) {
        this.groupBy = mGroupBy;
    }

    public String getHaving() {
        return having;
    }

    public void setHaving(String mHaving) {
        this.having = mHaving;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String mOrderBy) {
        this.orderBy = mOrderBy;
    }
}
