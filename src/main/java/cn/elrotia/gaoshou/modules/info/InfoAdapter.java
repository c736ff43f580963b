/*
 * Binds a list of InfoItem records to list rows that show a title, a day-only publish date, an
 * optional new badge and an optional delete button. getView turns each item's publishTime string
 * into epoch milliseconds with parseTime. It formats that value for the date and compares it with
 * the current time to decide the badge. The adapter keeps the caller's list object rather than a
 * copy, so a caller that changes the list must call notifyDataSetChanged. A successful delete
 * removes the item from that same shared list.
 */
package cn.elrotia.gaoshou.modules.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.FavoriteApi;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.session.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.List;

public class InfoAdapter extends BaseAdapter {
    /**
     * Three days in milliseconds: 3*24*3600*1000 = 259,200,000, which fits in an int before it is
     * widened to long.
     */
    private static final long NEW_WINDOW_MILLIS = 3 * 24 * 3600 * 1000;

    /**
     * Matches the pattern InfoItem writes when addtime arrives as a number.
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final List<InfoItem> items;

    private boolean showDelete = false;

    private boolean showNew = true;

    private Context context;

    public InfoAdapter(Context context, @NonNull List<InfoItem> list) {
        this(context, list, false, true);
    }

    public InfoAdapter(Context context, @NonNull List<InfoItem> list, boolean showDelete, boolean showNew) {
        this.context = context;
        items = list;
        this.showDelete = showDelete;
        this.showNew = showNew;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public InfoItem getInfo(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getInfo(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView titleView;
        TextView dateView;
        ImageView newIcon;
        ImageButton deleteButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InfoItem info = items.get(position);
        ViewHolder holder;
        // Rows are recycled. A fresh row is inflated and its views are cached in a ViewHolder tag,
        // with the badge and delete button hidden until the checks below show them.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.lv_info_item, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_item_title);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_item_date);
            holder.newIcon = (ImageView) convertView.findViewById(R.id.iv_new);
            holder.newIcon.setVisibility(View.GONE);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.info_delete);
            holder.deleteButton.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(info.title);
        long timeStamp = parseTime(info.publishTime);
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formatTime = sdFormat.format(timeStamp);
        holder.dateView.setText(formatTime);

        // 既要允许控制是否显示，又要能根据时间判断是否显示
        if (showNew && (System.currentTimeMillis() - timeStamp < NEW_WINDOW_MILLIS)) {
            holder.newIcon.setVisibility(View.VISIBLE);
        } else {
            holder.newIcon.setVisibility(View.GONE);
        }

        // showDelete is fixed for each adapter, so a button hidden at inflation stays hidden in
        // recycled rows. Each bind replaces the listener, so it deletes the item the row now
        // shows.
        if (showDelete) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new DeleteClickListener(info));
        }

        return convertView;
    }

    /**
     * Returns 0 when the string is null, empty or not in the yyyy-MM-dd HH:mm:ss form, after
     * printing the parse error.
     */
    public long parseTime(String dateString) {
        long time = 0;
        if (!TextUtils.isEmpty(dateString)) {
            try {
                time = DATE_TIME_FORMAT.parse(dateString).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    class DeleteClickListener implements View.OnClickListener {

        InfoItem info;

        DeleteClickListener(InfoItem info) {
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            FavoriteApi.removeInfoCollect(info.infoId, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    // The item is removed from the shared list and the rows are redrawn only on a
                    // true result; otherwise the list is left as it was.
                    if (result) {
                        items.remove(info);
                        ToastUtil.showToastRes(context, R.string.fav_delete_info_success);
                        notifyDataSetChanged();
                    } else {
                        ToastUtil.showToastRes(context, R.string.fav_delete_info_fail);
                    }
                }
            });
        }
    }
}
