/*
 * Plain list that requests more data when scrolling stops with its last row in view. It takes the
 * scroll-listener slot itself and forwards events to an outside listener. startLoadMore flags
 * loading, adds a MaterialHeader spinner as a footer and begins its animation. 1000 ms later a
 * posted task runs finishLoadMore, which stops the spinner and takes the footer out, and then
 * calls onLoadMore, or onNoMoreData after setHasMore(false). OnLoadMoreListener, declared here, is
 * also used by the expandable variant.
 */
package cn.elrotia.gaoshou.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.elrotia.gaoshou.R;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    private OnLoadMoreListener loadMoreListener;
    private AbsListView.OnScrollListener scrollListener;
    private boolean pullLoadEnabled = true;
    private boolean loading;
    private boolean footerAdded = false;
    /**
     * Read only when the delayed task runs, so a change made during the 1000 ms wait decides which
     * callback fires.
     */
    private boolean hasMore = true;

    /**
     * Created in each constructor before initView styles it; it also serves as the lock for
     * footerAdded.
     */
    private final MaterialHeader footerView;

    public LoadMoreListView(Context context) {
        super(context);
        footerView = new MaterialHeader(context);
        initView(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footerView = new MaterialHeader(context);
        initView(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        footerView = new MaterialHeader(context);
        initView(context);
    }

    private void initView(Context context) {
        super.setOnScrollListener(this);

        int colors[] = { getResources().getColor(R.color.blue_bright),
                getResources().getColor(R.color.green_light),
                getResources().getColor(R.color.orange_light),
                getResources().getColor(R.color.red_light) };
        footerView.setColorSchemeColors(colors);
        footerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footerView.setPadding(0, PtrLocalDisplay.dp2px(15.0F), 0, PtrLocalDisplay.dp2px(10.0F));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Adding the footer before super.setAdapter makes the list wrap the adapter for footer
        // views. Removing it right after hides the spinner until a load, while keeping that
        // wrapper for later add and remove calls.
        synchronized (footerView) {
            if (!footerAdded) {
                footerAdded = true;
                addFooterView(footerView);
            }
            super.setAdapter(adapter);
            if (footerAdded) {
                footerAdded = false;
                removeFooterView(footerView);
            }
        }
    }

    /**
     * Loads are enabled at first; disabled, scrolling to the end starts none. Enabling clears
     * loading, so a new load can start even while an earlier delayed callback is still pending.
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        if (!pullLoadEnabled) {
            footerView.setOnClickListener(null);
        } else {
            loading = false;
            footerView.onUIReset(null);
            footerView.onUIRefreshComplete(null);
        }
    }


    public void finishLoadMore() {
        // Returns at once when no load is running, so a second call, or the delayed task after
        // setPullLoadEnable(true) cleared loading, leaves the footer as it is.
        if (loading) {
            loading = false;
            synchronized (footerView) {
                footerView.onUIRefreshComplete(null);
                if (footerAdded) {
                    footerAdded = false;
                    removeFooterView(footerView);
                }
            }
        }
    }

    private void startLoadMore() {
        // The spinner is reset before loading is set and the footer shown, so each load starts its
        // animation from the initial state.
        footerView.onUIReset(null);
        loading = true;
        synchronized (footerView) {
            if (!footerAdded) {
                footerAdded = true;
                addFooterView(footerView);
            }
            footerView.onUIRefreshBegin(null);

        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                finishLoadMore();
                if (loadMoreListener != null) {
                    if (hasMore) {
                        loadMoreListener.onLoadMore();
                    } else {
                        loadMoreListener.onNoMoreData();
                    }
                }
            }
        }, 1000);
    }

    public void setHasMore(boolean more) {
        hasMore = more;
    }


    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(absListView, scrollState);
        }

        if (scrollState == SCROLL_STATE_IDLE) {
            // Fires only when the last position shown is the final one. Example: 8 rows with the
            // last visible position 7 gives 7 + 1 == 8, while last visible 6 gives 7 and starts
            // nothing.
            if (getLastVisiblePosition() + 1 == getCount()) {
                if (pullLoadEnabled && !loading) {
                    startLoadMore();
                }
            }
        }

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Replaces any earlier listener; with null, loads still show the spinner but nothing is called
     * when the wait ends.
     */
    public void setLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.loadMoreListener = onLoadMoreListener;
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
        public void onNoMoreData();
    }
}
