/*
 * Lists contacts in a ContactAdapter, with an alphabet side bar for jumping through the list.
 * Tapping a contact opens a profile or a chat, chosen by the viewer's role from UserPrefs and the
 * contact's role. Long-pressing opens a delete dialog that removes the contact through UserManager
 * and refreshes the adapter. Students also get a right-hand action that opens search.
 */
package cn.elrotia.gaoshou.modules.chat;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseSupportActivity;
import cn.elrotia.gaoshou.model.TutorProfile;
import cn.elrotia.gaoshou.modules.chat.adapter.ContactAdapter;
import cn.elrotia.gaoshou.modules.search.SearchActivity;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.SideBar;

import com.lidroid.xutils.util.LogUtils;

/**
 * 联系人列表
 */
public class ContactActivity extends BaseSupportActivity implements View.OnClickListener {
    private ActionBar actionBar;
    private SideBar sideBar;
    private ListView contactList;
    private TextView centerHint;

    private ContactAdapter adapter;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_contact);
    }

    @Override
    protected void initViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        sideBar = (SideBar) findViewById(R.id.contact_sidebar);
        contactList = (ListView) findViewById(R.id.contact_list);
        centerHint = (TextView) findViewById(R.id.contact_center_hint);
    }

    @Override
    protected void initData() {
        actionBar.setTitle(R.string.chat_con_contact);
        adapter = new ContactAdapter(this);
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(new ContactItemClickListener());
        contactList.setOnItemLongClickListener(new ContactItemLongClickListener());
        sideBar.setOnSelectListener(new SideBar.OnSelectListener() {
            @Override
            public void onLetterSelected(String letter) {
                // Pressing a letter shows it large in centerHint and scrolls to that section;
                // releasing hides the hint again.
                if (!TextUtils.isEmpty(letter)) {
                    centerHint.setVisibility(View.VISIBLE);
                    centerHint.setText(letter);
                    // "#" looks up the first row whose header is "#" ('#' - 'A' is its offset).
                    if ("#".equals(letter)) {
                        contactList.setSelection(adapter.getPositionForSection('#' - 'A'));
                    } else {
                        // Letters map to a section by subtracting 'A' (65), so "C" gives 67 - 65 =
                        // 2. Only the first character of the string is used.
                        int section = letter.toCharArray()[0];
                        int pos = adapter.getPositionForSection(section - 65);
                        contactList.setSelection(pos);
                    }
                }
            }

            @Override
            public void onLetterReleased(String letter) {
                centerHint.setVisibility(View.GONE);
                centerHint.setText(letter);
            }

        });

    }

    @Override
    protected void initToolbar() {
        actionBar.setBackActionLayout(this);
        // The add action appears only for students; other roles get only the back action.
        if (UserPrefs.getInstance().isStudent()) {
            actionBar.setRightActionImage(R.drawable.action_add_selector, this);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_back_action_layout:
                finish();
                break;
            case R.id.action_bar_right_action:
                // Search replaces this screen, because finish removes the contact list from the
                // back stack.
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                finish();
                break;
        }

    }

    class ContactItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Branch order: student viewers always get the counselor profile, passing 2.
            // Assistants get a student profile for role 1 and the counselor profile otherwise, and
            // this screen then closes. Everyone else gets a student profile for role 1 or a chat
            // for role 2, and a contact with any other role does nothing.
            TutorProfile user = (TutorProfile) adapterView.getItemAtPosition(position);
            UserPrefs manager = UserPrefs.getInstance();
            if(manager.isStudent()){
                LogUtils.d(""+user);
                Intent intent =  CounselorInfoActivity.createIntent(ContactActivity.this,user.userId,2);
                startActivity(intent);
            } else if(manager.isAssistant()){
                if(user.role==1){
                    Intent intent =  StudentInfoActivity.newIntent(ContactActivity.this,user.userId);
                    startActivity(intent);
                }else{
                    Intent intent =  CounselorInfoActivity.createIntent(ContactActivity.this,user.userId,2);
                    startActivity(intent);
                }
                finish();
            } else {
                if (1 == user.role) {
                    //普通用户
                    Intent intent = StudentInfoActivity.newIntent(ContactActivity.this, user.userId);
                    startActivity(intent);
                } else if (2 == user.role) {
                    //顾问
                    Intent chatIntent = ChatActivity.createChatIntent(ContactActivity.this, user.getHxId());
                    startActivity(chatIntent);
                    finish();
                }
            }
        }
    }
    class ContactItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
            // The custom layout is set after show() because AlertDialog builds its own content
            // when first shown and would replace a layout set earlier.
            final AlertDialog dlg = new AlertDialog.Builder(ContactActivity.this).create();
            dlg.show();

            Window window = dlg.getWindow();
            window.setContentView(R.layout.menu_dialog_delete);

            TextView delete = (TextView) window.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is looked up again from the position captured at long-press time,
                    // and then the adapter is told to redraw.
                    UserManager.getInstance().removeContact((TutorProfile)parent.getItemAtPosition(position));
                    adapter.notifyDataSetChanged();
                    dlg.cancel();
                }
            });
            // Returning true consumes the long press, so the normal item click does not fire as
            // well.
            return true;
        }
    }
}
