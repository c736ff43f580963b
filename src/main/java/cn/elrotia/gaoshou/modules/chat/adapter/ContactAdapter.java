/*
 * Lists contacts from UserManager's contact map, sorted by pinyin header with "#" entries last.
 * The constructor and notifyDataSetChanged both copy and sort the map's values into users, so the
 * list view reads a sorted copy rather than the map. getView reuses rows through a holder kept in
 * the view tag, and picks the subject text and role tag from the profile's type and role. The
 * SectionIndexer methods map the letters A to Z to sections 0 to 25 and everything else to 26.
 */
package cn.elrotia.gaoshou.modules.chat.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.model.TutorDetail;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.session.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {
    private List<TutorProfile> users = new ArrayList<TutorProfile>();
    private Context context;
    private LayoutInflater inflater;


    /**
     * Headers equal to "#" go after all others, and other pairs compare ignoring case, so "b"
     * sorts before "C", which sorts before "#". Two "#" headers compare equal. getPinyinHeader
     * must not return null.
     */
    private Comparator<TutorProfile> userComparator = new Comparator<TutorProfile>() {
        public int compare(TutorProfile arg0, TutorProfile arg1) {
            String header0 = arg0.getPinyinHeader();
            String header1 = arg1.getPinyinHeader();

            if (header0.equals("#") && !header1.equals("#")) {
                return 1;
            } else if (!header0.equals("#") && header1.equals("#")) {
                return -1;
            } else {
                return header0.compareToIgnoreCase(header1);
            }
        }
    };

    /**
     * constructor
     */
    public ContactAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        Map<String, TutorProfile> userMap = UserManager.getInstance().getContactMap();
        // A null map leaves the list empty.
        if (userMap != null) {
            users.addAll(userMap.values());
        }
        Collections.sort(users, userComparator);
    }

    @Override
    public void notifyDataSetChanged() {
        // With a null map the previous list is kept and only re-sorted. The list view is told
        // after the list is rebuilt, so it reads the new count.
        Map<String, TutorProfile> userMap = UserManager.getInstance().getContactMap();
        if (userMap != null) {
            users.clear();
            users.addAll(userMap.values());
        }
        Collections.sort(users, userComparator);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    public TutorProfile getUser(int position) {
        return users.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with a null parent, so the layout's root layout parameters are not applied.
            convertView = inflater.inflate(R.layout.contact_user_item, null);
        }

        // The holder is cached in the tag, so findViewById runs once per row view, not once per
        // bind.
        ContactHolder holder = (ContactHolder) convertView.getTag();
        if (holder == null) {
            holder = new ContactHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nick = (TextView) convertView.findViewById(R.id.nick);
            holder.college = (TextView) convertView.findViewById(R.id.college);
            holder.subject = (TextView) convertView.findViewById(R.id.subject);
            holder.roleTag = (TextView) convertView.findViewById(R.id.tvCounselor);
            convertView.setTag(holder);
        }

        TutorProfile user = getUser(position);
        UserManager.getInstance().loadRoundAvatar(user.avatar, holder.avatar);
        holder.nick.setText(user.getNick());

        // An empty college hides the field, so a recycled row does not keep the previous contact's
        // college.
        if (!TextUtils.isEmpty(user.college)) {
            holder.college.setVisibility(View.VISIBLE);
            holder.college.setText(user.college);
        } else {
            holder.college.setVisibility(View.GONE);
        }

        if (user instanceof TutorDetail) {
            // TutorDetail rows show getMasterXueke() in the subject field and leave the role
            // tag as it was.
            holder.subject.setVisibility(View.VISIBLE);
            holder.subject.setText(((TutorDetail)user).getMasterXueke());
        } else {
            // Roles 3 and 2 set a fixed label and background and hide the subject; role 3 also
            // makes college visible even when it was just hidden for an empty value.
            if (user.role == 3) {
                holder.subject.setVisibility(View.GONE);
                holder.college.setVisibility(View.VISIBLE);
                holder.roleTag.setText("高手");
                holder.roleTag.setBackgroundResource(R.drawable.tag_role_counselor);
            } else if (user.role == 2) {
                holder.roleTag.setText("咨询师");
                holder.roleTag.setBackgroundResource(R.drawable.tag_role_assistant);
                holder.subject.setVisibility(View.GONE);
            } else {
                // Any other role shows xueke only when it is non-empty and gets the student tag.
                if (TextUtils.isEmpty(user.xueke)) {
                    holder.subject.setVisibility(View.GONE);
                } else {
                    holder.subject.setVisibility(View.VISIBLE);
                    holder.subject.setText(user.xueke);
                }

                holder.roleTag.setText("学生");
                holder.roleTag.setBackgroundResource(R.drawable.tag_role_student);
            }
        }
        return convertView;
    }

    class ContactHolder {
        public ImageView avatar;
        public TextView nick;
        public TextView college;
        public TextView subject;
        public TextView roleTag;
    }

    @Override
    public Object[] getSections() {
        // Returns no section objects; the two methods below use indexes 0 to 25 for 'A' to 'Z' and
        // 26 for anything else.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int section) {
        // Section 0 maps to 'A', so section 3 finds the first header starting with 'D'; it returns
        // -1 when none does. The match is exact, so a lowercase first letter never matches.
        // Headers must be non-empty for charAt(0).
        char letter = (char) (section + 'A');
        for (int i = 0; i < getCount(); i++) {
            String l = users.get(i).getPinyinHeader();
            char firstChar = l.charAt(0);
            if (firstChar == letter) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // get first char
        String l = users.get(position).getPinyinHeader();
        char firstChar = l.charAt(0);
        // Header "C" gives 2, while "#" or a lowercase letter gives 26.
        if (firstChar >= 'A' && firstChar <= 'Z') {
            return firstChar - 'A';
        }
        return 26;
    }
}
