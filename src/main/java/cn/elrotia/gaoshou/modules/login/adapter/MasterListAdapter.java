/*
 * Backs a list of Teacher rows showing a round avatar, a name and a school name. getView inflates
 * item_home_gs for a fresh row and stores its views in a MasterViewHolder tag, or copies them back
 * out of the tag for a recycled row. The adapter's own view fields hold the current row's views
 * only for the length of one getView call, and all binding goes through those fields.
 */
package cn.elrotia.gaoshou.modules.login.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.model.Teacher;
import cn.elrotia.gaoshou.session.UserManager;

import java.util.List;

public class MasterListAdapter extends BaseAdapter {
    private List<Teacher> masters;

    private Context context;

    private TextView nameView, schoolView, remarkView;

    private ImageView avatarView;

    @Override
    public Object getItem(int position) {
        return getMaster(position);
    }

    public MasterListAdapter(Context ctx, List<Teacher> list) {
        this.masters = list;
        this.context = ctx;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows.
        return masters != null ? masters.size() : 0;
    }

    public Teacher getMaster(int position) {
        return masters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The view fields are shared by all rows, so both branches must reassign them before
        // binding; otherwise the data would land in another row's views.
        if (convertView == null) {
            MasterViewHolder holder = new MasterViewHolder();
            convertView = View.inflate(context, R.layout.item_home_gs, null);
            avatarView = (ImageView) convertView.findViewById(R.id.ivAvatar);
            nameView = (TextView) convertView.findViewById(R.id.tvName);
            schoolView = (TextView) convertView.findViewById(R.id.tvSchool);

            holder.avatarView = avatarView;
            holder.nameView = nameView;
            holder.schoolView = schoolView;
            holder.remarkView = remarkView;

            convertView.setTag(holder);

        } else {
            MasterViewHolder holder = (MasterViewHolder) convertView.getTag();
            avatarView = holder.avatarView;
            nameView = holder.nameView;
            schoolView = holder.schoolView;
            remarkView = holder.remarkView;

        }

        Teacher info = getMaster(position);
        String masterSName = info.masterSName;
        String name = info.name;
        String photo = info.photo;

        // The avatar view is tagged with its photo value before UserManager loads that photo into
        // it.
        avatarView.setTag(photo);
        UserManager.getInstance().loadRoundAvatar(photo,avatarView);

        nameView.setText(name);
        schoolView.setText(masterSName);

        return convertView;
    }

    class MasterViewHolder {
        public ImageView avatarView;

        public TextView nameView;

        public TextView schoolView;

        public TextView remarkView;
    }
}
