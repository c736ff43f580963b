/*
 * Shows the signed-in assistant's profile from UserPrefs and lets the user change the avatar,
 * nickname and email, then uploads those changes through UserApi. Edits are held in pendingNick,
 * pendingEmail and croppedFileName until a save, and the save button's visibility is the
 * unsaved-changes flag that isInfoUnchanged and confirmExit read. A new avatar goes from the photo
 * dialog to the camera or gallery, then to the system crop screen, which writes into the cache
 * file named by photoFileName, and onActivityResult decodes that file. A successful save copies
 * the server's answer and the pending values into the session and hides the button again.
 */
package cn.elrotia.gaoshou.modules.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.session.PhoneValidator;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.CommonDialog;
import cn.elrotia.gaoshou.widget.RightArrowItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AssistantSelfActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that let onActivityResult tell the camera, gallery and crop results apart; the
     * crop result is what finally fills the avatar.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PICK = 2;
    private static final int REQUEST_CROP = 3;
    /**
     * Upper bound, in characters after trimming, for a nickname accepted by the edit dialog; an
     * 11-character entry is refused with a toast.
     */
    private static final int MAX_NICK_LENGTH = 10;
    private RightArrowItem emailItem;
    private RightArrowItem codeItem;

    /**
     * Values accepted by the edit dialog and sent by saveInfo; null until the matching row is
     * edited.
     */
    private String pendingNick, pendingEmail;

    private RightArrowItem avatarItem, usernameItem, nickItem, sexItem, regionItem, collegeItem;

    private TextView saveButton;
    private ActionBar actionBar;

    /**
     * One cache file name per avatar attempt. The camera writes into it and the crop writes into
     * it, so every step must use the same value.
     */
    private String photoFileName;
    /** The attempt's file once its crop is done: what the next save uploads, null after it. */
    private String croppedFileName;

    /**
     * Source of every value shown in initData and the target that applySavedInfo writes to after a
     * successful save.
     */
    UserPrefs session = UserPrefs.getInstance();

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_mine_assistant_self);
    }

    @Override
    protected void initViews() {
        // The save button is the action bar's OK action, so saveButton and actionBar.getOKAction()
        // are the same view.
        actionBar = (ActionBar) findViewById(R.id.action_bar);

        avatarItem = (RightArrowItem) findViewById(R.id.mine_ass_self_avatar);
        nickItem = (RightArrowItem) findViewById(R.id.mine_ass_self_nick);
        sexItem = (RightArrowItem) findViewById(R.id.mine_ass_self_sex);
        usernameItem = (RightArrowItem) findViewById(R.id.mine_ass_self_username);

        avatarItem.setKey(R.string.user_info_avatar);
        nickItem.setKey(R.string.user_info_nick);
        sexItem.setKey(R.string.user_info_sex);
        usernameItem.setKey(R.string.user_info_username);

        regionItem = (RightArrowItem) findViewById(R.id.mine_ass_self_region);
        collegeItem = (RightArrowItem) findViewById(R.id.mine_ass_self_college);
        codeItem = (RightArrowItem) findViewById(R.id.mine_ass_self_code);
        regionItem.setKey("管辖地区");
        collegeItem.setKey("所在分校");
        codeItem.setKey("工号");

        emailItem = (RightArrowItem) findViewById(R.id.mine_ass_self_email);
        emailItem.setKey(R.string.user_info_email);

        actionBar.setTitle("个人信息");
        saveButton = actionBar.getOKAction();
        saveButton.setText("保存");
    }

    @Override
    protected void initData() {
        // Only the avatar, nickname and email rows stay enabled; the rest are shown as read-only
        // values from the session.
        avatarItem.setImageUrl(session.getAvatar(), R.drawable.ic_launcher);
        usernameItem.setValue(session.getUsername());
        usernameItem.setEnabled(false);
        nickItem.setValue(session.getNick());
        // A stored sex of 1 shows the woman label and any other value shows the man label.
        sexItem.setValue(session.getSex() == 1 ? R.string.user_info_sex_woman : R.string.user_info_sex_man);
        sexItem.setEnabled(false);
        regionItem.setValue(session.getRegion());
        regionItem.setEnabled(false);
        collegeItem.setValue(session.getCollege());
        collegeItem.setEnabled(false);
        codeItem.setValue(session.getWorkCode());
        codeItem.setEnabled(false);
        emailItem.setValue(session.getEmail());
    }

    @Override
    protected void initToolbar() {
        actionBar.setBackActionLayout(this);
        actionBar.setOKAction(this);
        // Starting hidden makes isInfoUnchanged report true until an edit or a finished crop shows
        // the button.
        saveButton.setVisibility(View.GONE);

        avatarItem.setOnClickListener(this);
        nickItem.setOnClickListener(this);
        emailItem.setOnClickListener(this);
    }

    /**
     * Applies a successful save to the session; an empty or null value leaves the stored one as it
     * was, so a save without a new avatar keeps the old icon.
     */
    protected void applySavedInfo(String icon) {

        if (!TextUtils.isEmpty(icon)) {
            session.setAvatar(icon);
        }

        if (!TextUtils.isEmpty(pendingNick)) {
            session.setNick(pendingNick);
        }
        if (!TextUtils.isEmpty(pendingEmail)) {
            session.setEmail(pendingEmail);
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves every clickable view, so each branch matches the view by identity.
        if (v == avatarItem) {
            showPhotoDialog();
        } else if (v == nickItem) {
            showEditDialog(nickItem);
        } else if (v == emailItem) {
            showEditDialog(emailItem);
        } else if (v == actionBar.getBackActionLayout()) {
            confirmExit();
        } else if (v == saveButton) {
            saveInfo();
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    public void confirmExit() {

        // The negative button leaves without uploading; the positive one only starts saveInfo, so
        // the screen stays open while the upload runs.
        if (!isInfoUnchanged()) {
            new CommonDialog.Builder(this).setMessage(R.string.student_info_activity_modify_no_save).setNegativeButton(R.string.button_no_save, new DialogInterface.OnClickListener() {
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

    private void showPhotoDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        // The custom layout is set on the window after show(), so the layout the dialog installs
        // when first shown does not replace it.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.menu_dialog_photo_camera);

        TextView camera = (TextView) window.findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SdCardPath")
            @Override
            public void onClick(View v) {

                // Each attempt gets a fresh name: the camera writes the full photo into this cache
                // file, and cropImage later writes the cropped result over the same file.
                photoFileName = createPhotoFileName() + ".png";
                // 启动照相机
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalCacheDir(), photoFileName)));
                startActivityForResult(intent, REQUEST_CAMERA);

                dlg.cancel();
            }
        });

        TextView photo = (TextView) window.findViewById(R.id.photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image arrives as a content URI in the result, so this name is only
                // where the crop will write its output.
                photoFileName = createPhotoFileName() + ".png";
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, REQUEST_PICK);

                dlg.cancel();
            }
        });
    }

    private void showEditDialog(final RightArrowItem item) {
        CommonDialog.Builder builder = new CommonDialog.Builder(this);
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.space_medium);
        params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.space_medium);
        params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.space_base);
        params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.space_base);
        input.setLayoutParams(params);
        // The hint shows the row's current value, so an empty box still tells the user what is
        // stored.
        input.setHint(item.getValue());
        input.setHintTextColor(getResources().getColor(R.color.gray_400));
        if (item == nickItem) {
            input.setMaxLines(MAX_NICK_LENGTH);
        }
        builder.setTitle(item.getKey().toString())
                .setContentView(input).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Input is trimmed first, so whitespace-only input counts as empty and
                        // this handler does nothing for it.
                        String newValue = input.getText().toString().trim();
                        if (!TextUtils.isEmpty(newValue)) {
                            if (item == nickItem) {
                                // Too long an entry keeps the dialog open for a retry, because
                                // dismiss is reached only on the accepting path.
                                if (newValue.length() > MAX_NICK_LENGTH) {
                                    ToastUtil.showLongToast(AssistantSelfActivity.this, "输入用户名过长。");
                                } else {
                                    pendingNick = newValue;
                                    nickItem.setValue(pendingNick);
                                    // The pending value is kept even when it equals the stored
                                    // nickname, but the save button is shown only for a real
                                    // change.
                                    if (!newValue.equals(session.getNick())) {
                                        saveButton.setVisibility(View.VISIBLE);
                                    }
                                    dialog.dismiss();
                                }
                            } else if (item == emailItem) {
                                if (!PhoneValidator.isValidEmail(newValue)) {
                                    ToastUtil.showLongToast(AssistantSelfActivity.this, "请输入合法的邮箱地址。");
                                } else {
                                    if (!newValue.equals(session.getEmail())) {
                                        saveButton.setVisibility(View.VISIBLE);
                                    }
                                    pendingEmail = newValue.toLowerCase();
                                    emailItem.setValue(pendingEmail);
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                }).show();
    }

    /**
     * Sends any new avatar file, nickname and email in one request; the callback applies the
     * result on success and drives the progress dialog through the request's events.
     */
    private void saveInfo() {
        // getPhotoPath returns null when no crop has been done since the last save. The pending
        // nickname and email are null until edited.
        UserApi.updateAssistantInfo(0, getPhotoPath(croppedFileName), pendingNick, pendingEmail, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                JSONObject object = JSON.parseObject(result);
                String icon = object.getString("photo");
                applySavedInfo(icon);
                // Clearing the cropped name means the next save uploads no avatar unless another
                // crop is finished.
                croppedFileName = null;
                // Hiding the button marks the screen as unchanged again, so confirmExit then
                // finishes without asking.
                saveButton.setVisibility(View.GONE);
                ToastUtil.showLongToast(AssistantSelfActivity.this, "保存成功.");
            }

            @Override
            public void handleEvent(int what, int arg1, String obj) {
                // The base handling runs first; then the start event shows the progress dialog, an
                // error closes it with a retry message, and any other event just closes it.
                super.handleEvent(what, arg1, obj);
                switch (what) {
                    case EVENT_RESULT_ERROR:
                        AssistantSelfActivity.this.dismissProgress();
                        ToastUtil.showLongToast(AssistantSelfActivity.this, "保存信息失败, 请重新保存.");
                        break;
                    case EVENT_START:
                        AssistantSelfActivity.this.showProgress("正在提交个人信息, 请稍后...");
                        break;
                    default:
                        AssistantSelfActivity.this.dismissProgress();
                }
            }
        });
    }

    /**
     * Builds a timestamp name of month, day, hour, minute, second and milliseconds; 15 March at
     * 14:25:07.123 gives 0315142507123, to which callers add .png.
     */
    private String createPhotoFileName() {
        Date currentTime = new Date(System.currentTimeMillis());
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmssSS");
        return formatter.format(currentTime);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK is ignored, including the base class call, so a cancelled
        // camera, pick or crop leaves the avatar and croppedFileName unchanged.
        Bitmap bmp;
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CAMERA:
                        // The camera returns no data; the photo is the cache file named when the
                        // camera was started, which is why photoFileName must survive recreation.
                        cropImage(Uri.fromFile(new File(getExternalCacheDir(), photoFileName)), 480);
                        break;
                    case REQUEST_PICK:
                        if (data != null) {
                            cropImage(data.getData(), 480);
                        }
                        break;
                    case REQUEST_CROP:
                        // The crop wrote into the same cache file, so decoding that path gives the
                        // cropped picture shown on the row and marked for upload.
                        bmp = BitmapFactory.decodeFile(getPhotoPath(photoFileName));
                        avatarItem.setImage(bmp);
                        croppedFileName = photoFileName;
                        if (!saveButton.isShown()) {
                            saveButton.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the attempt's file name if the activity is destroyed while the camera or crop
        // screen is in front, so the later result can still find its file.
        outState.putString("photoFileName", photoFileName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoFileName = savedInstanceState.getString("photoFileName");
    }

    /**
     * Asks the system crop screen for a square outputSize by outputSize PNG, 480 by 480 here.
     */
    private void cropImage(Uri uri, int outputSize) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputSize);
        intent.putExtra("outputY", outputSize);
        // With return-data off the crop screen writes its result to the EXTRA_OUTPUT file instead
        // of putting the bitmap in the result intent, and onActivityResult reads that file.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalCacheDir(), photoFileName)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Turns a cache file name into a full path in the external cache directory; a null or empty
     * name gives null, which is how saveInfo sends no avatar.
     */
    private String getPhotoPath(String fileName) {
        String result = null;
        if (!TextUtils.isEmpty(fileName)) {
            File cache = getExternalCacheDir();
            result = new File(cache, fileName).getPath();
        }
        return result;
    }

    private boolean isInfoUnchanged() {
        // The OK action's visibility is the only change flag: every accepted edit or finished crop
        // shows it and a successful save hides it.
        return actionBar.getOKAction().getVisibility() != View.VISIBLE;
    }
}
