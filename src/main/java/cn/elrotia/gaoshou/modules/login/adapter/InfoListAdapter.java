/*
 * Backs a list of InfoItem rows, each showing a title, the date part of its publish time and a
 * "new" icon. getView inflates item_home_info for a fresh row, keeps its three views in an
 * InfoViewHolder tag, and reuses that tag for recycled rows. It then binds the item at the
 * position. parseTimestamp turns the publish time into epoch milliseconds, and the icon is shown
 * only when that moment is less than three days before now.
 */
package cn.elrotia.gaoshou.modules.login.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.info.InfoItem;

import java.text.SimpleDateFormat;
import java.util.List;

public class InfoListAdapter extends BaseAdapter {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Three days in milliseconds, which is 259,200,000; the trailing L makes the product a long.
     */
    private static final long NEW_THRESHOLD_MS = 3 * 24 * 3600 * 1000L;

    private List<InfoItem> infos;

    private Context context;

    @Override
    public Object getItem(int position) {
        return getInfo(position);
    }

    public InfoListAdapter(Context ctx, List<InfoItem> list) {
        this.infos = list;
        this.context = ctx;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows.
        return infos != null ? infos.size() : 0;
    }

    public InfoItem getInfo(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InfoViewHolder holder;
        if (convertView == null) {
            holder = new InfoViewHolder();
            convertView = View.inflate(context, R.layout.item_home_info, null);
            holder.contentView = (TextView) convertView.findViewById(R.id.home_info_content);
            holder.timeView = (TextView) convertView.findViewById(R.id.home_info_time);
            holder.newIcon = (ImageView) convertView.findViewById(R.id.iv_new);

            convertView.setTag(holder);

        } else {
            holder = (InfoViewHolder) convertView.getTag();
        }

        InfoItem info = getInfo(position);
        holder.contentView.setText(info.title);
        String time = info.publishTime;
        if (!TextUtils.isEmpty(time)) {
            // Keeps the text before the first space, so a date-and-time value shows only its date;
            // an empty value is shown as it is.
            time = time.split(" ")[0];
        }
        holder.timeView.setText(time);

        // Parses the full publishTime, not the trimmed copy; the yyyy-MM-dd pattern reads the
        // leading date and ignores any text after it.
        long timeStamp = parseTimestamp(info.publishTime);

        // A missing or unparseable time yields 0, so the difference is huge and the icon is
        // hidden.
        if (System.currentTimeMillis() - timeStamp < NEW_THRESHOLD_MS) {
            holder.newIcon.setVisibility(View.VISIBLE);
        } else {
            holder.newIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    public long parseTimestamp(String dateText) {
        long timestamp = 0;
        if (!TextUtils.isEmpty(dateText)) {
            try {
                // A failure such as a non-date string is printed and leaves the result at 0.
                timestamp = dateFormat.parse(dateText).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return timestamp;
    }

    class InfoViewHolder {
        public TextView contentView, timeView;
        public ImageView newIcon;
    }
}
