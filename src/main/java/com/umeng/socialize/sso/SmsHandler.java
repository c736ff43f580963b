/*
 * Shares a socialize entity by SMS, which needs no authorization. The platform that
 * createNewPlatform builds stores the context and entity when clicked, then handleOnClick either
 * toasts that there is no SIM or calls share. share takes the text and image from the entity's SMS
 * media or its general content, fetching a remote image in the background first. openComposer then
 * builds an intent for the messaging app or the default SMS app, starts it and fires start and
 * complete on the registered listeners. The entity field is state shared by these steps, so share
 * must follow a click.
 */
package com.umeng.socialize.sso;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;
import android.widget.Toast;

import com.umeng.socialize.bean.SnsPlatform;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.ShareType;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.common.UMAsyncTask;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseImage;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.DialogUtils;
import com.umeng.socialize.utils.ImageCache;
import com.umeng.socialize.utils.SocializeUtils;

/**
 * 短信分享实现, 短信没有授权
 */
public final class SmsHandler extends UMSsoHandler {

	/**
	 * Set by the platform's click listener and read by share and openComposer.
	 */
	SocializeEntity entity;

	@Override
	public boolean isClientInstalled() {
		return false;
	}

	@Override
	public void authorize(Activity activity, SocializeListeners.UMAuthListener authListener) {
	}

	@Override
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {

	}

	@Override
	protected SnsPlatform createNewPlatform() {
		// mSnsPlatform is assigned as well as returned, because the click listener below reads it.
		mSnsPlatform = new SnsPlatform("sms", "", -1);
		mSnsPlatform.label = "短信";
		mSnsPlatform.clickListener = new SocializeListeners.OnSnsPlatformClickListener() {

			@Override
			public void onClick(Context context, SocializeEntity shareContent,
					SocializeListeners.SnsPostListener postListener) {
				// The application context kept here is used for the SIM check, the toast and the
				// share itself.
				mContext = context.getApplicationContext();
				entity = shareContent;
				handleOnClick(context, mSnsPlatform, shareContent, postListener);

			}
		};

		return mSnsPlatform;
	}

	@Override
	protected void handleAuthorize(boolean authorize) {
	}

	@Override
	protected void handleOnClick(SnsPlatform snsPlatform, SocializeEntity shareContent,
			final SocializeListeners.SnsPostListener listener) {
	}

	/**
	 * The click listener calls this overload; the three-argument override above does nothing.
	 */
	protected void handleOnClick(Context activity, SnsPlatform snsPlatform,
			SocializeEntity shareContent, final SocializeListeners.SnsPostListener listener) {
		// Registered on the config so that fireOnStart and fireOnComplete in openComposer reach
		// it.
		mConfig.registerListener(listener);
		final Object[] simInfo = SocializeUtils.getSimInfo(mContext);
		boolean checkSim = SocializeConfig.getSocializeConfig().shouldCheckSim();

		// Sharing is blocked only when the SIM check is on and simInfo[0] parses to false; a null
		// simInfo lets the share go ahead.
		if (simInfo != null && !Boolean.parseBoolean(simInfo[0].toString())
				&& checkSim) {
			String info = "抱歉,您的手机没有SIM卡~";
			// A second element, when present, replaces the default message.
			if (simInfo.length >= 2 && simInfo[1] != null) {
				info = simInfo[1].toString();
			}
			Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
		} else {
			share(activity, mContext, listener);
		}
	}

	private void share(Context activity, final Context context,
			final SocializeListeners.SnsPostListener listener) {
		// Revokes the URI grants recorded by earlier shares before this share records new ones.
		SocializeUtils.revokeUris(context, SocializeUtils.grantedUris);

		String content = "";
		BaseImage media = null;

		// For a shake share the text starts as the shake message and is replaced by the
		// SmsShareContent text when the SMS media is of that type.
		if (entity.getShareType() == ShareType.SHAKE) {
			content = entity.getShakeMsg().text;
			UMediaObject shareMedia = entity.getMedia(SHARE_MEDIA.SMS);
			BaseImage umImage = null;
			if (shareMedia instanceof SmsShareContent) {
				umImage = ((SmsShareContent) shareMedia).getShareImage();
				content = ((SmsShareContent) shareMedia).getShareContent();
			} else if (shareMedia instanceof BaseImage) {
				umImage = (BaseImage) shareMedia;
			}

			if (umImage != null) {
				media = umImage;
			}
		} else {
			// Otherwise SmsShareContent gives both image and text; any other media leaves the
			// entity's share content as text and is used as the image only when it is a BaseImage.
			UMediaObject shareMedia = entity.getMedia(SHARE_MEDIA.SMS);

			if (shareMedia instanceof SmsShareContent) {
				media = ((SmsShareContent) shareMedia).getShareImage();
				content = ((SmsShareContent) shareMedia).getShareContent();
			} else {
				content = entity.getShareContent();
				if (shareMedia instanceof BaseImage) {
					media = (BaseImage) shareMedia;
				}
			}
		}

		// An image that needs downloading is fetched in the background first. The share then uses
		// the local path that ImageCache.getCachePath(url) gives for that URL.
		if (media != null && media.needsDownload() && !TextUtils.isEmpty(media.getUrl())) {
			final String url = media.getUrl();
			final String tmpShareContent = content;
			new UMAsyncTask() {

				ProgressDialog progressDialog = DialogUtils.createProgressDialog(context, null,
						"加载图片中,请稍候...", true);

				@Override
				protected void onPostExecute(Object result) {
					// Forwards to the String overload, which closes the dialog and opens the
					// composer.
					onPostExecute((String) result);
				}

				@Override
				protected Object doInBackground() {
					return downloadImage();
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					SocializeUtils.safeShowDialog(progressDialog);
				}

				protected void onPostExecute(String result) {
					super.onPostExecute(result);

					SocializeUtils.safeCloseDialog(progressDialog);
					// The image path comes from the URL through ImageCache, not from the task's
					// result, which downloadImage returns as null.
					openComposer(context, ImageCache.getCachePath(url), tmpShareContent, listener);
				}

				protected String downloadImage() {
					ImageCache.download(url);
					try {
						Thread.sleep(3000);
					} catch (Exception e) {
					}
					return null;
				}
			}.execute();
		} else {
			String path = "";
			if (media != null) {
				path = media.getImagePath();
			}
			openComposer(context, path, content, listener);
		}

	}

	@SuppressLint("NewApi")
	private void openComposer(Context context, String mediaPath,
			String shareContent, SocializeListeners.SnsPostListener listener) {
		// Reset to NORMAL so the next share does not take the shake branch.
		entity.setShareType(ShareType.NORMAL);
		boolean isMms = DeviceConfig.isAppInstalled("com.android.mms", context);
		Intent intent = null;

		Uri uri = SocializeUtils.fileUri(context, mediaPath);
		// With the system messaging app installed, a share without an image opens its mms-sms
		// view; one with an image is sent to ComposeMessageActivity when that class loads, and its
		// URI is recorded for revoking on the next share.
		if (isMms) {
			if (uri == null) {
				intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setType("vnd.android-dir/mms-sms");
			} else {
				intent = new Intent(Intent.ACTION_SEND);
				if (isMms) {
					try {
						Class.forName("com.android.mms.ui.ComposeMessageActivity");
						intent.setClassName("com.android.mms",
								"com.android.mms.ui.ComposeMessageActivity");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("image/*");

				SocializeUtils.grantedUris.add(uri);
			}
		} else {
			// From API 19 the intent is aimed at the default SMS package when the system names
			// one.
			if (Build.VERSION.SDK_INT >= 19) {
				String sms = Telephony.Sms.getDefaultSmsPackage(context);
				intent = new Intent(Intent.ACTION_SEND);
				if (uri == null) {
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareContent);
				} else {
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.putExtra(Intent.EXTRA_TEXT, shareContent);
				}

				if (sms != null)
					intent.setPackage(sms);
			} else {
				// Below API 19, smsto: with no number opens a blank message.
				intent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("smsto:"));
				if (uri != null) {
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					// setType alone would clear the smsto: data.
					intent.setDataAndType(intent.getData(), "image/*");

					SocializeUtils.grantedUris.add(uri);
				}
			}
		}
		// The text also goes under sms_body in every branch.
		intent.putExtra("sms_body", shareContent);
		// Needed because the context passed from share is the application context, not an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no app to handle the intent, a listener gets onComplete with code 10086; with
			// none, a toast shows if the config allows toasts.
			if (listener != null) {
				listener.onComplete(SHARE_MEDIA.SMS, 10086, entity);
			} else {
				if (mConfig.isShowToast()) {
					Toast.makeText(context, "抱歉,您的设备中没有短信程序...",
							Toast.LENGTH_SHORT).show();
				}
			}

			e.printStackTrace();
		} finally {
			// The finally block runs whether or not the start succeeded, so registered listeners
			// get onStart and then onComplete with 200 in both cases.
			mConfig.fireOnStart(SocializeListeners.SnsPostListener.class);
			mConfig.fireOnComplete(SocializeListeners.SnsPostListener.class, SHARE_MEDIA.SMS, 200, entity);
		}

		SocializeUtils.logShare(context, entity.descriptor, shareContent,
				entity.getMedia(), "sms");
	}

	@Override
	public int getRequestCode() {
		return SHARE_MEDIA.SMS.getReqCode();
	}

	@Override
	public boolean sharesWithoutAuthorize() {
		// Lets the share go ahead without an authorize step.
		return true;
	}

}
