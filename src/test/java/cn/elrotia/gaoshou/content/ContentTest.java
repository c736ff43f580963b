package cn.elrotia.gaoshou.content;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrotia.gaoshou.AppTest;
import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.session.CollegeCache;
import cn.elrotia.gaoshou.session.SubjectCache;

import java.time.Duration;
import java.util.concurrent.Callable;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the content tests share: reaching MainActivity as a guest or a user, tabs, lists and toasts. */
public abstract class ContentTest extends AppTest {

    /** "Look around" on GuideActivity. */
    static MainActivity guest() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.tvLookAround).performClick();
        return next(guide, MainActivity.class);
    }

    /** What SplashActivity preloads at launch and the pickers read: regions and subjects. */
    static void preload() {
        CollegeCache.getInstance().getRegions();
        SubjectCache.getInstance().refreshGraduateSubjectsIfStale();
        settle(() -> !CollegeCache.getInstance().getRegions().isEmpty()
                && !SubjectCache.getInstance().getGraduateSubjects().isEmpty());
    }

    /** The content of the popup window shown last. */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the tab button and returns the fragment it shows. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(final MainActivity main, int button, final int index) {
        main.findViewById(button).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("tab" + index).isVisible());
        return (T) main.getSupportFragmentManager().findFragmentByTag("tab" + index);
    }

    /**
     * waitUntil for screens with a pull-to-refresh frame: its scroll re-posts itself at the same
     * instant until the clock moves, so here the clock moves on by 5 ms at every step.
     */
    static void settle(Callable<Boolean> condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 40000; i++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception ignored) {
                // not there yet
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        fail("condition not met in time");
    }

    /** `step` runs with the network down (the proxy points at a closed port) until `done` holds. */
    static void offline(Runnable step, Callable<Boolean> done) {
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            step.run();
            settle(done);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** Runs the main looper until nothing is due: answers already in are handled. */
    static void drain() {
        settle(() -> shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** A fling to the end of the list: the scroll starts, the last row comes into view, the scroll settles. */
    static void scrollToEnd(final AbsListView list) {
        ReflectionHelpers.callInstanceMethod(list, "reportScrollStateChange",
                ReflectionHelpers.ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_FLING));
        list.setSelection(list.getCount() - 1);
        settle(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        ReflectionHelpers.callInstanceMethod(list, "reportScrollStateChange",
                ReflectionHelpers.ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
    }

    /** The list is scrolled back to its top and the frame is at rest; a finger drags it down and lets go. */
    static void pullDown(final View frame, final AbsListView list) {
        list.setSelection(0);
        settle(() -> list.getChildAt(0).getTop() == 0
                && list.getTop() == 0 && !((PtrFrameLayout) frame).isRefreshing());
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 20) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    /** Taps the row at `position` of the list. */
    static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
