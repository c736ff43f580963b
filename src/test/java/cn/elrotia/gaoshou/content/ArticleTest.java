/*
 * Robolectric tests drive the article screen (BaseWebActivity) through real taps, and most steps
 * wait on asynchronous answers with settle. openArticle goes from the Info tab to its search
 * screen and on to the first result. It returns once the web view has been handed HTML holding
 * that result's title. The favourite tests then tap the action bar's right button and wait for
 * toasts. The timeout test instead builds the activity from an intent and calls its WebViewClient
 * by hand, moving the main looper's clock to reach the load-failure toast and then back
 * navigation.
 */
package cn.elrotia.gaoshou.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.modules.info.InfoFragment;
import cn.elrotia.gaoshou.modules.info.InfoItem;
import cn.elrotia.gaoshou.modules.info.SearchInfoActivity;
import cn.elrotia.gaoshou.modules.login.GuideActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J11: BaseWebActivity in info mode, reached through the info search; a banner's web page loading. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends ContentTest {

    /** Info tab -> search "复试" -> the first article, loaded. */
    private static BaseWebActivity openArticle(MainActivity main) {
        // tab clicks the radio button and returns the fragment tagged "tab2" once it is visible.
        InfoFragment info = tab(main, R.id.rb_info, 2);
        info.getView().findViewById(R.id.action_bar_right_action).performClick();
        SearchInfoActivity search = next(main, SearchInfoActivity.class);
        ((EditText) search.findViewById(R.id.et_info)).setText("复试");
        search.findViewById(R.id.btn_info_search).performClick();
        final ListView list = (ListView) search.findViewById(R.id.lv);
        // Results come back asynchronously, so the row is read only after the list holds at least
        // one entry.
        settle(() -> list.getCount() > 0);
        // The title is taken before the click so that the later wait can recognise this article's
        // HTML.
        final String title = ((InfoItem) list.getItemAtPosition(0)).title;
        clickRow(list, 0);
        BaseWebActivity article = next(search, BaseWebActivity.class);
        final WebView web = (WebView) article.findViewById(R.id.web_view);
        // The wait keeps going while no data has been loaded yet, because settle swallows the
        // resulting exception. Requiring the closing h3 tag matches the title where it ends a
        // heading.
        settle(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains(title + "</h3>"));
        return article;
    }

    @Test
    public void userFavouritesAndUnfavouritesTheArticle() {
        // The same button both adds and removes, so the order matters. If the article were already
        // a favourite, the first wait would never see the success toast and settle would fail
        // after its 40000 steps.
        BaseWebActivity article = openArticle(login("student3"));
        article.findViewById(R.id.action_bar_right_action).performClick();
        settle(() -> app().getString(R.string.fav_info_success).equals(lastToast()));
        article.findViewById(R.id.action_bar_right_action).performClick();
        settle(() -> app().getString(R.string.fav_del_success).equals(lastToast()));
    }

    @Test
    public void guestIsAskedToLogIn() {
        // A guest gets a dialog from the favourite button instead of a request.
        BaseWebActivity article = openArticle(guest());
        article.findViewById(R.id.action_bar_right_action).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The negative button of that dialog leads to GuideActivity.
        prompt.findViewById(R.id.negativeButton).performClick();
        next(article, GuideActivity.class);
    }

    @Test
    public void aWebPageTimesOutAndComesBackOnBack() {
        String url = "http://server.example/pages/guide.html", link = "http://server.example/pages/course.html";
        // setup takes the activity through create, start and resume, so the web view and its
        // client exist before they are looked up.
        BaseWebActivity page = Robolectric.buildActivity(BaseWebActivity.class,
                BaseWebActivity.createIntent(app(), url, BaseWebActivity.FROM_DETAIL)).setup().get();
        WebView web = (WebView) page.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        client.onPageStarted(web, url, null);
        client.onPageStarted(web, url, null); // started again: still 20 s to wait
        // After 15 s no toast may show yet. Another 10 s brings the total to 25 s, which is past
        // the 20 s limit, so by then the failure toast must have appeared.
        looper.idleFor(Duration.ofSeconds(15));
        assertNull(lastToast());
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(app().getString(R.string.web_loading_fail), lastToast());

        // Clearing the recorded toasts lets the next assertion tell a new toast apart from the
        // earlier one.
        ShadowToast.reset();
        client.onPageStarted(web, link, null);
        // Finishing the page must cancel its timer: a full 30 s then passes with no toast.
        client.onPageFinished(web, link);
        looper.idleFor(Duration.ofSeconds(30));
        assertNull(lastToast());
        // Two history entries give back something to return to.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(link);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL()); // the first page, not a blank one
    }
}
