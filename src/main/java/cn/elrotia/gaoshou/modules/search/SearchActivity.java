/*
 * Builds a filter search from a region or school and up to three subject levels chosen in two
 * SearchFilterPopup selectors, and lists saved filter searches that can be rerun or deleted. The
 * selector callbacks store the chosen names and ids in fields that the search button later joins
 * into a summary, logs as an analytics event, saves to history in a background task and passes to
 * SearchResultActivity. History is read as a JSON array from UserPrefs; loadHistory inflates one
 * row per entry and hands the rows to the WeakHandler, whose onMessage clears and fills
 * historyContainer. historyIndexes ties each row's fixed index to its current slot in
 * historyArray, so rows keep working after deletions.
 */
package cn.elrotia.gaoshou.modules.search;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.session.WeakHandler;
import cn.elrotia.gaoshou.task.TaskExecutor;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.SearchFilterPopup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivity implements View.OnClickListener, WeakHandler.MessageCallback {

    private ActionBar actionBar;
    private TextView searchEntry, subjectText, regionText;
    private Button searchButton;

    private SearchFilterPopup subjectSelector;
    private SearchFilterPopup regionSelector;

    private LinearLayout historyContainer;//历史记录容器
    private TextView historyLabel;

    /**
     * Message codes for onMessage: empty the history container, or append the row view carried in
     * Message.obj.
     */
    private static final int MSG_CLEAR_HISTORY = 0;
    private static final int MSG_ADD_HISTORY_ITEM = 1;

    private RelativeLayout regionLayout, subjectLayout;

    /**
     * Ids chosen in the two selectors; a null or empty id means that level was not chosen.
     */
    private String regionId, collegeId, majorOneId, majorTwoId, majorThreeId;

    private String subjectOne, subjectTwo, subjectThree;
    private String regionName, schoolName;

    private UserPrefs searchHistory = UserPrefs.getInstance();
    /**
     * Holds the original index of each entry still present, in array order, so the position of an
     * index in this list is that entry's slot in historyArray. Example: rows 0, 1, 2 with row 1
     * deleted leave [0, 2], so row 2's entry sits in slot 1.
     */
    private List<Integer> historyIndexes = new ArrayList<Integer>();
    private JSONArray historyArray;
    private WeakHandler messageHandler = new WeakHandler(this);

    private String resultSummary;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void initViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        regionLayout = (RelativeLayout) findViewById(R.id.rlSelectRegion);//选择地区布局
        subjectLayout = (RelativeLayout) findViewById(R.id.rlSelectXueke2Id);//选择学科细分布局
        historyContainer = (LinearLayout) findViewById(R.id.llAllHistory);
        regionText = (TextView) findViewById(R.id.tvRegion);
        historyLabel = (TextView) findViewById(R.id.tvHistory);
        subjectText = (TextView) findViewById(R.id.tvXueke2Id);
        searchEntry = (TextView) findViewById(R.id.tvSearch);//搜索
        searchButton = (Button) findViewById(R.id.btnSearch);

        // Both popups take searchButton as their first argument; their choices reach this screen
        // only through the callbacks set below.
        regionSelector = new SearchFilterPopup(searchButton, this, SearchFilterPopup.MODE_REGION_SEARCH);
        subjectSelector = new SearchFilterPopup(searchButton, this, SearchFilterPopup.MODE_MAJOR_SUBJECT_DEGREE);



        regionSelector.setFilterCallback(new SearchFilterPopup.FilterCallback() {
            @Override
            public void onFilterSelected(Map<String, String> map) {
                regionName = map.get("regionName");
                schoolName = map.get("schoolName");
                regionId = map.get("regionId");
                collegeId = map.get("schoolId");
                // The label shows the deepest level chosen: no region gives the all text, a region
                // without a school gives the region name, and a school gives the school name.
                if (TextUtils.isEmpty(regionId)) {
                    regionText.setText("全部");
                } else if (TextUtils.isEmpty(collegeId)) {
                    regionText.setText(regionName);
                } else {
                    regionText.setText(schoolName);
                }
            }
        });

        subjectSelector.setFilterCallback(new SearchFilterPopup.FilterCallback() {
            @Override
            public void onFilterSelected(Map<String, String> map) {
                subjectOne = map.get("subject_one");
                subjectTwo = map.get("subject_two");
                subjectThree = map.get("subject_three");
                majorOneId = map.get("major1");
                majorTwoId = map.get("major2");
                majorThreeId = map.get("major3");
                // Same rule for subjects: the label shows the name at the deepest level whose id
                // is set, or the all text when none is.
                if (TextUtils.isEmpty(majorOneId)) {
                    subjectText.setText("全部");
                } else if (TextUtils.isEmpty(majorTwoId)) {
                    subjectText.setText(subjectOne);
                } else if (TextUtils.isEmpty(majorThreeId)) {
                    subjectText.setText(subjectTwo);
                } else {
                    subjectText.setText(subjectThree);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared whenever the screen comes back, so the next search builds its summary from
        // scratch instead of appending to the previous one.
        resultSummary = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the rows on return, so searches saved since the screen was left are listed.
        loadHistory();
    }

    /*加载并展示搜索历史项*/
    private void loadHistory() {
        // The clear message is sent ahead of every row message, so onMessage empties the container
        // before the new rows arrive and a reload does not duplicate them.
        Message clearHistory = new Message();
        clearHistory.what = MSG_CLEAR_HISTORY;
        messageHandler.sendMessage(clearHistory);//做初始化
        // Indexes restart at zero to match the freshly parsed array below.
        historyIndexes.clear();
        String historyJson = searchHistory.getSearchHistory();
        // A null parse result is treated like an empty history by the check that follows.
        historyArray = (JSONArray) JSON.parse(historyJson);
        if (historyArray != null && historyArray.size() > 0) {
            historyLabel.setVisibility(View.VISIBLE);
            for (int i = 0; i < historyArray.size(); i++) {
                View view = View.inflate(this, R.layout.item_history, null);
                TextView myHistory = (TextView) view.findViewById(R.id.tvHistory);
                ImageView btnDelete = (ImageView) view.findViewById(R.id.btnDelete);
                // correctSubject holds the label from buildHistoryLabel; an entry saved with no
                // region or subject has none and shows the all string.
                String major = (String) ((Map<String, String>) historyArray.get(i)).get("correctSubject");
                if (major == null) {
                    myHistory.setText(R.string.all);
                } else {
                    myHistory.setText(major);
                }
                RelativeLayout rlHistoryItem = (RelativeLayout) view.findViewById(R.id.rlHistoryItem);
                // The row and delete listeners capture the original index i, not a slot, because
                // slots shift when earlier entries are deleted.
                rlHistoryItem.setOnClickListener(new HistoryItemClickListener(i));
                Message message = new Message();
                message.obj = view;
                message.what = MSG_ADD_HISTORY_ITEM;
                messageHandler.sendMessage(message);
                historyIndexes.add(i);
                btnDelete.setOnClickListener(new HistoryDeleteListener(i));
            }
        }
    }

    /*点击每个历史项事件的监听器*/
    class HistoryItemClickListener implements View.OnClickListener {
        private int position = 0;

        public HistoryItemClickListener(int index) {
            position = index;
        }

        @Override
        public void onClick(View v) {
            // Translates the fixed index to the entry's current slot, then reruns the search with
            // the ids and summary stored under the keys the search button writes.
            Map<String, String> map = (Map<String, String>) historyArray.get(historyIndexes.indexOf(position));
            String regionId = map.get("region_id");
            String collegeId = map.get("college_id");
            String majorOneId = map.get("major1");
            String majorTwoId = map.get("major2");
            String majorThreeId = map.get("major3");
            String mresult = map.get("result");
            startActivity(SearchResultActivity.createFilterIntent(SearchActivity.this, regionId, collegeId, majorOneId, majorTwoId, majorThreeId,mresult));
        }
    }

    /*按下历史项的删除元素响应点时的事件*/
    class HistoryDeleteListener implements View.OnClickListener {

        private int position = 0;

        public HistoryDeleteListener(int index) {
            position = index;
        }

        @Override
        public void onClick(View v) {
            ((View) v.getParent()).setVisibility(View.GONE);//将点击的view隐藏
            synchronized (SearchActivity.class) {
                if (historyIndexes.size() > 0) {
                    // The array slot must be found before the index list entry is removed.
                    // Reversing these two lines makes indexOf return -1. Both lists change here, on
                    // the UI thread that reads them; the background task saves a copy.
                    historyArray.remove(historyIndexes.indexOf(position));
                    historyIndexes.remove(historyIndexes.indexOf(position));
                    final JSONArray history = (JSONArray) historyArray.clone();
                    TaskExecutor.getInstance().executeBkg(new Runnable() {
                        @Override
                        public void run() {
                            searchHistory.saveSearchHistory(history);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void initData() {
        actionBar.setTitle(R.string.chat_con_search);
        actionBar.setBackActionLayout(this);

        // History rows are built once here and again in each onRestart.
        loadHistory();
    }

    @Override
    public void onMessage(Message msg) {
        // Each MSG_ADD_HISTORY_ITEM carries one inflated row in msg.obj, which is appended after
        // the rows already in the container.
        if (msg.what == MSG_CLEAR_HISTORY) {
            historyContainer.removeAllViews();
        } else if (msg.what == MSG_ADD_HISTORY_ITEM) {
            final View view = (View) msg.obj;
            historyContainer.addView(view);
        }
    }

    @Override
    protected void initToolbar() {
        regionLayout.setOnClickListener(this);
        subjectLayout.setOnClickListener(this);
        regionText.setOnClickListener(this);
        subjectText.setOnClickListener(this);
        searchEntry.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_back_action_layout:
                finish();
                break;
            case R.id.tvSearch://点击进入搜索框
                startActivity(new Intent(this, InputSearchActivity.class));
                break;
            case R.id.rlSelectRegion:
                regionSelector.show();
                break;
            case R.id.rlSelectXueke2Id:
                subjectSelector.show();
                break;
            case R.id.btnSearch:
                // Joins each chosen name in a fixed order with " / ", skipping unset levels; for
                // example region A, school B and first subject C give "A / B / C", and nothing
                // chosen gives the all text.
                if (!TextUtils.isEmpty(regionId)) {
                    resultSummary = regionName;
                }
                if (!TextUtils.isEmpty(collegeId)) {
                    if (TextUtils.isEmpty(resultSummary)) {
                        resultSummary = schoolName;
                    } else {
                        resultSummary += " / " + schoolName;
                    }
                }
                if (!TextUtils.isEmpty(majorOneId)) {
                    if (TextUtils.isEmpty(resultSummary)) {
                        resultSummary = subjectOne;
                    } else {
                        resultSummary += " / " + subjectOne;
                    }
                }
                if (!TextUtils.isEmpty(majorTwoId)) {
                    if (TextUtils.isEmpty(resultSummary)) {
                        resultSummary = subjectTwo;
                    } else {
                        resultSummary += " / " + subjectTwo;
                    }
                }
                if (!TextUtils.isEmpty(majorThreeId)) {
                    if (TextUtils.isEmpty(resultSummary)) {
                        resultSummary = subjectThree;
                    } else {
                        resultSummary += " / " + subjectThree;
                    }
                }
                if (TextUtils.isEmpty(resultSummary)) {
                    resultSummary = "全部";
                }
                // Analytics event with the raw filter values; a HashMap accepts the null ones, so
                // unset filters go in as null.
                Map<String, String> event = new HashMap<String, String>();
                event.put("地区", regionName);
                event.put("学校", schoolName);
                event.put("门类ID", majorOneId);
                event.put("门类", subjectText.getText().toString());
                event.put("专业ID", TextUtils.isEmpty(majorThreeId) ? majorTwoId : majorThreeId);
                event.put("专业", TextUtils.isEmpty(subjectTwo) ? subjectOne : subjectTwo);
                MobclickAgent.onEvent(this, "counselor_search", event);
                // The task reads the fields when it runs, not when it is queued.
                TaskExecutor.getInstance().executeBkg(new Runnable() {
                    @Override
                    public void run() {
                        // String concatenation turns an unset id into the text null; for example
                        // region 5 alone gives "5,null,null,null,null".
                        String options = regionId + "," + collegeId + "," + majorOneId + "," + majorTwoId + "," + majorThreeId;
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("region_id", regionId);
                        map.put("college_id", collegeId);
                        map.put("major1", majorOneId);
                        map.put("major2", majorTwoId);
                        map.put("major3", majorThreeId);
                        map.put("result", resultSummary);
                        map.put("options", options);
                        // Stored as correctSubject for the row label in loadHistory; resultSummary
                        // is kept separately as result and passed on when the entry is rerun.
                        map.put("correctSubject",buildHistoryLabel());
                        searchHistory.addSearchHistory(map);
                    }
                });
                startActivity(SearchResultActivity.createFilterIntent(this, regionId, collegeId, majorOneId, majorTwoId, majorThreeId, resultSummary));
                break;
            default:
                break;
        }
    }

    /*拼接地区与学科的展示文本*/
    private String buildHistoryLabel() {
        // Combines only the deepest place and the deepest subject, unlike resultSummary, which
        // lists every level; for example school B with subjects C and D gives "B / D", and with
        // nothing chosen it returns null.
        String realResult = null;
        String region = deepestPlaceName();
        String major = deepestSubjectName();
        if (!TextUtils.isEmpty(region)) {
            realResult = region;
        }
        if (!TextUtils.isEmpty(major)) {
            if (TextUtils.isEmpty(realResult)) {
                realResult = major;
            } else {
                realResult += " / " + major;
            }
        }
        return realResult;
    }
    /*最细一级的学科名称*/
    private String deepestSubjectName() {
        // Falls back from level three to level one by null checks alone; an empty name at a deeper
        // level is returned as it is, and buildHistoryLabel then drops it.
        return subjectThree == null ? (subjectTwo == null ? (subjectOne == null ? null : subjectOne) : subjectTwo) : subjectThree;
    }
    /*最细一级的地区或学校名称*/
    private String deepestPlaceName() {
        // A set school name takes precedence over the region name.
        return schoolName == null ? (regionName == null ? null : regionName) : schoolName;
    }
}
