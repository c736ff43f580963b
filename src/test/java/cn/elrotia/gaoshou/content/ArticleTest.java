package cn.elrotia.gaoshou.content;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.modules.info.InfoFragment;
import cn.elrotia.gaoshou.modules.info.InfoItem;
import cn.elrotia.gaoshou.modules.info.SearchInfoActivity;
import cn.elrotia.gaoshou.modules.login.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J11: BaseWebActivity in info mode, reached through the info search. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends ContentTest {

    /** Info tab -> search "复试" -> the first article, loaded. */
    private static BaseWebActivity openArticle(MainActivity main) {
        InfoFragment info = tab(main, R.id.rb_info, 2);
        info.getView().findViewById(R.id.action_bar_right_action).performClick();
        SearchInfoActivity search = next(main, SearchInfoActivity.class);
        ((EditText) search.findViewById(R.id.et_info)).setText("复试");
        search.findViewById(R.id.btn_info_search).performClick();
        final ListView list = (ListView) search.findViewById(R.id.lv);
        settle(() -> list.getCount() > 0);
        final String title = ((InfoItem) list.getItemAtPosition(0)).title;
        clickRow(list, 0);
        BaseWebActivity article = next(search, BaseWebActivity.class);
        final WebView web = (WebView) article.findViewById(R.id.web_view);
        settle(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains(title + "</h3>"));
        return article;
    }

    @Test
    public void userFavouritesAndUnfavouritesTheArticle() {
        BaseWebActivity article = openArticle(login("student3"));
        article.findViewById(R.id.action_bar_right_action).performClick();
        settle(() -> app().getString(R.string.fav_info_success).equals(lastToast()));
        article.findViewById(R.id.action_bar_right_action).performClick();
        settle(() -> app().getString(R.string.fav_del_success).equals(lastToast()));
    }

    @Test
    public void guestIsAskedToLogIn() {
        BaseWebActivity article = openArticle(guest());
        article.findViewById(R.id.action_bar_right_action).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.negativeButton).performClick();
        next(article, GuideActivity.class);
    }
}
