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

import com.umeng.socialize.bean.b_2;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.k;
import com.umeng.socialize.bean.n;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.common.e_2;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.media.j;
import com.umeng.socialize.utils.a_2;
import com.umeng.socialize.utils.h;

/**
 * 短信分享实现, 短信没有授权
 */
public final class d_2 extends f {

	SocializeEntity a;

	@Override
	public boolean j_() {
		return false;
	}

	@Override
	public void a(Activity activity, SocializeListeners.UMAuthListener authListener) {
	}

	@Override
	public void a(int requestCode, int resultCode, Intent data) {

	}

	@Override
	protected b_2 d() {
		G = new b_2("sms", "", -1);
		G.b = "短信";
		G.k = new SocializeListeners.OnSnsPlatformClickListener() {

			@Override
			public void onClick(Context context, SocializeEntity shareContent,
					SocializeListeners.SnsPostListener postListener) {
				// The application context is kept so it outlives the clicked context.
				D = context.getApplicationContext();
				a = shareContent;
				a(context, G, shareContent, postListener);

			}
		};

		return G;
	}

	@Override
	protected void b(boolean authorize) {
	}

	@Override
	protected void a(b_2 snsPlatform, SocializeEntity ShareContent,
			final SocializeListeners.SnsPostListener listener) {
	}

	protected void a(Context activity, b_2 snsPlatform,
			SocializeEntity ShareContent, final SocializeListeners.SnsPostListener listener) {
		C.b(listener);
		final Object[] simInfo = h.b(D);
		boolean checkSim = n.b().s();

		// The "no SIM" toast is shown only when all three hold: SIM info is available, its first
		// element parses as false, and the SIM check is enabled. When the info is null, sharing
		// goes ahead.
		if (simInfo != null && !Boolean.parseBoolean(simInfo[0].toString())
				&& checkSim) {
			String info = "抱歉,您的手机没有SIM卡~";
			// A message in the second element, when present, replaces the default toast text.
			if (simInfo.length >= 2 && simInfo[1] != null) {
				info = new String(simInfo[1].toString());
			}
			Toast.makeText(D, info, Toast.LENGTH_SHORT).show();
		} else {
			a(activity, D, listener);
		}
	};

	private void a(Context activity, final Context context,
			final SocializeListeners.SnsPostListener listener) {
		h.a(context, h.b);

		String content = "";
		com.umeng.socialize.media.n media = null;

		if (a.j() == k.SHAKE) {
			content = a.p().a;
			UMediaObject shareMedia = a.a(SHARE_MEDIA.SMS);
			com.umeng.socialize.media.n umImage = null;
			if (shareMedia instanceof j) {
				umImage = ((j) shareMedia).l();
				content = ((j) shareMedia).k();
			} else if (shareMedia instanceof com.umeng.socialize.media.n) {
				umImage = (com.umeng.socialize.media.n) shareMedia;
			}

			if (umImage != null) {
				media = umImage;
			}
		} else {
			UMediaObject shareMedia = a.a(SHARE_MEDIA.SMS);

			if (shareMedia instanceof j) {
				media = ((j) shareMedia).l();
				content = ((j) shareMedia).k();
			} else {
				content = a.d();
				if (shareMedia instanceof com.umeng.socialize.media.n) {
					media = (com.umeng.socialize.media.n) shareMedia;
				}
			}
		}

		// An image that needs downloading is fetched in the background first. The share then uses
		// the local path that a_2.c(url) gives for that URL.
		if (media != null && media.b() && !TextUtils.isEmpty(media.a())) {
			final String url = media.a();
			final String tmpShareContent = content;
			new e_2() {

				ProgressDialog a = com.umeng.socialize.utils.d_2.a(context, null,
						"加载图片中,请稍候...", true);

				@Override
				protected void a(Object result) {
					a((String) result);
				}

				@Override
				protected Object b() {
					return d();
				}

				@Override
				protected void a() {
					super.a();
					h.b(a);
				}

				protected void a(String result) {
					super.a(result);

					h.a(a);
					d_2.this.a(context, a_2.c(url), tmpShareContent, listener);
				};

				// The result is always null and the caller ignores it. The fixed 3000 ms sleep
				// follows the download, and any interruption is swallowed.
				protected String d() {
					a_2.b(url);
					try {
						Thread.sleep(3000);
					} catch (Exception e) {
					}
					return null;
				};
			}.c();
		} else {
			String path = "";
			if (media != null) {
				path = media.k();
			}
			a(context, path, content, listener);
		}

	}

	@SuppressLint("NewApi")
	private void a(Context activity, String mediaPath,
			String shareContent, SocializeListeners.SnsPostListener listener) {
		// The share type is reset to NORMAL before sending, so a later share is not handled as a
		// shake share.
		a.a(k.NORMAL);
		boolean isMms = com.umeng.socialize.utils.b_2.a("com.android.mms", activity);
		Intent intent = null;

		Uri uri = h.a(activity, mediaPath);
		if (isMms) {
			if (uri == null) {
				intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setType("vnd.android-dir/mms-sms");
			} else {
				intent = new Intent(Intent.ACTION_SEND);
				if (isMms) {
					try {
						// The component is set only when this class can be loaded. Otherwise any
						// handler for ACTION_SEND may take the intent.
						Class.forName("com.android.mms.ui.ComposeMessageActivity");
						intent.setClassName("com.android.mms",
								"com.android.mms.ui.ComposeMessageActivity");
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("image/*");

				h.b.add(uri);
			}
		} else {
			// From API 19 the default SMS app is targeted. If there is none, the package stays
			// unset.
			if (Build.VERSION.SDK_INT >= 19) {
				String sms = Telephony.Sms.getDefaultSmsPackage(activity);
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
				intent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("smsto:"));
				if (uri != null) {
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					// setType alone would clear the smsto: data.
					intent.setDataAndType(intent.getData(), "image/*");

					h.b.add(uri);
				}
			}
		}
		// sms_body is added on every branch, alongside EXTRA_TEXT where that is set.
		intent.putExtra("sms_body", shareContent);
		// This context is the application context passed in from the SIM check, so starting an
		// activity needs NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (listener != null) {
				listener.a(SHARE_MEDIA.SMS, 10086, a);
			} else {
				if (C.r()) {
					Toast.makeText(activity, "抱歉,您的设备中没有短信程序...",
							Toast.LENGTH_SHORT).show();
				}
			}

			e.printStackTrace();
		} finally {
			// This runs whether or not the activity started.
			C.b(SocializeListeners.SnsPostListener.class);
			C.a(SocializeListeners.SnsPostListener.class, SHARE_MEDIA.SMS, 200, a);
		}

		h.a(activity, a.c, shareContent,
				a.a(), "sms");
	}

	@Override
	public int k_() {
		int reqCode = SHARE_MEDIA.SMS.getReqCode();
		return reqCode;
	}

	@Override
	public boolean e() {
		return true;
	}

}
