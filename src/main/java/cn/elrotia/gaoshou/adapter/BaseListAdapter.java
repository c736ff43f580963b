/*
 * Adapts a list of items to rows of one layout, plus an optional trailing loading row. Positions
 * below data.size() are item rows; getCount adds one extra position past the data only while
 * load-more is enabled and the list is not empty, and getItem, getItemViewType and isEnabled all
 * treat that position as the loading row. getView builds the loading TextView once and reuses it,
 * while item rows reuse the ViewHolder kept in the row's tag before convert fills them.
 */
package cn.elrotia.gaoshou.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over rows of one layout; subclasses fill a row in convert(). While load-more is
 * enabled and rows exist, a last "loading" row shows that more rows are coming.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOAD_MORE = 1;

    protected final Context context;
    private final int layoutRes;
    private final List<T> data;
    private boolean loadMoreEnabled;

    /** data may be null; a list passed in is used as it is, so changes to it show on notify. */
    public BaseListAdapter(Context context, int layoutRes, List<T> data) {
        this.context = context;
        this.layoutRes = layoutRes;
        // A null list becomes a new empty one, so addData, clearData and getCount never see null.
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(ViewHolder helper, T item);

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        notifyDataSetChanged();
    }

    public void addData(List<T> items) {
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    public int getDataSize() {
        return data.size();
    }

    /**
     * An empty list never shows the loading row, so getCount can be 0. For example, 5 items with
     * load-more enabled gives a count of 6, and position 5 is the loading row.
     */
    private boolean showsLoadMore() {
        return loadMoreEnabled && !data.isEmpty();
    }

    @Override
    public int getCount() {
        return data.size() + (showsLoadMore() ? 1 : 0);
    }

    @Override
    public T getItem(int position) {
        return position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two view types make ListView recycle the loading TextView apart from inflated rows, so each
     * branch of getView only receives a convertView of its own kind.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < data.size() ? TYPE_ITEM : TYPE_LOAD_MORE;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_LOAD_MORE) {
            if (convertView == null) {
                TextView loading = new TextView(context);
                loading.setGravity(Gravity.CENTER);
                // 12 dp converted to pixels for the screen's density.
                int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
                loading.setPadding(padding, padding, padding, padding);
                loading.setText("正在加载…");
                convertView = loading;
            }
            return convertView;
        }
        // The cast works because the ViewHolder constructor stores itself as the inflated row's
        // tag.
        ViewHolder helper = convertView == null
                ? new ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false))
                : (ViewHolder) convertView.getTag();
        convert(helper, data.get(position));
        return helper.getConvertView();
    }
}
