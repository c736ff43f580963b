/*
 * Searches books by keyword and shows the results page by page, loading a book's chapters the
 * first time its group is clicked and opening a chapter in a web page. The activity owns the book
 * and chapter lists, hands the same objects to BookAdapter, changes them in place and then calls
 * notifyDataSetChanged. search() asks for page 0 and replaces the results; pull-to-refresh reruns
 * it, while load-more calls loadNextPage, which appends the next page. One request handle is kept,
 * and each new request cancels the previous one, as does onDestroy. initToolbar and
 * initRefreshAndLoadMore use views that initViews looks up, so those lookups must happen first.
 */
package cn.elrotia.gaoshou.modules.book;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.widget.LoadMoreExpandableListView;
import cn.elrotia.gaoshou.widget.LoadMoreListView;

import com.umeng.analytics.MobclickAgent;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchBookActivity extends BaseActivity {
    private EditText searchInput;
    private Button searchButton;
    /**
     * The last text submitted from the search box; refresh, paging and click tracking all reuse
     * it.
     */
    private String keyword;
    private LoadMoreExpandableListView listView;
    private PtrFrameLayout refreshLayout;
    /**
     * Index of the last page fetched, with 0 as the first page of a search.
     */
    private int page = 0;
    private List<Book> books = new ArrayList<>();
    /**
     * Shared with the adapter; entry i holds the chapters of book i and stays empty until that
     * group is first clicked.
     */
    private List<List<Chapter>> chapterLists = new ArrayList<>();
    private BookAdapter adapter;
    private com.lidroid.xutils.http.HttpHandler requestHandle;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_book_search);

    }

    @Override
    public void initViews() {
        searchInput = (EditText) findViewById(R.id.et_book);
        searchButton = (Button) findViewById(R.id.btn_book_search);
        listView = (LoadMoreExpandableListView) findViewById(R.id.lv_book);
        refreshLayout = (PtrFrameLayout) findViewById(R.id.refresh_frame_layout);
        // The three-argument constructor leaves the delete button off.
        adapter = new BookAdapter(this, books, chapterLists);
        listView.setAdapter(adapter);

        initRefreshAndLoadMore();
    }

    @Override
    public void initData() {

    }

    @Override
    public void initToolbar() {
        // Wires the group, child and button listeners; it reads listView and searchButton, so
        // initViews must have run.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                final List<Chapter> chapters = chapterLists.get(groupPosition);
                Book book = books.get(groupPosition);
                // Chapters are fetched only while the group has none; returning false below lets
                // the list expand or collapse the group as usual.
                if (chapters != null && book != null && chapters.size() == 0) {
                    BookApi.getChapters(String.valueOf(book.id), new ResultCallback<List<Chapter>>() {
                        @Override
                        public void onResult(List<Chapter> result) {
                            if (result.size() <= 0) {
                                ToastUtil.showToastRes(getContext(), R.string.book_no_chapter);
                            }
                            // An empty result adds nothing, so the group stays childless and the
                            // next click fetches again. A reply replaces the list, so a second
                            // click before the first reply does not list the chapters twice.
                            chapters.clear();
                            chapters.addAll(result);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                return false;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                List<Chapter> chapters = chapterLists.get(groupPosition);
                if (chapters != null) {
                    // The chapter and book are taken at the clicked positions from the same
                    // index-paired lists the adapter shows.
                    Chapter chapter = chapters.get(childPosition);
                    Book book = books.get(groupPosition);
                    if (chapter != null && book != null) {
                        Intent intent = BaseWebActivity.createChapterIntent(getActivity(), book, chapter);
                        startActivity(intent);
                        // Tracking happens only after a chapter page has been started.
                        trackBookClick();
                    }
                }
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed from whichever view holds focus; with none focused, this
                // step is skipped.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager iMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    iMM.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                keyword = searchInput.getText().toString();
                // Empty text shows a prompt and sends no request.
                if (!TextUtils.isEmpty(keyword)) {
                    search();
                } else {
                    ToastUtil.showToastRes(getApplicationContext(), R.string.search_enter_keywords);
                }
            }
        });
    }

    private void initRefreshAndLoadMore() {
        final MaterialHeader header = new MaterialHeader(getApplicationContext());
        // The refresh header cycles through these four colors while it spins.
        header.setColorSchemeColors(new int[]{
                getResources().getColor(R.color.blue_bright),
                getResources().getColor(R.color.green_light),
                getResources().getColor(R.color.orange_light),
                getResources().getColor(R.color.red_light) });
        PtrFrameLayout.LayoutParams layoutParams = new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(layoutParams);
        // 15 dp above and 10 dp below the spinner, converted to pixels.
        header.setPadding(0, PtrLocalDisplay.dp2px(15.0F), 0, PtrLocalDisplay.dp2px(10.0F));
        header.setPtrFrameLayout(refreshLayout);
        // Keeps the refresh indicator up for at least 1000 ms, even when the reply comes sooner.
        refreshLayout.setLoadingMinTime(1000);
        refreshLayout.setHeaderView(header);
        // The header must also be a UI handler to follow the pull distance and refresh state.
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull while a page is loading starts no search, and load-more below likewise
                // ignores requests during a refresh, so the two never run together.
                if (!listView.isLoading()) {
                    // While the activity is finishing, both indicators are ended without sending a
                    // request.
                    if (isFinishing()) {

                        if (frame.isRefreshing()) {
                            frame.refreshComplete();
                        }
                        listView.finishLoadMore();
                    } else {
                        search();
                    }
                }
            }

        });

        listView.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!refreshLayout.isRefreshing()) {
                    if (isFinishing()) {
                        listView.finishLoadMore();
                    } else {
                        loadNextPage();
                    }
                }
            }

            @Override
            public void onNoMoreData() {
                ToastUtil.showToastRes(getApplicationContext(), R.string.book_no_more);
            }
        });
    }

    private void loadNextPage() {
        // page is raised before the request so that it names the page being fetched. An empty
        // result or a failed request lowers it again so the next load-more retries the same page:
        // page 2 empty goes back to 1, and the next request asks for 2 again.
        page++;
        // Only one search handle is kept; the previous one is passed cancel(true) before being
        // replaced.
        if (requestHandle != null) {
            requestHandle.cancel(true);
        }
        requestHandle = BookApi.searchBooks(keyword, page, new ResultCallback<List<Book>>() {
            @Override
            public void onResult(List<Book> result) {
                // Each appended book gets its own empty chapter list: with 10 books shown and 10
                // more arriving, books 10 to 19 pair with chapter lists 10 to 19.
                if (!result.isEmpty()) {
                    books.addAll(result);
                    for (int i = 0; i < result.size(); i++) {
                        chapterLists.add(new ArrayList<Chapter>());
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    page--;
                    // Load-more stays off until a new search or a failed first page turns it back
                    // on.
                    listView.setHasMore(false);
                    ToastUtil.showToastRes(getApplicationContext(), R.string.book_no_more);
                }
                // Both indicators are ended whichever one started this request.
                if (refreshLayout.isRefreshing())
                    refreshLayout.refreshComplete();
                listView.finishLoadMore();
            }

            @Override
            public void handleEvent(int event, int code, String msg) {
                super.handleEvent(event, code, msg);
                if (EVENT_RESULT_ERROR == event) {
                    page--;
                    ToastUtil.showLongToastRes(getActivity(), R.string.book_fragment_get_book_fail_retry);
                    if (refreshLayout.isRefreshing())
                        refreshLayout.refreshComplete();
                    listView.finishLoadMore();
                }
            }
        });
    }

    private void search() {
        // A new search starts over at page 0, so the next load-more asks for page 1.
        page = 0;
        if (requestHandle != null) {
            requestHandle.cancel(true);
        }
        requestHandle = BookApi.searchBooks(keyword, 0, new ResultCallback<List<Book>>() {

            @Override
            public void onResult(List<Book> result) {
                // On a non-empty reply the lists are rebuilt with one empty chapter list per book;
                // on an empty one they stay as EVENT_START left them, empty.
                if (!result.isEmpty()) {
                    books.clear();
                    chapterLists.clear();
                    books.addAll(result);
                    chapterLists.clear();
                    for (int i = 0; i < books.size(); i++) {
                        chapterLists.add(new ArrayList<Chapter>());
                    }
                    // New results can be paged again after an earlier search reached its end.
                    listView.setHasMore(true);
                    adapter.notifyDataSetChanged();
                } else {
                    if (!isFinishing()) {
                        ToastUtil.showToastRes(getApplicationContext(), R.string.book_fragment_sorry_no_related_books);
                    }
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.refreshComplete();
                }
                listView.finishLoadMore();

            }

            @Override
            public void handleEvent(int event, int code, String msg) {
                super.handleEvent(event, code, msg);
                if (EVENT_RESULT_ERROR == event) {
                    ToastUtil.showLongToastRes(getActivity(), R.string.book_fragment_get_book_fail_retry);
                    // After event -2, load-more is enabled again so the user can pull up to retry,
                    // from page 0: the list was emptied at the start.
                    page = -1;
                    listView.setHasMore(true);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.refreshComplete();
                    }
                    listView.finishLoadMore();
                } else if (EVENT_START == event) {
                    // Old results are cleared as the request starts, so nothing from the previous
                    // keyword stays visible while waiting.
                    books.clear();
                    chapterLists.clear();
                    adapter.notifyDataSetChanged();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestHandle != null) {
            // A request still running when the screen closes is cancelled, so its callback does
            // not update the views or toast.
            requestHandle.cancel();
        }
    }

    private void trackBookClick() {
        Map<String, String> event = new HashMap<>();
        event.put("关键字", keyword);
        // Sends a "book_click" analytics event through MobclickAgent, carrying the current search
        // keyword.
        MobclickAgent.onEvent(getActivity(), "book_click", event);
    }
}
