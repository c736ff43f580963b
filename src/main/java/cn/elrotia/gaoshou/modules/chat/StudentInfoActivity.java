/*
 * Shows one student's profile, fetched by the user id in the launching intent. Assistant sessions
 * also load the student's chat quota and can edit the total chat count, the status and the remark.
 * Those edits are staged in the edited* fields and sent together by saveProgress. The visibility
 * of the action bar's OK action serves as the unsaved-changes flag: edits make it visible, a
 * successful save hides it, and isSaved and confirmLeave read it. The communicate button opens a
 * direct chat for assistants. For counselors it chains fetchUser, findAssistant and
 * createChatGroup before opening a group chat.
 */
package cn.elrotia.gaoshou.modules.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.adapter.BaseListAdapter;
import cn.elrotia.gaoshou.adapter.ViewHolder;
import cn.elrotia.gaoshou.api.FavoriteApi;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.model.ChatQuota;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.model.User;
import cn.elrotia.gaoshou.modules.chat.utils.ChatApi;
import cn.elrotia.gaoshou.session.PhoneValidator;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.CommonDialog;
import cn.elrotia.gaoshou.widget.RightArrowItem;

import java.util.ArrayList;
import java.util.List;

public class StudentInfoActivity extends BaseActivity implements View.OnClickListener {

	private ActionBar actionBar;

	private View infoContainer;

	private TextView userInfoTagView;

	private TextView userStatusTagView;

	private ImageView avatarView;

	private TextView nickView;

	private TextView sexView;

	private RightArrowItem regionItem ;

	private RightArrowItem collegeItem;

	private RightArrowItem phoneItem ;

	private RightArrowItem emailItem ;
	private RightArrowItem gradeItem ;
	private RightArrowItem undergraduateCollegeItem;
	private RightArrowItem undergraduateSubjectItem;
	private RightArrowItem graduateCollegeItem;
	private RightArrowItem graduateSubjectItem;
	private RightArrowItem chatCountItem;
	private RightArrowItem statusItem;
	private RightArrowItem remarkItem;
	private TextView remarkContentView;

	private TextView attentionView;
	private TextView communicateView;


	private Dialog statusDialog;
	private ListView statusListView;
	private TextView statusTextView;
	private TextView saveAction;
	/**
	 * Read once from the intent in initData. It stays -1 when the extra is missing and is passed
	 * to every API call unchanged.
	 */
	private int userId;
	/**
	 * Stays null until the profile arrives in showUser; the communicate click is ignored while it
	 * is empty.
	 */
	private String chatUserId;
	/**
	 * Set only by updateStatus. The dialogs that read it can only be opened from click listeners
	 * that updateStatus itself attaches.
	 */
	private ChatQuota chatQuota;
	private String editedRemark;
	/**
	 * -1 means no new total has been entered. The check in the edit dialog treats any value >= 0
	 * as an edit, and saveProgress sends -1 unchanged when nothing was entered.
	 */
	private int editedChatCount = -1;
	/**
	 * -1 until a status is picked in the status dialog; after that it holds 1, 2 or 3.
	 */
	private int editedStatus = -1;

	/**
	 * Shared session singleton; its isAssistant and isCounselor checks decide which fields are
	 * shown and which chat path is taken.
	 */
	UserPrefs userSession = UserPrefs.getInstance();

	public static final String EXTRA_USER_ID = "userId";
	/**
	 * Builds the launch intent; the id is stored under EXTRA_USER_ID, which initData reads back.
	 */
	public static Intent newIntent(Context context, int userId) {
		Intent intent = new Intent(context, StudentInfoActivity.class);
		intent.putExtra(EXTRA_USER_ID, userId);
		return intent;
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_student_info);
	}

	@Override
	protected void initViews() {
		actionBar = (ActionBar)findViewById(R.id.action_bar);
		infoContainer = findViewById(R.id.stu_info_container);

		userInfoTagView = (TextView)findViewById(R.id.stu_info_tag_user_info);
		userStatusTagView = (TextView)findViewById(R.id.stu_info_tag_user_status);

		avatarView = (ImageView)findViewById(R.id.avatar);
		nickView = (TextView)findViewById(R.id.nick);
		sexView = (TextView)findViewById(R.id.sex);
		regionItem = (RightArrowItem)findViewById(R.id.stu_info_region);
		collegeItem = (RightArrowItem)findViewById(R.id.stu_info_college);

		regionItem.setKey(R.string.mine_stu_info_region);
		collegeItem.setKey(R.string.mine_stu_info_college);

		phoneItem = (RightArrowItem)findViewById(R.id.stu_info_phone);
		emailItem = (RightArrowItem)findViewById(R.id.stu_info_email);

		phoneItem.setKey(R.string.mine_stu_info_phone);
		emailItem.setKey(R.string.user_info_email);

		gradeItem = (RightArrowItem)findViewById(R.id.stu_info_grade);
		undergraduateCollegeItem = (RightArrowItem)findViewById(R.id.stu_info_undergraduate_college);
		undergraduateSubjectItem = (RightArrowItem)findViewById(R.id.stu_info_undergraduate_subject);
		graduateCollegeItem = (RightArrowItem)findViewById(R.id.stu_info_graduate_college);
		graduateSubjectItem = (RightArrowItem)findViewById(R.id.stu_info_graduate_subject);

		gradeItem.setKey(R.string.mine_stu_info_grade);
		undergraduateCollegeItem.setKey(R.string.mine_stu_info_undergraduate_college);
		undergraduateSubjectItem.setKey(R.string.mine_stu_info_undergraduate_subject);
		graduateCollegeItem.setKey(R.string.mine_stu_info_t_college);
		graduateSubjectItem.setKey(R.string.mine_stu_info_t_subject);

		chatCountItem = (RightArrowItem)findViewById(R.id.stu_info_chat_count);
		chatCountItem.setKey(R.string.student_info_activity_info_times);
		// Disabled like the other read-only rows; updateStatus still attaches this activity as its
		// click listener once the quota loads.
		chatCountItem.setEnabled(false);
		statusItem = (RightArrowItem)findViewById(R.id.stu_info_status);
		statusItem.setKey(R.string.student_info_activity_state);
		remarkItem = (RightArrowItem)findViewById(R.id.stu_info_remark);
		remarkItem.setKey(R.string.student_info_activity_remarks);
		remarkContentView = (TextView)findViewById(R.id.stu_info_remark_content);

		attentionView = (TextView)findViewById(R.id.stu_info_attention);
		communicateView = (TextView)findViewById(R.id.stu_info_communicate);

		actionBar.setTitle(R.string.student_info_activity_student_information);
		// The OK action starts hidden. Its visibility is the dirty flag that isSaved checks, so
		// showing it is what marks the screen as having unsaved edits.
		saveAction = actionBar.getOKAction();
		saveAction.setVisibility(View.GONE);
		saveAction.setText(R.string.student_info_activity_save);

	}

	@Override
	protected void initData() {
		userId = getIntent().getIntExtra(EXTRA_USER_ID , -1) ;
		loadStudentInfo(userId);

		// Only assistants get the quota and status section, and the favorite button is removed for
		// them.
		if(userSession.isAssistant()){
			attentionView.setVisibility(View.GONE);

			loadStudentStatus(userId);
		}
	}

	private void loadStudentInfo(int userId) {
		// Callback events: -1 shows the loading progress, -2 hides it and shows a failure toast,
		// and -3 only hides it. A result goes to showUser, which ignores null.
		UserApi.fetchStudentDetails(userId, userSession.getUserId() ,new ResultCallback<TutorProfile>() {
			@Override
			public void onResult(TutorProfile result) {
				showUser(result);
			}

			@Override
			public void handleEvent(int event, int code, String content) {
				super.handleEvent(event, code, content);
				switch (event){
					case -3:
						dismissProgress();
						break;
					case -2:
						dismissProgress();
						ToastUtil.showLongToastRes(StudentInfoActivity.this, R.string.student_info_activity_student_information_loading_fail);
						break;
					case -1:
						showProgress(R.string.student_info_activity_loading_student_information);
						break;
				}
			}
		});
	}

	private void loadStudentStatus(int id) {
		// No handleEvent override, so failures get only the default ResultCallback handling. Until
		// a result arrives, the chat count, status and remark rows have no click listeners.
		UserApi.refreshStudentStatus(String.valueOf(id), new ResultCallback<ChatQuota>() {
			@Override
			public void onResult(ChatQuota result) {
				//统一处理,错误不做处理
				updateStatus(result);
			}
		});

	}

	private void updateStatus(ChatQuota status) {

		chatQuota = status;

		// Remaining chats are the total minus the used ones, floored at 0. For example, allTimes
		// 10 and userTimes 3 show "7/10"; userTimes 12 shows "0/10".
		int times = (status.allTimes - status.userTimes);
		times = times < 0 ? 0 : times;
		chatCountItem.setValue(String.valueOf(times) + "/" + String.valueOf(status.allTimes));
		// Listeners are attached only here, after chatQuota is set, because each handler
		// dereferences chatQuota.
		chatCountItem.setOnClickListener(this);
		// Type 1 and 2 map to their own labels and every other value shows as member. These are
		// the same ids, 1 to 3, that the status dialog offers.
		if (status.type == 1) {
			statusItem.setValue(R.string.stu_status_un_member);

		} else if (status.type == 2) {
			statusItem.setValue(R.string.stu_status_pre_member);
		} else {
			statusItem.setValue(R.string.stu_status_member);
		}



		statusItem.setOnClickListener(this);

		remarkContentView.setText(status.description);
		remarkItem.setOnClickListener(this);

	}
	private void showUser(TutorProfile user) {
		if (user != null) {
			// Storing the chat id here is what enables the communicate button.
			chatUserId = user.getHxId();
			UserManager.getInstance().loadRoundAvatar(user.avatar, avatarView);
			String name = user.getNick();
			if (TextUtils.isEmpty(name)) {
				name = user.getUserName();
			}
			actionBar.setTitle(name + "的信息");
			nickView.setText(name);
			// A sex of 0 shows as man; any other value shows as woman.
			sexView.setText(user.getSex() == 0 ? R.string.user_info_sex_man : R.string.user_info_sex_woman);

			undergraduateCollegeItem.setValue(user.bachelorCollege);
			undergraduateCollegeItem.setEnabled(false);
			undergraduateSubjectItem.setValue(user.xueke);
			undergraduateSubjectItem.setEnabled(false);

			// Assistants see every field read-only. Other roles have the contact, target study and
			// quota sections hidden, so they see only avatar, name, sex and undergraduate college
			// and subject.
			if (userSession.isAssistant()) {
				regionItem.setValue(user.region);
				regionItem.setEnabled(false);
				collegeItem.setValue(user.college);
				collegeItem.setEnabled(false);
				phoneItem.setValue(user.phone);
				phoneItem.setEnabled(false);
				emailItem.setValue(user.email);
				emailItem.setEnabled(false);
				gradeItem.setValue(user.grade);
				gradeItem.setEnabled(false);

				graduateCollegeItem.setValue(user.targetCollege);
				graduateCollegeItem.setEnabled(false);
				graduateSubjectItem.setValue(user.targetXueke);
				graduateSubjectItem.setEnabled(false);

			} else {
				//隐藏不显示控件
				userInfoTagView.setVisibility(View.GONE);
				userStatusTagView.setVisibility(View.GONE);
				regionItem.setVisibility(View.GONE);
				collegeItem.setVisibility(View.GONE);
				phoneItem.setVisibility(View.GONE);
				emailItem.setVisibility(View.GONE);
				gradeItem.setVisibility(View.GONE);

				graduateCollegeItem.setVisibility(View.GONE);
				graduateSubjectItem.setVisibility(View.GONE);

				chatCountItem.setVisibility(View.GONE);
				statusItem.setVisibility(View.GONE);

				remarkItem.setVisibility(View.GONE);
				remarkContentView.setVisibility(View.GONE);

			}
			// The container becomes visible only after a non-null profile has been applied.
			infoContainer.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Reached only from checkFavorite, after the server reports the student is not already
	 * collected; a false result shows the failure toast.
	 */
	public void addFavorite() {
		FavoriteApi.addStudentCollect(String.valueOf(userId), new ResultCallback<Boolean>() {
			@Override
			public void onResult(Boolean result) {
				if(result){
					ToastUtil.showToastRes(getApplicationContext(), R.string.fav_success);
					return;
				}
				ToastUtil.showToastRes(getApplicationContext(), R.string.fav_failure);
			}
		});
	}



	@Override
	protected void initToolbar() {

		actionBar.setBackActionLayout(this);
		saveAction.setOnClickListener(this);
		communicateView.setOnClickListener(this);
		attentionView.setOnClickListener(this);

	}
	@Override
	public void onClick(View v) {
		// The attention, communicate and back-layout views are matched by id. The RightArrowItem
		// rows and the save action are matched by reference in the default branch.
		int id = v.getId();
		switch (id) {
			case R.id.stu_info_attention:
				checkFavorite();
				break;
			case R.id.stu_info_communicate:
				//开启聊天
				// Nothing to open until the student's details have arrived.
				if (TextUtils.isEmpty(chatUserId)) {
					break;
				}
				if(userSession.isAssistant()){
					// Assistants go straight to a one-to-one chat with the student and close this
					// screen.
					Intent intent = ChatActivity.createChatIntent(this , chatUserId);
					startActivity(intent);
					finish();
					break;
				}
				// Counselors go through the three-step group chat setup. Any other role gets no
				// response from this button.
				if(userSession.isCounselor()) {
					startGroupChat(chatUserId);
				}
				break;
			case R.id.action_bar_back_action_layout:
				confirmLeave();
				break;
			default:
				if (v == chatCountItem) {
                  showEditDialog(chatCountItem);
					break;
				}
				if (v == statusItem) {
					showStatusDialog();
					break;
				}
				if (v == remarkItem) {
					showEditDialog(remarkItem);
					break;
				}
				if(v == saveAction){
                   saveProgress();
					break;
				}
				break;
		}
	}
	//创建关联聊天组
	private void openChatSession(String sHxId, String cHxId, String aHxId) {
		// The student id is passed first, then the assistant id, then the counselor id. On success
		// the progress shown by startGroupChat is dismissed before the group chat opens and this
		// screen finishes.
		ChatApi.createChatGroup(sHxId, aHxId, cHxId, new ResultCallback<String>() {
			@Override
			public void onResult(String result) {
				Intent intent = ChatActivity.createGroupChatIntent(StudentInfoActivity.this , result);
				dismissProgress();
				startActivity(intent);
				finish();
			}

			@Override
			public void handleEvent(int event, int code, String msg) {
				super.handleEvent(event, code, msg);
				switch (event) {
					case -2:
						dismissProgress();
						ToastUtil.showLongToastRes(StudentInfoActivity.this,
								R.string.connect_fail);
						break;
				}
			}
		});
	}
	private void resolveAndOpenChat(final String sHxId, final String cHxId) {
		UserManager.getInstance().findAssistant(sHxId, new ResultCallback<Pair<Integer, String>>() {
			@Override
			public void onResult(Pair<Integer, String> result) {
				// Only the second element of the pair is used, as the assistant's chat id; the
				// first is ignored.
				String aHxId = result.second;
				openChatSession(sHxId, cHxId, aHxId);
			}
			@Override
			public void handleEvent(int event, int code, String msg) {
				super.handleEvent(event, code, msg);
				switch (event){
					case -2:
						dismissProgress();
						ToastUtil.showLongToastRes(StudentInfoActivity.this,
								R.string.connect_fail);
						break;
				}
			}
		});
	}
	private void startGroupChat(String id) {
		// First step of the counselor chain. Event -1 shows the connecting progress, and that
		// progress stays up through findAssistant and createChatGroup. Each step dismisses it on
		// -2 or on the final success.
		UserManager.getInstance().fetchUser(id, new ResultCallback<User>() {
			@Override
			public void onResult(User user) {
				if(user != null) {
					String sHxId = user.getHxId();

					// The group is formed from the fetched student's id and the logged-in
					// counselor's own chat id.
					String cHxId = userSession.getHxId();
					resolveAndOpenChat(sHxId, cHxId);
				} else {
					dismissProgress();
					ToastUtil.showLongToastRes(StudentInfoActivity.this,
							R.string.find_member_fail);
				}
			}
			@Override
			public void handleEvent(int event, int code, String msg) {
				super.handleEvent(event, code, msg);
				switch (event){
					case -2:
						dismissProgress();
						ToastUtil.showLongToastRes(StudentInfoActivity.this,
								R.string.connect_fail);
						break;
					case -1:
						showProgress(R.string.connecting);
						break;
				}
			}
		});
	}
	/**
	 * super is not called, so leaving only happens through confirmLeave, which asks before
	 * discarding unsaved edits.
	 */
	@Override
	public void onBackPressed() {
		confirmLeave();
	}

	public void confirmLeave() {
		// With unsaved edits the dialog offers discard, which finishes, or save, which starts
		// saveProgress but keeps the screen open. Without edits the screen finishes directly.
		if (!isSaved()) {
			//没有保存就直接返回了
			new CommonDialog.Builder(this).setMessage(R.string.student_info_activity_modify_no_save).setNegativeButton("不保存", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			}).setPositiveButton("保存", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					saveProgress();
				}
			}).show();
		} else {
			finish();
		}

	}

	private void saveProgress() {
		// The hidden save action is the only state reset after a successful save. The edited
		// fields and chatQuota keep their values, so later status and remark comparisons still run
		// against the originally loaded quota.
		UserApi.updateStudentProgress(String.valueOf(userId), editedChatCount, editedStatus, editedRemark, new ResultCallback<Boolean>() {
			@Override
			public void onResult(Boolean result) {
				if (result) {
					dismissProgress();
					saveAction.setVisibility(View.GONE);
					ToastUtil.showLongToastRes(StudentInfoActivity.this, R.string.save_success);
				} else {
					dismissProgress();
					ToastUtil.showLongToastRes(StudentInfoActivity.this, R.string.save_info_fail);
				}

			}

			@Override
			public void handleEvent(int event, int code, String content) {
				super.handleEvent(event, code, content);
				switch (event){
					// A transport failure (-2) is reported like a false result; the save action
					// stays visible, so the edits still count as unsaved.
					case -2:
						dismissProgress();
						ToastUtil.showLongToastRes(StudentInfoActivity.this, R.string.save_info_fail);
						break;
					case -1:
						showProgress(R.string.loading);
						break;
				}
			}
		});
	}

	/**
	 * 初始化学员状态选择对话框
	 */
	private void initStatusDialog() {
		// Built lazily on the first showStatusDialog call and reused for later ones.
		statusDialog = new Dialog(this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_complate_info, null);
		statusListView = (ListView) view.findViewById(R.id.lv_dialog_complete_info);
		statusTextView = (TextView) view.findViewById(R.id.tv_dialog_complete_info);
		final ScrollView scrollView = (ScrollView) view.findViewById(R.id.sv_dialog_complete_info);

		// Android requires the window feature request before setContentView, so the order of these
		// two lines matters.
		statusDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);// 去掉Dialog的标题栏
		statusDialog.setContentView(view);
		statusDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Scrolls back to the top on every show, so a reused dialog does not open at its
				// last scroll position.
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			}
		});
	}

	/**
	 * 显示学员状态选择对话框
	 */
	private void showStatusDialog() {

		if (statusDialog == null) {
			initStatusDialog();
		}
		// The dialog title repeats the status row's label.
		statusTextView.setText(statusItem.getKey());


		// The list and adapter are rebuilt on each show. The ids 1 to 3 match the type values that
		// updateStatus displays.
		List<Pair<Integer, String>> data = new ArrayList<>();
		data.add(new Pair<Integer, String>(1, getString(R.string.stu_status_un_member)));
		data.add(new Pair<Integer, String>(2, getString(R.string.stu_status_pre_member)));
		data.add(new Pair<Integer, String>(3, getString(R.string.stu_status_member)));

		statusListView.setAdapter(new BaseListAdapter<Pair<Integer, String>>(this, R.layout.item_lv_complete_info, data) {
			@Override
			protected void convert(ViewHolder helper, Pair<Integer, String> item) {
				helper.setText(R.id.tv_item_complete_info, item.second);
			}
		});

		statusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Pair<Integer, String> item = (Pair<Integer, String>) parent.getItemAtPosition(position);
				if (item != null) {
					statusItem.setValue(item.second);

					// The picked id is always staged. The save action is shown only when it
					// differs from the loaded type; picking the original type back does not hide
					// it again.
					editedStatus = item.first;
					if (chatQuota.type != item.first) {
						saveAction.setVisibility(View.VISIBLE);
					}

				}
				// Dismissed on every tap, even if the item at that position is null.
				statusDialog.dismiss();
			}
		});

		statusDialog.show();

	}
    /**
     * One dialog serves both editable rows. The branch is chosen by comparing the passed item to
     * remarkItem and chatCountItem by reference.
     */
    private void showEditDialog(final RightArrowItem item) {

		CommonDialog.Builder builder = new CommonDialog.Builder(this);
		final EditText input = new EditText(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin  = getResources().getDimensionPixelOffset(R.dimen.space_medium);
		params.bottomMargin  = getResources().getDimensionPixelOffset(R.dimen.space_medium);
		params.leftMargin  = getResources().getDimensionPixelOffset(R.dimen.space_base);
		params.rightMargin  = getResources().getDimensionPixelOffset(R.dimen.space_base);

		input.setLayoutParams(params);
		input.setHintTextColor(getResources().getColor(R.color.gray_400));

		// Hints show the values from the loaded quota, not any value staged by an earlier edit.
		if (item == remarkItem) {
			builder.setTitle(item.getKey().toString());
			input.setHint(chatQuota.description);
		} else {
			builder.setTitle("修改可咨询总次数");
			input.setHint("当前总次数: " + String.valueOf(chatQuota.allTimes));
		}

		builder.setContentView(input).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String content = input.getText().toString().trim();
				// Blank or whitespace-only input returns without calling dismiss or staging
				// anything.
				if (TextUtils.isEmpty(content)) {
					return;
				}
				if (item == chatCountItem) {
					// Input that PhoneValidator.isNumber rejects gets a toast, and the dialog is
					// not dismissed.
					if (!PhoneValidator.isNumber(content)) {
						ToastUtil.showLongToastRes(StudentInfoActivity.this, R.string.student_info_activity_input_number);
						return;
					}
					int times = Integer.parseInt(content);
					if ((editedChatCount >= 0 ? editedChatCount : chatQuota.allTimes) != times) {
						// The new total may not fall below the chats already used. For example,
						// with 3 used, entering 2 is rejected with a hint, and entering 8 shows
						// "5/8". Entering the total shown now (the last one entered, else the
						// loaded one) changes nothing and just closes the dialog.
						int curTimes = times - chatQuota.userTimes;
						if(curTimes >= 0) {
							editedChatCount = times;
							chatCountItem.setValue(curTimes + "/" + times);
							//显示保存Action Bar
							saveAction.setVisibility(View.VISIBLE);
						} else {
							ToastUtil.showLongToast(StudentInfoActivity.this,getString(R.string.student_info_input_time_hint,chatQuota.userTimes));
						}


					}
					dialog.dismiss();
					return;

				}
				// The remark is staged and displayed. It is compared with the loaded description
				// only, so re-entering the original text after another edit leaves the save action
				// as it was.
				if (item == remarkItem) {
					remarkContentView.setText(content);
					editedRemark = content;
					if (!content.equals(chatQuota.description)) {
						saveAction.setVisibility(View.VISIBLE);
					}

					dialog.dismiss();
					return;
				}
			}
		}).show();

	}
	private void checkFavorite() {
		// Checks before adding. A true result only shows the already-collected toast; false
		// continues to addFavorite.
		FavoriteApi.checkStudentCollected(String.valueOf(userId), new ResultCallback<Boolean>() {
			@Override
			public void onResult(Boolean result) {
				if(result) {
					ToastUtil.showToastRes(getApplicationContext(), R.string.fav_already);
					return;
				}
				addFavorite();
			}

			@Override
			public void handleEvent(int event, int code, String content) {
				// Event -3 with code 1 shows the favorite-failure toast in place of the default
				// handling; every other event goes to the superclass.
				if(event == -3 && code == 1) {
					ToastUtil.showToastRes(getApplicationContext(), R.string.fav_failure);
				} else {
					super.handleEvent(event,code,content);
				}
			}
		});
	}
	//判断是否保存
	private boolean isSaved() {
		// getOKAction returns the same view stored in saveAction, so any edit that shows
		// saveAction makes this return false.
		return actionBar.getOKAction().getVisibility() != View.VISIBLE;
	}
}
