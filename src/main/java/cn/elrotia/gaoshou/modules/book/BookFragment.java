/*
 * Shows the books of one category as groups in an expandable list, pages more books in on scroll,
 * and loads a book's chapters when its group is opened. books and chaptersByBook are parallel
 * lists shared with BookAdapter: index i of one pairs with index i of the other, so each change
 * here adds to or clears both together. refreshBooks loads page 0 and replaces the data, while
 * loadNextPage appends later pages. Both end by stopping the pull-to-refresh header and the
 * load-more footer. Listeners are bound in onInitData, after onCreateView has found the views they
 * use.
 */
package cn.elrotia.gaoshou.modules.book;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.base.BaseFragment;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.LoadMoreExpandableListView;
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

/**
 * 书库：按类别分页展示书籍，展开书籍时加载其章节
 */
public class BookFragment extends BaseFragment implements View.OnClickListener {
    private ActionBar actionBar;
    private LoadMoreExpandableListView listView;
    private PtrFrameLayout refreshFrame;

    private BookAdapter adapter;
    private RadioGroup categoryGroup;
    /**
     * Index of the last page shown. A refresh that returns books resets it to 0. A failed refresh
     * sets it to -1, so the next load-more asks for page 0.
     */
    private int pageIndex = 0;
    /**
     * Handed to BookAdapter as the same object, so edits here show after notifyDataSetChanged. The
     * list is changed in place and never reassigned.
     */
    private ArrayList<Book> books = new ArrayList<>();
    /**
     * One chapter list per book at the same index. An empty list means the chapters are not
     * fetched yet, and onGroupClick fills it in place.
     */
    private ArrayList<List<Chapter>> chaptersByBook = new ArrayList<>();
    /**
     * Codes sent as the type field of getBooksByType. Each radio button maps to exactly one of
     * them.
     */
    private static final int CATEGORY_ENGLISH = 1, CATEGORY_MATH = 2, CATEGORY_POLITY = 3, CATEGORY_ZYK = 4, CATEGORY_ZH = 5;
    private int category = CATEGORY_ENGLISH;

    /**
     * Handle of the latest page-0 request. refreshBooks calls cancel() on it before replacing it.
     */
    HttpHandler request;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book, container, false);
        actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        categoryGroup = (RadioGroup) view.findViewById(R.id.rg_book);

        actionBar.setTitle(R.string.book_fragment_stack_room);
        actionBar.setRightActionImage(R.drawable.action_bar_search_action_normal, this);
        listView = (LoadMoreExpandableListView) view.findViewById(R.id.lv_book);
        refreshFrame = (PtrFrameLayout) view.findViewById(R.id.refresh_frame_layout);
        // The adapter is built around the same list objects the fragment fills later. No data is
        // loaded here; loading starts in onInitData.
        adapter = new BookAdapter(getActivity(), books, chaptersByBook);
        listView.setAdapter(adapter);

        initRefreshAndLoadMore();

        return view;
    }

    private void bindListeners() {
        categoryGroup.setOnCheckedChangeListener(new CategoryCheckListener());
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // groupPosition indexes both parallel lists. Because they grow together, the
                // chapter list found here belongs to book.
                final List<Chapter> chapters = chaptersByBook.get(groupPosition);
                final Book book = books.get(groupPosition);
                // Chapters are fetched only while the list is empty. Once filled, the group
                // toggles without a request. An empty reply leaves it empty, so the next click
                // asks again. A second click before the reply asks again too; each reply
                // replaces the list, so the chapters are not listed twice.
                if (chapters != null && chapters.size() == 0) {
                    // The book's numeric id is turned into the string getChapters takes.
                    BookApi.getChapters(String.valueOf(book.id), new ResultCallback<List<Chapter>>() {
                        @Override
                        public void onResult(List<Chapter> result) {
                            if (result.size() <= 0) {
                                ToastUtil.showToastRes(activity, R.string.book_no_chapter);
                            }
                            chapters.clear();
                            chapters.addAll(result);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                // Returning false lets ExpandableListView expand or collapse the group itself. The
                // group opens at once, and its children appear when the reply lands.
                return false;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                List<Chapter> chapters = chaptersByBook.get(groupPosition);
                if (chapters != null) {
                    Chapter chapter = chapters.get(childPosition);
                    Book book = books.get(groupPosition);
                    if (chapter != null && book != null) {
                        // The chapter intent is built from both the book and the chapter, so both
                        // must be non-null. The tap is counted for analytics only after the page
                        // is started.
                        Intent intent = BaseWebActivity.createChapterIntent(getActivity(), book, chapter);
                        startActivity(intent);
                        trackBookClick();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onInitData() {
        super.onInitData();
        // Listeners are attached just before the first refresh, which loads the default English
        // category.
        bindListeners();
        refreshBooks(true);
    }

    @Override
    public void onPageStart() {
        super.onPageStart();
        MobclickAgent.onPageStart(BookFragment.class.getName());
    }

    @Override
    public void onPageEnd() {
        super.onPageEnd();
        MobclickAgent.onPageEnd(BookFragment.class.getName());
    }

    @Override
    public void onClick(View v) {
        // Only the action bar's right action, given this listener in onCreateView, opens search.
        // Any other id does nothing.
        if (v.getId() == R.id.action_bar_right_action){
            activity.startActivity(new Intent(activity, SearchBookActivity.class));
        }
    }

    class CategoryCheckListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Each case stores the new category before refreshBooks reads it, so the request and
            // its requestedCategory both get the new value. An unknown id changes nothing.
            switch (checkedId){
                case R.id.rb_english:
                    category = CATEGORY_ENGLISH;
                    refreshBooks(true);
                    break;
                case R.id.rb_math:
                    category = CATEGORY_MATH;
                    refreshBooks(true);
                    break;
                case R.id.rb_polity:
                    category = CATEGORY_POLITY;
                    refreshBooks(true);
                    break;
                case R.id.rb_zyk:
                    category = CATEGORY_ZYK;
                    refreshBooks(true);
                    break;
                case R.id.rb_zh:
                    category = CATEGORY_ZH;
                    refreshBooks(true);
                    break;
            }
        }
    }

    private void initRefreshAndLoadMore() {
        MaterialHeader header = new MaterialHeader(getActivity());
        header.setColorSchemeColors(new int[]{getResources().getColor(R.color.blue_bright), getResources().getColor(R.color.green_light), getResources().getColor(R.color.orange_light), getResources().getColor(R.color.red_light)});
        PtrFrameLayout.LayoutParams params = new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(params);
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        header.setPtrFrameLayout(refreshFrame);
        // The header keeps spinning for at least 1000 ms, even when the reply comes sooner.
        refreshFrame.setLoadingMinTime(1000);
        refreshFrame.setHeaderView(header);
        refreshFrame.addPtrUIHandler(header);
        refreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A running load-more takes priority and the pull is ignored. loadNextPage's
                // callback closes the header if it is still refreshing.
                if (listView.isLoading()) {
                    return;
                }
                // When another tab is showing, both indicators are stopped and no request is sent.
                if (!isBookTabActive()) {
                    if (frame.isRefreshing()) {
                        frame.refreshComplete();
                    }
                    listView.finishLoadMore();
                    return;
                }

                // Auto refreshes are skipped, because refreshBooks(true) sends their request
                // itself.
                if (refreshFrame.isAutoRefresh()) {
                    return;
                }

                // Pulls pass false. Only the first load and category switches call
                // refreshFrame.autoRefresh(true, 100).
                refreshBooks(false);
            }
        });

        // 加载更多
        listView.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // 如果正在刷新，则不进行加载更多操作
                if (refreshFrame.isRefreshing()) {
                    return;
                }

                // When off this tab, the footer's load is ended at once instead of sending a
                // request.
                if (!isBookTabActive()) {
                    listView.finishLoadMore();
                    return;
                }

                loadNextPage();
            }

            @Override
            public void onNoMoreData() {
                // The toast shows only while this tab is visible, so a list that reaches its end
                // in the background stays silent.
                if (!isBookTabActive()) {
                    return;
                }
                ToastUtil.showToastRes(activity, R.string.book_no_more);
            }
        });
    }

    private void loadNextPage() {
        // pageIndex is advanced before the reply and rolled back on an empty page or a failed
        // request. With pages 0 and 1 shown it is 1, this call asks for 2, and an empty reply
        // resets it to 1, so a later load asks for 2 again.
        ++pageIndex;
        BookApi.getBooksByType(category, pageIndex, new ResultCallback<List<Book>>() {
            @Override
            public void onResult(List<Book> result) {
                // A non-empty page appends its books plus one empty chapter list per book, keeping
                // both lists the same length. For example, 20 shown plus 10 new gives 30 of each.
                if (!result.isEmpty()) {
                    books.addAll(result);
                    for (int i = 0; i < result.size(); i++) {
                        chaptersByBook.add(new ArrayList<Chapter>());
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    --pageIndex;
                    // Load-more stays off until a refresh calls setHasMore(true) again; a
                    // successful refresh and a failed one both do this.
                    listView.setHasMore(false);
                    ToastUtil.showToastRes(activity, R.string.book_no_more);
                }

                // 停止刷新动画
                if (refreshFrame.isRefreshing()) {
                    refreshFrame.refreshComplete();
                }
                // finishLoadMore runs on every result, so the footer goes back to idle even after
                // an empty page.
                listView.finishLoadMore();
            }

            @Override
            public void handleEvent(int event, int code, String msg) {
                // The base class handles every event before the error branch here.
                super.handleEvent(event, code, msg);
                // 请求错误
                if (EVENT_RESULT_ERROR == event) {
                    --pageIndex;
                    if (isBookTabActive()) {
                        ToastUtil.showLongToastRes(getActivity(), R.string.book_fragment_get_book_fail_retry);
                    }
                    if (refreshFrame.isRefreshing()) {
                        refreshFrame.refreshComplete();
                    }
                    listView.finishLoadMore();
                }
            }
        });
    }

    private boolean isBookTabActive() {
        MainActivity activity = ((MainActivity) getActivity());
        // True only when the host activity exists, is not finishing, and getCurrentTab() returns 3.
        // getActivity() must be a MainActivity or null, or the cast throws.
        return !(activity == null || activity.isFinishing() || activity.getCurrentTab() != 3);
    }

    private void refreshBooks(boolean autoRefresh) {
        // cancel() runs on the previous page-0 request first, so request always holds the newest one.
        if(request != null){
            request.cancel();
        }

        if (autoRefresh) {
            // autoRefresh sets the header spinning. Its onRefreshBegin then sees isAutoRefresh()
            // and returns, so only the request below is sent.
            refreshFrame.autoRefresh(true, 100);
        }

        // Page 0 is requested whatever pageIndex holds. pageIndex goes back to 0 only when the
        // reply has books.
        request = BookApi.getBooksByType(category, 0, new ResultCallback<List<Book>>() {
            // 记录发起请求时的类别，切换类别后忽略过期结果
            int requestedCategory = category;
            @Override
            public void onResult(List<Book> result) {
                // A reply for an older category leaves the lists alone, but the indicators below
                // are still stopped. For example, switching from 1 to 2 while 1 is loading leaves
                // requestedCategory at 1, which no longer equals category 2.
                if(requestedCategory == category){
                    // An empty page 0 changes no data and leaves pageIndex and the load-more state
                    // alone. Only a toast is shown.
                    if (!result.isEmpty()) {
                        books.clear();
                        books.addAll(result);
                        chaptersByBook.clear();
                        for(int i = 0; i < books.size(); ++i){
                            chaptersByBook.add(new ArrayList<Chapter>());
                        }
                        // Set here rather than before the request, so a dropped or empty reply
                        // leaves paging as it was.
                        pageIndex = 0;
                        listView.setHasMore(true);
                        adapter.notifyDataSetChanged();
                    } else if (isBookTabActive()) {
                        ToastUtil.showToastRes(getActivity(), R.string.book_fragment_sorry_no_related_books);
                    }
                }

                // 停止刷新动画
                if (refreshFrame.isRefreshing()) {
                    refreshFrame.refreshComplete();
                }
                listView.finishLoadMore();
            }

            @Override
            public void handleEvent(int event, int code, String msg) {
                super.handleEvent(event, code, msg);
                // 请求错误
                if (EVENT_RESULT_ERROR == event) {
                    if (isBookTabActive()) {
                        ToastUtil.showLongToastRes(getActivity(), R.string.book_fragment_get_book_fail_retry);
                    }
                    // Load-more is turned back on after an error so the user can try again. The
                    // list was emptied at the start, so that load asks for page 0.
                    pageIndex = -1;
                    listView.setHasMore(true);

                    if (refreshFrame.isRefreshing()) {
                        refreshFrame.refreshComplete();
                    }
                    listView.finishLoadMore();
                } else if (EVENT_START == event) {
                    // EVENT_START empties both lists as the request begins, so rows from the
                    // previous category disappear while the new page loads.
                    books.clear();
                    chaptersByBook.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    static class ViewHolder{
        public TextView titleView, subtitleView;
        public ImageView icon;
    }

    private void trackBookClick() {
        Map<String, String> event = new HashMap<>();
        // The currently selected category code is sent as a string with each book_click event.
        event.put("类型", String.valueOf(category));
        MobclickAgent.onEvent(getActivity(), "book_click", event);
    }
}
