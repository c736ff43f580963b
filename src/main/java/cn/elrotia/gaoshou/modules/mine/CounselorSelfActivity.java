/*
 * Shows the logged-in counselor's own profile page and lets them replace their avatar. initData
 * fills a TutorDetail from UserPrefs and posts two handler messages. MSG_UPDATE_USER draws the
 * header, info fields and appraisal scores from that local copy. MSG_LOAD_USER then requests full
 * details; its callback posts another MSG_UPDATE_USER and builds the image banner and comment list
 * from the same JSON. An avatar change runs through three activity results in order: camera or
 * gallery, then a square crop into a cache file named by photoFileName, then a preview that
 * reveals the save action. isSaved and the exit prompt both read that save action's visibility.
 */
package cn.elrotia.gaoshou.modules.mine;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.JsonCallback;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.model.Evaluation;
import cn.elrotia.gaoshou.model.TutorDetail;
import cn.elrotia.gaoshou.modules.chat.AllCommentsActivity;
import cn.elrotia.gaoshou.modules.chat.widget.BannerViewHolder;
import cn.elrotia.gaoshou.session.ConfigCache;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CounselorSelfActivity extends BaseActivity implements View.OnClickListener,
        WeakHandler.MessageCallback {

    /**
     * The handler message codes live apart from the request codes below, so MSG_LOAD_USER and
     * REQUEST_CAMERA can share the value 1 without clashing.
     */
    private static final int MSG_LOAD_USER = 1;
    private static final int MSG_UPDATE_USER = 2;
    /**
     * The request code of the crop activity in onActivityResult; it must stay
     * different from REQUEST_CAMERA and REQUEST_PICK.
     */
    private static final int REQUEST_CROP = 3;

    /**
     * The auto-turn period for the banner, in milliseconds. onResume starts turning with it and
     * onPause stops it.
     */
    private static final int BANNER_DELAY_MS = 3000;

    /**
     * The camera and gallery request codes; onActivityResult sends both on to cropImage.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PICK = 2;

    private ImageView avatarView;
    private TextView nickView;
    private TextView schoolView;
    private TextView subjectView;
    private TextView roleTagView;

    /**
     * The base name of the cache file shared by the camera capture, the crop output and the
     * preview decode. Each pick from the photo dialog gives it a new name. It is kept across
     * recreation, since another app runs while it is needed.
     */
    private String photoFileName;
    /** The attempt's file once its crop is done: what the save uploads. */
    private String croppedFileName;

    private TextView collegeView;
    private TextView teachSubjectView;
    private TextView teachStudentCountView;
    private TextView totalTeachTimeView;
    private TextView majorOneView;
    private TextView majorTwoView;

    private LinearLayout courseLinkLayout;

    private LinearLayout descLayout;
    private TextView descView;

    private ImageView descScoreImage;
    private TextView descScoreView;
    private ImageView attitudeImage;
    private TextView attitudeScoreView;
    private ImageView qualityImage;
    private TextView qualityScoreView;
    private ImageView speedImage;
    private TextView speedScoreView;

    private TextView comprehensiveView;

    private LinearLayout commentsLayout;
    private TextView commentsMoreView;
    private ActionBar actionBar;
    private TextView saveActionView;

    private ConvenientBanner bannerView;

    /**
     * Star images for an appraisal score, indexed by the whole-number score, so only scores 0
     * through 5 map to an entry.
     */
    private final int[] levelIcons = new int[]{
            R.drawable.level0,
            R.drawable.level1,
            R.drawable.level2,
            R.drawable.level3,
            R.drawable.level4,
            R.drawable.level5
    };

    /**
     * Routes MSG_LOAD_USER and MSG_UPDATE_USER back into onMessage on this activity.
     */
    private WeakHandler uiHandler = new WeakHandler(this);
    private UserPrefs session = UserPrefs.getInstance();

    /**
     * The profile shown on screen. It is first filled from the session, then replaced by the
     * object each MSG_UPDATE_USER carries.
     */
    private TutorDetail user = new TutorDetail();
    /**
     * Reused for each banner build; showBanner clears it before adding the new paths.
     */
    private List<String> bannerUrls = new ArrayList<>();

    @Override
    public void onMessage(Message msg) {
        // MSG_LOAD_USER starts the network fetch. MSG_UPDATE_USER redraws the whole profile from
        // the TutorDetail in msg.obj, and ignores a null object.
        switch (msg.what) {
            case MSG_LOAD_USER:
                requestUserDetails();
                break;
            case MSG_UPDATE_USER:
                TutorDetail user = (TutorDetail) msg.obj;
                if (user != null) {
                    this.user = user;
                    showHeader(user.getNick(), user.avatar, user.college, user.getMasterXueke());
                    fillUserInfo(user);

                    // The description block is only revealed, never hidden, so an empty
                    // description leaves the layout's own visibility in place.
                    if (!TextUtils.isEmpty(user.description)) {
                        descLayout.setVisibility(View.VISIBLE);
                        descView.setText(user.description);
                    }

                    showAppraiseScores(user.appraiseNum, user.comprehensive, user.descConform,
                            user.teachAttitude, user.teachQuality, user.answerSpeed);
                }
                break;
        }
    }

    /**
     * Copies the counselor's info fields into the detail views. The two hour and student counts
     * are numbers, so they go through String.valueOf instead of being passed as resource ids.
     */
    private void fillUserInfo(TutorDetail user) {
        collegeView.setText(user.college);
        teachSubjectView.setText(user.getMasterXueke());
        totalTeachTimeView.setText(String.valueOf(user.totalHour));
        teachStudentCountView.setText(String.valueOf(user.coachStudent));

        // A missing major name, or one equal to the literal 不考, leaves the view's existing text
        // unchanged.
        if (!TextUtils.isEmpty(user.pc1Name) && !user.pc1Name.equals("不考")) {
            majorOneView.setText(user.pc1Name);
        }

        if (!TextUtils.isEmpty(user.pc2Name) && !user.pc2Name.equals("不考")) {
            majorTwoView.setText(user.pc2Name);
        }
    }

    /**
     * Fills the top header; the avatar is loaded into a round image by UserManager.
     */
    private void showHeader(String nick, String avatar, String college, String subject) {
        UserManager.getInstance().loadRoundAvatar(avatar, avatarView);
        nickView.setText(nick);
        schoolView.setText(college);
        subjectView.setText(subject);
    }


    /**
     * Fetches this counselor's details by user.userId, so it needs fillUserFromSession to have run
     * first. The parsed profile goes back through the handler as MSG_UPDATE_USER. The banner and
     * comment views are built straight from the same JSON object inside the callback.
     */
    private void requestUserDetails() {
        UserApi.requestUserDetails(user.userId, user.userId, new JsonCallback() {
            @Override
            public void onJsonReceived(String json) {
                JSONObject jsonObject = JSON.parseObject(json);

                TutorDetail userInfo = new TutorDetail();
                userInfo.loadFromJson(jsonObject);
                // The role is set to 3 here whatever the JSON held.
                userInfo.setRole(3);
                uiHandler.obtainMessage(MSG_UPDATE_USER, userInfo).sendToTarget();

                JSONArray imgList = jsonObject.getJSONArray("imageInfoBeanList");
                showBanner(imgList);

                JSONArray appraiseList = jsonObject.getJSONArray("counselorAppraiseBeanList");
                showComments(appraiseList);
            }

            @Override
            public void onFailure(HttpException exception, String strMsg) {
                super.onFailure(exception, strMsg);
                dismissProgress();
            }
        });
    }

    /**
     * Builds the image carousel from the filePath of each entry. A null or empty array returns
     * early, leaving bannerUrls and the banner as they were.
     */
    private void showBanner(JSONArray array) {
        if (array == null || array.isEmpty()) {
            return;
        }

        bannerUrls.clear();
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            obj.getIntValue("imgId");
            String imageUrl = obj.getString("filePath");

            bannerUrls.add(imageUrl);
        }

        if (bannerUrls.size() > 0) {
            bannerView.setVisibility(View.VISIBLE);

            // Each page is drawn by a BannerViewHolder from one URL string. Two indicator images
            // mark the normal and focused page.
            bannerView.setPages(new CBViewHolderCreator() {
                @Override
                public BannerViewHolder createHolder() {
                    return new BannerViewHolder();
                }
            }, bannerUrls).setPageIndicator(new int[]{R.drawable.ic_page_indicator,
                    R.drawable.ic_page_indicator_focused})
                    .setPageTransformer(ConvenientBanner.Transformer.RotateUpTransformer);

        }
    }

    /**
     * For each evaluation, inflates an item_comment row and then adds a 2-pixel gray divider view
     * below it. Rows are appended to whatever commentsLayout already holds. With no entries, the
     * list and its "more" link are both hidden.
     */
    private void showComments(JSONArray array) {
        if (array != null && !array.isEmpty()) {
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
                // DateFormat reads "kk" as the 24-hour clock (0-23), as in the counselor's public page.
                time.setText(DateFormat.format("yy/MM/dd kk:mm", comment.appraiseTime));

                commentsLayout.addView(view);

                View div = new View(this);
                div.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 2));
                div.setBackgroundResource(R.color.gray_200);
                commentsLayout.addView(div);
            }

            // The "more" link opens AllCommentsActivity, so it is shown only when at least one
            // comment was listed.
            commentsMoreView.setVisibility(View.VISIBLE);
            commentsLayout.setVisibility(View.VISIBLE);

        } else {
            commentsLayout.setVisibility(View.GONE);
            commentsMoreView.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the appraisal count and the overall and four sub-scores. The overall value keeps two
     * decimals: "4.666" shows as 4.67, and an empty value shows 0. Each sub-score is truncated to
     * a whole number that picks both its star image and its label: "4.8" becomes 4, levelIcons[4]
     * and 4分.
     */
    public void showAppraiseScores(int count, String com, String desc, String att, String qual, String speed) {
        commentsMoreView.setText(count + "条");

        if (!TextUtils.isEmpty(com)) {
            comprehensiveView.setText(String.format("%.2f", Float.valueOf(com)));
        } else {
            comprehensiveView.setText("0");
        }

        int descScore = 0;
        if (!TextUtils.isEmpty(desc)) {
            // Float.parseFloat accepts decimal text and the cast drops the fraction; text that is
            // not a number throws NumberFormatException.
            descScore = (int) Float.parseFloat(desc);
        }
        descScoreImage.setBackgroundResource(levelIcons[descScore]);
        descScoreView.setText(descScore + "分");

        int attScore = 0;
        if (!TextUtils.isEmpty(att)) {
            attScore = (int) Float.parseFloat(att);
        }
        attitudeImage.setBackgroundResource(levelIcons[attScore]);
        attitudeScoreView.setText(attScore + "分");

        int qualScore = 0;
        if (!TextUtils.isEmpty(qual)) {
            qualScore = (int) Float.parseFloat(qual);
        }
        qualityImage.setBackgroundResource(levelIcons[qualScore]);
        qualityScoreView.setText(qualScore + "分");

        int speedScore = 0;
        if (!TextUtils.isEmpty(speed)) {
            speedScore = (int) Float.parseFloat(speed);
        }
        speedImage.setBackgroundResource(levelIcons[speedScore]);
        speedScoreView.setText(speedScore + "分");
    }

    @Override
    protected void initLayout() {
        // The layout must be set before initViews looks up any of its views.
        setContentView(R.layout.activity_mine_counselor_self);
    }

    @Override
    protected void initViews() {
        // Binds every view field. All later steps, including initData, initToolbar and the handler
        // messages, dereference these fields.
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        bannerView = (ConvenientBanner) findViewById(R.id.mine_con_self_convenientBanner);
        avatarView = (ImageView) findViewById(R.id.con_info_user_avatar);
        roleTagView = (TextView) findViewById(R.id.con_info_top_role_tag);
        nickView = (TextView) findViewById(R.id.con_info_user_nick);
        schoolView = (TextView) findViewById(R.id.tvSchool);
        subjectView = (TextView) findViewById(R.id.tvSubject);

        collegeView = (TextView) findViewById(R.id.con_info_college);
        teachSubjectView = (TextView) findViewById(R.id.con_info_subject);
        totalTeachTimeView = (TextView) findViewById(R.id.con_info_total_teach_time);
        teachStudentCountView = (TextView) findViewById(R.id.con_info_teach_stu_count);
        majorOneView = (TextView) findViewById(R.id.con_info_major_one);
        majorTwoView = (TextView) findViewById(R.id.con_info_major_two);
        courseLinkLayout = (LinearLayout) findViewById(R.id.con_info_course_intr_link);
        descLayout = (LinearLayout) findViewById(R.id.con_info_desc_layout);
        descView = (TextView) findViewById(R.id.con_info_desc);

        descScoreImage = (ImageView) findViewById(R.id.con_info_appraise_desc_conform_img);
        descScoreView = (TextView) findViewById(R.id.con_info_appraise_desc_conform_score);
        attitudeImage = (ImageView) findViewById(R.id.con_info_appraise_teach_attitude_img);
        attitudeScoreView = (TextView) findViewById(R.id.con_info_appraise_teach_attitude_score);
        qualityImage = (ImageView) findViewById(R.id.con_info_appraise_teach_quality_img);
        qualityScoreView = (TextView) findViewById(R.id.con_info_appraise_teach_quality_score);
        speedImage = (ImageView) findViewById(R.id.con_info_appraise_answer_speed_img);
        speedScoreView = (TextView) findViewById(R.id.con_info_appraise_answer_speed_score);
        comprehensiveView = (TextView) findViewById(R.id.con_info_appraise_comprehensive);

        commentsLayout = (LinearLayout) findViewById(R.id.con_info_comments);
        commentsMoreView = (TextView) findViewById(R.id.con_info_comments_more);
    }

    @Override
    protected void initData() {
        // The OK action of the action bar serves as the save button; its visibility also marks
        // unsaved changes for isSaved.
        actionBar.setTitle("我的主页");
        saveActionView = actionBar.getOKAction();
        saveActionView.setText("保存");
        fillUserFromSession();

        // Order matters. The handler first shows the profile already filled from the session, and
        // only then fetches fresh details. fillUserFromSession must run before both, because
        // MSG_LOAD_USER reads user.userId.
        uiHandler.obtainMessage(MSG_UPDATE_USER, user).sendToTarget();
        uiHandler.sendEmptyMessage(MSG_LOAD_USER);
    }

    /**
     * Copies the cached identity and header fields from UserPrefs into user. Fields not set here,
     * such as description and scores, keep the defaults of a new TutorDetail until the fetch
     * returns.
     */
    private void fillUserFromSession() {
        user.userId = session.getUserId();
        user.setHxId(session.getHxId());
        user.setUserName(session.getUsername());
        user.setRole(session.getRole());
        user.setNick(session.getNick());
        user.avatar = session.getAvatar();
        user.college = session.getCollege();
        user.city = session.getCity();
    }

    @Override
    protected void initToolbar() {
        // Listeners go on only after initData has fetched saveActionView from the action bar;
        // before that the field is null.
        actionBar.setBackActionLayout(this);
        commentsMoreView.setOnClickListener(this);
        saveActionView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        courseLinkLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by comparing the clicked view with each stored view. Back asks about unsaved
        // changes, save uploads, the avatar opens the photo menu, and the other two open comment
        // and course-intro screens.
        if (v == actionBar.getBackActionLayout()) {
            confirmExit();
        } else if (v == saveActionView) {
            saveAvatar();
        } else if (v == avatarView) {
            showPhotoDialog();
        } else if (v == commentsMoreView) {
            Intent com = AllCommentsActivity.newIntent(this, String.valueOf(user.userId),
                    user.getNick());
            startActivity(com);
        } else if (v == courseLinkLayout) {
            Intent intr = BaseWebActivity.createIntent(this,
                    ConfigCache.getInstance().getCourseIntro(),
                    BaseWebActivity.FROM_PRODUCT);
            startActivity(intr);
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Finishes at once when nothing is pending. Otherwise a dialog offers to leave without saving,
     * or to save. Choosing save starts the upload and leaves the activity open.
     */
    public void confirmExit() {
        if (!isSaved()) {
            new CommonDialog.Builder(this)
                    .setMessage(R.string.student_info_activity_modify_no_save)
                    .setNegativeButton(R.string.button_no_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            saveAvatar();
                        }
                    })
                    .show();
        } else {
            finish();
        }
    }

    /**
     * Uploads the cropped cache file as the new avatar. On success it stores the returned avatar
     * in the session and hides the save action, which makes isSaved true.
     */
    private void saveAvatar() {
        // The save action only becomes visible after a crop result has set croppedFileName. Without
        // it, getCacheFilePath would pass null.
        UserApi.updateCounselorAvatar(getCacheFilePath(croppedFileName),
                new ResultCallback<String>() {
                    @Override
                    public void onResult(String result) {
                        applySavedAvatar(result);
                        saveActionView.setVisibility(View.GONE);
                        ToastUtil.showLongToast(CounselorSelfActivity.this, "保存成功.");
                    }

                    @Override
                    public void handleEvent(int event, int code, String msg) {
                        super.handleEvent(event, code, msg);

                        // Progress is shown when the request starts. It is dismissed with an error
                        // toast on EVENT_RESULT_ERROR, and dismissed with no toast on any other
                        // event.
                        switch (event) {
                            // request failed
                            case EVENT_RESULT_ERROR:
                                dismissProgress();
                                ToastUtil.showLongToast(CounselorSelfActivity.this, "保存信息失败, 请重新保存.");
                                break;
                            // request started
                            case EVENT_START:
                                showProgress("正在提交个人信息, 请稍后...");
                                break;
                            default:
                                dismissProgress();
                        }
                    }
                });
    }

    /**
     * Shows a two-choice menu; both choices set a new photoFileName before launching their app.
     * The camera writes straight into the cache file under that name. The gallery pick only
     * returns a content URI, and cropImage later writes the cache file under the same name.
     */
    private void showPhotoDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();

        Window window = dlg.getWindow();
        window.setContentView(R.layout.menu_dialog_photo_camera);

        TextView camera = (TextView) window.findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SdCardPath")
            @Override
            public void onClick(View v) {
                photoFileName = createPhotoFileName() + ".png";

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalCacheDir(),
                        photoFileName)));

                startActivityForResult(intent, REQUEST_CAMERA);
                dlg.cancel();
            }
        });

        TextView photo = (TextView) window.findViewById(R.id.photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoFileName = createPhotoFileName() + ".png";
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

                startActivityForResult(intent, REQUEST_PICK);
                dlg.cancel();
            }
        });
    }

    /**
     * Gives a timestamp name without separators: two digits each for month, day, hour, minute and
     * second, then milliseconds padded to at least two digits. 45 ms ends the name in 45, and 123
     * ms in 123.
     */
    private String createPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());

        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSS");
        return dateFormat.format(date);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored. Camera and gallery results both go to a 480 by
        // 480 crop written back to the photoFileName cache file. The crop result is decoded from
        // that file into the avatar preview.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    cropImage(Uri.fromFile(new File(
                            getExternalCacheDir(), photoFileName)), 480);
                    break;
                case REQUEST_PICK:
                    if (data != null) {
                        cropImage(data.getData(), 480);
                    }
                    break;
                case REQUEST_CROP:
                    Bitmap bitmap = BitmapFactory.decodeFile(getCacheFilePath(photoFileName));
                    avatarView.setImageBitmap(bitmap);
                    // The preview file becomes the upload target only now, so an abandoned camera
                    // or crop step never changes what saveAvatar sends.
                    croppedFileName = photoFileName;
                    // Revealing the save action also marks the page unsaved for confirmExit.
                    if (!saveActionView.isShown()) {
                        saveActionView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        // Banner turning follows the foreground state, so pages do not change while the activity
        // is paused.
        super.onResume();
        bannerView.startTurning(BANNER_DELAY_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 停止自动翻页
        bannerView.stopTurning();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera and crop apps can outlive this activity instance. Without the stored name,
        // the REQUEST_CAMERA and REQUEST_CROP branches would build their paths from a null name
        // after recreation.
        outState.putString("photoFileName", photoFileName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoFileName = savedInstanceState.getString("photoFileName");
    }

    /**
     * Asks a crop app for a square image of size by size pixels in PNG, with aspect 1:1, written
     * to the cache file for photoFileName. The REQUEST_CROP branch therefore depends on
     * photoFileName not changing between this call and its result.
     */
    private void cropImage(Uri uri, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // 输出图片宽高比
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //输出图片分辨率
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        // The cropped image is written to the cache file rather than returned in the result
        // intent, which is why the REQUEST_CROP branch decodes that file.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
                new File(getExternalCacheDir(), photoFileName)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true);  //去除人脸检测

        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Resolves a name inside the external cache directory; a null or empty name gives null instead
     * of the directory itself.
     */
    private String getCacheFilePath(String fileName) {
        String filePath = null;
        if (!TextUtils.isEmpty(fileName)) {
            File cacheDir = getExternalCacheDir();
            File file = new File(cacheDir, fileName);
            filePath = file.getPath();
        }

        return filePath;
    }

    /**
     * There are unsaved changes exactly when the OK action is visible, which a crop shows and a
     * successful upload hides.
     */
    private boolean isSaved() {
        return actionBar.getOKAction().getVisibility() != View.VISIBLE;
    }

    /**
     * Updates the cached avatar in UserPrefs only for a non-empty server result, so a blank
     * response keeps the previous avatar.
     */
    protected void applySavedAvatar(String avatar) {
        if (!TextUtils.isEmpty(avatar)) {
            UserPrefs.getInstance().setAvatar(avatar);
        }
    }
}
