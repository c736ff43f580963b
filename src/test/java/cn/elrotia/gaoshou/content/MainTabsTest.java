/*
 * Two tests check MainActivity's tabs. A guest starts on Home with the overlay and its text shown,
 * and finds it again on Ask and Mine. Info and Book open for the guest, with each shown tab hiding
 * the one before. A logged-in user sees no overlay on Home or Mine.
 */
package cn.elrotia.gaoshou.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.modules.book.BookFragment;
import cn.elrotia.gaoshou.modules.info.InfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: MainActivity's tabs, and the guest overlay on Home, Ask and Mine. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends ContentTest {

    @Test
    public void guestSeesTheOverlayOnHomeAskAndMineButBrowsesInfoAndBook() {
        MainActivity main = guest();
        // Home is tab0 and is shown at start without any tap.
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab0");
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.un_allow_page).getVisibility());
        assertEquals("随便看看只可浏览【资讯】和【书库】栏目", text(home.getView(), R.id.un_allow_text));

        Fragment ask = tab(main, R.id.rb_ask, 1);
        assertEquals(View.VISIBLE, ask.getView().findViewById(R.id.un_allow_page).getVisibility());
        // Showing a tab hides the one shown before it.
        assertTrue(home.isHidden());
        Fragment mine = tab(main, R.id.rb_mine, 4);
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.un_allow_page).getVisibility());

        InfoFragment info = tab(main, R.id.rb_info, 2);
        assertEquals(2, main.getCurrentTab());
        assertTrue(mine.isHidden());
        BookFragment book = tab(main, R.id.rb_book, 3);
        assertEquals(3, main.getCurrentTab());
        assertTrue(info.isHidden());
        // Only the current tab stays visible, so Book is the one not hidden.
        assertFalse(book.isHidden());
    }

    @Test
    public void userSeesNoOverlay() {
        MainActivity main = login("student2");
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab0");
        // For a logged-in user the overlay is gone rather than merely invisible.
        assertEquals(View.GONE, home.getView().findViewById(R.id.un_allow_page).getVisibility());
        Fragment mine = tab(main, R.id.rb_mine, 4);
        assertEquals(View.GONE, mine.getView().findViewById(R.id.un_allow_page).getVisibility());
    }
}
