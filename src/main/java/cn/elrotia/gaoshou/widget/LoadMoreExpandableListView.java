/*
 * Expandable list that asks for more data when a scroll comes to rest with the last row visible.
 * It registers itself as the list's scroll listener and forwards every event to an outside
 * listener set through setOnScrollListener. A load sets loading and, from LOLLIPOP on, shows a
 * MaterialHeader spinner as a footer. 1500 ms later it clears the spinner and calls onLoadMore on
 * the listener type declared in LoadMoreListView, or onNoMoreData once setHasMore(false) was
 * called.
 */
package cn.elrotia.gaoshou.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import cn.elrotia.gaoshou.R;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

public class LoadMoreExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {
    private LoadMoreListView.OnLoadMoreListener loadMoreListener;
    private AbsListView.OnScrollListener scrollListener;
    private boolean pullLoadEnabled = true;
    /**
     * True from startLoadMore until finishLoadMore or setPullLoadEnable(true); while it is true,
     * reaching the end starts no second load.
     */
    private boolean loading;
    private MaterialHeader footerView;
    /**
     * Records whether footerView is in the list, so adds and removes stay paired; it is read and
     * written under the footerView lock.
     */
    private boolean footerAdded = false;
    private boolean hasMore = true;

    public LoadMoreExpandableListView(Context context) {
        super(context);
        initView();
    }

    public LoadMoreExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadMoreExpandableListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Must call the superclass method: this class's override only stores an outside listener
        // and would leave the list without its own callbacks.
        super.setOnScrollListener(this);

        footerView = new MaterialHeader(getContext());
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
        // From LOLLIPOP on, the footer is added before the adapter is set, so the list wraps the
        // adapter for footer views, and it is removed right after. Later loads can then add and
        // remove the footer without a new adapter.
        synchronized (footerView) {
            if (!footerAdded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                footerAdded = true;
                addFooterView(footerView);
            }
            super.setAdapter(adapter);
            if (footerAdded&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                footerAdded = false;
                removeFooterView(footerView);
            }
        }
    }

    /**
     * Loads are enabled at first; disabled, scrolling to the end starts none.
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
        if (loading) {
            loading = false;
            synchronized (footerView) {
                footerView.onUIRefreshComplete(null);
                // A ClassCastException from removing the footer is printed and ignored, and
                // footerAdded then stays true.
                try{
                if (footerAdded&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    removeFooterView(footerView);
                    footerAdded = false;
                }
                }catch(ClassCastException exception){
                    exception.printStackTrace();
                }

            }
        }
    }

    private void startLoadMore() {
        footerView.onUIReset(null);
        loading = true;
        synchronized (footerView) {
            if (!footerAdded&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                addFooterView(footerView);
                footerAdded = true;
            }
            footerView.onUIRefreshBegin(null);

        }
        // The listener is called only after this fixed 1500 ms, and finishLoadMore runs first, so
        // the spinner is already gone when onLoadMore or onNoMoreData fires.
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
        }, 1500);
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
            // Positions are zero based: with 20 rows in the list and row 19 the last one visible,
            // 19 + 1 == 20 and a load may start.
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

    public void setLoadMoreListener(LoadMoreListView.OnLoadMoreListener onLoadMoreListener) {
        this.loadMoreListener = onLoadMoreListener;
    }

}
