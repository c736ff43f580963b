/*
 * Shows one chapter of a book in a WebView and lets a signed-in user add the book to their
 * favorites. initData reads the chapter and book ids from the launching intent, fetches the
 * chapter through ContentRequester and loads its HTML text into the WebView, with a progress
 * spinner shown while it waits. PageStateClient reports page start and finish to the WeakHandler,
 * and onMessage runs a one-second tick that closes the spinner when the page finishes or when it
 * times out. The favorite button first asks the server whether the book is already collected, and
 * only then calls addFavorite.
 */
package cn.elrotia.gaoshou.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.NetworkUtils;
import cn.elrotia.gaoshou.bean.ChapterContent;
import cn.elrotia.gaoshou.model.Result;
import cn.elrotia.gaoshou.net.ContentRequester;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.session.WeakHandler;
import cn.elrotia.gaoshou.modules.login.SplashActivity;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.CommonDialog;

import java.io.Serializable;

public class BaseBookContentActivity extends BaseActivity implements View.OnClickListener,
		WeakHandler.MessageCallback {

	/**
	 * Set only by the chapter response callback, so it is null before the response arrives or when
	 * the response carried nothing.
	 */
	protected ChapterContent	chapter;

	private WebView webView;
	private WebSettings webSettings;

	/**
	 * Delivers the page-state messages to onMessage. waitCount counts its one-second ticks since
	 * the last page start and goes back to zero on every start, finish or timeout.
	 */
	private WeakHandler messageHandler = new WeakHandler(this);
	private int waitCount = 0;

	/**
	 * These three are filled together only when a chapter with info text arrives, and are then
	 * passed straight to loadDataWithBaseURL.
	 */
	private String content;
	private String mimeType;
	private String encoding;

	private LinearLayout titleLayout;
	private ActionBar actionBar;
	private ContentRequester requester;

	private int userId;
	private String chapterId;
	private String bookId;

	@Override
	protected void initLayout() {
		this.setContentView(R.layout.activity_baseweb);
	}

	@Override
	protected void initViews() {
		actionBar = (ActionBar) this.findViewById(R.id.action_bar);
		actionBar.setTitle(R.string.base_book_content_activity_title_content);
		titleLayout = (LinearLayout) this.findViewById(R.id.page_title_layout);
		titleLayout.setVisibility(View.GONE);
		webView = (WebView) this.findViewById(R.id.wv);
	}

	@Override
	protected void initData() {
		// Downloads are not handled inside the WebView; ExternalDownloadListener passes them on to
		// another app.
		webView.setDownloadListener(new ExternalDownloadListener());
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true); // 设置可进行缩放
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setTextSize(WebSettings.TextSize.NORMAL);
		// 设置WebView的缓存模式
		// WebSettings.LOAD_DEFAULT默认缓存
		// WebSettings.LOAD_NO_CACHE不使用缓存
		// WebSettings.LOAD_CACHE_ELSE_NETWORK只有在缓存中不存在URL时才加载网络数据
		// WebSettings.LOAD_CACHE_ONLY只使用缓存
		// WebSettings.LOAD_NORMAL在可获取网络数据的情况下使用网络数据
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// This client feeds page start and finish into onMessage, which is what closes the spinner
		// once the chapter HTML has loaded.
		webView.setWebViewClient(new PageStateClient());

		// 获取发送过来的值
		Intent intent = getIntent();
		chapterId = intent.getStringExtra("chapterID");
		bookId = intent.getStringExtra("bookID");

		userId = UserPrefs.getInstance().getUserId(); // 用户ID
		requester = new ContentRequester(this);

		// With no network only a toast is shown: no spinner appears, no request is sent, and the
		// WebView stays empty.
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			ToastUtil.showLongToastRes(this, R.string.net_request_fail);
		} else {
			showProgress(R.string.web_loading_fast);
			requester.requestChapter(chapterId, new ContentRequester.ResponseCallback() {

				@Override
				public void onResponse(Serializable data) {
					chapter = (ChapterContent) data;
					// A missing chapter and a chapter with no info text both just close the
					// spinner.
					if (chapter == null || chapter.info == null) {
						dismissProgress();
					} else {
						content = chapter.info;
						mimeType = "text/html";
						encoding = "utf-8";
						// The spinner stays open here; it closes only when PageStateClient reports
						// the finish or when the tick times out.
						webView.loadDataWithBaseURL(null, content, mimeType, encoding, null);
					}
				}
			});
		}
	}

	@Override
	protected void initToolbar() {
		actionBar.setBackActionLayout(this);
		actionBar.setRightActionImage(R.drawable.action_collect, this); // 添加收藏按钮
	}

	private class ExternalDownloadListener implements DownloadListener {
		// open in external browser
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			// Launch a view action
			Uri uri = Uri.parse(url);
			// ACTION_VIEW with the download URL lets the system choose an app that handles this
			// URI to fetch it.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		}
	}

	public void addFavorite() {
		// A result code of 0 counts as success, and any other code shows the failure toast.
		// onClick calls this only after the server reports that the book is not yet collected.
		requester.request("http://app.example/app/gsappMine/addFavorites.do", String.valueOf(userId), bookId,
				"COLLECT_BOOK", new ContentRequester.ResponseCallback() {
					@Override
					public void onResponse(Serializable data) {
						Result backInfo = (Result) data;
						int code = backInfo.code;
						if (code == 0) {
							ToastUtil.showToastRes(getApplicationContext(), R.string.fav_book_success);
						} else {
							ToastUtil.showToastRes(getApplicationContext(), R.string.fav_book_failure);
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Back closes the activity. The right action is the favorite button set up in initToolbar.
		if (v == actionBar.getBackActionLayout()) {
			finish();
		} else if (v == actionBar.getRightAction()) {
			// Guests get a dialog instead of a request: OK opens SplashActivity so the user can
			// sign in, and Cancel just closes the dialog.
			if (UserPrefs.getInstance().isGuest()) { // 判断登录状态，如果没有登录的话，提示用户登录
				LinearLayout layout = new LinearLayout(this);
				TextView tv = new TextView(this);
				tv.setText(R.string.fav_book_un_login);
				tv.setTextColor(getResources().getColor(R.color.black));
				tv.setTextSize(15);
				tv.setPadding(0, 0, 0, 10);
				LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.addView(tv, pm);
				layout.setGravity(Gravity.CENTER);

				new CommonDialog.Builder(this).setTitle("\u63d0\u793a").setContentView(layout)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { // 确定跳转到登录界面
								startActivity(new Intent(BaseBookContentActivity.this, SplashActivity.class));
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { // 取消
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();

			} else {
				requester.request("http://app.example/app/gsappInfo/judgeIsCollect.do", String.valueOf(userId),
						bookId, "COLLECT_BOOK", new ContentRequester.ResponseCallback() {
							@Override
							public void onResponse(Serializable data) {
								Result backInfo = (Result) data;
								int code = backInfo.code;
								if (code == 0) {
									// info is read as a Boolean only when code is 0. True means
									// the book is already a favorite, so no add request is sent.
									boolean flag = (Boolean) backInfo.info; // 判断是否收藏过该书籍
									if (flag) {
										ToastUtil.showToastRes(getApplicationContext(), R.string.fav_book_already); // 如果已经收藏过给予提示
									} else {
										addFavorite(); // 收藏该书籍
									}
								} else {
									ToastUtil.showToastRes(getApplicationContext(), R.string.fav_book_failure);
								}
							}
						});
			}

		}
	}

	/**
	 * Turns WebView page events into handler messages 0 and 1, so all the timing logic stays in
	 * onMessage.
	 */
	class PageStateClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			messageHandler.sendEmptyMessage(0);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			messageHandler.sendEmptyMessage(1);
		}

	}

	// 0: page started, 1: page finished, 3: one-second tick while waiting for the page
	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 0:
			waitCount = 0;
			// A page started again while loading keeps one tick, not two.
			messageHandler.removeMessages(3);
			// Starts the tick chain, in which each tick schedules the next one a second later.
			messageHandler.sendEmptyMessageDelayed(3, 1000);
			break;
		case 3:
			waitCount++;
			// waitCount is 1 after the first tick, so the 21st tick, about 21 seconds after the
			// last page start, is the one that exceeds 20. It closes the spinner, shows the
			// failure toast and schedules no further tick, which ends the chain.
			if (waitCount > 20) {
				dismissProgress();
				waitCount = 0;
				ToastUtil.showToastRes(getApplicationContext(), R.string.web_loading_fail);
			} else {
				messageHandler.sendEmptyMessageDelayed(3, 1000);
			}
			break;
		case 1:
			waitCount = 0;
			// A finished page cancels the pending tick, so no late timeout toast appears after the
			// content is shown.
			messageHandler.removeMessages(3);
			dismissProgress();
			break;
		default:
			break;
		}
	}
}
