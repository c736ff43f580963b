/*
 * Checks the first launch: the splash screen shows its guide pager, and turning to the last page
 * and tapping its open button starts GuideActivity.
 */
package cn.elrotia.gaoshou;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;

import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.modules.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void firstLaunchShowsTheGuidePagesThenGuideActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final ViewPager pager = (ViewPager) splash.findViewById(R.id.pager);
        // The pager may not be visible right after setup, so the test runs the looper until the
        // splash shows it rather than asserting at once.
        waitUntil(() -> pager.getVisibility() == View.VISIBLE);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the three pages counted above, and the open button is clicked
        // only once it is reached.
        pager.setCurrentItem(2);
        splash.findViewById(R.id.open).performClick();
        next(splash, GuideActivity.class);
    }
}
