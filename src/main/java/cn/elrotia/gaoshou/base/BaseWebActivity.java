/*
 * Shows content in a WebView and picks the source from the intent's from extra. Info articles and
 * book chapters are fetched as HTML strings through InfoApi and BookApi; product and detail pages
 * load a URL. WebPageClient turns page start and finish into handler messages, and onMessage keeps
 * a one-second check chain that closes the spinner on finish or reports failure after too many
 * checks. For books and info, the right action icon mirrors the collected flag, which
 * queryFavoriteState sets and a tap toggles through FavoriteApi; guests get a login prompt
 * instead. Back walks the WebView history and replays stored HTML when needed.
 */
package cn.elrotia.gaoshou.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.FavoriteApi;
import cn.elrotia.gaoshou.api.NetworkUtils;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.modules.book.Book;
import cn.elrotia.gaoshou.modules.book.BookApi;
import cn.elrotia.gaoshou.modules.book.Chapter;
import cn.elrotia.gaoshou.modules.info.InfoApi;
import cn.elrotia.gaoshou.modules.info.InfoItem;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.session.WeakHandler;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.CommonDialog;

import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 浏览器
 */
public class BaseWebActivity extends BaseActivity implements View.OnClickListener, WeakHandler.MessageCallback {
    /**
     * The limit on loadWaitCount, the number of one-second checks onMessage has made while a page
     * loads.
     */
    private static final long LOADING_TIMEOUT_SECONDS = 20;

    /**
     * MSG_PAGE_STARTED and MSG_PAGE_FINISHED come from WebPageClient, and MSG_LOAD_CHECK is the
     * repeating one-second check.
     */
    private static final int MSG_PAGE_STARTED = 0;
    private static final int MSG_PAGE_FINISHED = 1;
    private static final int MSG_LOAD_CHECK = 3;

    /**
     * Values for the from extra, chosen in initData; only FROM_INFO and FROM_BOOK have a favorite
     * state.
     */
    public static final int FROM_INFO = 1;

    public static final int FROM_BOOK = 2;

    public static final int FROM_PRODUCT = 3;

    public static final int FROM_DETAIL = 4;

    private static final String KEY_FROM = "from";

    private static final String KEY_URL = "url";

    // From Info
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TIME = "time";

    // From Book
    private static final String KEY_CONTENT_ID = "id";
    private static final String KEY_CHAPTER_ID = "cId";
    /**
     * KEY_BOOK_TITLE has the same string as KEY_TITLE, so loadBookChapter reads back the book name
     * that createChapterIntent stores under KEY_TITLE; the book id likewise travels under "id".
     */
    private static final String KEY_BOOK_TITLE = "title";
    private static final String KEY_CHAPTER_TITLE = "cTitle";

    private ActionBar actionBar;
    private WebView webView;
    /**
     * htmlContent, mimeType and encoding hold the last page loaded from a string so onKeyDown can
     * load it again; they stay null for URL pages.
     */
    private String htmlContent;
    private String mimeType;
    private String encoding;

    private String url;
    /**
     * Holds the info id or the book id, never the chapter id, and names the item that every
     * favorite call works on.
     */
    private String contentId;

    private int fromType = FROM_INFO;

    /**
     * Created with this activity as its callback; onMessage handles the messages sent through it.
     */
    private WeakHandler loadHandler = new WeakHandler(this);
    /**
     * loadWaitCount counts checks since the current page started. collected mirrors the icon and
     * decides whether a tap adds or removes.
     */
    private int loadWaitCount = 0;
    private boolean collected = false;

    /**
     * For FROM_PRODUCT and FROM_DETAIL, which read the url extra. When the context is not an
     * Activity, such as the application or a service, FLAG_ACTIVITY_NEW_TASK is added because
     * Android needs a task to launch into.
     */
    public static Intent createIntent(Context context, String url, int from) {
        Intent intent = new Intent(context, BaseWebActivity.class);
        intent.putExtra(KEY_FROM, from);
        intent.putExtra(KEY_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Passes the article id, title and publish time, which loadInfoContent reads back to build the
     * page header.
     */
    public static Intent createInfoIntent(Context context, @NonNull InfoItem item) {
        Intent intent = new Intent(context, BaseWebActivity.class);
        intent.putExtra(KEY_FROM, FROM_INFO);
        intent.putExtra(KEY_ID, item.infoId);
        intent.putExtra(KEY_TITLE, item.title);
        intent.putExtra(KEY_TIME, item.publishTime);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Ids are stored as strings because loadBookChapter reads them with getStringExtra, which
     * would return null for an int extra.
     */
    public static Intent createChapterIntent(Context context, Book book, Chapter chapter) {
        Intent intent = new Intent(context, BaseWebActivity.class);
        intent.putExtra(KEY_FROM, FROM_BOOK);
        intent.putExtra(KEY_ID, String.valueOf(book.id));
        intent.putExtra(KEY_TITLE, book.bookName);
        intent.putExtra(KEY_CHAPTER_ID, String.valueOf(chapter.chapterId));
        intent.putExtra(KEY_CHAPTER_TITLE, chapter.chapterName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_baseweb);
    }

    @Override
    protected void initViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        webView = (WebView) findViewById(R.id.web_view);
        webView.setDownloadListener(new WebDownloadListener());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, and goes to the
        // network only when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // With a client set, links open inside this WebView, and page start and finish drive the
        // load checks.
        webView.setWebViewClient(new WebPageClient());
    }

    @Override
    protected void initData() {
        fromType = getIntent().getIntExtra(KEY_FROM, FROM_INFO);
        // The offline toast is only a warning; loading still goes ahead below.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            ToastUtil.showLongToastRes(this, R.string.net_request_fail);
        }

        switch (fromType) {
            case FROM_INFO:
                loadInfoContent();
                break;
            case FROM_BOOK:
                loadBookChapter();
                break;
            case FROM_PRODUCT:
                actionBar.setTitle(R.string.web_title_product_detail);
                url = getIntent().getStringExtra(KEY_URL);
                // The spinner shown here closes in onMessage, either on page finish or after the
                // check limit.
                showProgress(R.string.web_loading_fast);
                webView.loadUrl(url);
                break;
            case FROM_DETAIL:
                actionBar.setTitle(R.string.web_title_detail);
                url = getIntent().getStringExtra(KEY_URL);
                showProgress(R.string.web_loading_fast);
                webView.loadUrl(url);
                break;
            default:
                showProgress(R.string.web_loading_fast);
                webView.loadUrl(url);
                break;
        }
    }

    /**
     * Passes this activity along with the icon; onClick compares the tapped view with
     * actionBar.getRightAction() to react.
     */
    private void updateCollectIcon(boolean isCollected) {
        collected = isCollected;
        if (isCollected) {
            actionBar.setRightActionImage(R.drawable.action_collected, this);
        } else {
            actionBar.setRightActionImage(R.drawable.action_collect, this);
        }
    }

    /**
     * The icon first shows not-collected. Guests never query, so for them collected stays false
     * and tapping the icon brings the login prompt. Only book and info pages have a favorite state.
     */
    private void queryFavoriteState() {
        updateCollectIcon(false);
        if (!UserPrefs.getInstance().isGuest()) {
            if (fromType == FROM_BOOK) {
                // The callback replaces the initial false with the server's answer for contentId.
                FavoriteApi.checkBookCollected(contentId, new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        updateCollectIcon(result);
                    }
                });
            } else if (fromType == FROM_INFO) {
                FavoriteApi.checkInfoCollected(contentId, new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        updateCollectIcon(result);
                    }
                });
            }
        }
    }

    private void loadInfoContent() {
        Intent intent = getIntent();
        actionBar.setTitle(R.string.web_info_title);
        contentId = intent.getStringExtra(KEY_ID);
        String title = intent.getStringExtra(KEY_TITLE);
        String time = intent.getStringExtra(KEY_TIME);
        // formatDate returns an empty string for a missing or unreadable time, which leaves the
        // date line blank.
        final String formatTime = formatDate(time);
        // The header is the centred bold title, escaped with htmlEncode so any markup in it shows
        // as text, followed by the date and a rule.
        final String htmlTitle = "<h3 style=\"text-align:center;font-weight:bold;\">"
                + TextUtils.htmlEncode(String.valueOf(title)) + "</h3>\n" +
                "<h5 style=\"text-align: center;font-weight: normal;\">" + formatTime + "</h5>\n"
                + "<hr width=\"96%\" size=\"1\" color=\"#000\">";
        InfoApi.getContent(contentId, new ResultCallback<String>() {

            @Override
            public void onResult(String result) {
                if (!TextUtils.isEmpty(result) && webView != null) {
                    // Splitting on "<body>" puts the header just inside the body:
                    // "<html><body>text" gives two parts, rebuilt as "<html><body>" + header +
                    // "text". With no tag, several tags, or nothing after the tag, the header goes
                    // before the whole text. split drops trailing empty strings, so "<html><body>"
                    // gives one part.
                    String[] parts = result.split("<body>");
                    String html;
                    if (parts.length == 2) {
                        html = parts[0] + "<body>" + htmlTitle + parts[1];
                    } else {
                        html = htmlTitle + result;
                    }
                    // Kept for onKeyDown, which replays it when the back history runs out.
                    htmlContent = html;
                    mimeType = "text/html";
                    encoding = "utf-8";
                    // Loading the string still fires WebPageClient's start and finish, so the
                    // check chain runs for it too.
                    webView.loadDataWithBaseURL(null, htmlContent, mimeType, encoding, null);
                } else {
                    // Empty content leaves the page blank and only closes the spinner.
                    dismissProgress();
                }
            }

            @Override
            public void handleEvent(int action, int errorCode, String data) {
                super.handleEvent(action, errorCode, data);
                // The spinner shows when the request starts and closes on any other event,
                // whatever its outcome.
                if (action == EVENT_START) {
                    showProgress(R.string.web_loading_fast);
                } else {
                    dismissProgress();
                }
            }
        });
        // The favorite query runs alongside the content request, not after it.
        queryFavoriteState();
    }

    /**
     * Keeps only the day of a "yyyy-MM-dd HH:mm:ss" time and outputs it as "yyyy-MM-dd", passing
     * the parsed milliseconds to format as a Number. Null or empty input gives "", and so does
     * text without the time part, which fails to parse. parse reads from the start, so text after
     * the seconds is ignored.
     */
    public String formatDate(String time) {
        String ret;
        if (TextUtils.isEmpty(time)) {
            ret = "";
        } else {
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdFormat2 = new SimpleDateFormat("yyyy-MM-dd");
            try {
                ret = sdFormat2.format(sdFormat.parse(time).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                ret = "";
            }
        }

        return ret;
    }

    private void loadBookChapter() {
        Intent intent = getIntent();
        contentId = intent.getStringExtra(KEY_ID);
        String bookTitle = intent.getStringExtra(KEY_BOOK_TITLE);
        String chapterId = intent.getStringExtra(KEY_CHAPTER_ID);
        String chapterTitle = intent.getStringExtra(KEY_CHAPTER_TITLE);
        // The title joins the parts that exist. Book "A" and chapter "B" give "A - B", one alone
        // gives just that one, and neither gives the default book title string.
        String title = "";
        if (!TextUtils.isEmpty(bookTitle)) {
            title = bookTitle;
        }
        if (!TextUtils.isEmpty(chapterTitle)) {
            if (!TextUtils.isEmpty(title)) {
                title += " - ";
            }
            title += chapterTitle;
        }
        if (!TextUtils.isEmpty(title)) {
            actionBar.setTitle(title);
        } else {
            actionBar.setTitle(R.string.web_book_title);
        }
        // The chapter HTML is shown as received, with no header added.
        BookApi.getChapterContent(chapterId, new ResultCallback<String>() {

            @Override
            public void onResult(String result) {
                if (!TextUtils.isEmpty(result) && webView != null) {
                    htmlContent = result;
                    mimeType = "text/html";
                    encoding = "utf-8";
                    webView.loadDataWithBaseURL(null, htmlContent, mimeType, encoding, null);
                } else {
                    dismissProgress();
                }
            }

            @Override
            public void handleEvent(int action, int errorCode, String data) {
                super.handleEvent(action, errorCode, data);
                if (action == EVENT_START) {
                    showProgress(R.string.web_loading_fast);
                } else {
                    dismissProgress();
                }
            }
        });
        // contentId here is the book id, so favoriting a chapter page favorites its book.
        queryFavoriteState();
    }

    @Override
    protected void initToolbar() {
        actionBar.setBackActionLayout(this);
    }

    /**
     * Only book and info pages reach the server; other from types do nothing. On success the icon
     * turns collected, an analytics event is logged and a toast confirms. On failure the icon
     * shows not-collected.
     */
    public void addFavorite() {
        if (fromType == FROM_BOOK) {
            FavoriteApi.addBookCollect(contentId, new ResultCallback<Boolean>() {

                @Override
                public void onResult(Boolean result) {
                    updateCollectIcon(result);
                    if (result) {
                        MobclickAgent.onEvent(getActivity(), "book_fav");
                        ToastUtil.showToastRes(getApplicationContext(), R.string.fav_book_success);
                    } else {
                        ToastUtil.showToastRes(getApplicationContext(), R.string.fav_book_failure);
                    }
                }
            });
        } else if (fromType == FROM_INFO) {
            FavoriteApi.addInfoCollect(contentId, new ResultCallback<Boolean>() {

                @Override
                public void onResult(Boolean result) {
                    updateCollectIcon(result);
                    if (result) {
                        MobclickAgent.onEvent(getActivity(), "info_fav");
                        ToastUtil.showToastRes(getApplicationContext(), R.string.fav_info_success);
                    } else {
                        ToastUtil.showToastRes(getApplicationContext(), R.string.fav_info_failure);
                    }
                }
            });
        }
    }

    public void removeFavorite() {
        if (fromType == FROM_BOOK) {
            FavoriteApi.removeBookCollect(contentId, new ResultCallback<Boolean>() {

                @Override
                public void onResult(Boolean result) {
                    // result is true when the removal worked, so the icon flips to not-collected;
                    // on failure it stays collected.
                    updateCollectIcon(!result);
                    if (result) {
                        ToastUtil.showToastRes(getApplicationContext(), R.string.fav_del_success);
                    } else {
                        ToastUtil.showToastRes(getApplicationContext(), R.string.fav_del_failure);
                    }
                }
            });
        } else if (fromType == FROM_INFO) {
            FavoriteApi.removeInfoCollect(contentId, new ResultCallback<Boolean>() {

                @Override
                public void onResult(Boolean result) {
                    updateCollectIcon(!result);
                    if (result) {
                        ToastUtil.showToastRes(getApplicationContext(), R.string.fav_del_success);
                    } else {
                        ToastUtil.showToastRes(getApplicationContext(), R.string.fav_del_failure);
                    }
                }
            });

        }
    }

    @Override
    public void onClick(View v) {
        // Back closes the page; the right icon either prompts a guest or toggles the favorite.
        if (v == actionBar.getBackActionLayout()) {
            finish();
        } else if (v == actionBar.getRightAction()) {
            if (UserPrefs.getInstance().isGuest()) {
                LinearLayout ll = new LinearLayout(this);
                final TextView tv = new TextView(this);
                tv.setText(R.string.fav_info_un_login);
                tv.setTextColor(getResources().getColor(R.color.black));
                tv.setTextSize(15);
                tv.setPadding(0, 0, 0, 10);
                LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.addView(tv, pm);
                ll.setGravity(Gravity.CENTER);
                // The ok text sits on the negative button, which opens GuideActivity. The cancel
                // text sits on the positive button and only closes the dialog.
                new CommonDialog.Builder(this).setTitle("提示").setContentView(ll)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(BaseWebActivity.this, GuideActivity.class));
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                // collected, as set by the last updateCollectIcon, decides between removing and
                // adding.
                if (collected) {
                    removeFavorite();
                } else {
                    addFavorite();
                }
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case MSG_PAGE_STARTED:
                // A new page start resets the count, so a redirect or a back navigation gets its
                // own full timeout.
                loadWaitCount = 0;
                // One chain of checks per page load, and none once the page has finished.
                loadHandler.removeMessages(MSG_LOAD_CHECK);
                loadHandler.sendEmptyMessageDelayed(MSG_LOAD_CHECK, 1000);
                break;
            case MSG_PAGE_FINISHED:
                loadWaitCount = 0;
                // Removing the pending check ends the chain; otherwise the counting would go on
                // after the page loaded.
                loadHandler.removeMessages(MSG_LOAD_CHECK);
                dismissProgress();
                break;
            case MSG_LOAD_CHECK:
                // Checks come once a second, so with a limit of 20 the 21st check, about 21
                // seconds after page start, closes the spinner and shows the failure toast. It
                // sends no further check, which ends the chain.
                if (++loadWaitCount > LOADING_TIMEOUT_SECONDS) {
                    dismissProgress();
                    loadWaitCount = 0;
                    ToastUtil.showToastRes(getApplicationContext(), R.string.web_loading_fail);
                } else if (!isFinishing()) {
                    // The chain stops on its own once the activity is finishing.
                    loadHandler.sendEmptyMessageDelayed(MSG_LOAD_CHECK, 1000);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Held-key repeats skip this branch and go to super.onKeyDown, so holding back steps
        // through the history only once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack() && event.getRepeatCount() == 0) {
            webView.goBack();
            boolean hasGoBack = webView.canGoBack();
            // A first page loaded from a string is reloaded from the stored HTML when history is
            // exhausted; a first page loaded from a URL is already back through goBack.
            if (!hasGoBack && htmlContent != null) {
                webView.loadDataWithBaseURL(null, htmlContent, mimeType, encoding, null);
            }
            // Returning true consumes the key, so the activity stays open.
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Posts messages instead of acting directly, so the spinner and the check counter change only
     * inside onMessage.
     */
    class WebPageClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadHandler.sendEmptyMessage(MSG_PAGE_STARTED);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadHandler.sendEmptyMessage(MSG_PAGE_FINISHED);
        }
    }

    private class WebDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // The download URL is handed to whatever app handles ACTION_VIEW for it; this activity
            // saves nothing itself.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
}
