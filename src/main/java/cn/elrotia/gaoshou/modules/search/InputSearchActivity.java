/*
 * Lets the user type a search term or pick one from a list that shows hot keywords followed, when
 * any exist, by a title row and up to five recent searches. initData reads the stored history
 * string into historyList and starts a task that fills keywords and refreshes KeywordAdapter. The
 * adapter and KeywordClickListener share one position layout: indices below keywords.size() are
 * hot keywords, that index itself is the title, and higher indices map into historyList.
 * Committing typed text opens SearchResultActivity, moves the term to the front of the history,
 * saves it in a background task and closes this screen.
 */
package cn.elrotia.gaoshou.modules.search;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.task.TaskExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InputSearchActivity extends BaseActivity implements View.OnClickListener {

    private TextView commitButton;//取消或提交按钮
    private EditText contentInput;//输入内容
    private ListView keywordList;//热词相关ListView
    private KeywordAdapter adapter;
    /**
     * Recent search terms, newest first; filled once in initData and reordered on each commit,
     * holding at most MAX_HISTORY_SIZE entries after a save.
     */
    private ArrayList<String> historyList;
    /**
     * Hot keywords from SearchApi; it starts empty, so the adapter shows only history until the
     * load returns, and each result replaces the whole list.
     */
    private List<String> keywords = new ArrayList<String>();
    private static final int MAX_HISTORY_SIZE = 5;//最大历史记录数
    /**
     * Set by SearchTextWatcher; decides whether the button commits a search or only closes the
     * screen.
     */
    private boolean hasInput = false;//用于表示用户是否进行过文字输入
    /*所用数据存放*/
    private UserPrefs historyStore = UserPrefs.getInstance();

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_input_search);
    }

    @Override
    protected void initViews() {
        commitButton = (TextView) findViewById(R.id.tvCommit);
        contentInput = (EditText) findViewById(R.id.etContent);
        keywordList = (ListView) findViewById(R.id.lvKeyWordList);
    }

    @Override
    protected void initData() {
        // Stored history is one string with entries joined by "/elrotia/". String.split drops
        // trailing empty strings, so a single entry saved as "a/elrotia/" reads back as just "a".
        String[] localHistory = historyStore.getKeyword().split("/elrotia/");
        historyList = new ArrayList<String>(Arrays.asList(localHistory));
        // Splitting an empty stored string yields one empty element, which this drops so an empty
        // history shows no rows.
        historyList.remove("");
        adapter = new KeywordAdapter();
        keywordList.setAdapter(adapter);
        keywordList.setOnItemClickListener(new KeywordClickListener());
        // The keyword load runs as a TaskExecutor task; the callback clears and refills keywords
        // before notifying the adapter, so counts and positions change together.
        TaskExecutor.getInstance().executeBkg(new Runnable() {
            @Override
            public void run() {
                SearchApi.loadKeywords(new ResultCallback<List<String>>() {
                    @Override
                    public void onResult(List<String> result) {
                        keywords.clear();
                        keywords.addAll(result);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    protected void initToolbar() {
        commitButton.setOnClickListener(this);
        contentInput.addTextChangedListener(new SearchTextWatcher());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCommit:
                // With no text the button acts as cancel; both branches close the screen.
                if (hasInput) {
                    // The result screen gets the text as it is now, while the background task
                    // reads the field again when it runs.
                    startActivity(SearchResultActivity.createKeywordIntent(this, contentInput.getText().toString()));
                    TaskExecutor.getInstance().executeBkg(new Runnable() {
                        @Override
                        public void run() {
                            String keyWord = contentInput.getText().toString();
                            //已有的关键词先移除，再放到最前面
                            if (historyList.contains(keyWord)) {
                                // Example: searching b with history [a, b, c] removes b here and
                                // the next step gives [b, a, c], so no term appears twice.
                                historyList.remove(historyList.indexOf(keyWord));
                            }
                            if (historyList != null) {
                                historyList.add(0, keyWord);
                                // Only one entry is added per commit, so dropping index
                                // MAX_HISTORY_SIZE trims back to five and a sixth term pushes the
                                // oldest one out.
                                if (historyList.size() > MAX_HISTORY_SIZE) {
                                    historyList.remove(MAX_HISTORY_SIZE);
                                }
                            }
                            // Joins entries with the separator and leaves none after the last one.
                            // For example, [a, b, c] gives "a/elrotia/b/elrotia/c", and [a] gives
                            // "a/elrotia/".
                            String historyText = historyList.get(0) + "/elrotia/";
                            //将历史更新信息存放到本地
                            if (historyList.size() > 1) {
                                for (int i = 1; i < historyList.size() - 1; i++) {
                                    historyText += historyList.get(i) + "/elrotia/";
                                }
                                if (!TextUtils.isEmpty(historyText)) {
                                    historyText += historyList.get(historyList.size() - 1);
                                } else {
                                    historyText = historyList.get(historyList.size() - 1);
                                }
                            }
                            historyStore.setKeyword(historyText);
                        }
                    });
                    finish();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /*EditText输入字符监听*/
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, so clearing the field switches the label back to cancel and
            // turns committing off again.
            if (TextUtils.isEmpty(s)) {
                commitButton.setText("取消");
                hasInput = false;
            } else {
                commitButton.setText("搜索");
                hasInput = true;
            }
        }
    }

    /*热词展示适配器*/
    class KeywordAdapter extends BaseAdapter {
        /**
         * Title rows and keyword rows use different layouts, and the type tells getView which one
         * a recycled view holds.
         */
        private static final int VIEW_TYPE_TITLE = 0;
        private static final int VIEW_TYPE_KEYWORD = 1;
        private TextView itemText;

        @Override
        public Object getItem(int i) {
            return getKeywordAt(i);
        }

        @Override
        public int getViewTypeCount() {
            // A second view type is only needed when the history section, and with it the title
            // row, is shown.
            return (historyList != null && historyList.size() > 0) ? 2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            return (keywords != null && position == keywords.size()) ? VIEW_TYPE_TITLE : VIEW_TYPE_KEYWORD;
        }

        @Override
        public int getCount() {
            // The extra one is the title row between the two sections; for example 3 keywords and
            // 2 history items give 6 rows: 0-2 keywords, 3 title, 4-5 history.
            return (historyList != null && historyList.size() > 0) ? keywords.size() + historyList.size() + 1 : keywords.size();
        }

        public String getKeywordAt(int position) {
            // Maps a row to its text using the layout above: with 3 keywords, position 3 gives the
            // title text and position 4 gives historyList.get(0).
            return (position < keywords.size()) ? keywords.get(position) : (position > keywords.size()) ? historyList.get(position - keywords.size() - 1) : "搜索历史";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row inflates the layout for its view type and stores its TextView in a
            // ViewHolder tag; a recycled row reuses that holder, since the list hands back views
            // of the same type.
            if (convertView == null) {
                ViewHolder mHolder = new ViewHolder();
                if (getItemViewType(position) == VIEW_TYPE_TITLE) {
                    convertView = View.inflate(getApplicationContext(), R.layout.item_title, null);
                    itemText = (TextView) convertView.findViewById(R.id.tvText);
                    mHolder.textView = itemText;
                    convertView.setTag(mHolder);
                }
                if (getItemViewType(position) == VIEW_TYPE_KEYWORD) {
                    convertView = View.inflate(getApplicationContext(), R.layout.item_keyword, null);
                    itemText = (TextView) convertView.findViewById(R.id.tvText);
                    mHolder.textView = itemText;
                    convertView.setTag(mHolder);
                }
            } else {
                ViewHolder mHolder = (ViewHolder) convertView.getTag();
                itemText = mHolder.textView;
            }
            itemText.setText(getKeywordAt(position));
            return convertView;
        }

        class ViewHolder {
            TextView textView;
        }
    }

    /*热词项点击监听事件*/
    class KeywordClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (keywords != null) {
                // The title row at keywords.size() matches neither branch, so tapping it does
                // nothing.
                if (position < keywords.size()) {
                    startActivity(SearchResultActivity.createKeywordIntent(InputSearchActivity.this, keywords.get(position)));
                    finish();
                }
                if (position > keywords.size() && historyList != null) {
                    startActivity(SearchResultActivity.createKeywordIntent(InputSearchActivity.this, historyList.get(position - keywords.size() - 1)));
                    finish();
                }
            }
        }
    }
}
