/*
 * Shows every evaluation of one user in a list. newIntent packs the user id and an optional nick
 * into the launching intent. initData reads them back, titles the action bar from the nick and
 * requests the evaluations through UserApi. When the callback delivers the list, a new adapter is
 * set on the ListView, and it binds each Evaluation's avatar, valuator name, content and formatted
 * time into an item_comment row. The action bar must be found in initViews before initData or
 * initToolbar use it.
 */
package cn.elrotia.gaoshou.modules.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.adapter.BaseListAdapter;
import cn.elrotia.gaoshou.adapter.ViewHolder;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.api.UserApi;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.model.Evaluation;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.widget.ActionBar;

import java.util.List;

/**
 * 查看全部评论
 */

public class AllCommentsActivity extends BaseActivity implements View.OnClickListener {
    ActionBar actionBar;
    private ListView commentList;
    private static final String EXTRA_USER_ID_KEY = "user_id";
    private static final String EXTRA_NICK_KEY = "nick";

    private String userId;

    public static Intent newIntent(Context context, String userId, String nick) {
        Intent intent = new Intent(context, AllCommentsActivity.class);
        intent.putExtra(EXTRA_USER_ID_KEY, userId);
        intent.putExtra(EXTRA_NICK_KEY, nick);
        return intent;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_all_comments);
    }

    @Override
    protected void initViews() {
       actionBar= (ActionBar)findViewById(R.id.action_bar);;
        commentList = (ListView)findViewById(R.id.comment_all_list);
    }

    @Override
    protected void initData() {
        // Both extras are read as Strings, and getStringExtra returns null for a missing key, so
        // an intent built without user_id passes a null id to fetchCounselorAppraisals.
        userId = getIntent().getStringExtra(EXTRA_USER_ID_KEY);
        String nick = getIntent().getStringExtra(EXTRA_NICK_KEY);
        // With a nick, the title is the all_comments_activity_depinglun string formatted with the
        // nick as its argument; an empty or null nick falls back to the generic all-comments
        // title.
        if (!TextUtils.isEmpty(nick)) {
            actionBar.setTitle(getString(R.string.all_comments_activity_depinglun, nick));
        } else {
            actionBar.setTitle(R.string.all_comments_activity_all_comment);
        }
        UserApi.fetchCounselorAppraisals(userId, new ResultCallback<List<Evaluation>>() {
            @Override
            public void onResult(List<Evaluation> result) {
                // Each result builds a new adapter, which replaces any earlier one rather than
                // adding to it.
                commentList.setAdapter(new BaseListAdapter<Evaluation>(AllCommentsActivity.this, R.layout.item_comment, result) {
                    @Override
                    protected void convert(ViewHolder helper, Evaluation item) {
                        UserManager.getInstance().loadRoundAvatar(item.photo, (ImageView) helper.getView(R.id.comment_avatar));
                        helper.setText(R.id.comment_valuator_name, item.valuatorName);
                        helper.setText(R.id.comment_content, item.content);
                        helper.setText(R.id.comment_content, item.content);
                        // Two-digit year, month and day, then hour and minute.
                        String time = DateFormat.format("yy/MM/dd kk:mm", item.appraiseTime).toString();
                        helper.setText(R.id.comment_time, time);
                    }
                });
            }

        });


    }

    @Override
    protected void initToolbar() {
       actionBar.setBackActionLayout(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_bar_back_action_layout) {
            finish();
        }
    }
}
