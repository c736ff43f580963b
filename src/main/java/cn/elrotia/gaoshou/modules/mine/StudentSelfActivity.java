/*
 * Edits the signed-in student's profile. initData fills each row from UserPrefs, and row clicks
 * open edit dialogs, option lists or SearchFilterPopup pickers. Each choice is held in a pending
 * field and is not written to the session straight away. The visibility of the OK action serves as
 * the unsaved-changes flag: a choice that differs from the stored value shows it, confirmExit
 * reads it, and a successful save hides it. saveInfo sends all pending values in one
 * UserApi.updateStudentInfo call, and applySavedInfo copies the set ones into UserPrefs only after
 * the server replies. initViews must run before initData and initToolbar, because both use the
 * views it looks up.
 */
package cn.elrotia.gaoshou.modules.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.adapter.BaseListAdapter;
import cn.elrotia.gaoshou.adapter.ViewHolder;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.session.ConfigCache;
import cn.elrotia.gaoshou.session.PhoneValidator;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.CommonDialog;
import cn.elrotia.gaoshou.widget.RightArrowItem;
import cn.elrotia.gaoshou.widget.SearchFilterPopup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Clicks from every editable row, from the back layout and from the save action all arrive in the
 * single onClick method, which tells them apart by comparing view references.
 */
public class StudentSelfActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Request codes that tell onActivityResult which step has finished: camera capture, gallery
     * pick or crop.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PICK = 2;
    private static final int REQUEST_CROP = 3;
    /**
     * Upper limit on the trimmed nickname length accepted by showEditDialog; a 10-character name
     * passes and an 11-character one is refused with a toast.
     */
    private static final int MAX_NAME_LENGTH = 10;

    /**
     * Pending sex choice, 0 or 1 from showSexPicker; -1 means untouched, and applySavedInfo writes
     * it only when it is 0 or above.
     */
    private int selectedSex = -1;

    private RightArrowItem nickItem;
    private RightArrowItem avatarItem;
    private RightArrowItem usernameItem;
    private RightArrowItem sexItem;

    private RightArrowItem regionItem;
    private RightArrowItem collegeItem;

    private RightArrowItem phoneItem;
    private RightArrowItem emailItem;

    private RightArrowItem gradeItem;
    private RightArrowItem undergradCollegeItem;
    private RightArrowItem undergradSubjectItem;
    private RightArrowItem gradCollegeItem;
    private RightArrowItem gradSubjectItem;

    private ActionBar actionBar;

    /**
     * The action bar's OK view, relabelled as the save button; while it is visible there are
     * choices not yet saved.
     */
    private TextView saveAction;

    /**
     * Each picker is built on first use and then reused, so it keeps the callback that was
     * registered when it was created.
     */
    private SearchFilterPopup gradCollegePicker;
    private SearchFilterPopup gradSubjectPicker;

    private SearchFilterPopup regionPicker;
    private SearchFilterPopup undergradCollegePicker;
    private SearchFilterPopup undergradSubjectPicker;

    /**
     * Pending text edits from showEditDialog; they stay null until the user confirms a valid
     * value, and saveInfo sends them as they are.
     */
    private String nickName;
    private String phone;

    private String email;
    /**
     * Cache file name for the current avatar attempt. The camera writes its capture under this
     * name and the crop writes its output to the same name, so the cropped image replaces the raw
     * capture. The name is kept in instance state because the activity can be recreated while the
     * camera or crop screen is in front.
     */
    private String photoFileName;
    /** The attempt's file once its crop is done: what the next save uploads, null after it. */
    private String croppedFileName;

    /**
     * One dialog shared by the sex list and the grade list; every show call replaces its title,
     * adapter and item listener.
     */
    private Dialog optionDialog;
    private ListView optionList;
    private TextView optionTitle;

    /**
     * -1 means no grade picked; applySavedInfo copies the grade only when the id is above 0.
     */
    private int selectedGradeId = -1;
    /**
     * Display name of the pending grade, written to the session together with selectedGradeId.
     */
    private String selectedGrade;
    /**
     * The id and name fields below stay null until a picker or dialog sets them. applySavedInfo and
     * saveInfo use only the ones that were set.
     */
    private String undergradCollegeId;
    private String undergradCollegeName;
    private String undergradSubjectId;
    private String undergradSubjectName;
    private String gradCollegeId;
    private String gradCollegeName;
    private String gradSubjectId;
    private String gradSubjectName;

    /**
     * Pending region and college; both are filled from the one region picker, each only when its
     * own id and name are present.
     */
    private String regionId;
    private String regionName;

    private String collegeId;
    private String collegeName;
    /**
     * The signed-in user's stored profile.
     */
    UserPrefs session = UserPrefs.getInstance();

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_mine_student_self);
    }

    @Override
    protected void initViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);

        avatarItem = (RightArrowItem) findViewById(R.id.mine_stu_info_avatar);
        nickItem = (RightArrowItem) findViewById(R.id.mine_stu_info_name);
        sexItem = (RightArrowItem) findViewById(R.id.mine_stu_info_sex);
        usernameItem = (RightArrowItem) findViewById(R.id.mine_stu_info_username);
        regionItem = (RightArrowItem) findViewById(R.id.mine_stu_info_region);
        collegeItem = (RightArrowItem) findViewById(R.id.mine_stu_info_college);

        avatarItem.setKey(R.string.user_info_avatar);
        nickItem.setKey(R.string.user_info_nick);
        sexItem.setKey(R.string.user_info_sex);
        usernameItem.setKey(R.string.user_info_username);
        regionItem.setKey(R.string.mine_stu_info_region);
        collegeItem.setKey(R.string.mine_stu_info_college);

        phoneItem = (RightArrowItem) findViewById(R.id.mine_stu_info_phone);
        emailItem = (RightArrowItem) findViewById(R.id.mine_stu_info_email);

        phoneItem.setKey(R.string.mine_stu_info_phone);
        emailItem.setKey(R.string.user_info_email);

        gradeItem = (RightArrowItem) findViewById(R.id.mine_stu_info_grade);
        undergradCollegeItem = (RightArrowItem) findViewById(R.id.mine_stu_info_undergraduate_college);
        undergradSubjectItem = (RightArrowItem) findViewById(R.id.mine_stu_info_undergraduate_subject);
        gradCollegeItem = (RightArrowItem) findViewById(R.id.mine_stu_info_graduate_college);
        gradSubjectItem = (RightArrowItem) findViewById(R.id.mine_stu_info_graduate_subject);

        gradeItem.setKey(R.string.mine_stu_info_grade);
        undergradCollegeItem.setKey(R.string.mine_stu_info_undergraduate_college);
        undergradSubjectItem.setKey(R.string.mine_stu_info_undergraduate_subject);
        gradCollegeItem.setKey(R.string.mine_stu_info_t_college);
        gradSubjectItem.setKey(R.string.mine_stu_info_t_subject);

        emailItem.setKey(R.string.user_info_email);

        actionBar.setTitle(R.string.mine_stu_info_title);

        // The OK action is renamed for saving here, and initToolbar hides it at once so the screen
        // starts with nothing pending.
        saveAction = actionBar.getOKAction();
        saveAction.setText("保存");
    }

    @Override
    protected void initData() {
        // Rows show the stored profile; later choices update the rows directly, without going
        // through the session.
        avatarItem.setImageUrl(session.getAvatar(), R.drawable.ic_launcher);
        usernameItem.setValue(session.getUsername());

        // The username row is display only.
        usernameItem.setEnabled(false);
        nickItem.setValue(session.getNick());

        // A stored sex of 0 shows as man, and any other value shows as woman.
        sexItem.setValue(session.getSex() == 0 ?
                R.string.user_info_sex_man : R.string.user_info_sex_woman);
        regionItem.setValue(session.getRegion());
        collegeItem.setValue(session.getCollege());

        phoneItem.setValue(session.getPhone());
        emailItem.setValue(session.getEmail());
        // The phone row starts disabled here; initToolbar still attaches a click listener when no
        // phone is stored.
        phoneItem.setEnabled(false);

        gradeItem.setValue(session.getGrade());

        undergradCollegeItem.setValue(session.getUndergraduateCollege());
        undergradSubjectItem.setValue(session.getUndergraduateSubject());
        gradCollegeItem.setValue(session.getGraduateCollege());
        gradSubjectItem.setValue(session.getGraduateSubject());

    }

    @Override
    protected void initToolbar() {
        // Back and OK both send their clicks to onClick, which matches them against
        // getBackActionLayout and saveAction.
        actionBar.setBackActionLayout(this);
        actionBar.setOKAction(this);
        // Hiding the save action marks the clean state, so isInfoUnchanged reports true and back
        // exits without a prompt.
        saveAction.setVisibility(View.GONE);

        avatarItem.setOnClickListener(this);
        nickItem.setOnClickListener(this);

        sexItem.setOnClickListener(this);

        // Region and college stay editable until both are filled in. Once both are set they are
        // locked together, and applySavedInfo applies the same rule after a save.
        if(TextUtils.isEmpty(session.getRegion()) || TextUtils.isEmpty(session.getCollege())) {
            regionItem.setOnClickListener(this);
            collegeItem.setOnClickListener(this);
        } else {
            regionItem.setEnabled(false);
            collegeItem.setEnabled(false);
        }

        // A phone number can be entered only while none is stored; after a save, applySavedInfo
        // disables the row.
        if(TextUtils.isEmpty(session.getPhone()))
            phoneItem.setOnClickListener(this);
        else
            phoneItem.setEnabled(false);

        // The email, grade and degree college and subject rows stay editable whatever is stored.
        emailItem.setOnClickListener(this);

        gradeItem.setOnClickListener(this);
        undergradCollegeItem.setOnClickListener(this);
        undergradSubjectItem.setOnClickListener(this);
        gradCollegeItem.setOnClickListener(this);
        gradSubjectItem.setOnClickListener(this);
    }

    /**
     * Called only after a successful save, with the photo value from the server response. A
     * pending value is copied into UserPrefs only when it was set: sex 0 or above, a grade id
     * above 0, or a non-empty string. An untouched field therefore keeps its stored value. Ids and
     * names are copied in pairs, and the id alone decides whether the pair is copied.
     */
    protected void applySavedInfo(String avatar) {
        if(selectedSex >= 0 )
            session.setSex(selectedSex);
        if(selectedGradeId > 0 ) {
            session.setGradeId(selectedGradeId);
            session.setGrade(selectedGrade);
        } if(!TextUtils.isEmpty(avatar))
            session.setAvatar(avatar);
        if(!TextUtils.isEmpty(nickName))
            session.setNick(nickName);
        if(!TextUtils.isEmpty(regionId)) {
            session.setRegionCode(regionId);
            session.setRegion(regionName);
        }
        if(!TextUtils.isEmpty(collegeId)) {
            session.setCollegeId(collegeId);
            session.setCollege(collegeName);
        }
        if(!TextUtils.isEmpty(phone))
            session.setPhone(phone);
        if(!TextUtils.isEmpty(email))
            session.setEmail(email);
        if(!TextUtils.isEmpty(undergradCollegeId)) {
            session.setUndergraduateCollegeId(undergradCollegeId);
            session.setUndergraduateCollege(undergradCollegeName);
        }
        if(!TextUtils.isEmpty(undergradSubjectId)) {
            session.setUndergraduateSubjectId(undergradSubjectId);
            session.setUndergraduateSubject(undergradSubjectName);
        }
        if(!TextUtils.isEmpty(gradCollegeId)) {
            session.setGraduateCollegeId(gradCollegeId);
            session.setGraduateCollege(gradCollegeName);
        }
        if(!TextUtils.isEmpty(gradSubjectId)) {
            session.setGraduateSubjectId(gradSubjectId);
            session.setGraduateSubject(gradSubjectName);
        }

        // Repeats the locks from initToolbar, because the session may now hold a region, a college
        // or a phone that were empty before.
        if(!TextUtils.isEmpty(session.getRegion()) && !TextUtils.isEmpty(session.getCollege())) {
            regionItem.setEnabled(false);
            collegeItem.setEnabled(false);
        }

        if(!TextUtils.isEmpty(session.getPhone()))
            phoneItem.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        if(v == avatarItem) {
            showPhotoDialog();
        } else if (v == nickItem) {
            showEditDialog(nickItem);
        } else if (v == sexItem) {
            showSexPicker();
        } else if (v == regionItem || v == collegeItem) {
            showRegionPicker();
        } else if (v == phoneItem) {
            showEditDialog(phoneItem);
        } else if (v == emailItem) {
            showEditDialog(emailItem);
        } else if (v == gradeItem) {
            showGradePicker();
        } else if (v == undergradCollegeItem) {
            showUndergradCollegePicker();
        } else if (v == undergradSubjectItem) {
            showUndergradSubjectPicker();
        } else if (v == gradCollegeItem) {
            showGradCollegePicker();
        } else if (v == gradSubjectItem) {
            showGradSubjectPicker();
        } else if (v == actionBar.getBackActionLayout()) {
            confirmExit();
        } else if (v == saveAction) {
            saveInfo();
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * If the save action is visible, asks the user to discard or save. Discard finishes the
     * activity. Save only starts saveInfo and leaves the screen open, and the save action is
     * hidden once the server replies with a parsable body.
     */
    public void confirmExit() {
        if(!isInfoUnchanged()) {
            new CommonDialog.Builder(this)
                    .setMessage(R.string.student_info_activity_modify_no_save)
                    .setNegativeButton(R.string.button_no_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }

                    }).setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    saveInfo();
                }

            }).show();
        } else {
            finish();
        }
    }

    /**
     * Offers camera or gallery as the avatar source. Both paths pick a fresh photoFileName first,
     * because the camera and crop steps both write to that name.
     */
    private void showPhotoDialog() {
        // The dialog is shown before its window content is replaced; the two text views are then
        // looked up in that window.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面
        window.setContentView(R.layout.menu_dialog_photo_camera);

        TextView camera = (TextView) window.findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SdCardPath")
            @Override
            public void onClick(View v) {

                // Each attempt gets a new timestamp name, so it does not write over the file that
                // croppedFileName may still point to.
                photoFileName = createPhotoFileName()+ ".png";

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app is told to write the full image to the external cache under that
                // name, so the result handler reads the file and not the intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalCacheDir(), photoFileName)));
                startActivityForResult(intent, REQUEST_CAMERA);
                dlg.cancel();
            }
        });

        TextView photo = (TextView) window.findViewById(R.id.photo);

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is chosen now even though the gallery does not use it, because
                // startCrop writes its output under this name after the pick.
                photoFileName = createPhotoFileName()+ ".png";
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Starting the pick throws when no app can handle it; the user then sees a toast,
                // and the dialog still closes.
                try {
                    startActivityForResult(intent, REQUEST_PICK);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    ToastUtil.showLongToast(getActivity(), "未找到图片编辑软件,请先安装图片编辑软件, 如快图.");
                }
                dlg.cancel();
            }
        });
    }

    /**
     * One dialog serves the nickname, phone and email rows. The current value is used as the hint,
     * so the field starts empty. The OK listener calls dismiss only when a value is accepted, and
     * empty or whitespace-only input changes nothing.
     */
    private void showEditDialog(final RightArrowItem item) {
        CommonDialog.Builder builder = new CommonDialog.Builder(this);
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.space_medium);
        params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.space_medium);
        params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.space_base);
        params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.space_base);

        input.setLayoutParams(params);
        input.setHint(item.getValue());
        input.setHintTextColor(getResources().getColor(R.color.gray_400));
        if (item == nickItem) {
            input.setMaxLines(MAX_NAME_LENGTH);
        }
        builder.setTitle(item.getKey().toString())
                .setContentView(input)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Input is trimmed before every check, so "  abc " is treated as "abc".
                        String str = input.getText().toString().trim();
                        if (!TextUtils.isEmpty(str)) {
                            if (item == nickItem) {
                                // Length is counted in chars after trimming, against
                                // MAX_NAME_LENGTH.
                                if (str.length() > MAX_NAME_LENGTH) {
                                    ToastUtil.showLongToast(StudentSelfActivity.this, "输入用户名过长。");
                                } else {
                                    nickName = str;
                                    nickItem.setValue(nickName);
                                    // The save action is shown only when the new value differs
                                    // from the stored one; entering the stored value again does
                                    // not hide a save action that is already visible.
                                    if(!str.equals(session.getNick()))
                                        saveAction.setVisibility(View.VISIBLE);
                                    dialog.dismiss();
                                }
                            } else if (item == phoneItem) {
                                if (!PhoneValidator.isValidPhone(str)) {
                                    ToastUtil.showLongToast(StudentSelfActivity.this, "请输入合法的手机号。");
                                } else {
                                    phone = str;
                                    phoneItem.setValue(phone);
                                    if(!str.equals(session.getPhone()))
                                        saveAction.setVisibility(View.VISIBLE);
                                    dialog.dismiss();
                                }
                            } else if (item == emailItem) {
                                if(!str.equals(session.getEmail())) {
                                    if (!PhoneValidator.isValidEmail(str)) {
                                        ToastUtil.showLongToast(StudentSelfActivity.this, "请输入合法的邮箱地址。");
                                    } else {
                                        email = str.toLowerCase();
                                        emailItem.setValue(email);
                                        saveAction.setVisibility(View.VISIBLE);
                                        dialog.dismiss();
                                    }
                                }
                            }
                        }
                    }
                })
                .show();

    }

    /**
     * Reads region and school from one filter map. Each half is taken only when both its id and
     * its name are non-empty, so a filter with a region but no school updates only the region row.
     */
    private void showRegionPicker() {
        if (regionPicker == null) {
            // Every picker passes gradSubjectItem as its first argument; only the integer argument
            // differs between them.
            regionPicker = new SearchFilterPopup(gradSubjectItem, this, 3);
            regionPicker.setOutSideTouchable(false);
            regionPicker.setFilterCallback(new SearchFilterPopup.FilterCallback() {
                @Override
                public void onFilterSelected(Map<String, String> filter) {
                    String regionId = filter.get("regionId");
                    String regionName = filter.get("regionName");
                    String collegeId = filter.get("schoolId");
                    String collegeName = filter.get("schoolName");
                    if (!TextUtils.isEmpty(regionId) && !TextUtils.isEmpty(regionName)) {
                        // The change check compares against the stored region code, before the
                        // pending id is replaced.
                        if(!regionId.equals(session.getRegionCode()))
                            saveAction.setVisibility(View.VISIBLE);
                        StudentSelfActivity.this.regionId = regionId;
                        StudentSelfActivity.this.regionName = regionName;
                        regionItem.setValue(regionName);
                    }
                    if (!TextUtils.isEmpty(collegeId) && !TextUtils.isEmpty(collegeName)) {
                        if(!collegeId.equals(session.getCollegeId()))
                            saveAction.setVisibility(View.VISIBLE);
                        StudentSelfActivity.this.collegeId = collegeId;
                        StudentSelfActivity.this.collegeName = collegeName;
                        collegeItem.setValue(collegeName);
                    }
                }
            });
        }
        // The popup is not shown while the activity is finishing.
        if (!isFinishing()) {
            regionPicker.show();
        }
    }

    private void showUndergradCollegePicker() {
        if (undergradCollegePicker == null) {
            undergradCollegePicker = new SearchFilterPopup(gradSubjectItem, this, 2);
            undergradCollegePicker.setOutSideTouchable(false);
            undergradCollegePicker.setFilterCallback(new SearchFilterPopup.FilterCallback() {
                @Override
                public void onFilterSelected(Map<String, String> filter) {
                    // Uses the same schoolId and schoolName keys as the region picker, but stores
                    // them as the undergraduate college.
                    String collegeId = filter.get("schoolId");
                    String collegeName = filter.get("schoolName");
                    if (!TextUtils.isEmpty(collegeId) && !TextUtils.isEmpty(collegeName)) {
                        StudentSelfActivity.this.undergradCollegeId = collegeId;
                        StudentSelfActivity.this.undergradCollegeName = collegeName;
                        undergradCollegeItem.setValue(undergradCollegeName);
                        if(!collegeId.equals(session.getUndergraduateCollegeId()))
                            saveAction.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        if (!isFinishing()) {
            undergradCollegePicker.show();
        }
    }

    /**
     * The subject filter can hold up to three levels, and the deepest level that has both id and
     * name set wins. With major3 empty and both major2 and subject_two set, for example, the
     * second level is kept and the first is ignored. When no level is complete, nothing changes.
     */
    private void showUndergradSubjectPicker() {
        if (undergradSubjectPicker == null) {
            undergradSubjectPicker = new SearchFilterPopup(gradSubjectItem, this, 4);
            undergradSubjectPicker.setOutSideTouchable(false);
            undergradSubjectPicker.setFilterCallback(new SearchFilterPopup.FilterCallback() {
                @Override
                public void onFilterSelected(Map<String, String> filter) {
                    String firstId = filter.get("major1");
                    String secondId = filter.get("major2");
                    String thirdId = filter.get("major3");
                    String firstName = filter.get("subject_one");
                    String secondName = filter.get("subject_two");
                    String thirdName = filter.get("subject_three");
                    if (!TextUtils.isEmpty(thirdId) && !TextUtils.isEmpty(thirdName)) {
                        if(!thirdId.equals(session.getUndergraduateSubjectId()))
                            saveAction.setVisibility(View.VISIBLE);
                        StudentSelfActivity.this.undergradSubjectId = thirdId;
                        StudentSelfActivity.this.undergradSubjectName = thirdName;
                        undergradSubjectItem.setValue(undergradSubjectName);
                    } else if (!TextUtils.isEmpty(secondId) && !TextUtils.isEmpty(secondName)) {
                        if(!secondId.equals(session.getUndergraduateSubjectId()))
                            saveAction.setVisibility(View.VISIBLE);
                        StudentSelfActivity.this.undergradSubjectId = secondId;
                        StudentSelfActivity.this.undergradSubjectName = secondName;
                        undergradSubjectItem.setValue(undergradSubjectName);
                    } else if (!TextUtils.isEmpty(firstId) && !TextUtils.isEmpty(firstName)) {
                        if(!firstId.equals(session.getUndergraduateSubjectId()))
                            saveAction.setVisibility(View.VISIBLE);
                        StudentSelfActivity.this.undergradSubjectId = firstId;
                        StudentSelfActivity.this.undergradSubjectName = firstName;
                        undergradSubjectItem.setValue(undergradSubjectName);
                    }
                }
            });
        }
        if (!isFinishing()) {
            undergradSubjectPicker.show();
        }
    }

    /**
     * The graduate college is kept only when both schoolId and schoolName are non-empty, and it is
     * compared with the stored graduate college id.
     */
    private void showGradCollegePicker() {
        if (gradCollegePicker == null) {
            gradCollegePicker = new SearchFilterPopup(gradSubjectItem, this, 1);
            gradCollegePicker.setOutSideTouchable(false);
            gradCollegePicker.setFilterCallback(new SearchFilterPopup.FilterCallback() {
                @Override
                public void onFilterSelected(Map<String, String> filter) {
                    String collegeId = filter.get("schoolId");
                    String collegeName = filter.get("schoolName");
                    if (!TextUtils.isEmpty(collegeId) && !TextUtils.isEmpty(collegeName)) {
                        if(!collegeId.equals(session.getGraduateCollegeId()))
                            saveAction.setVisibility(View.VISIBLE);
                        StudentSelfActivity.this.gradCollegeId = collegeId;
                        StudentSelfActivity.this.gradCollegeName = collegeName;
                        gradCollegeItem.setValue(gradCollegeName);
                    }
                }
            });
        }
        if (!isFinishing()) {
            gradCollegePicker.show();
        }
    }

    /**
     * Follows the same level rule as showUndergradSubjectPicker, but writes to the graduate
     * subject fields and compares with the stored graduate subject id.
     */
    private void showGradSubjectPicker() {
        if (gradSubjectPicker == null) {
            gradSubjectPicker = new SearchFilterPopup(gradSubjectItem, this, 5);
            gradSubjectPicker.setOutSideTouchable(false);
            gradSubjectPicker.setFilterCallback(new SearchFilterPopup.FilterCallback() {
                @Override
                public void onFilterSelected(Map<String, String> filter) {
                    String firstId = filter.get("major1");
                    String secondId = filter.get("major2");
                    String thirdId = filter.get("major3");
                    String firstName = filter.get("subject_one");
                    String secondName = filter.get("subject_two");
                    String thirdName = filter.get("subject_three");
                    if (!TextUtils.isEmpty(thirdId) && !TextUtils.isEmpty(thirdName)) {
                        if(!thirdId.equals(session.getGraduateSubjectId()))
                            saveAction.setVisibility(View.VISIBLE);
                        StudentSelfActivity.this.gradSubjectId = thirdId;
                        StudentSelfActivity.this.gradSubjectName = thirdName;
                        gradSubjectItem.setValue(gradSubjectName);
                    } else if (!TextUtils.isEmpty(secondId) && !TextUtils.isEmpty(secondName)) {
                        if(!secondId.equals(session.getGraduateSubjectId()))
                            saveAction.setVisibility(View.VISIBLE);
                        StudentSelfActivity.this.gradSubjectId = secondId;
                        StudentSelfActivity.this.gradSubjectName = secondName;
                        gradSubjectItem.setValue(gradSubjectName);
                    } else if (!TextUtils.isEmpty(firstId) && !TextUtils.isEmpty(firstName)) {
                        if(!firstId.equals(session.getGraduateSubjectId()))
                            saveAction.setVisibility(View.VISIBLE);
                        StudentSelfActivity.this.gradSubjectId = firstId;
                        StudentSelfActivity.this.gradSubjectName = firstName;
                        gradSubjectItem.setValue(gradSubjectName);
                    }
                }
            });
        }
        if (!isFinishing()) {
            gradSubjectPicker.show();
        }
    }

    /**
     * Sends every pending value at once, including untouched ones as null strings or -1 for sex
     * and grade. The avatar argument is the cropped file's path, or null when no crop is pending,
     * because getPhotoPath returns null for an empty name.
     */
    private void saveInfo() {
        UserApi.updateStudentInfo(0, selectedSex, selectedGradeId, getPhotoPath(croppedFileName),
                nickName, regionId, collegeId, phone, email,
                undergradCollegeId, undergradSubjectId, gradCollegeId, gradSubjectId, new ResultCallback<String>() {
                    @Override
                    public void onResult(String response) {
                        // When parsing yields null, nothing is applied and the save action stays
                        // visible.
                        JSONObject object = JSON.parseObject(response);

                        if (object != null) {
                            String avatar = object.getString("photo");
                            applySavedInfo(avatar);
                            // Cleared only after a success, so after a failed save the next
                            // attempt uploads the same cropped file again.
                            croppedFileName = null;
                            saveAction.setVisibility(View.GONE);
                            ToastUtil.showLongToast(StudentSelfActivity.this, "保存成功");
                        }

                    }

                    @Override
                    public void handleEvent(int status, int responseCode, String message) {
                        // Progress is shown on start and dismissed on every other status; an error
                        // also shows a toast asking the user to save again.
                        super.handleEvent(status, responseCode, message);
                        switch (status) {
                            case EVENT_START: {
                                showProgress("正在提交个人信息, 请稍后...");
                            }
                            break;
                            case EVENT_RESULT_ERROR: {
                                dismissProgress();
                                ToastUtil.showLongToast(StudentSelfActivity.this, "保存信息失败, 请重新保存.");
                            }
                            break;
                            default: {
                                dismissProgress();
                            }
                            break;
                        }
                    }
                });
    }

    /**
     * Fields are joined without separators, month first. The millisecond field has at least two
     * digits, so 7 ms prints as "07" and 527 ms as "527", which gives names of 12 or 13 characters
     * before ".png" is appended.
     */
    private String createPhotoFileName(){
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmssSS");
        return dateFormat.format(date);
    }

    /**
     * Built once and then shared. requestFeature has to come before setContentView, which is why
     * the no-title feature is set first. The show listener scrolls back to the top on every
     * opening, because the same view is reused.
     */
    private void createOptionDialog() {
        optionDialog = new Dialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_complate_info, null);
        optionList = (ListView) view.findViewById(R.id.lv_dialog_complete_info);
        optionTitle = (TextView) view.findViewById(R.id.tv_dialog_complete_info);

        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.sv_dialog_complete_info);
        optionDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        optionDialog.setContentView(view);
        optionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    /**
     * Offers two fixed entries; their first values, 0 and 1, become selectedSex and match the
     * 0-means-man rule in initData.
     */
    private void showSexPicker() {
        if(optionDialog == null) {
            createOptionDialog();
        }
        optionTitle.setText(sexItem.getKey());

        List<Pair<Integer, String>> data = new ArrayList<>();
        data.add(new Pair<>(0, getString(R.string.user_info_sex_man)));
        data.add(new Pair<>(1, getString(R.string.user_info_sex_woman)));
        optionList.setAdapter(new BaseListAdapter<Pair<Integer, String>>(StudentSelfActivity.this,
                R.layout.item_lv_complete_info, data) {
            @Override
            protected void convert(ViewHolder helper, Pair<Integer, String> item) {
                helper.setText(R.id.tv_item_complete_info, item.second);
            }
        });
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The unchecked cast holds because the adapter was built from Pair<Integer,
                // String> items.
                Pair<Integer, String> item = (Pair<Integer, String>) parent.getItemAtPosition(position);
                if (item != null) {
                    selectedSex = item.first;
                    sexItem.setValue(item.second);
                    if(session.getSex() != item.first)
                        saveAction.setVisibility(View.VISIBLE);
                }
                optionDialog.dismiss();
            }
        });
        optionDialog.show();
    }

    /**
     * Reads the grades from ConfigCache. When the list is null or empty, it asks for the grades
     * again with no callback and shows a toast; this call does not wait, so the user has to tap
     * the row again.
     */
    private void showGradePicker() {
        if(optionDialog == null) {
            createOptionDialog();
        }
        optionTitle.setText(gradeItem.getKey());
        List<Pair<Integer, String>> data = ConfigCache.getInstance().getGrades();
        if (data != null && !data.isEmpty()) {
            optionList.setAdapter(new BaseListAdapter<Pair<Integer, String>>(StudentSelfActivity.this,
                    R.layout.item_lv_complete_info, data) {
                @Override
                protected void convert(ViewHolder helper, Pair<Integer, String> item) {
                    helper.setText(R.id.tv_item_complete_info, item.second);
                }
            });
            optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Pair<Integer, String> item = (Pair<Integer, String>) parent.getItemAtPosition(position);
                    if (item != null) {
                        selectedGradeId = item.first;
                        selectedGrade = item.second;
                        gradeItem.setValue(selectedGrade);
                        // The save action appears only when the chosen id differs from the stored
                        // grade id.
                        if(session.getGradeId() != item.first)
                            saveAction.setVisibility(View.VISIBLE);
                    }
                    optionDialog.dismiss();
                }
            });
            optionDialog.show();
        } else {
            ConfigCache.getInstance().requestGrades(null);
            ToastUtil.showLongToast(this, "网络异常, 请重试");
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA: {
                    // The camera output is read back from the file named by photoFileName, which
                    // is why that name is saved with the instance state.
                    startCrop(Uri.fromFile(new File(getExternalCacheDir(), photoFileName)), 480);
                }
                break;
                case REQUEST_PICK: {
                    // The picked image's content URI goes straight to the crop; when the result
                    // intent is null, the flow stops here.
                    if(data != null)
                        startCrop( data.getData(), 480 );
                } break;
                case REQUEST_CROP: {
                    // The crop wrote to the same cache file, so decoding photoFileName shows the
                    // cropped image, and croppedFileName marks that file for the next saveInfo.
                    Bitmap bitmap = BitmapFactory.decodeFile(getPhotoPath(photoFileName));
                    avatarItem.setImage(bitmap);
                    croppedFileName = photoFileName;
                    // Every completed crop shows the save action, even when no other field has
                    // changed.
                    if(!saveAction.isShown())
                        saveAction.setVisibility(View.VISIBLE);
                } break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the photo name is saved across recreation; the pending picker values and
        // croppedFileName are not stored here.
        super.onSaveInstanceState(outState);
        outState.putString("photoFileName", photoFileName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoFileName = savedInstanceState.getString("photoFileName");
    }

    /**
     * Starts the crop intent for a square image outputSize pixels on each side (both callers pass
     * 480). The output is written as PNG to the cache file named by photoFileName; return-data is
     * false, so no image comes back in the intent.
     */
    private void startCrop(Uri originalUri, int outputSize) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(originalUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", outputSize);
        intent.putExtra("outputY", outputSize);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalCacheDir(), photoFileName)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Maps a name to its full path in the external cache directory, or returns null for a null or
     * empty name, which saveInfo uses to mean no new avatar.
     */
    private String getPhotoPath(String photoFileName) {
        File cacheDir;
        String path = null;
        if (TextUtils.isEmpty(photoFileName)) {
            return null;
        } else {
            cacheDir = getExternalCacheDir();
            File outFile = new File(cacheDir, photoFileName);
            path = outFile.getPath();
        }
        return path;
    }

    /**
     * Reports unchanged whenever the OK action is not VISIBLE, so both GONE and INVISIBLE count as
     * having nothing to save.
     */
    private boolean isInfoUnchanged() {
        return actionBar.getOKAction().getVisibility() != View.VISIBLE;
    }
}
