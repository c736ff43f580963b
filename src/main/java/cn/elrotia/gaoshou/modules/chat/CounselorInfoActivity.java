/*
 * Shows a counselor's profile, lets a student or assistant start a chat with that counselor, and
 * handles favorites, sharing and comments. initData reads the counselor id from the intent and
 * posts MSG_LOAD_INFO to the handler. The JSON reply fills the banner and comment list at once,
 * and posts a TutorDetail as MSG_INFO_LOADED. That message stores it in counselor and fills the
 * rest of the page, so every click handler that reads counselor sees the loaded data only after
 * that step. Joining a chat goes through checkGroupLimit, which chooses among a direct group chat,
 * a delete-group dialog, a chat-time dialog and a no-chat dialog.
 */
package cn.elrotia.gaoshou.modules.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.adapter.BaseListAdapter;
import cn.elrotia.gaoshou.adapter.ViewHolder;
import cn.elrotia.gaoshou.api.FavoriteApi;
import cn.elrotia.gaoshou.api.JsonCallback;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.model.ChatSession;
import cn.elrotia.gaoshou.model.Evaluation;
import cn.elrotia.gaoshou.model.GroupLimit;
import cn.elrotia.gaoshou.model.TutorDetail;
import cn.elrotia.gaoshou.model.User;
import cn.elrotia.gaoshou.modules.chat.utils.ChatApi;
import cn.elrotia.gaoshou.modules.chat.widget.BannerViewHolder;
import cn.elrotia.gaoshou.session.ConfigCache;
import cn.elrotia.gaoshou.session.ShareDialog;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.session.WeakHandler;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.CommonDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.convenientbanner.CBViewHolderCreator;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.lidroid.xutils.exception.HttpException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CounselorInfoActivity extends BaseActivity implements View.OnClickListener, WeakHandler.MessageCallback {

	private final static int BANNER_INTERVAL = 3 * 1000;

	private static final int MSG_LOAD_INFO = 1;
	private static final int MSG_INFO_LOADED = 2;

	public static final int FROM_DEFAULT = 0;

	public static final int FROM_LIST = 1;

	public static final int FROM_SEARCH = 2;

	public static final int FROM_RECOMMEND = 3;

    public static final int FROM_OTHER = 4;

	private static final int REQUEST_COMMENT = 1;
	private static final String EXTRA_USER_ID = "userId";

	private static final String EXTRA_FROM = "from";

	/**
	 * Builds the launch intent. userId becomes the profile to load, and from is one of the FROM_
	 * constants that initData uses to decide whether the bottom tabs appear.
	 */
	public static Intent createIntent(Context context, int userId, int from) {
		Intent intent = new Intent(context, CounselorInfoActivity.class);
		intent.putExtra(EXTRA_USER_ID, userId);
		intent.putExtra(EXTRA_FROM, from);
		return intent;
	}

	/**
	 * Routes posted messages to onMessage, so both load steps run through the handler rather than
	 * being called directly.
	 */
	private WeakHandler messageHandler = new WeakHandler(this);
	/**
	 * Starts as an empty TutorDetail and is replaced by the loaded one in MSG_INFO_LOADED. Clicks
	 * before that read the empty object's fields.
	 */
	private TutorDetail counselor = new TutorDetail();
	/**
	 * Holds the banner image URLs that are passed to ConvenientBanner.setPages. showBanner refills
	 * it on each load.
	 */
	private List<String> bannerImages = new ArrayList<>();
	/**
	 * Overwritten in initData from the intent extra, which defaults to FROM_DEFAULT rather than
	 * this FROM_LIST value.
	 */
	private int from = FROM_LIST;

	/**
	 * Two-step load. MSG_LOAD_INFO fetches the details over the network, and MSG_INFO_LOADED
	 * applies the parsed TutorDetail to the views. onActivityResult reposts MSG_LOAD_INFO, so a
	 * reload runs the same path.
	 */
	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			case MSG_LOAD_INFO: {
				// The id arrives boxed as an Integer in msg.obj, as initData and onActivityResult
				// send it.
				int userId = (int) msg.obj;
				// myUserId is the viewer's id from UserPrefs and is sent along with the counselor
				// id.
				UserApi.requestUserDetails(userId, myUserId, new JsonCallback() {
					@Override
					public void onStart() {
						super.onStart();
						showProgress(R.string.waiting_for_loading_info);
					}

					@Override
					public void onJsonReceived(String json) {
						JSONObject jsonObject = JSON.parseObject(json);
						TutorDetail user = new TutorDetail();
						user.loadFromJson(jsonObject);
						// The role is fixed to 3 here, whatever the JSON holds.
						user.setRole(3);
						// The parsed user is handed back through the handler instead of being
						// applied here. The banner and comments below are filled straight from the
						// same JSON object.
						messageHandler.obtainMessage(MSG_INFO_LOADED, user).sendToTarget();

						JSONArray imgList = jsonObject.getJSONArray("imageInfoBeanList");
						showBanner(imgList);
						JSONArray appraiseList = jsonObject.getJSONArray("counselorAppraiseBeanList");
						showComments(appraiseList);
						// Progress is dismissed here and again in MSG_INFO_LOADED, so whichever
						// step runs last hides it.
						dismissProgress();
					}

					@Override
					public void onFailure(HttpException e, String s) {
						super.onFailure(e, s);
						dismissProgress();
						ToastUtil.showLongToastRes(CounselorInfoActivity.this, R.string.information_loading_fail);
					}
				});
				break;
			}
			case MSG_INFO_LOADED: {
				TutorDetail user = (TutorDetail) msg.obj;
				// A null obj skips the whole update and leaves the previous counselor in place.
				if (user != null) {
					counselor = user;

					// Uses the id of the newly loaded counselor, so the favorite icon matches this
					// profile.
					loadFavoriteState(String.valueOf(counselor.userId));
					showBasicInfo(user.getNick(), user.avatar, user.targetCollege, user.getMasterXueke());
					showCollegeInfo(
							user.targetCollege,
							user.getMasterXueke(),
							user.totalHour,
							user.coachStudent,
							user.pc1Name,
							user.pc2Name
							);

					// A description is shown only when it is non-empty. Otherwise descLayout keeps
					// the visibility it has in the layout.
					if (!TextUtils.isEmpty(user.description)) {
						descLayout.setVisibility(View.VISIBLE);
						descView.setText(user.description);
					}

					showAppraise(user.appraiseNum, user.comprehensive, user.descConform, user.teachAttitude, user.teachQuality, user.answerSpeed);

					dismissProgress();
				}
				break;
			}
		}
	}

	/**
	 * Asks whether the viewer has already favorited this counselor. favLayout stays unclickable
	 * (see initViews) until this answer arrives, so onClick never toggles against an unknown
	 * favorited value.
	 */
	private void loadFavoriteState(String userId) {
		FavoriteApi.checkCounselorCollected(userId, new ResultCallback<Boolean>() {
			@Override
			public void onResult(Boolean result) {
				favorited = result;

				favLayout.setClickable(true);
				if (result) {
					favIconView.setImageResource(R.drawable.action_collected);
				} else {
					favIconView.setImageResource(R.drawable.action_collect);
					favTextView.setText(R.string.fav);
				}
			}
		});
	}

	/**
	 * Fills the college, subject, hour and student-count rows. The counts are converted with
	 * String.valueOf, so 0 shows as "0".
	 */
	private void showCollegeInfo(
			String college,
			String subject,
			int hour,
			int teachStuCount,
			String majorOne,
			String majorTwo) {

		collegeView.setText(college);
		subjectInfoView.setText(subject);
		teachTimeView.setText(String.valueOf(hour));
		teachStuCountView.setText(String.valueOf(teachStuCount));

		// A major that is empty or equal to "不考" leaves its view unchanged instead of showing that
		// text. The same rule applies to the second major.
		if (!TextUtils.isEmpty(majorOne) && !majorOne.equals("不考")) {
			majorOneView.setText(majorOne);
		}
		if (!TextUtils.isEmpty(majorTwo) && !majorTwo.equals("不考")) {
			majorTwoView.setText(majorTwo);
		}
	}

	private void showBasicInfo(String nick, String avatar, String college, String subject) {
		UserManager.getInstance().loadRoundAvatar(avatar, avatarView);
		nickView.setText(nick);
		schoolView.setText(college);
		subjectView.setText(subject);
	}

	/**
	 * A null or empty image list returns early, so the banner keeps its previous state and pages.
	 */
	private void showBanner(JSONArray array) {
		if (array == null || array.isEmpty()) return;
		// Cleared before refilling, so a reload after posting a comment does not add duplicate
		// pages.
		bannerImages.clear();

		for (int i = 0; i < array.size(); i++) {
			JSONObject obj = array.getJSONObject(i);
			obj.getIntValue("imgId");
			String url = obj.getString("filePath");
			bannerImages.add(url);
		}

		// The banner becomes visible and gets its pages, the two-state indicator and the rotate
		// transformer only when at least one image URL was collected.
		if (bannerImages.size() > 0) {
			banner.setVisibility(View.VISIBLE);
			banner.setPages(
					new CBViewHolderCreator() {
						@Override
						public BannerViewHolder createHolder() {
							return new BannerViewHolder();
						}
					},
					bannerImages
			).setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
					.setPageTransformer(ConvenientBanner.Transformer.RotateUpTransformer);
		}
	}

	/**
	 * Rebuilds the inline comment list from the JSON array. A null or empty array hides both the
	 * list and the "more" link.
	 */
	private void showComments(JSONArray array) {
		if (array == null || array.isEmpty()) {
			commentsLayout.setVisibility(View.GONE);
			commentsMoreView.setVisibility(View.GONE);
			return;
		}

		// Old rows are removed first, so a reload replaces the list instead of appending to it.
		commentsLayout.removeAllViews();

		for (int i = 0; i < array.size(); i++) {
			JSONObject obj = array.getJSONObject(i);
			Evaluation comment = new Evaluation();
			comment.fillFromJson(obj);

			View view = View.inflate(this, R.layout.item_comment, null);
			ImageView avatar = (ImageView) view.findViewById(R.id.comment_avatar);
			TextView name = (TextView) view.findViewById(R.id.comment_valuator_name);
			TextView content = (TextView) view.findViewById(R.id.comment_content);
			TextView time = (TextView) view.findViewById(R.id.comment_time);

			UserManager.getInstance().loadRoundAvatar(comment.photo, avatar);
			name.setText(comment.valuatorName);
			content.setText(comment.content);
			// DateFormat reads "kk" as the 24-hour clock (0-23) on every version, so a comment at
			// 14:05 shows as 14:05.
			time.setText(DateFormat.format("yy/MM/dd kk:mm", comment.appraiseTime));

			commentsLayout.addView(view);

			// A 2-pixel, full-width gray divider is added after every comment, the last one
			// included.
			View div = new View(this);
			div.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 2));
			div.setBackgroundResource(R.color.gray_200);
			commentsLayout.addView(div);
		}

		// The "more" link is shown whenever at least one comment was added. Its text is set
		// separately in showAppraise.
		commentsMoreView.setVisibility(View.VISIBLE);
		commentsLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_counselor_info);
	}

	private LinearLayout bottomTabsLayout;

	/**
	 * Binds every view field used by the rest of the class, so it must run before initToolbar and
	 * initData touch them.
	 */
	@Override
	protected void initViews() {
		bottomTabsLayout = (LinearLayout) findViewById(R.id.bottomTabs);
		actionBar = (ActionBar) findViewById(R.id.action_bar);
		banner = (ConvenientBanner) findViewById(R.id.convenientBanner);
		avatarView = (ImageView) findViewById(R.id.con_info_user_avatar);
		roleTagView = (TextView) findViewById(R.id.con_info_top_role_tag);
		nickView = (TextView) findViewById(R.id.con_info_user_nick);
		schoolView = (TextView) findViewById(R.id.tvSchool);
		subjectView = (TextView) findViewById(R.id.tvSubject);
		collegeView = (TextView) findViewById(R.id.con_info_college);
		subjectInfoView = (TextView) findViewById(R.id.con_info_subject);
		teachTimeView = (TextView) findViewById(R.id.con_info_total_teach_time);
		teachStuCountView = (TextView) findViewById(R.id.con_info_teach_stu_count);
		majorOneView = (TextView) findViewById(R.id.con_info_major_one);
		majorTwoView = (TextView) findViewById(R.id.con_info_major_two);
		courseIntroLayout = (LinearLayout) findViewById(R.id.con_info_course_intr_link);
		descLayout = (LinearLayout) findViewById(R.id.con_info_desc_layout);
		descView = (TextView) findViewById(R.id.con_info_desc);

		conformImg = (ImageView) findViewById(R.id.con_info_appraise_desc_conform_img);
		conformScore = (TextView) findViewById(R.id.con_info_appraise_desc_conform_score);
		attitudeImg = (ImageView) findViewById(R.id.con_info_appraise_teach_attitude_img);
		attitudeScore = (TextView) findViewById(R.id.con_info_appraise_teach_attitude_score);
		qualityImg = (ImageView) findViewById(R.id.con_info_appraise_teach_quality_img);
		qualityScore = (TextView) findViewById(R.id.con_info_appraise_teach_quality_score);
		speedImg = (ImageView) findViewById(R.id.con_info_appraise_answer_speed_img);
		speedScore = (TextView) findViewById(R.id.con_info_appraise_answer_speed_score);
		comprehensiveView = (TextView) findViewById(R.id.con_info_appraise_comprehensive);
		favTextView = (TextView) findViewById(R.id.tvCollect);
		favIconView = (ImageView) findViewById(R.id.ivCollect);
		favLayout = (LinearLayout) findViewById(R.id.con_info_fav);
		// Starts unclickable. loadFavoriteState enables it once the favorite state is known.
		favLayout.setClickable(false);
		shareLayout = (LinearLayout) findViewById(R.id.ll_share);
		commentLayout = (LinearLayout) findViewById(R.id.con_info_comment);
		joinLayout = (LinearLayout) findViewById(R.id.con_info_join);
		commentsLayout = (LinearLayout) findViewById(R.id.con_info_comments);
		commentsMoreView = (TextView) findViewById(R.id.con_info_comments_more);
	}

	private ActionBar actionBar;
	private ImageView avatarView;
	private TextView nickView;
	private TextView schoolView;
	private TextView subjectView;
	private TextView collegeView;
	private TextView subjectInfoView;
	private TextView teachTimeView;
	private TextView teachStuCountView;
	private TextView majorOneView;
	private TextView majorTwoView;
	private LinearLayout courseIntroLayout;
	private LinearLayout descLayout;
	private TextView descView;

	/**
	 * Reads the launch extras, decides which bottom controls the viewer sees, and starts the load.
	 * A missing userId becomes -1 and a missing from becomes FROM_DEFAULT.
	 */
	@Override
	protected void initData() {
        actionBar.setTitle(R.string.con_info_tag_detail);
		Intent intent = getIntent();
		int userId = intent.getIntExtra(EXTRA_USER_ID, -1);
		from = intent.getIntExtra(EXTRA_FROM, FROM_DEFAULT);

		UserPrefs userPrefs = UserPrefs.getInstance();
		myUserId = userPrefs.getUserId();
		// Counselors never see the bottom tabs. Assistants lose them only when from is
		// FROM_DEFAULT, so an assistant opened with FROM_SEARCH still gets the tabs.
		if (userPrefs.isCounselor() || (userPrefs.isAssistant() && from == FROM_DEFAULT)) {
			bottomTabsLayout.setVisibility(View.GONE);
		} else {
			ownUserId = UserPrefs.getInstance().getUserId();
			bottomTabsLayout.setVisibility(View.VISIBLE);
		}
		// Assistants never see the favorite button, whatever the value of from.
		if (userPrefs.isAssistant()) {
			favLayout.setVisibility(View.GONE);
		}

		// Loading starts as a handler message, not a direct call, so onMessage handles it like a
		// reload.
		messageHandler.obtainMessage(MSG_LOAD_INFO, userId).sendToTarget();
	}

	private int ownUserId;

	/**
	 * Connects the back action and every clickable row to onClick, which switches on the view id.
	 */
	@Override
	protected void initToolbar() {
		actionBar.setBackActionLayout(this);

		favLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		commentLayout.setOnClickListener(this);
		joinLayout.setOnClickListener(this);
		commentsMoreView.setOnClickListener(this);
		courseIntroLayout.setOnClickListener(this);
	}

	private LinearLayout favLayout;
	private LinearLayout commentLayout;
	private LinearLayout joinLayout;

	/**
	 * Mirrors the server's favorite state. loadFavoriteState, addFav and cancelFav set it, and
	 * onClick reads it to decide between adding and removing.
	 */
	private boolean favorited = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.con_info_fav: {
				if (favorited) {
					cancelFav();
				} else {
					addFav();
				}
				break;
			}
			case R.id.ll_share: {
                // Ignores share taps within 2000 ms of the last accepted one. For example, taps at
                // 0 ms and 1500 ms start one request, and a tap at 2100 ms starts another.
                if (System.currentTimeMillis() - lastShareTime > 2000l) {
                    lastShareTime = System.currentTimeMillis();
                    loadShareHelper();
                }
				break;
			}
			case R.id.con_info_comment: {
				// Opens the comment screen for a result. A RESULT_OK answer reloads the profile in
				// onActivityResult.
				Intent intent = CommentActivity.newIntent(this, counselor.userId, counselor.getNick());
				startActivityForResult(intent, REQUEST_COMMENT);
				break;
			}
			case R.id.con_info_join: {
				// Students go through the group-limit check before any chat is created. Assistants
				// open a one-to-one chat straight away. Other roles get no action.
				if (userSession.isStudent()) {
					checkGroupLimit();
				} else if (userSession.isAssistant()) {
					// The counselor is cached before the chat screen opens, and this screen then
					// finishes.
					Intent chatIntent = ChatActivity.createChatIntent(this, counselor.getHxId());
					UserManager.getInstance().cacheUser(counselor);
					startActivity(chatIntent);
					finish();
				}
				break;
			}
			case R.id.action_bar_back_action_layout: {
				finish();
				break;
			}
			case R.id.con_info_course_intr_link: {
				MobclickAgent.onEvent(this, "course_intr");
				// Opens the course introduction URL from ConfigCache in the web screen and logs a
				// course_intr event first.
				Intent intr = BaseWebActivity.createIntent(this, ConfigCache.getInstance().getCourseIntro(), BaseWebActivity.FROM_PRODUCT);
				startActivity(intr);
				break;
			}
			case R.id.con_info_comments_more: {
				Intent commentsIntent = AllCommentsActivity.newIntent(this, String.valueOf(counselor.userId), counselor.getNick());
				startActivity(commentsIntent);
				break;
			}
		}
	}

private CommonDialog shareDialog;
	private CommonDialog chatTimeDialog;
	/**
	 * Builds the chat-time dialog only when none exists, and opens the share popup at the same
	 * time. The caller shows the dialog. result is the remaining count placed into the message
	 * string.
	 */
	private void showChatTimeDialog(int result) {
		if (chatTimeDialog == null) {
			// The popup and this dialog close each other through their dismiss listeners, so
			// closing either removes both.
			showSharePopup();
			CommonDialog.Builder builder = new CommonDialog.Builder(this);
			chatTimeDialog = builder.setMessage(getString(R.string.counselor_info_chat_time_left, result))
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						chatTimeDialog = null;
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showProgress(R.string.exchange_room_later_on);
						// After confirmation, the fetch runs with progress shown, and its callback
						// goes on to createGroupChat and clears the dialog field.
						ChatApi.fetchStudentChatTimes(counselor.userId, new ResultCallback<Integer>() {
							@Override
							public void onResult(Integer result) {
								createGroupChat();
								chatTimeDialog = null;
							}
						});
					}
				}).create();
			// Dismissing the dialog by any route also closes the share popup. The popup's own
			// listener then nulls chatTimeDialog.
			chatTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					if (null != sharePopup) {
						sharePopup.dismiss();
					}
				}
			});
			// Without dimming, the share popup behind stays visible. The not-focusable flag keeps
			// the dialog window from taking input focus.
			chatTimeDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			chatTimeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	private PopupWindow sharePopup;

	/**
	 * A bottom share popup. A tap on
	 * the share row or on the background closes it.
	 */
	private void showSharePopup() {
		// A new popup is created on every call and replaces the field, so sharePopup always refers
		// to the one shown last.
		sharePopup = new PopupWindow(this);
		final View view = getLayoutInflater().inflate(R.layout.popup_background, null);

		LinearLayout ll_popup_share = (LinearLayout)view.findViewById(R.id.ll_popup_share);
		ll_popup_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sharePopup.dismiss();
				loadShareHelper();
			}
		});

		sharePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		sharePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable together with outside-touchable lets a tap outside the popup close
		// it.
		sharePopup.setBackgroundDrawable(new BitmapDrawable());
		sharePopup.setFocusable(true);

		sharePopup.setOutsideTouchable(true);
		sharePopup.setContentView(view);
		RelativeLayout parent = (RelativeLayout)view.findViewById(R.id.rl_popup_root);
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharePopup.dismiss();
			}
		});
		sharePopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		// Closing the popup also dismisses and clears the chat-time dialog, so the next
		// showChatTimeDialog call builds a fresh one.
		sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (null != chatTimeDialog) {
					chatTimeDialog.dismiss();
					chatTimeDialog = null;
				}
			}
		});
	}

	/**
	 * Built once by buildNoChatDialog and reused. It is null until the first no-chat case.
	 */
	private CommonDialog noChatDialog;

	/**
	 * Builds the "no chat count left" dialog, once, and keeps it for
	 * reuse. The caller shows it.
	 */
	private void buildNoChatDialog() {
		if (noChatDialog == null) {
			noChatDialog = new CommonDialog.Builder(this).setMessage(R.string.chat_no_chat_count)
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.share, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						loadShareHelper();
					}
				}).create();
		}
	}

	/**
	 * Decides how a student may start a chat with this counselor, based on the GroupLimit returned
	 * for counselor.userId.
	 */
	private void checkGroupLimit() {
		ChatApi.fetchGroupDetail(counselor.userId, new ResultCallback<GroupLimit>() {
			@Override
			public void onResult(GroupLimit result) {
				// An existing group with this counselor's hx id always goes straight to
				// createGroupChat. Otherwise the limited path is taken when groups are full or
				// classLimit is anything but -1. Example: 1 group of 3 with classLimit -1 creates
				// the chat directly.
				if (!result.containsGroup(counselor.getHxId()) &&
					(result.groups.size() >= result.groupLimit || result.classLimit != -1)) {
					// classLimit 0 wins over everything else. Even with full groups, the student
					// sees only the no-chat dialog.
					if (result.classLimit == 0) {
						buildNoChatDialog();
						if (!isFinishing() && !noChatDialog.isShowing()) noChatDialog.show();
					} else {
						// Example: 3 groups with groupLimit 3 and classLimit 2 opens the delete
						// dialog. 1 group of 3 with classLimit 2 opens the chat-time dialog
						// showing 2.
						if (result.groups.size() >= result.groupLimit) {
							showDeleteGroupDialog(result);
						} else {
							showChatTimeDialog(result.classLimit);
							if (!isFinishing() && !chatTimeDialog.isShowing()) chatTimeDialog.show();
						}
					}
				} else {
					createGroupChat();
				}
			}

			@Override
			public void handleEvent(int event, int code, String msg) {
				// Event -1 shows progress, and any other event hides it. The super call follows so
				// the base callback still sees every event.
				if (-1 == event) {
					showProgress("正在请求网络, 请稍后...");
				} else {
					dismissProgress();
				}
				super.handleEvent(event, code, msg);
			}
		});
	}

	/**
	 * Lists the student's current groups so that at least one can be dissolved. The message shows
	 * groupLimit, and the ids of the checked rows go to ChatApi.removeStaleGroups.
	 */
	private void showDeleteGroupDialog(GroupLimit chatGroup) {
		CommonDialog.Builder builder = new CommonDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_group, null);
		TextView message = (TextView) view.findViewById(R.id.message);
		message.setText(getString(R.string.dialog_delete_group_message, chatGroup.groupLimit));
		final List<String> selected = new ArrayList<>();
		// Per-session row cache. It holds a UserInfoCallback while that session's counselor is
		// loading and the TutorDetail once it arrives, so each session is fetched only once across
		// rebinds.
		final Map<ChatSession, Object> map = new HashMap<>();
		ListView list = (ListView) view.findViewById(R.id.list);
		BaseListAdapter<ChatSession> adapter = new BaseListAdapter<ChatSession>(this, R.layout.dialog_delete_group_item, chatGroup.groups) {
			@Override
			protected void convert(ViewHolder helper, final ChatSession item) {
				UserManager um = UserManager.getInstance();
				final CheckBox checkBox = helper.getView(R.id.checkbox);
				Object obj = map.get(item);
				// On the first bind, the fetch starts and the callback is stored as a marker, so
				// later binds before the answer fall to the blank branch.
				if (obj == null) {
					UserInfoCallback callBack = new UserInfoCallback(map, item, this);
					um.fetchUser(item.counselorHxId, callBack);
					map.put(item, callBack);
				} else if (obj instanceof TutorDetail) {
					TutorDetail counselor = (TutorDetail) obj;
					um.loadRoundAvatar(counselor.avatar, (ImageView) helper.getView(R.id.avatar));
					helper.setText(R.id.nick, counselor.getNick());
					helper.setText(R.id.college, counselor.college);
					helper.setText(R.id.subject, counselor.getMasterXueke());
				} else {
					um.loadRoundAvatar(null, (ImageView) helper.getView(R.id.avatar));
					helper.setText(R.id.nick, "");
					helper.setText(R.id.college, "");
					helper.setText(R.id.subject, "");
				}

				// Keeps selected in step with the checkboxes by adding the sessionId on check and
				// removing it on uncheck.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						buttonView.setChecked(isChecked);
						if (isChecked) {
							selected.add(item.sessionId);
						} else {
							selected.remove(item.sessionId);
						}
					}
				});
			}
		};
		list.setAdapter(adapter);
		builder.setTitle("至少解散1个小群");
		builder.setContentView(view)
			.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setNegativeButton("解散", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing is sent when no row is checked. The dialog is dismissed either way.
					if (!selected.isEmpty()) {
						showProgress("正在解散, 请稍后...");
						// Progress stays up on success until handleEvent reports a non -1 event.
						// On a false result it is also dismissed at once.
						ChatApi.removeStaleGroups(chatGroup.groups, selected, new ResultCallback<Boolean>() {
							@Override
							public void onResult(Boolean result) {
								if (result) {
									ToastUtil.showLongToast(getContext(), "解散成功!");
								} else {
									dismissProgress();
									ToastUtil.showLongToast(getContext(), "解散失败, 请稍后重试!");
								}
							}

							@Override
							public void handleEvent(int event, int code, String msg) {
								super.handleEvent(event, code, msg);
								if (-1 != event)
									dismissProgress();
							}
						});

					}

					dialog.dismiss();
				}
			}).show();
	}

	/**
	 * Two-step loader for one delete-dialog row. It resolves the session's counselor hx id to a
	 * User, then fetches that user's teacher details, stores them in the map and refreshes the
	 * adapter.
	 */
	static class UserInfoCallback extends ResultCallback<User> {

		private final Map<ChatSession, Object> map;
		private final ChatSession item;
		private final BaseAdapter adapter;

		public UserInfoCallback(Map<ChatSession, Object> map, ChatSession item, BaseAdapter adapter) {
			this.map = map;
			this.item = item;
			this.adapter = adapter;
		}

		/**
		 * The viewer's id from UserPrefs goes along with the counselor's userId, as in the main
		 * profile request.
		 */
		@Override
		public void onResult(User sUser) {
			UserApi.fetchTeacherDetails(sUser.userId, UserPrefs.getInstance().getUserId(), new ResultCallback<TutorDetail>() {
				@Override
				public void onResult(TutorDetail result) {
					// Replacing the callback marker with the TutorDetail makes the next bind of
					// this row take the filled branch.
					map.put(item, result);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The banner pages every 3000 ms while the screen is resumed, and onPause stops it.
		banner.startTurning(BANNER_INTERVAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		banner.stopTurning();
	}

	/**
	 * Creates a group of the student, the student's assistant and this counselor from their hx
	 * ids. On success it opens that group chat and finishes this screen.
	 */
	private void createGroupChat() {
		UserPrefs manager = UserPrefs.getInstance();
		String sHxId = manager.getHxId();
		String aHxId = manager.getAssHxid();
		String cHxId = counselor.getHxId();
		// The analytics event is logged before the request, so a failed creation is still counted.
		trackChatEvent();
		ChatApi.createChatGroup(sHxId, aHxId, cHxId, new ResultCallback<String>() {
			@Override
			public void onResult(String result) {
				Intent intent = ChatActivity.createGroupChatIntent(CounselorInfoActivity.this, result);
				// The returned group id is stored in extraInfo before the counselor is cached, so
				// the chat screen can find it with the cached user.
				counselor.extraInfo = result;
				UserManager.getInstance().cacheUser(counselor);
				ConfigCache.getInstance().recordCounselorHot(String.valueOf(counselor.userId));
				startActivity(intent);
				finish();
			}

			@Override
			public void handleEvent(int event, int code, String msg) {
				super.handleEvent(event, code, msg);
				// Event -2 is treated as failure and shows a toast, and -1 shows progress. Any
				// other event only hides progress.
				switch (event) {
					case -2:
						dismissProgress();
						ToastUtil.showLongToastRes(CounselorInfoActivity.this, R.string.counselor_info_ask_fail);
						break;
					case -1:
						showProgress(R.string.exchange_room_later_on);
						break;
					default:
						dismissProgress();
						break;
				}

			}
		});
	}

	/**
	 * Logs a "counselor" analytics event with the counselor's region, college, category and major.
	 */
	private void trackChatEvent() {
		Map<String, String> event = new HashMap<>();
		event.put("地区", counselor.region);
		event.put("学校", counselor.targetCollege);
		event.put("门类ID", counselor.targetXuekeId);
		event.put("门类", counselor.targetXueke);
		// The major entry uses masterXueke2Name when it is non-empty and falls back to
		// masterXueke1Name, so "" with "Math" logs "Math".
		event.put("专业ID", TextUtils.isEmpty(counselor.masterXueke2Name) ? counselor.masterXueke1Name : counselor.masterXueke2Name);
		MobclickAgent.onEvent(this, "counselor", event);
	}

	/**
	 * Same fields as trackChatEvent under the "counselor_fav" event. Only addFav calls it, and
	 * only after a success.
	 */
	private void trackFavEvent() {
		Map<String, String> event = new HashMap<>();
		event.put("地区", counselor.region);
		event.put("学校", counselor.targetCollege);
		event.put("门类ID", counselor.targetXuekeId);
		event.put("门类", counselor.targetXueke);
		event.put("专业ID", TextUtils.isEmpty(counselor.masterXueke2Name) ? counselor.masterXueke1Name : counselor.masterXueke2Name);
		MobclickAgent.onEvent(this, "counselor_fav", event);
	}

	/**
	 * On failure favorited stays true and the icon is reset to the collected state, so the next
	 * tap tries removal again.
	 */
	private void cancelFav() {
		FavoriteApi.removeCounselorCollect(String.valueOf(counselor.userId), new ResultCallback<Boolean>() {
			@Override
			public void onResult(Boolean result) {
				if (result) {
					favIconView.setImageResource(R.drawable.action_collect);
					favTextView.setText(R.string.fav);
					favorited = false;
					ToastUtil.showToastRes(getApplicationContext(), R.string.fav_del_success);
				} else {
					favIconView.setImageResource(R.drawable.action_collected);
					ToastUtil.showToastRes(getApplicationContext(), R.string.fav_del_failure);
				}
			}
		});
	}

	/**
	 * favorited takes the server result directly, so a failed add leaves it false and resets the
	 * icon and label to the uncollected state.
	 */
	private void addFav() {
		FavoriteApi.addCounselorCollect(String.valueOf(counselor.userId), new ResultCallback<Boolean>() {
			@Override
			public void onResult(Boolean result) {
				favorited = result;
				if (result) {
					trackFavEvent();
					favIconView.setImageResource(R.drawable.action_collected);
					ToastUtil.showToastRes(getApplicationContext(),
						R.string.fav_counselor_success);
				} else {
					favTextView.setText(R.string.fav);
					favIconView.setImageResource(R.drawable.action_collect);
					ToastUtil.showToastRes(getApplicationContext(),
						R.string.fav_counselor_failure);
				}

			}
		});
	}

	private int myUserId;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a RESULT_OK from the comment screen reloads the profile, which refreshes scores and
		// the inline comments.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_COMMENT:
					messageHandler.obtainMessage(MSG_LOAD_INFO, counselor.userId).sendToTarget();
					break;
			}
		}
		// Every result, including the comment one, is also forwarded to the share helper once it
		// exists.
		if (null != shareHelper) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
	}

	/**
	 * Rating images indexed by an integer score, so a score must lie in 0 to 5 to pick one.
	 */
	private final int[] levelDrawables = {
			R.drawable.level0,
			R.drawable.level1,
			R.drawable.level2,
			R.drawable.level3,
			R.drawable.level4,
			R.drawable.level5
	};

	private UserPrefs userSession = UserPrefs.getInstance();
	private LinearLayout shareLayout;

	private ConvenientBanner banner;
	private LinearLayout commentsLayout;
	private TextView commentsMoreView;

	/**
	 * Fills the rating block. count goes into the "more" link text, com into the overall score,
	 * and the other four into per-category images and labels.
	 */
	public void showAppraise(int count, String com, String desc, String att, String qual, String speed) {
		commentsMoreView.setText(getString(R.string.counselor_info_activity_item, count));
		if (!TextUtils.isEmpty(com)) {
			// The overall score keeps two decimals, so "4.567" shows "4.57". An empty value shows
			// "0". A non-numeric string makes Float.parseFloat throw NumberFormatException.
			comprehensiveView.setText(String.format("%.2f", Float.parseFloat(com)));
		} else {
			comprehensiveView.setText("0");
		}

		int descScore = 0;
		if (!TextUtils.isEmpty(desc)) {
			// The cast truncates toward zero, so "4.8" becomes 4 and picks level4. An empty value
			// stays 0 and picks level0.
			descScore = (int) Float.parseFloat(desc);
		}
		// The truncated score indexes levelDrawables directly. The same pattern repeats for
		// attitude, quality and speed.
		conformImg.setBackgroundResource(levelDrawables[descScore]);
		conformScore.setText(getString(R.string.counselor_info_activity_component, descScore));

		int attScore = 0;
		if (!TextUtils.isEmpty(att)) {
			attScore = (int) Float.parseFloat(att);
		}
		attitudeImg.setBackgroundResource(levelDrawables[attScore]);
		attitudeScore.setText(getString(R.string.counselor_info_activity_component, attScore));

		int qualScore = 0;
		if (!TextUtils.isEmpty(qual)) {
			qualScore = (int) Float.parseFloat(qual);
		}
		qualityImg.setBackgroundResource(levelDrawables[qualScore]);
		qualityScore.setText(getString(R.string.counselor_info_activity_component, qualScore));

		int speedScore = 0;
		if (!TextUtils.isEmpty(speed)) {
			speedScore = (int) Float.parseFloat(speed);
		}
		speedImg.setBackgroundResource(levelDrawables[speedScore]);
		this.speedScore.setText(getString(R.string.counselor_info_activity_component, speedScore));
	}

	private ImageView conformImg;
	private TextView conformScore;
	private ImageView attitudeImg;
	private TextView attitudeScore;
	private ImageView qualityImg;
	private TextView qualityScore;
	private ImageView speedImg;
	private TextView speedScore;
	private TextView comprehensiveView;
	private TextView favTextView;
	private ImageView favIconView;


	/**
	 * Releases the share helper only if a share was ever opened.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null != shareHelper){
            shareHelper.onDestroy();
        }
	}

	private TextView roleTagView;
    private ShareDialog shareHelper;
    /**
     * Time of the last accepted share tap in milliseconds. It starts at 0, so the first tap always
     * passes the 2000 ms check.
     */
    long lastShareTime;

    /**
     * Requests share info and opens a ShareDialog built from the first element of the returned
     * JSON array.
     */
    private void loadShareHelper() {
        ConfigCache.getInstance().requestShareInfo(new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                JSONArray array = JSONArray.parseArray(result);
                // A null or empty array opens nothing and keeps any earlier shareHelper.
                if(array != null && array.size() > 0){
                    JSONObject jsonObject = (JSONObject) array.get(0);
                    // Each share creates a new helper and replaces the field, so onActivityResult
                    // and onDestroy reach only the latest one.
                    shareHelper = new ShareDialog(CounselorInfoActivity.this, jsonObject);
                    shareHelper.show();
                }
            }
        });
    }

}
