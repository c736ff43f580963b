package cn.elrotia.gaoshou;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.modules.book.BookFragment;
import cn.elrotia.gaoshou.modules.chat.ConversationFragment;
import cn.elrotia.gaoshou.modules.info.InfoFragment;
import cn.elrotia.gaoshou.modules.login.HomeFragment;
import cn.elrotia.gaoshou.modules.mine.MineFragment;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

/**
 * Main screen: the tabs Home, Ask, Info (index 2), Book (index 3) and Mine. A tab's fragment is
 * added the first time it is chosen and then hidden and shown, so each keeps its state.
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
        EMEventListener {
    private static final int[] TAB_BUTTONS = {R.id.rb_home, R.id.rb_ask, R.id.rb_info, R.id.rb_book, R.id.rb_mine};
    private static final int TAB_ASK = 1;
    private static final String TAB_TAG = "tab";

    /**
     * The chat account's state: logged in elsewhere (the conversation tab then skips its refresh), or
     * removed. The chat SDK here reports neither, so both stay false.
     */
    public boolean conflictFlag;
    private boolean accountRemoved;
    private int currentTab = -1;
    private RadioGroup tabGroup;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initViews() {
        tabGroup = (RadioGroup) findViewById(R.id.rg_main);
    }

    @Override
    protected void initData() {
        showTab(0);
        // New messages refresh the conversation list, whichever tab is showing.
        EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[]{
                EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage});
    }

    @Override
    protected void initToolbar() {
        tabGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            if (TAB_BUTTONS[i] == checkedId) {
                showTab(i);
            }
        }
    }

    private void showTab(int index) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment tab = manager.findFragmentByTag(TAB_TAG + index);
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment != tab) {
                transaction.hide(fragment);
            }
        }
        if (tab == null) {
            transaction.add(R.id.main_content, createTab(index), TAB_TAG + index);
        } else {
            transaction.show(tab);
        }
        transaction.commit();
        currentTab = index;
    }

    private Fragment createTab(int index) {
        switch (index) {
            case 1:
                return new ConversationFragment();
            case 2:
                return new InfoFragment();
            case 3:
                return new BookFragment();
            case 4:
                return new MineFragment();
            default:
                return new HomeFragment();
        }
    }

    /** Index of the tab showing: 0 Home, 1 Ask, 2 Info, 3 Book, 4 Mine. */
    public int getCurrentTab() {
        return currentTab;
    }

    /** Whether the chat account has been removed. */
    public boolean isAccountRemoved() {
        return accountRemoved;
    }

    /** Chat events arrive on the main looper. */
    @Override
    public void onEvent(EMNotifierEvent event) {
        ConversationFragment conversations = (ConversationFragment)
                getSupportFragmentManager().findFragmentByTag(TAB_TAG + TAB_ASK);
        if (conversations == null) {
            return;
        }
        if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage) {
            conversations.onMessageReceived((EMMessage) event.getData());
        }
        conversations.refresh();
    }

    @Override
    protected void onDestroy() {
        EMChatManager.getInstance().unregisterEventListener(this);
        super.onDestroy();
    }
}
