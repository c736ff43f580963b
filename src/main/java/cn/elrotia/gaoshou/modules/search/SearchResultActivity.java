/*
 * Shows the counselors found either by a keyword or by a region, college and major filter, chosen
 * by the FROM_KEY extra, in a list that grows by pages as the user scrolls to its end. initData
 * reads the extras, fills the chat bar with the current user's name and avatar, builds the adapter
 * and asks for the first page. The three sort buttons clear the list and restart at page 0 with a
 * new order. Each request gets its own SearchCallback, and the shared fields loading,
 * latestCallback, currentPage, hasMore, sortField and sortType tie the callbacks, the scroll
 * listener and search together.
 */
package cn.elrotia.gaoshou.modules.search;

import static cn.elrotia.gaoshou.modules.search.SearchApi.SORT_ASC;
import static cn.elrotia.gaoshou.modules.search.SearchApi.SORT_COMPREHENSIVE;
import static cn.elrotia.gaoshou.modules.search.SearchApi.SORT_DESC;
import static cn.elrotia.gaoshou.modules.search.SearchApi.SORT_TEACH_NUM;
import static cn.elrotia.gaoshou.modules.search.SearchApi.SORT_USERNAME;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.adapter.BaseListAdapter;
import cn.elrotia.gaoshou.adapter.ViewHolder;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.model.TutorDetail;
import cn.elrotia.gaoshou.model.User;
import cn.elrotia.gaoshou.modules.chat.ChatActivity;
import cn.elrotia.gaoshou.modules.chat.CounselorInfoActivity;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserManager;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;

import java.util.List;

public class SearchResultActivity extends BaseActivity implements
        OnClickListener {

    /**
     * Values for the FROM_KEY extra. initData treats a missing extra as FROM_FILTER.
     */
    public static final int FROM_FILTER = 0;
    public static final int FROM_KEYWORD = 1;

    /**
     * Extra names written by the two factory methods and read back in initData.
     */
    public static final String FROM_KEY = "from";
    public static final String KEYWORD_KEY = "keyword";
    public static final String REGION_ID_KEY = "region_id";
    public static final String COLLEGE_ID_KEY = "college_id";
    public static final String MAJOR1_KEY = "major1";
    public static final String MAJOR2_KEY = "major2";
    public static final String MAJOR3_KEY = "major3";
    public static final String RESULT_KEY = "result";

    /**
     * Number of rows asked for per request. A reply shorter than this marks the last page.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * The keyword is both the search criterion and the text shown above the results.
     */
    public static Intent createKeywordIntent(Context context, String keyword) {
        Intent intent = new Intent(context, SearchResultActivity.class);
        intent.putExtra(FROM_KEY, FROM_KEYWORD);
        intent.putExtra(KEYWORD_KEY, keyword);

        return intent;
    }

    /**
     * Empty ids are not put in the intent, so initData reads them as null and SearchApi then
     * leaves them out of the request. result is stored in every case and becomes the text shown
     * above the list.
     */
    public static Intent createFilterIntent(Context context, String regionId,
            String collegeId, String major1, String major2, String major3,
            String result) {
        Intent intent = new Intent(context, SearchResultActivity.class);
        intent.putExtra(FROM_KEY, FROM_FILTER);

        if (!TextUtils.isEmpty(regionId)) {
            intent.putExtra(REGION_ID_KEY, regionId);
        }

        if (!TextUtils.isEmpty(collegeId)) {
            intent.putExtra(COLLEGE_ID_KEY, collegeId);
        }

        if (!TextUtils.isEmpty(major1)) {
            intent.putExtra(MAJOR1_KEY, major1);
        }

        if (!TextUtils.isEmpty(major2)) {
            intent.putExtra(MAJOR2_KEY, major2);
        }

        if (!TextUtils.isEmpty(major3)) {
            intent.putExtra(MAJOR3_KEY, major3);
        }

        intent.putExtra(RESULT_KEY, result);

        return intent;
    }

    private View loadingView;
    private TextView keywordView;
    private ActionBar actionBar;
    private ListView listView;
    private LinearLayout noResultLayout;

    private Button sortByNameBtn;
    private Button sortByNumBtn;
    private Button sortByScoreBtn;
    private RelativeLayout chatLayout;

    private ImageView avatarView;
    private TextView nameView;

    /**
     * Read from UserPrefs in initData, then used both to fetch the chat bar's user and to open the
     * chat.
     */
    private String currentUserId;

    private LinearLayout counselorLayout;

    // from
    private int fromType;
    // keyword
    private String keyword;
    // filter
    private String regionId;
    private String collegeId;
    private String major1Id;
    private String major2Id;
    private String major3Id;
    private String searchText;

    /**
     * Stays true until the first non-empty page arrives, at which point SearchCallback attaches a
     * fresh ScrollListener.
     */
    private boolean firstLoad = true;

    /**
     * Cleared when a page comes back short or empty. The scroll listener asks for more only while
     * it is true, and each sort button sets it back to true.
     */
    private boolean hasMore = true;

    private int sortPage = 1;

    private final int[] LEVEL_ICONS = {R.drawable.level1, R.drawable.level2,
            R.drawable.level3, R.drawable.level4, R.drawable.level5 };

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_search_result);
    }

    @Override
    protected void initViews() {
        loadingView = findViewById(R.id.rlLoading);
        keywordView = (TextView) findViewById(R.id.tvResult);
        actionBar = (ActionBar) findViewById(R.id.action_bar);

        listView = (ListView) findViewById(R.id.lvContactList);

        sortByNameBtn = (Button) findViewById(R.id.btnSortByName);
        sortByNumBtn = (Button) findViewById(R.id.btnSortByNum);
        sortByScoreBtn = (Button) findViewById(R.id.btnSortByScore);

        noResultLayout = (LinearLayout) findViewById(R.id.llNoResult);

        counselorLayout = (LinearLayout) findViewById(R.id.llCommunicateCounselor);
        chatLayout = (RelativeLayout) findViewById(R.id.rlCommunicate);
        avatarView = (ImageView) findViewById(R.id.ivAvatar);
        nameView = (TextView) findViewById(R.id.tvName);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the chat bar flies in again each time the screen returns to the
        // front.
        counselorLayout.startAnimation(AnimationUtils.loadAnimation(this,
                R.anim.fly_in));
    }

    @Override
    protected void initData() {
        actionBar.setTitle("搜索结果");

        Intent intent = getIntent();
        // When FROM_KEY is absent, the filter path is taken.
        fromType = intent.getIntExtra(FROM_KEY, FROM_FILTER);
        if (fromType == FROM_FILTER) {
            regionId = intent.getStringExtra(REGION_ID_KEY);
            collegeId = intent.getStringExtra(COLLEGE_ID_KEY);
            major1Id = intent.getStringExtra(MAJOR1_KEY);
            major2Id = intent.getStringExtra(MAJOR2_KEY);
            major3Id = intent.getStringExtra(MAJOR3_KEY);

            searchText = intent.getStringExtra(RESULT_KEY);
        } else {
            keyword = intent.getStringExtra(KEYWORD_KEY);

            searchText = keyword;
        }

        currentUserId = UserPrefs.getInstance().getAssHxid();

        // The chat bar shows this user. If the nickname and user name are both empty, nameView
        // keeps whatever text the layout gave it.
        UserManager.getInstance().fetchUser(currentUserId,
                new ResultCallback<User>() {

                    @Override
                    public void onResult(User result) {
                        String avatar = result.avatar;
                        String nick = result.getNick();
                        String userName = result.getUserName();

                        if (TextUtils.isEmpty(nick)) {
                            if (!TextUtils.isEmpty(userName)) {
                                nameView.setText(userName);
                            }
                        } else {
                            nameView.setText(nick);
                        }

                        UserManager.getInstance().loadRoundAvatar(avatar,
                                avatarView);
                    }
                });

        // Tapping the bar opens a chat with the same user shown in it.
        chatLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = ChatActivity.createChatIntent(
                        SearchResultActivity.this, currentUserId);

                startActivity(intent);

            }
        });

        // initToolbar and onClick both use these drawables, and they stay null until this line
        // runs.
        arrowDown = getResources().getDrawable(R.drawable.arrow_down);
        arrowUp = getResources().getDrawable(R.drawable.arrow_up_new);

        keywordView.setText(searchText);
        // With no search text, the header line is hidden rather than shown blank.
        if (TextUtils.isEmpty(searchText)) {
            keywordView.setVisibility(View.GONE);
        }

        listView.setOnItemClickListener(new CounselorClickListener());
        // Created with no data; rows arrive through SearchCallback.addData. The major line shows
        // getMasterXueke().
        counselorAdapter = new BaseListAdapter<TutorDetail>(this,
                R.layout.item_search_result, null) {
            @Override
            protected void convert(ViewHolder helper, TutorDetail item) {

                // Binds one row: round avatar, nickname, college and major line.
                UserManager.getInstance().loadRoundAvatar(item.avatar,
                        (ImageView) helper.getView(R.id.search_result_avatar));

                helper.setText(R.id.search_result_nick, item.getNick());

                helper.setText(R.id.search_result_college, item.college);

                helper.setText(R.id.search_result_major, item.getMasterXueke());
            }
        };

        // Load-more starts enabled; SearchCallback turns it off once a short or empty page shows
        // there are no more rows.
        counselorAdapter.setLoadMoreEnabled(true);
        listView.setAdapter(counselorAdapter);

        // The first page is requested as page 0, which sends no pageNo. Its order matches the
        // default sortField and sortType.
        search(SORT_USERNAME, SORT_ASC, 0);

    }

    /**
     * A next page is ignored while a request is in flight; loading is set when SearchCallback is
     * constructed and cleared in its onResult or on a failure. A first page (a new order) is always
     * sent, and the reply of the request it replaces is then dropped. A non-empty field or type is
     * remembered so the scroll listener repeats the same order for later pages.
     */
    private void search(String field, String type, int page) {
        if (loading && page > 0) {
            return;
        }

        // An empty field or type is still passed on, and so left out of the request, but the
        // remembered order then stays as it was.
        if (!TextUtils.isEmpty(field)) {
            this.sortField = field;
        }

        if (!TextUtils.isEmpty(type)) {
            this.sortType = type;
        }

        if (fromType == FROM_KEYWORD) {
            SearchApi.searchCounselorsByKeyword(keyword, page, PAGE_SIZE, field, type,
                    new SearchCallback(page));
        } else {
            // The filter's three majors shift into SearchApi's majorId, majorOneId and majorTwoId,
            // so major1Id is sent as masterXuekeId.
            SearchApi.searchCounselorsByOptions(regionId, collegeId, major1Id,
                    major2Id, major3Id, page, PAGE_SIZE, field, type, new SearchCallback(page));
        }
    }

    @Override
    protected void initToolbar() {
        actionBar.setBackActionLayout(this);

        sortByNameBtn.setOnClickListener(this);
        sortByNumBtn.setOnClickListener(this);
        sortByScoreBtn.setOnClickListener(this);

        // This listener is replaced by a new ScrollListener when the first non-empty page arrives.
        listView.setOnScrollListener(new ScrollListener());

        // Marks name ascending as the active order, matching the first search. Trace: the first
        // tap on the name button sees 1, sends DESC and sets 0; the next tap sends ASC with the up
        // arrow. The icon uses arrowDown as loaded in initData.
        nameSortAsc = 1;
        sortByNameBtn.setCompoundDrawablesWithIntrinsicBounds(null, null,
                arrowDown, null);
    }

    private BaseListAdapter<TutorDetail> counselorAdapter;

    private Drawable arrowDown;

    private Drawable arrowUp;

    /**
     * Per-button toggle: 1 means the last request for that field was ASC, so the next tap sends
     * DESC. A tap on one button zeroes the other two, so switching to another field starts
     * ascending.
     */
    private int nameSortAsc;
    private int numSortAsc;
    private int scoreSortAsc;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_bar_back_action_layout:
            finish();
            break;

        case R.id.btnSortByName:
            numSortAsc = 0;
            scoreSortAsc = 0;

            sortPage = 1;
            hasMore = true;

            // The list is cleared and currentPage reset to 0 before the request, so the new order
            // starts from an empty list. search sends page 0 even while an earlier request is
            // loading, and that request's reply is then dropped as no longer the latest.
            counselorAdapter.clearData();
            currentPage = 0;

            if (nameSortAsc == 0) {
                search(SORT_USERNAME, SORT_ASC, currentPage);

                sortByNameBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, arrowUp, null);
                sortByNumBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, arrowDown, null);
                sortByScoreBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, arrowDown, null);

                nameSortAsc = 1;
            } else {
                search(SORT_USERNAME, SORT_DESC, currentPage);
                sortByNameBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, arrowDown, null);

                nameSortAsc = 0;
            }

            break;

        // Same reset and toggle as the name button, for TEACH_NUM.
        case R.id.btnSortByNum:
            nameSortAsc = 0;
            scoreSortAsc = 0;

            sortPage = 1;
            hasMore = true;

            counselorAdapter.clearData();
            currentPage = 0;

            if (numSortAsc == 0) {
                search(SORT_TEACH_NUM, SORT_ASC, currentPage);

                sortByNumBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, arrowUp, null);
                sortByNameBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, arrowDown, null);
                sortByScoreBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, arrowDown, null);

                numSortAsc = 1;
            } else {
                search(SORT_TEACH_NUM, SORT_DESC, currentPage);
                sortByNumBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, arrowDown, null);

                numSortAsc = 0;
            }
            break;

        // Same reset and toggle as the name button, for COMPREHENSIVE.
        case R.id.btnSortByScore:
            nameSortAsc = 0;
            numSortAsc = 0;

            sortPage = 1;
            hasMore = true;

            counselorAdapter.clearData();
            currentPage = 0;

            if (scoreSortAsc == 0) {
                search(SORT_COMPREHENSIVE, SORT_ASC, currentPage);

                sortByScoreBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, arrowUp, null);
                sortByNumBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, arrowDown, null);
                sortByNameBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, arrowDown, null);

                scoreSortAsc = 1;
            } else {
                search(SORT_COMPREHENSIVE, SORT_DESC, currentPage);
                sortByScoreBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, arrowDown, null);

                scoreSortAsc = 0;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Opens the tapped counselor's info screen by userId, passing the fixed argument 4 to
     * CounselorInfoActivity.createIntent.
     */
    class CounselorClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            TutorDetail counselor = (TutorDetail) parent
                    .getItemAtPosition(position);

            Intent intent = CounselorInfoActivity.createIntent(
                    SearchResultActivity.this, counselor.userId, 4);
            startActivity(intent);

        }
    }

    /**
     * Page of the last committed reply. The scroll listener increments it before asking for the
     * next page, and SearchCallback sets it to the page it was made for.
     */
    private int currentPage = 0;

    private boolean loading = false;

    private final int startPage = 1;

    /**
     * Order repeated for later pages. search updates sortField and sortType only when given
     * non-empty values.
     */
    private String sortField = SORT_USERNAME;

    private String sortType = SORT_ASC;

    /**
     * The only callback whose reply or failure is acted on.
     */
    private SearchCallback latestCallback;

    /**
     * Constructing this marks a request as in flight and makes it the latest one. page is
     * remembered so onResult commits the page this request was made for.
     */
    class SearchCallback extends ResultCallback<List<TutorDetail>> {
        private int page = 0;

        public SearchCallback(int page) {
            this.page = page;
            loading = true;
            latestCallback = this;
        }

        @Override
        public void onResult(List<TutorDetail> result) {
            // A page of an order that a sort button has since replaced is not shown.
            if (this != latestCallback) {
                return;
            }

            synchronized (counselorAdapter) {
                // Example: a reply of 7 rows with PAGE_SIZE 10 shows them and ends paging. A reply
                // of exactly 10 keeps paging on, and if the next page comes back empty, paging
                // ends without touching the list.
                if (result.size() > 0) {
                    if (result.size() < PAGE_SIZE) {
                        counselorAdapter.setLoadMoreEnabled(false);
                        hasMore = false;
                    }

                    loadingView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    counselorAdapter.addData(result);

                    if (firstLoad) {
                        listView.setOnScrollListener(new ScrollListener());
                        firstLoad = false;
                    }
                } else {
                    // An empty reply with rows already shown just ends paging. With no rows shown,
                    // the no-result layout replaces the list.
                    if (counselorAdapter.getDataSize() > 0) {
                        counselorAdapter.setLoadMoreEnabled(false);
                        hasMore = false;
                    } else {
                        loadingView.setVisibility(View.GONE);
                        noResultLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                }

                // Committing the page and clearing loading lets the scroll listener ask for page +
                // 1.
                currentPage = page;
                loading = false;
            }

        }

        @Override
        public void handleEvent(int event, int code, String msg) {
            // Nor is the end of a replaced request: the latest one is still in flight.
            if (this != latestCallback) {
                return;
            }
            // The base class handles the event first, then this class does its own handling.
            super.handleEvent(event, code, msg);

            switch (event) {
            case EVENT_RESULT_ERROR:
                // The request is over, so later searches may run again.
                loading = false;
                dismissProgress();
                ToastUtil.showLongToast(SearchResultActivity.this, "载入失败, 请重试.");
                break;

            // Nothing extra is needed at start, because loading was already set when this callback
            // was constructed.
            case EVENT_START:

                break;

            // Any other event closes the progress indicator.
            default:
                dismissProgress();
                break;
            }
        }
    }

    /**
     * Asks for the next page once scrolling stops with the last row in view.
     */
    class ScrollListener implements OnScrollListener {

        boolean atListEnd = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if (atListEnd && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                // Only while hasMore is true; search also skips the request if one is still
                // loading.
                if (hasMore) {

                    currentPage++;

                    search(sortField, sortType, currentPage);
                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Example: with 10 rows, firstVisibleItem 4 and 6 visible rows, 4 + 6 == 10, so the
            // end counts as reached.
            atListEnd = (firstVisibleItem + visibleItemCount == totalItemCount);
        }

    }
}
