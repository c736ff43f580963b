/*
 * Searches information records by keyword and lists them with paging. The search button or a
 * pull-to-refresh calls search, which starts again at page 1 and replaces the results list. The
 * list's load-more callback calls loadNextPage, which appends later pages. Both requests share one
 * searchTask handle, so starting either one cancels the one in flight, and the page counter is
 * rolled back on empty or failed pages. The InfoAdapter wraps the same results list, so each
 * change to it here is followed by notifyDataSetChanged.
 */
package cn.elrotia.gaoshou.modules.info;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.base.BaseActivity;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.widget.LoadMoreListView;

import com.lidroid.xutils.http.HttpHandler;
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

public class SearchInfoActivity extends BaseActivity {
    private LoadMoreListView listView;
    private InfoAdapter adapter;
    private EditText searchInput;
    private Button searchButton;
    private String keyword;
    /**
     * The adapter displays this same list object. It is changed only in the search callbacks
     * below, each time followed by notifyDataSetChanged.
     */
    private List<InfoItem> results = new ArrayList<>();
    private PtrFrameLayout refreshLayout;
    /**
     * Page number of the most recently requested page. Paging adds one per request and subtracts
     * it back when a page comes back empty or the request fails.
     */
    private int page = 1;
    /**
     * Handle of the one request in flight, from either search or loadNextPage. It is kept so that
     * a new request or onDestroy can cancel it.
     */
    private HttpHandler searchTask;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_info_search);
    }

    @Override
    public void initViews() {
        searchInput = (EditText) findViewById(R.id.et_info);
        searchButton = (Button) findViewById(R.id.btn_info_search);
        refreshLayout = (PtrFrameLayout) findViewById(R.id.refresh_frame_layout);
        listView = (LoadMoreListView) findViewById(R.id.lv);
        // The two-argument constructor shows the new badge and hides the delete button.
        adapter = new InfoAdapter(this, results);
        listView.setAdapter(adapter);
        initRefreshAndLoadMore();
    }

    /**
     * Sets up the pull-to-refresh header and the load-more callback: a pull reruns the search from
     * page 1, and load-more fetches the next page.
     */
    private void initRefreshAndLoadMore() {
        // header view
        final MaterialHeader header = new MaterialHeader(this);
        header.setColorSchemeColors(new int[]{
                getResources().getColor(R.color.blue_bright),
                getResources().getColor(R.color.green_light),
                getResources().getColor(R.color.orange_light),
                getResources().getColor(R.color.red_light)});
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        header.setPtrFrameLayout(refreshLayout);

        // refresh
        refreshLayout.setLoadingMinTime(1000);
        refreshLayout.setHeaderView(header);
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull can start only when the list content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The refresh is skipped while a load-more is running. That load-more's callback
                // then ends the refresh indicator, because it checks isRefreshing.
                if (!listView.isLoading()) {
                    search();
                }
            }
        });

        // load more
        listView.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // This guard stops a load-more from cancelling a running refresh search through
                // the shared searchTask.
                if (!refreshLayout.isRefreshing()) {
                    loadNextPage();
                }
            }

            @Override
            public void onNoMoreData() {
                ToastUtil.showLongToast(SearchInfoActivity.this, "没有更多相关资讯。");
            }
        });
    }

    @Override
    public void initData() {
    }

    @Override
    public void initToolbar() {

        // initToolbar uses listView and searchButton, so initViews must have run first.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InfoItem info = (InfoItem) parent.getItemAtPosition(position);
                // Starts the activity built by BaseWebActivity.createInfoIntent for the tapped
                // record and logs the click. Rows that give no item are ignored.
                if (info != null) {
                    Intent intent = BaseWebActivity.createInfoIntent(SearchInfoActivity.this, info);
                    startActivity(intent);

                    trackInfoClick();
                }
            }
        });

        // load more
        listView.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!refreshLayout.isRefreshing()) {
                    loadNextPage();
                }
            }

            @Override
            public void onNoMoreData() {
                ToastUtil.showLongToast(getActivity(), "没有更多相关资讯。");
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide input method
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager iMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    iMM.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // The keyword is stored even when empty, so a later pull or load-more sends the
                // empty string; only this button refuses to search on it. Before the first press,
                // keyword is null.
                keyword = searchInput.getText().toString();
                if (!TextUtils.isEmpty(keyword)) {
                    search();
                } else {
                    ToastUtil.showToastRes(getApplicationContext(), R.string.search_enter_keywords);
                }
            }
        });
    }

    private void loadNextPage() {
        // Advanced before the request so it asks for the next page. For example, after the first
        // search page is 1, load-more asks for 2, and an empty reply or a failure sets it back to
        // 1.
        page++;

        // Cancels the previous request so that two replies do not both update results and page.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        searchTask = InfoApi.searchByKeyword(keyword, page, new ResultCallback<List<InfoItem>>() {
            @Override
            public void onResult(List<InfoItem> result) {
                // A non-empty page is appended to the end of results. An empty one means the last
                // page was passed, so page steps back and load-more is switched off until search
                // turns it on again.
                if (!result.isEmpty()) {
                    results.addAll(result);
                    adapter.notifyDataSetChanged();
                    listView.finishLoadMore();
                } else {
                    page--;
                    listView.finishLoadMore();
                    listView.setHasMore(false);
                    ToastUtil.showLongToast(getContext(), "没有更多相关资讯。");
                }
                // Ends a refresh pull that was skipped while this load-more ran.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.refreshComplete();
                }
                listView.finishLoadMore();
            }

            @Override
            public void handleEvent(int event, int code, String msg) {
                // On failure, page steps back so the next load-more asks for the same page again.
                // For example, a failed request for 3 leaves page at 2, and the retry asks for 3.
                if (EVENT_RESULT_ERROR == event) {
                    page--;
                    ToastUtil.showLongToast(getContext(), "获取资讯失败, 请重试。");
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.refreshComplete();
                    }
                    listView.finishLoadMore();
                } else {
                    // Other events go to the base ResultCallback handling.
                    super.handleEvent(event, code, msg);
                }
            }
        });
    }

    /**
     * Reruns the current keyword from page 1, so the next load-more asks for page 2.
     */
    private void search() {
        page = 1;
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        searchTask = InfoApi.searchByKeyword(keyword, 1, new ResultCallback<List<InfoItem>>() {
            @Override
            public void onResult(List<InfoItem> result) {
                // An empty first page keeps the results as the start event cleared them and leaves
                // the has-more flag unchanged.
                if (!result.isEmpty()) {
                    results.clear();
                    results.addAll(result);
                    listView.setHasMore(true);
                    adapter.notifyDataSetChanged();
                }

                if (refreshLayout.isRefreshing()) {
                    refreshLayout.refreshComplete();
                }
                listView.finishLoadMore();
            }

            @Override
            public void handleEvent(int event, int code, String msg) {
                if (EVENT_RESULT_ERROR == event) {
                    ToastUtil.showLongToast(getContext(), "获取最新资讯失败, 请重试。");
                    // The list was emptied at the start: a load-more retries page 1.
                    page = 0;
                    listView.setHasMore(true);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.refreshComplete();
                    }
                    listView.finishLoadMore();
                } else if (event == EVENT_START) {
                    results.clear();
                    adapter.notifyDataSetChanged();
                } else {
                    super.handleEvent(event, code, msg);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the outstanding request when the screen is destroyed so that its reply is not
        // applied to the destroyed views.
        if (searchTask != null) {
            searchTask.cancel();
        }
    }

    private void trackInfoClick() {
        // Sends an info_click analytics event to Umeng with the current search keyword as its one
        // attribute.
        Map<String, String> event = new HashMap<>();
        event.put("关键字", keyword);
        MobclickAgent.onEvent(getActivity(), "info_click", event);
    }
}
