/*
 * Builds a bottom popup of share targets and posts a preset message to the chosen target through
 * the Umeng social SDK, then reports successful shares to the backend. The constructor copies
 * texts and links out of the given JSON, registers a handler and a content object for each target
 * on one UMSocialService, and turns off the SDK's own toasts. show() inflates the popup, and each
 * target tap goes through onClick to shareVia. The listener in shareVia dismisses the popup when
 * posting starts and, on success, either shows a toast or calls reportShare, depending on the
 * stored role. onActivityResult hands SSO results to the matching handler, and onDestroy clears
 * the config the constructor built.
 */
package cn.elrotia.gaoshou.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.RemoteApi;
import cn.elrotia.gaoshou.api.ResultCallback;

import com.alibaba.fastjson.JSONObject;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * 社会化分享对话框，调用友盟分享接口，向好友、朋友圈、微信和微博等处进行分享，并向后台上报数据
 */
public class ShareDialog implements View.OnClickListener {
    public Boolean enabled = true;
    /**
     * Looked up by a fixed descriptor string; every handler and content object below is registered
     * on it, and shareVia posts through it.
     */
    private final UMSocialService shareService = UMServiceFactory
            .getUMSocialService("com.umeng.share");
    private Context context;
    /**
     * Null until show() runs; each call of show() replaces it with a new window, and the onStart
     * callback in shareVia dismisses whichever window it holds at that moment.
     */
    public PopupWindow popupWindow;
    /**
     * Holds the stored user id only when the role is student; for other roles it keeps the int
     * default 0, and that is the value reportShare receives.
     */
    private int userId;
    private String wxUrl;
    private String title;
    private String downloadUrl;
    private String smsDesc;
    private String wxDesc;
    private String wbDesc;
    private String logo;

    /**
     * The context must be an Activity, since configureQqShare casts it for the QQ and Qzone
     * handlers. Every field is read from shareInfo before configureShareTargets runs, because the
     * content objects receive the string values at configure time; a key absent from shareInfo
     * leaves its field null.
     */
    public ShareDialog(Context context, JSONObject shareInfo) {
        this.context = context;

        logo = shareInfo.getString("logo");
        wxUrl = shareInfo.getString("wx");

        title = shareInfo.getString("title");
        downloadUrl = shareInfo.getString("download");

        smsDesc = shareInfo.getString("sms_desc");
        wxDesc = shareInfo.getString("wx_desc");
        wbDesc = shareInfo.getString("wb_desc");

        if (UserPrefs.getInstance().isStudent()) {
            userId = UserPrefs.getInstance().getUserId();
        }

        configureShareTargets();

        // Disables the SDK's built-in toasts, so the toasts in shareVia and reportShare are the
        // only feedback the user sees.
        shareService.getConfig().closeToast();
    }

    /**
     * 配置分享的站点
     *
     */
    private void configureShareTargets() {
        // 添加短信
        configureSmsShare();
        // 添加QQ
        configureQqShare();
        // 添加微信
        configureWeixinShare();
        // 添加新浪微博
        configureSinaShare();
        // Drops SHARE_MEDIA.TENCENT from the SDK's platform list once the four targets are set up.
        shareService.getConfig().removePlatforms(new SHARE_MEDIA[]{SHARE_MEDIA.TENCENT});
    }

    private void configureSmsShare() {
        // 添加短信
        SmsHandler smsHandler = new SmsHandler();
        smsHandler.addToSocialSDK();

        SmsShareContent smsShareContent = new SmsShareContent();
        // The SMS body is the description followed directly by the download link with no
        // separator; for example, "abc" and "xyz" give "abcxyz".
        smsShareContent.setShareContent(smsDesc + downloadUrl);

        shareService.setShareMedia(smsShareContent);
    }

    private void configureQqShare() {
        // 添加QQ
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(
                (Activity) context, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();

        QQShareContent qqShareContent = new QQShareContent();
        // QQ and Qzone reuse the wx_desc text and link to the download address, while the two
        // Weixin targets link to wxUrl instead.
        qqShareContent.setShareContent(wxDesc);
        qqShareContent.setTitle(title);
        qqShareContent.setShareMedia(new UMImage(context, logo));
        qqShareContent.setTargetUrl(downloadUrl);

        shareService.setShareMedia(qqShareContent);

        // Qzone
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(
                (Activity) context, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qZoneSsoHandler.addToSocialSDK();
        QZoneShareContent qzone = new QZoneShareContent();
        qzone.setShareContent(wxDesc);
        qzone.setTargetUrl(downloadUrl);
        qzone.setTitle(title);
        qzone.setShareMedia(new UMImage(context, logo));

        shareService.setShareMedia(qzone);
    }

    private void configureWeixinShare() {
        // 添加微信
        UMWXHandler wxHandler = new UMWXHandler(
                context, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        wxHandler.addToSocialSDK();

        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(wxDesc);

        weixinContent.setTitle(title);
        weixinContent.setTargetUrl(wxUrl);

        weixinContent.setShareMedia(new UMImage(context, logo));
        shareService.setShareMedia(weixinContent);

        // 添加微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(
                context, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        // This second handler differs from the first only by this flag, which registers it for
        // SHARE_MEDIA.WEIXIN_CIRCLE rather than SHARE_MEDIA.WEIXIN.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(wxDesc);
        circleMedia.setTitle(title);
        circleMedia.setTargetUrl(wxUrl);
        circleMedia.setShareMedia(new UMImage(context, logo));
        shareService.setShareMedia(circleMedia);
    }

    private void configureSinaShare() {
        // 添加新浪微博
        shareService.getConfig().setSsoHandler(new SinaSsoHandler());
        SinaShareContent sinaShareContent = new SinaShareContent();
        sinaShareContent.setShareContent(wbDesc + downloadUrl);
        sinaShareContent.setShareMedia(new UMImage(context, logo));

        shareService.setShareMedia(sinaShareContent);
    }

    /**
     * 上报分享行为和数量
     *
     * @param userId 用户ID
     * @param type   分享类型
     */
    private void reportShare(String userId, String type) {
        // Sends the user id and a numeric type code to the backend; the callback runs once the
        // reply arrives.
        RemoteApi.shareUserInfo(userId, type, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                // The reply is parsed as a JSON object and only its "add" field is read. A missing
                // field shows nothing, "0" shows a short success toast, and any other value, for
                // example "2", shows a long toast built around that value.
                JSONObject json = JSONObject.parseObject(result);
                String add = json.getString("add");
                if (add != null) {
                    if ("0".equals(add)) {
                        Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "获得" + add + "类硕士点交流机会", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    public void onDestroy() {
        // Clears the platform and handler configuration that the constructor set up on
        // shareService.
        shareService.getConfig().clear();
    }

    /**
     * 根据请求码将回调数据交给对应的SSO处理器
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Looks up the SSO handler the config holds for this request code and passes the activity
        // result to it; request codes with no registered handler are ignored.
        UMSsoHandler ssoHandler = shareService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    public void show() {
        // Each call builds a new window and content view and stores the window in popupWindow,
        // replacing any earlier reference.
        popupWindow = new PopupWindow(context);
        View view = View.inflate(context, R.layout.popup_share, null);
        TextView tvWeixin = (TextView) view.findViewById(R.id.tv_weixin);
        TextView tvWxCircle = (TextView) view.findViewById(R.id.tv_wxCircle);
        TextView tvSina = (TextView) view.findViewById(R.id.tv_sina);
        TextView tvQQ = (TextView) view.findViewById(R.id.tv_qq);
        TextView tvQzone = (TextView) view.findViewById(R.id.tv_qzone);
        TextView tvSms = (TextView) view.findViewById(R.id.tv_sms);
        TextView tvFirstShare = (TextView) view.findViewById(R.id.tv_first_share);
        TextView tvRewardContent = (TextView) view.findViewById(R.id.tv_reward_content);
        // The first-share reward texts are made visible only for the student role; for other roles
        // they keep the visibility set in the layout.
        if (UserPrefs.getInstance().isStudent()) {
            tvFirstShare.setVisibility(View.VISIBLE);
            tvRewardContent.setVisibility(View.VISIBLE);
        }

        tvWeixin.setOnClickListener(this);
        tvWxCircle.setOnClickListener(this);
        tvSina.setOnClickListener(this);
        tvQQ.setOnClickListener(this);
        tvQzone.setOnClickListener(this);
        tvSms.setOnClickListener(this);

        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // The background drawable, together with the focusable and outside-touchable flags, lets
        // the window close on an outside touch or the back key. Because the window fills the
        // screen, the root layout's click listener below is what closes it on an ordinary tap.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(view);
        // Taps on the root close the popup; taps on the six target views go to onClick instead,
        // because those views have their own listener.
        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View view) {
        // Maps each of the six target views to its SHARE_MEDIA constant; a click from any other
        // view id falls to the default branch and does nothing.
        switch (view.getId()) {
            case R.id.tv_weixin:
                shareVia(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.tv_wxCircle:
                shareVia(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.tv_sina:
                shareVia(SHARE_MEDIA.SINA);
                break;
            case R.id.tv_qq:
                shareVia(SHARE_MEDIA.QQ);
                break;
            case R.id.tv_qzone:
                shareVia(SHARE_MEDIA.QZONE);
                break;
            case R.id.tv_sms:
                shareVia(SHARE_MEDIA.SMS);
                break;
            default:
                break;
        }
    }

    private void shareVia(SHARE_MEDIA share_media) {
        // onStart closes the popup as soon as the post begins; onComplete treats eCode 200 as
        // success and every other code as failure.
        shareService.postShare(context, share_media, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int eCode, SocializeEntity entity) {
                if (eCode == 200) {
                    // Assistants and counselors get only a local toast. Every other role reports
                    // the share with type code 1 to 5 for WEIXIN, WEIXIN_CIRCLE, QQ, QZONE and
                    // SINA. SMS has no case here, so a successful SMS share shows nothing.
                    if (UserPrefs.getInstance().isAssistant() || UserPrefs.getInstance().isCounselor()) {
                        Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                    } else {
                        switch (share_media) {
                            case WEIXIN:
                                // Concatenation turns the int into its decimal text; for a
                                // non-student role, for example, 0 becomes "0".
                                reportShare(userId + "", "1");
                                break;
                            case WEIXIN_CIRCLE:
                                reportShare(userId + "", "2");
                                break;
                            case QQ:
                                reportShare(userId + "", "3");
                                break;
                            case QZONE:
                                reportShare(userId + "", "4");
                                break;
                            case SINA:
                                reportShare(userId + "", "5");
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Failures show the code in brackets, and only -101 adds an extra text; for
                    // example, eCode 500 produces "分享失败[500] " with an empty suffix.
                    String eMsg = "";
                    if (eCode == -101) {
                        eMsg = "没有授权";
                    }
                    Toast.makeText(context, "分享失败[" + eCode + "] " + eMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
