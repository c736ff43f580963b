/*
 * Binds a list of student profiles to rows grouped under college headers and shows each student's
 * membership status. getView reuses rows through a holder in the view tag and hides the delete
 * button. It shows the status label only for assistant sessions, and shows a college header when a
 * row's college differs from the row above. Each bind starts an asynchronous status request, and
 * its IdentityCallback writes the label only if the row still shows the same student.
 */
package cn.elrotia.gaoshou.modules.mine;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.model.ChatQuota;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;

import java.util.List;

public class StudentAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The session singleton is captured once at construction; isAssistant is read from it on every
     * bind.
     */
    private UserPrefs session = UserPrefs.getInstance();
    private final List<TutorProfile> students;

    public StudentAdapter(Context context, List<TutorProfile> list) {
        this.students = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return students.size();
    }

    public TutorProfile getStudent(int position) {
        return students.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getStudent(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StudentViewHolder holder;
        if (convertView == null) {
            holder = new StudentViewHolder();
            convertView = View.inflate(context, R.layout.mine_stu_item, null);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nickView = (TextView) convertView.findViewById(R.id.nick);
            holder.collegeView = (TextView) convertView.findViewById(R.id.college);
            holder.subjectView = (TextView) convertView.findViewById(R.id.subject);
            holder.currentSchoolView = (TextView) convertView.findViewById(R.id.currentSchool);
            holder.identityView = (TextView) convertView.findViewById(R.id.identity);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.ib_delete);
            convertView.setTag(holder);
        } else {
            holder = (StudentViewHolder) convertView.getTag();
        }

        // Both branches set visibility because convertView is recycled. Only isAssistant shows the
        // identity label.
        if (session.isAssistant()) {
            holder.deleteButton.setVisibility(View.GONE);
            holder.identityView.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
            holder.identityView.setVisibility(View.GONE);
        }
        TutorProfile user = getStudent(position);
        UserManager.getInstance().loadRoundAvatar(user.avatar, holder.avatarView);
        // The header marks the start of each run of equal colleges: colleges A, A, B give headers
        // on rows 0 and 2. Each row is compared only with the row above it, so a list not grouped
        // by college shows the same header more than once.
        if (position == 0) {
            holder.currentSchoolView.setVisibility(View.VISIBLE);
            holder.currentSchoolView.setText(user.college);
        } else {
            TutorProfile upUser = getStudent(position - 1);
            if (user.college.equals(upUser.college)) {
                holder.currentSchoolView.setVisibility(View.GONE);
            } else {
                holder.currentSchoolView.setVisibility(View.VISIBLE);
                holder.currentSchoolView.setText(user.college);
            }
        }
        String nick = user.getNick();
        if (!TextUtils.isEmpty(nick)) {
            holder.nickView.setText(nick);
        } else {
            holder.nickView.setText("");
        }
        holder.collegeView.setText(user.college);
        // A status request goes out on every bind, including rebinds of the same row while
        // scrolling; the label is tagged with the student, so only the answer for the student the
        // row shows now is written.
        holder.identityView.setTag(user.userId);
        // The tag must be set before IdentityCallback is built, because the callback captures the
        // current tag as the student to check against.
        UserApi.fetchStudentStatus(String.valueOf(user.userId),
                new IdentityCallback(holder.identityView));
        holder.subjectView.setText(user.targetXueke);

        return convertView;
    }

    class StudentViewHolder {
        public ImageView avatarView;
        public ImageButton deleteButton;
        public TextView currentSchoolView;
        public TextView nickView;
        public TextView identityView;
        public TextView collegeView;
        public TextView subjectView;
    }

    /**
     * Writes the result into the TextView captured when the request was made, unless the row has
     * since been bound to another student.
     */
    class IdentityCallback extends ResultCallback<ChatQuota> {
        private final TextView identityView;
        private final Object userId;

        IdentityCallback(TextView identity) {
            this.identityView = identity;
            this.userId = identity.getTag();
        }

        @Override
        public void onResult(ChatQuota result) {
            // A row rebound since the request was made carries a new tag, so a late answer for the
            // earlier student is dropped.
            if (!userId.equals(identityView.getTag())) {
                return;
            }
            // type 1 shows stu_status_un_member, 2 shows stu_status_pre_member, and every other
            // value, including 0, shows stu_status_member.
            int type = result.type;
            if (type == 1) {
                identityView.setText(R.string.stu_status_un_member);
            } else if (type == 2) {
                identityView.setText(R.string.stu_status_pre_member);
            } else {
                identityView.setText(R.string.stu_status_member);
            }
        }
    }

}
