/*
 * Logged in as student1, the test exercises the home page. It waits for a three-banner carousel
 * and pages through it until a banner whose link type is "app" is on screen. Tapping that banner
 * must open SearchActivity. Next it taps the first hot counselor and checks that the intent
 * carries that teacher's id, then taps the first hot info item and waits for its title in the web
 * view. Last come the two "more" links.
 */
package cn.elrotia.gaoshou.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.model.Banner;
import cn.elrotia.gaoshou.model.Teacher;
import cn.elrotia.gaoshou.modules.chat.CounselorInfoActivity;
import cn.elrotia.gaoshou.modules.info.InfoItem;
import cn.elrotia.gaoshou.modules.search.SearchActivity;

import com.meetme.android.horizontallistview.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: the home page of a logged-in student. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ContentTest {

    @Test
    public void carouselHotListsAndMoreLinksOpenTheirScreens() {
        final MainActivity main = login("student1");
        View home = main.findViewById(R.id.home_carousel);
        final ViewPager pager = (ViewPager) main.findViewById(R.id.home_carousel_pager);
        // waitUntil comes from the parent test class. Here it holds until the pager has an adapter
        // with exactly three banners.
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, home.getVisibility());
        // Each pass moves the pager on one page, wrapping with modulo 3, so from page 2 it goes to
        // 0. It then scans only the page views the pager currently holds.
        waitUntil(() -> {
            pager.setCurrentItem((pager.getCurrentItem() + 1) % 3);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View image = pager.getChildAt(i);
                // Each page view carries its Banner as its tag.
                if ("app".equals(((Banner) image.getTag()).linkType)) {
                    // performClick returns true when a click listener handled the tap, which ends
                    // the wait.
                    return image.performClick();
                }
            }
            // No app banner among the present pages, so the next pass pages on.
            return false;
        });
        next(main, SearchActivity.class);

        final HorizontalListView counselors = (HorizontalListView) main.findViewById(R.id.lvHotGS);
        waitUntil(() -> counselors.getAdapter().getCount() > 0);
        Teacher hottest = (Teacher) counselors.getAdapter().getItem(0);
        counselors.performItemClick(counselors.getAdapter().getView(0, null, counselors), 0, 0);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(CounselorInfoActivity.class.getName(), page.getComponent().getClassName());
        // A positive id keeps the next equality from passing on the extra's default of 0.
        assertTrue(hottest.gsUserId > 0);
        assertEquals(hottest.gsUserId, page.getIntExtra("userId", 0));

        final ListView infos = (ListView) main.findViewById(R.id.lvHotInfo);
        waitUntil(() -> infos.getAdapter().getCount() > 0);
        InfoItem info = (InfoItem) infos.getAdapter().getItem(0);
        infos.performItemClick(infos.getAdapter().getView(0, null, infos), 0, 0);
        BaseWebActivity article = next(main, BaseWebActivity.class);
        // Here the title only has to appear somewhere in the loaded HTML.
        waitUntil(() -> shadowOf((android.webkit.WebView) article.findViewById(R.id.web_view))
                .getLastLoadDataWithBaseURL().data.contains(info.title));

        main.findViewById(R.id.gsMore).performClick();
        next(main, SearchActivity.class);
        main.findViewById(R.id.infoMore).performClick();
        // The info "more" link switches MainActivity to tab 2 instead of starting a new screen.
        waitUntil(() -> main.getCurrentTab() == 2);
    }
}
