/*
 * Shows the chat conversation list, or a blocking overlay for guests and for users whose region
 * code is invalid. onActivityCreated picks one of the two, wires the ask and search buttons by
 * role, and binds a ConversationAdapter to conversationList. refresh() rebuilds that same list in
 * place through loadConversations, which puts the bound assistant conversation first and the rest
 * newest first. Refreshes run when the fragment becomes visible and on resume. Both are skipped
 * while it is hidden, and onResume also skips while the hosting MainActivity has conflictFlag set.
 * Tapping a row opens ChatActivity, and a long press offers deletion from both the list and the
 * chat SDK.
 */
package cn.elrotia.gaoshou.modules.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseFragment;
import cn.elrotia.gaoshou.modules.chat.adapter.ConversationAdapter;
import cn.elrotia.gaoshou.modules.chat.utils.ConversationManager;
import cn.elrotia.gaoshou.modules.login.GuideActivity;
import cn.elrotia.gaoshou.modules.search.SearchActivity;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.CommonDialog;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class ConversationFragment extends BaseFragment implements View.OnClickListener {
    private ActionBar actionBar;
    private ConversationAdapter adapter;
    /**
     * Last value passed to onHiddenChanged; it starts false, so the first onResume refreshes.
     */
    private boolean hidden;
    /**
     * Shared by reference with the adapter, so refresh() clears and refills it instead of
     * replacing it; a new list object would leave the adapter showing the old one.
     */
    private List<EMConversation> conversationList = new ArrayList<EMConversation>();
    private LinearLayout askButton;
    private LinearLayout searchButton;
    private LinearLayout unAllowPage;
    private TextView unAllowText;
    /**
     * Built on first use in showLoginDialog and reused afterwards.
     */
    private CommonDialog loginDialog;
    private UserPrefs userPrefs = UserPrefs.getInstance();
    private int role;
    /**
     * Starts true and is only updated in onActivityCreated, so refresh() and onMessageReceived()
     * do nothing until setup has read the guest state, and nothing at all when setup was skipped.
     */
    private boolean guest = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_conversation_frg, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup is skipped when getView() is null or when the saved state carries the "conflict" flag
        // written in onSaveInstanceState. In that case adapter stays null, which refresh() and
        // onMessageReceived() check for.
        if (getView() == null || (savedInstanceState != null && savedInstanceState.getBoolean("conflict", false))) {
            return;
        }
        actionBar = (ActionBar) getView().findViewById(R.id.action_bar);
        actionBar.setTitle(R.string.page_title_ask);
        askButton = (LinearLayout) getView().findViewById(R.id.chat_con_ask_btn);
        searchButton = (LinearLayout) getView().findViewById(R.id.chat_con_search_btn);

        unAllowPage = (LinearLayout) getView().findViewById(R.id.un_allow_page);
        unAllowText = (TextView) getView().findViewById(R.id.un_allow_text);

        guest = userPrefs.isGuest();
        // Guests get the overlay with the guest message; a non-guest with an invalid region code
        // gets the overlay with the layout's own text and no conversation list.
        if (guest || !userPrefs.isRegionCodeValid()) {
            unAllowPage.setVisibility(View.VISIBLE);

            if (guest) {
                unAllowText.setText("随便看看只可浏览【资讯】和【书库】栏目");
            }

            // Returning true consumes every touch on the overlay; only guests get the login
            // dialog, and others just see the blocked page.
            unAllowPage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (userPrefs.isGuest()) {
                        showLoginDialog();
                    }
                    return true;
                }
            });
        } else {
            unAllowPage.setVisibility(View.GONE);

            // load information
            role = UserPrefs.getInstance().getRole();
            // Roles 2 and 3 both hide search and relabel the ask button; any other value gets the
            // student setup with both buttons active.
            if (2 == role) {
                initAssistantView();
            } else if (3 == role) {
                initCounselorView();
            } else {
                initStudentView();
            }

            ListView listView = (ListView) getView().findViewById(R.id.list);
            // The adapter renders conversationList directly, so row positions are indexes into
            // that list.
            adapter = new ConversationAdapter(getActivity(), conversationList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    EMConversation con = adapter.getConversation(position);
                    Intent intent;
                    if (con.isGroup()) {
                        intent = ChatActivity.createGroupChatIntent(getActivity(), con.getUserName());//group
                    } else {
                        intent = ChatActivity.createChatIntent(getActivity(), con.getUserName());// single
                    }
                    startActivity(intent);
                }
            });

            // Deletion is offered per row; the anonymous listener captures position for the delete
            // button below.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    EMConversation con = (EMConversation) parent.getItemAtPosition(position);

                    // Returning false leaves the long press unhandled, so only assistants can
                    // delete a conversation that ConversationManager reports as bound.
                    if (!userPrefs.isAssistant() && ConversationManager.getInstance().isBoundConversation(con)) {
                        return false;
                    }

                    final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
                    // show() runs before setContentView so the AlertDialog has already installed
                    // its own content, which the custom delete layout then replaces.
                    dlg.show();
                    Window window = dlg.getWindow();
                    window.setContentView(R.layout.menu_dialog_delete);
                    TextView delete = (TextView) window.findViewById(R.id.delete);
                    delete.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Removes from the shared list and then deletes the SDK conversation
                            // by user name, so the next loadConversations does not list it again.
                            EMConversation rmCon = conversationList.remove(position);
                            EMChatManager.getInstance().deleteConversation(rmCon.getUserName());
                            adapter.notifyDataSetChanged();
                            MobclickAgent.onEvent(getActivity(), "conversation_delete");
                            dlg.cancel();
                        }
                    });
                    return true;
                }
            });
        }
    }

    private void initCounselorView() {
        searchButton.setVisibility(View.GONE);
        askButton.setOnClickListener(this);
        ((TextView) getView().findViewById(R.id.chat_con_ask_txt)).setText(R.string.chat_con_contact);
    }
    private void initAssistantView() {
        searchButton.setVisibility(View.GONE);
        askButton.setOnClickListener(this);
        ((TextView) getView().findViewById(R.id.chat_con_ask_txt)).setText(R.string.chat_con_contact);
    }
    private void initStudentView() {
        askButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    /**
     * For a non-guest, rebuilds the list from the SDK even before the adapter exists; the redraw
     * only happens once onActivityCreated has created the adapter.
     */
    public void refresh() {
        if (!guest) {
            conversationList.clear();
            conversationList.addAll(loadConversations());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only redraws the rows already listed; new conversations appear after the next refresh().
     */
    public void onMessageReceived(EMMessage msg) {
        // refresh ui
        if (!guest && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the display order: the bound assistant conversation first, then every other
     * conversation with at least one message, newest last message first. Example: with assBind "a"
     * and conversations a (no messages), b (time 100) and c (time 200), the result is a, c, b. If
     * no conversation for "a" exists, a new empty EMConversation for "a" is put first instead.
     * With an empty assBind, no assistant entry is added.
     */
    private List<EMConversation> loadConversations() {
        Hashtable<String, EMConversation> conversations =
                EMChatManager.getInstance().getAllConversations();
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        EMConversation ass = null;
        String assBind = UserPrefs.getInstance().getAssHxid();
        // Hashtable's own methods lock on the table, so holding its lock keeps SDK writes out
        // while the values are iterated.
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                // Only the first one-to-one conversation whose user name equals assBind is taken,
                // and it is kept even with no messages.
                if (ass == null && !TextUtils.isEmpty(assBind) && !conversation.isGroup() && assBind.equals(conversation.getUserName())) {
                    ass = conversation;
                } else {
                    // Conversations without messages are dropped, since the sort key is the last
                    // message's time.
                    if (conversation.getAllMessages().size() != 0) {
                        sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                    }
                }
            }
        }
        // If sorting throws, the stack trace is printed and the list is used as it stands.
        try {
            sortConversations(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<EMConversation> list = new ArrayList<EMConversation>();
        if (ass != null) {
            list.add(ass);
        } else if (!TextUtils.isEmpty(assBind)) {
            list.add(new EMConversation(assBind));
        }
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }

        return list;
    }

    private void sortConversations(List<Pair<Long, EMConversation>> conversationList) {
        // Orders by descending time: con1 sorts before con2 when its time is larger. Times 100 and
        // 200 compare as 1, so 200 comes first, and equal times compare as 0.
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(Pair<Long, EMConversation> con1, Pair<Long, EMConversation> con2) {
                if (con1.first.equals(con2.first)) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Stored so onResume() skips refreshing while hidden. Becoming visible refreshes at once.
        this.hidden = hidden;
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPageEnd in onPause for page tracking.
        MobclickAgent.onPageStart(ConversationFragment.class.getName());

        if (!hidden) {
            // No refresh while conflictFlag is set. The cast requires getActivity() to be a MainActivity.
            if (((MainActivity) getActivity()).conflictFlag) {
                return;
            }

            refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ConversationFragment.class.getName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // "conflict" is read by onActivityCreated to skip setup. "account_removed" is only written when
        // conflict is not set, and is not read in this class.
        if (((MainActivity) getActivity()).conflictFlag) {
            outState.putBoolean("conflict", true);
        } else if (((MainActivity) getActivity()).isAccountRemoved()) {
            outState.putBoolean("account_removed", true);
        }
    }

    @Override
    public void onClick(View v) {
        // Counselor and assistant views never register the search button, so only the student view
        // reaches the search case.
        switch (v.getId()) {
            case R.id.chat_con_ask_btn:
                Intent contactIntent = new Intent(getActivity(), ContactActivity.class);
                startActivity(contactIntent);

                MobclickAgent.onEvent(getActivity(), "contact_click");
                break;
            case R.id.chat_con_search_btn:
                Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                startActivity(searchIntent);
                MobclickAgent.onEvent(getActivity(), "search_click");
                break;
        }
    }

    private void showLoginDialog() {
        // Creating the dialog once and showing it only when not already showing keeps repeated
        // overlay touches from stacking dialogs. Its OK button closes it and opens GuideActivity.
        if (loginDialog == null) {
            loginDialog = new CommonDialog.Builder(getActivity()).setShowTitle(false)
                    .setMessage("你还没有登录，请先登录.")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent(getActivity(), GuideActivity.class));
                        }
                    }).create();

        }
        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }
}
