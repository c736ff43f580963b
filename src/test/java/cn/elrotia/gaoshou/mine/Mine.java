package cn.elrotia.gaoshou.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import cn.elrotia.gaoshou.AppTest;
import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.modules.login.LoginActivity;
import cn.elrotia.gaoshou.modules.login.LoginApi;
import cn.elrotia.gaoshou.modules.login.SplashActivity;
import cn.elrotia.gaoshou.modules.mine.MineFragment;
import cn.elrotia.gaoshou.modules.mine.SettingsActivity;
import cn.elrotia.gaoshou.widget.RightArrowItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the mine tests share: logging in from the app's start, the Mine tab and Settings, a new
 * student, the edit dialogs and pickers, the avatar flow, toasts.
 */
abstract class Mine extends AppTest {

    /** Starts the app from the launcher and goes on to the login screen, as a logged-out user would. */
    static LoginActivity loginScreen() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final ViewPager pager = (ViewPager) splash.findViewById(R.id.pager);
        waitUntil(() -> pager.getVisibility() == View.VISIBLE || shadowOf(splash).peekNextStartedActivity() != null);
        if (pager.getVisibility() == View.VISIBLE) {
            pager.setCurrentItem(2);
            splash.findViewById(R.id.open).performClick();
        }
        GuideActivity guide = next(splash, GuideActivity.class);
        guide.findViewById(R.id.btnLogin).performClick();
        return next(guide, LoginActivity.class);
    }

    /** Logs the user in as a person would, from the app's start; returns the screen it opens next. */
    static <T extends Activity> T login(String username, Class<T> next) {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText("123456");
        login.findViewById(R.id.btnLogin).performClick();
        return next(login, next);
    }

    /** Logs in and opens the Mine tab of the main screen. */
    static MineFragment mineTab(String username) {
        MainActivity main = login(username, MainActivity.class);
        main.findViewById(R.id.rb_mine).performClick();
        idle();
        return (MineFragment) main.getSupportFragmentManager().findFragmentByTag("tab4");
    }

    /** Logs in and opens Settings from the Mine tab's action bar. */
    static SettingsActivity settings(String username) {
        MineFragment mine = mineTab(username);
        mine.getView().findViewById(R.id.action_bar_right_action).performClick();
        return next(mine.getActivity(), SettingsActivity.class);
    }

    /** Registers a new student (password 123456) in region 1, college 10005; returns the username. */
    static String newStudent() {
        long n = System.nanoTime() % 100000000L;
        String username = "mine" + n;
        final boolean[] done = new boolean[1];
        LoginApi.register(username, "123456", String.format("139%08d", n), "3", "1", "10005", null,
                new ResultCallback<String>() {
                    @Override
                    public void onResult(String result) {
                        done[0] = true;
                    }
                });
        waitUntil(() -> done[0]);
        return username;
    }

    /** Types the text into the edit dialog that the item opens, and confirms. */
    static void edit(Activity screen, int item, String text) {
        screen.findViewById(item).performClick();
        Dialog dialog = latestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.content)).getChildAt(0)).setText(text);
        dialog.findViewById(R.id.positiveButton).performClick();
    }

    /** Picks the row of the option list that the item opens. */
    static void pick(Activity screen, int item, int row) {
        screen.findViewById(item).performClick();
        ListView list = (ListView) latestDialog().findViewById(R.id.lv_dialog_complete_info);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Picks a row in each level of the filter popup showing now, then submits. */
    static void pickInPopup(int... rows) {
        View popup = shadowOf((Application) app()).getLatestPopupWindow().getContentView();
        int[] levels = {R.id.lv1, R.id.lv2, R.id.lv3};
        for (int i = 0; i < rows.length; i++) {
            final ListView list = (ListView) popup.findViewById(levels[i]);
            final int row = rows[i];
            waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        popup.findViewById(R.id.tvSubmit).performClick();
    }

    /**
     * Chooses a new avatar on the screen: the item opens the camera/gallery menu, the choice sends
     * the camera or gallery intent; stands in for those apps and the crop app that follows, as
     * Android would: the image is written where the intent asks (or a picked one is handed back).
     */
    static void chooseAvatar(Activity screen, int item, int choice) throws Exception {
        chooseAvatar(screen, item, choice, true);
    }

    /** As above; when not `done` the user backs out: the gallery pick, or the crop after a shot, is cancelled. */
    static void chooseAvatar(Activity screen, int item, int choice, boolean done) throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        screen.findViewById(item).performClick();
        latestDialog().findViewById(choice).performClick();
        Intent source = nextIntent(screen);
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(source.getAction())) {
            writeImage(source);
            shadowOf(screen).receiveResult(source, Activity.RESULT_OK, null);
        } else if (!done) {
            shadowOf(screen).receiveResult(source, Activity.RESULT_CANCELED, null);
            return;
        } else {
            assertEquals(Intent.ACTION_PICK, source.getAction());
            assertEquals("image/*", source.getType());
            File picked = new File(screen.getCacheDir(), "picked.png");
            Files.copy(new File("stubs/data/placeholder.png").toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
            shadowOf(screen).receiveResult(source, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        Intent crop = nextIntent(screen);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(480, crop.getIntExtra("outputX", 0));
        if (done) {
            writeImage(crop);
        }
        shadowOf(screen).receiveResult(crop, done ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Builds the screen that `from` starts next, keeping its controller so that the system can recreate it. */
    static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        Intent started = nextIntent(from);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    /**
     * The item's menu opens the camera, and the system recreates the screen while the camera is in
     * front, as Android may; the shot comes back to the new screen, which asks to crop that shot.
     */
    static void shotAfterRecreate(ActivityController<? extends Activity> controller, int item) throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        controller.get().findViewById(item).performClick();
        latestDialog().findViewById(R.id.camera).performClick();
        Intent camera = nextIntent(controller.get());
        writeImage(camera);
        controller.recreate();
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = nextIntent(controller.get());
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
    }

    /**
     * Android hands the file:// output of a camera intent (of an app targeting below 30) to the
     * media provider, which is not in the host: this one answers with the file's own uri.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Writes an image to the file the intent names as its output. */
    private static void writeImage(Intent intent) throws Exception {
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(output.getPath());
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/placeholder.png").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static String value(Activity screen, int item) {
        return ((RightArrowItem) screen.findViewById(item)).getValue().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForToast(final String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void waitForText(final TextView view, final String text) {
        waitUntil(() -> text.equals(view.getText().toString()));
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static Intent nextIntent(Activity from) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }
}
