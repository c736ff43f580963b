/*
 * Binds a list of favourited tutors to list rows and lets each row remove its tutor from the
 * favourites. getView reuses recycled rows through a holder stored in the view tag. It fills the
 * avatar, nick, target college, subject and a level badge, then attaches a fresh delete listener.
 * When the server reports a successful removal, the listener drops the tutor from the same list
 * the adapter was built with and refreshes the rows; on failure it only shows a toast.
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
import cn.elrotia.gaoshou.api.FavoriteApi;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.model.TutorDetail;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserManager;

import java.util.List;

/**
 * 我的 -> 收藏(导师)
 */
public class CounselorAdapter extends BaseAdapter {
	private final Context context;
	private final List<TutorDetail> counselors;
	/**
	 * Badge drawables indexed by the rounded score from 0 to 5; getView clamps every score into
	 * this range before indexing.
	 */
	private int[] levelIcons = new int[]{
			R.drawable.level0, R.drawable.level1, R.drawable.level2, R.drawable.level3,
			R.drawable.level4, R.drawable.level5
	};

	public CounselorAdapter(Context context, List<TutorDetail> counselors) {
		this.context = context;
		// The list is stored by reference here, so removals made in DeleteListener also change the
		// caller's list.
		this.counselors = counselors;
	}

	@Override
	public int getCount() {
		return counselors.size();
	}

	public TutorDetail getCounselor(int position) {
		return counselors.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getCounselor(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an item's id shifts after a removal above it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
 		CounselorViewHolder holder;
		if (convertView == null) {
			holder = new CounselorViewHolder();
 			convertView = View.inflate(context, R.layout.fav_counselor_item, null);
			holder.nickView = (TextView) convertView.findViewById(R.id.search_result_nick);
			holder.schoolView = (TextView) convertView.findViewById(R.id.tvSchool);
			holder.subjectView = (TextView) convertView.findViewById(R.id.tvSubject);
			holder.levelView = (ImageView) convertView.findViewById(R.id.ivScore);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.ivPortrait);
			holder.deleteButton = (ImageButton) convertView.findViewById(R.id.counselor_delete);
			convertView.setTag(holder);
		} else {
			holder = (CounselorViewHolder) convertView.getTag();
		}
		holder.deleteButton.setVisibility(View.VISIBLE);

		TutorDetail user = getCounselor(position);
		UserManager.getInstance().loadRoundAvatar(user.avatar, holder.avatarView);
		String nick = user.getNick();
		if (!TextUtils.isEmpty(nick)) {
			holder.nickView.setText(nick);
		} else {
			holder.nickView.setText("");
		}
		holder.schoolView.setText(user.targetCollege);
		holder.subjectView.setText(user.getMasterXueke());
		// comprehensive is parsed as a float and rounded half up. "3.5" gives 4 and level4, "6.2"
		// gives 6 and is capped to level5, and "-0.6" gives -1 and falls back to level0.
		int score = Math.round(Float.valueOf(user.comprehensive));
		if (score >= 5) {
			holder.levelView.setBackgroundResource(levelIcons[5]);
		} else if (score >= 0) {
			holder.levelView.setBackgroundResource(levelIcons[score]);
		} else {
			holder.levelView.setBackgroundResource(levelIcons[0]);
		}
		// A new listener is bound on every call, so a recycled row deletes the tutor it shows now,
		// not the one it showed before.
		holder.deleteButton.setOnClickListener(new DeleteListener(user));

		return convertView;
	}

	class DeleteListener implements View.OnClickListener {
		TutorDetail counselor;

		DeleteListener(TutorDetail user) {
			counselor = user;
		}

		@Override
		public void onClick(View v) {
			FavoriteApi.removeCounselorCollect(String.valueOf(counselor.userId),
					new ResultCallback<Boolean>() {
						@Override
						public void onResult(Boolean result) {
							if (result) {
								// Removes the captured object from the shared list, then
								// notifyDataSetChanged redraws the rows; the removal and refresh
								// happen only after the server reports success.
								counselors.remove(counselor);
								ToastUtil.showToastRes(context, R.string.fav_counselor_delete_success);
								notifyDataSetChanged();
							} else {
								ToastUtil.showToastRes(context, R.string.fav_counselor_delete_fail);
							}
						}
					});
		}
	}

	class CounselorViewHolder {
		public TextView nickView;
		public TextView schoolView;
		public TextView subjectView;
		public ImageView levelView;
		public ImageView avatarView;
		public ImageButton deleteButton;
	}

}
