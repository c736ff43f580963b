/*
 * Shows a pull-to-refresh, load-more list of InfoItem results in one tab of MainActivity and lets
 * the user narrow it by type, by category or source, and by a subscribed college. The type radio
 * group rebuilds the category buttons and categoryValues. The category group maps a button
 * position to a source or category value, and college tags from a popup or picker set schoolId.
 * Each change writes the filter fields and calls refreshList, which cancels the stored request and
 * fetches the first page; loadMore then appends later pages using the same filter fields, the same
 * request handle and the loadPage counter. Toasts, popups and new pages are held back unless
 * isInfoTabActive reports the tab is showing, and initData must run after onCreateView because it
 * uses the views found there.
 */
package cn.elrotia.gaoshou.modules.info;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.elrotia.gaoshou.MainActivity;
import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.base.BaseFragment;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.model.College;
import cn.elrotia.gaoshou.model.Subject;
import cn.elrotia.gaoshou.session.ConfigCache;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.LoadMoreListView;
import cn.elrotia.gaoshou.widget.SearchFilterPopup;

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
 * 资讯Fragment
 */
public class InfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The eight type codes follow the top-level radio buttons and are sent as the type filter. For
     * 01, 05 and 07 a chosen college shows as a school chip, for 02 to 04 it goes into the origin
     * label, and 08 hides every filter row.
     */
    private static final String TYPE_CODE_01 = "01";
    private static final String TYPE_CODE_02 = "02";
    private static final String TYPE_CODE_03 = "03";
    private static final String TYPE_CODE_04 = "04";
    private static final String TYPE_CODE_05 = "05";
    private static final String TYPE_CODE_06 = "06";
    private static final String TYPE_CODE_07 = "07";
    private static final String TYPE_CODE_08 = "08";
    /**
     * EMPTY_VALUE is always index 0 of categoryValues and backs the first, "all" button. VALUE_1
     * to VALUE_3 back the next three buttons for type 01, where they are sent as source rather
     * than category.
     */
    private static final String EMPTY_VALUE = "";
    private static final String VALUE_1 = "1";
    private static final String VALUE_2 = "2";
    private static final String VALUE_3 = "3";

    private ActionBar actionBar;
    private PtrFrameLayout refreshLayout;
    private RadioGroup typeGroup;
    private RadioGroup categoryGroup;
    private LinearLayout filterLayout;
    private LinearLayout schoolLayout;
    private LinearLayout originLayout;
    private ImageView arrowImage;
    private RadioButton categoryButton1;
    private RadioButton categoryButton2;
    private RadioButton categoryButton3;
    private RadioButton categoryButton4;
    private RadioButton categoryButton5;
    private RadioButton categoryButton6;
    private TextView schoolText;
    private TextView originText;
    /**
     * Created on first use by showSchoolPicker and reused afterwards, so its callback is
     * registered only once.
     */
    private SearchFilterPopup schoolPicker;
    /**
     * Holds the college popup most recently built; each opening replaces it, and onClick uses it
     * to tell whether a popup has been opened and is now closed.
     */
    private PopupWindow popupWindow;
    private LoadMoreListView listView;

    private InfoAdapter adapter;
    /**
     * Starts on type 01, which matches the category buttons that initData prepares.
     */
    private String type = TYPE_CODE_01;
    /**
     * Filters stay null until a button or tag sets them, and resetFilters returns category,
     * source, region and schoolId to null. All eight filters plus a page number go into every
     * InfoApi.searchByFilters call.
     */
    private String category = null;
    private String source = null;
    private String region = null;
    private String schoolId = null;
    private String sortOrder = null;
    private String keyword = null;
    private String examYear = null;
    /**
     * Backing list of the adapter: refreshes replace its contents and load-more appends to it,
     * always in place followed by notifyDataSetChanged.
     */
    private ArrayList<InfoItem> infoItems = new ArrayList<>();
    /**
     * refreshPage starts at 1 and resetFilters sets it to 1 again, so a refresh always asks for
     * the first page. loadPage is the last page merged into infoItems, and the next load-more asks
     * for loadPage + 1.
     */
    private int refreshPage = 1;
    private int loadPage = refreshPage;
    private ArrayList<String> unusedList = new ArrayList<>();
    /**
     * Values of the visible category buttons by position: index i belongs to rb_(i+1). Each type
     * switch rebuilds it, so its size is 3, 4 or 6 depending on how many buttons that type shows.
     */
    private ArrayList<String> categoryValues = new ArrayList<>();
    /**
     * collegeNames and collegeIds are parallel lists that are rebuilt whenever the college popup
     * opens, with "全部" and an empty id at index 0.
     */
    private ArrayList<String> collegeNames = new ArrayList<>();
    private ArrayList<String> collegeIds = new ArrayList<>();
    private ArrayList<TextView> collegeViews = new ArrayList<>();

    /**
     * Set to false by the minus button. The next tap on any college tag sets it back to true,
     * whether or not that tap deletes a tag.
     */
    private boolean selectMode = true;    //模式： 选择(true)  删除(false)

    /**
     * Holds whichever search was started last, by refreshList or by loadMore; only refreshList
     * cancels it.
     */
    com.lidroid.xutils.http.HttpHandler request;  //缓存请求句柄用于cancel。

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.setTitle(R.string.info);

        // The right action is handled in onClick, which opens SearchInfoActivity.
        actionBar.setRightActionImage(R.drawable.action_bar_search_action_normal,  this);

        typeGroup = (RadioGroup) view.findViewById(R.id.rg_info);
        categoryGroup = (RadioGroup) view.findViewById(R.id.rg_select);
        categoryButton1 = (RadioButton) view.findViewById(R.id.rb_1);
        categoryButton2 = (RadioButton) view.findViewById(R.id.rb_2);
        categoryButton3 = (RadioButton) view.findViewById(R.id.rb_3);
        // rb_3 also gets a click listener because tapping a radio button that is already checked
        // raises no checked-change event; onClick is how the college popup is reopened from it.
        categoryButton3.setOnClickListener(this);
        categoryButton4 = (RadioButton) view.findViewById(R.id.rb_4);
        categoryButton5 = (RadioButton) view.findViewById(R.id.rb_5);
        categoryButton6 = (RadioButton) view.findViewById(R.id.rb_6);
        filterLayout = (LinearLayout) view.findViewById(R.id.ll_select);
        originLayout = (LinearLayout) view.findViewById(R.id.ll_origin);
        originText = (TextView) view.findViewById(R.id.tv_origin);
        originText.setOnClickListener(this);
        schoolText = (TextView) view.findViewById(R.id.tv_school);
        schoolLayout = (LinearLayout) view.findViewById(R.id.ll_school);
        arrowImage = (ImageView) view.findViewById(R.id.iv_origin);
        listView = (LoadMoreListView) view.findViewById(R.id.lv_info);
        // Only views and the adapter are set up here; no data is requested until initData runs.
        adapter = new InfoAdapter(getActivity(), infoItems);
        listView.setAdapter(adapter);
        refreshLayout = (PtrFrameLayout) view.findViewById(R.id.refresh_frame_layout);
        setupRefreshHeader();
        return view;
    }

    /**
     * Builds the pull header and links pull-to-refresh with load-more: each side does nothing
     * while the other is busy, and every request callback finishes both so that neither stays
     * stuck.
     */
    private void setupRefreshHeader() {
        MaterialHeader header = new MaterialHeader(getActivity());
        header.setColorSchemeColors(new int[]{
                getResources().getColor(R.color.blue_bright), getResources().getColor(R.color.green_light),
                getResources().getColor(R.color.orange_light), getResources().getColor(R.color.red_light)
        });
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(
                PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));

        header.setPtrFrameLayout(refreshLayout);
        // The refreshing state lasts at least 1000 ms, even when the response comes back sooner.
        refreshLayout.setLoadingMinTime(1000);
        refreshLayout.setHeaderView(header);
        // The header is registered both as the header view and as a UI handler so it receives pull
        // progress and refresh-state callbacks.
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the list content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // While a load-more is running, the pull is left spinning; loadMore's callbacks
                // call refreshComplete when they find the frame refreshing.
                if (!listView.isLoading()) {
                    // On another tab the pull is ended at once and no request is sent.
                    if (!isInfoTabActive()) {
                        if (frame.isRefreshing()) {
                            frame.refreshComplete();
                        }
                        listView.finishLoadMore();
                    } else if (!refreshLayout.isAutoRefresh()) {
                        refreshList(false);
                    }
                }
            }
        });

        listView.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // Load-more proceeds only while refreshLayout.isRefreshing() is false. This mirrors
                // the pull handler's check on listView.isLoading().
                if (!refreshLayout.isRefreshing()) {
                    if (!isInfoTabActive()) {
                        listView.finishLoadMore();
                    } else {
                        loadMore();
                    }
                }
            }

            @Override
            public void onNoMoreData() {
                // The toast is shown only while this tab is on screen.
                if (isInfoTabActive()) {
                    ToastUtil.showLongToast(getActivity(), "没有更多相关资讯。");
                }
            }
        });
    }

    /**
     * True only when the host activity exists, is not finishing and reports tab index 2. The cast
     * assumes the fragment is hosted by MainActivity.
     */
    private boolean isInfoTabActive() {
        MainActivity activity = (MainActivity) (getActivity());
        return activity != null && !activity.isFinishing() && activity.getCurrentTab() == 2;
    }

    private void loadMore() {
        // The page is advanced before the request so the callback knows which page it asked for.
        // It is stepped back below if that page comes back empty or the request fails.
        loadPage++;
        // Sends the same filter set as refreshList and differs only in using loadPage, so each
        // appended page belongs to the current list.
        request = InfoApi.searchByFilters(type, category, source, region, schoolId, sortOrder, keyword, examYear, loadPage, new ResultCallback<List<InfoItem>>() {
            @Override
            public void onResult(List<InfoItem> result) {
                // Example: after a refresh loadPage is 1, so a scroll asks for page 2; if items
                // arrive, loadPage stays 2. If page 2 is empty, loadPage goes back to 1 and
                // hasMore is turned off until the next successful refresh.
                if (!result.isEmpty()) {
                    infoItems.addAll(result);
                    adapter.notifyDataSetChanged();
                    listView.finishLoadMore();
                } else {
                    loadPage--;
                    listView.finishLoadMore();
                    listView.setHasMore(false);
                    if (isInfoTabActive()) {
                        ToastUtil.showLongToast(getActivity(), "没有更多相关资讯。");
                    }
                }

                // A pull that arrived while this page was loading was left waiting by the pull
                // handler, and it is closed here.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.refreshComplete();
                }
                listView.finishLoadMore();
            }

            @Override
            public void handleEvent(int event, int code, String msg) {
                // Only an error rolls the page back, so a later scroll asks for the same page
                // again; other events go to the base callback.
                if (EVENT_RESULT_ERROR == event) {
                    loadPage--;
                    if (isInfoTabActive()) {
                        ToastUtil.showLongToast(getActivity(), "获取资讯失败, 请重试。");
                    }

                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.refreshComplete();
                    }
                    listView.finishLoadMore();
                } else {
                    super.handleEvent(event, code, msg);
                }
            }
        });
    }

    /**
     * Refresh and load-more requests are stored in request. Starting a new refresh cancels the
     * previous one, so a quick run of filter changes does not apply stale results, and a page of
     * the old filters still loading is not added to the new list.
     */
    private void refreshList(boolean autoRefresh) {
        if (null!=request){
            request.cancel();
        }

        // autoRefresh only moves the header. The pull handler sees isAutoRefresh and sends
        // nothing, so the request below is the only one sent.
        if (autoRefresh) {
            refreshLayout.autoRefresh(true, 100);
        }
        request = InfoApi.searchByFilters(type, category, source, region, schoolId, sortOrder, keyword, examYear, refreshPage, new ResultCallback<List<InfoItem>>() {
            @Override
            public void onResult(List<InfoItem> result) {
                // An empty first page updates nothing here. The EVENT_START branch has already
                // cleared infoItems, so the list shows empty and loadPage keeps its old value.
                if (!result.isEmpty()) {
                    // Resetting loadPage makes load-more continue from page 2 of the new results.
                    // hasMore is switched back on because an earlier load-more may have switched
                    // it off.
                    loadPage = refreshPage;
                    infoItems.clear();
                    infoItems.addAll(result);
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
                    if (isInfoTabActive()) {
                        ToastUtil.showLongToast(getActivity(), "获取最新资讯失败, 请重试。");
                    }

                    // Load-more is enabled again after a failure so the user can retry by
                    // scrolling. The list was emptied at the start, so that retry asks for
                    // refreshPage.
                    loadPage = refreshPage - 1;
                    listView.setHasMore(true);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.refreshComplete();
                    }
                    listView.finishLoadMore();
                } else if (EVENT_START == event) {
                    // The list is cleared when the request starts rather than when results arrive,
                    // so old items are gone even if the request then fails or returns nothing.
                    infoItems.clear();
                    adapter.notifyDataSetChanged();
                } else {
                    super.handleEvent(event, code, msg);
                }
            }
        });
    }

    @Override
    public void initData() {
        super.initData();

        // Same button setup as the first case of TypeCheckListener, here for the default type 01.
        categoryValues.clear();
        categoryValues.add(EMPTY_VALUE);
        categoryValues.add(VALUE_1);
        categoryValues.add(VALUE_2);
        categoryValues.add(VALUE_3);
        categoryButton1.setVisibility(View.VISIBLE);
        categoryButton2.setVisibility(View.VISIBLE);
        categoryButton3.setVisibility(View.VISIBLE);
        categoryButton4.setVisibility(View.VISIBLE);
        categoryButton5.setVisibility(View.GONE);
        categoryButton6.setVisibility(View.GONE);
        categoryButton1.setText(R.string.all);
        categoryButton2.setText(R.string.info_fragment_education_room);
        categoryButton3.setText(R.string.info_fragment_college);
        categoryButton4.setText(R.string.shqt);

        // The listeners are attached after this first refresh, so the initial setup does not
        // trigger their refreshes. The header is not laid out yet, so it is not driven here: an
        // auto refresh now would leave the frame waiting and swallow the first pull.
        refreshList(false);

        // Both radio-group listeners call refreshList(true) on every change; from now on each type
        // or category change cancels the request in flight and starts a new one.
        typeGroup.setOnCheckedChangeListener(new TypeCheckListener());
        categoryGroup.setOnCheckedChangeListener(new CategoryCheckListener());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InfoItem info = (InfoItem) parent.getItemAtPosition(position);
                if (info != null) {
                    Intent intent = BaseWebActivity.createInfoIntent(getActivity(), info);
                    // Before the web page for the item opens, the item is recorded as hot in
                    // ConfigCache and the click is reported to analytics.
                    ConfigCache.getInstance().recordInfoHot(info.infoId);
                    reportInfoClick();
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Clears the filters tied to the selected type but leaves type, sortOrder, keyword and
     * examYear unchanged, and sends no request; every caller follows it with refreshList. It also
     * restores the origin label, which college tags rewrite for types 02 to 04.
     */
    public void resetFilters() {
        this.category = null;
        this.source = null;
        this.region = null;
        this.schoolId = null;
        this.refreshPage = 1;
        this.loadPage = refreshPage;
        this.originText.setText(R.string.info_fragment_college_all);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_bar_right_action) {
            activity.startActivity(new Intent(activity, SearchInfoActivity.class));
        } else if (v.getId() == R.id.tv_origin) {
            showCollegePopup();
        } else if (v.getId() == R.id.rb_3) {
            // rb_3 acts as the college button only for types 01, 05 and 07. A non-null popup that
            // is not showing means the popup was opened at least once before, by the
            // checked-change listener.
            if ((type.equals(TYPE_CODE_01) || type.equals(TYPE_CODE_05) || type.equals(TYPE_CODE_07))
                    && popupWindow != null && !popupWindow.isShowing()) {
                showCollegePopup();
            }
        }
    }

    private void reportInfoClick() {
        // Reports the click with the current type, source, region and schoolId as event
        // attributes.
        Map<String, String> event = new HashMap<String, String>();
        event.put("type", type);
        event.put("来源", source);
        event.put("地区", region);
        event.put("学校", schoolId);
        MobclickAgent.onEvent(getActivity(), "info_click", event);
    }

    /**
     * 切换资讯类型，并重置筛选条件后刷新
     */
    class TypeCheckListener implements RadioGroup.OnCheckedChangeListener {

        /**
         * Each case decides which filter rows and category buttons show, rebuilds categoryValues
         * with matching labels, resets the filters and refreshes. categoryButton1.setChecked(true)
         * runs while type still holds the old value, so if rb_1 was not checked,
         * CategoryCheckListener refreshes once under the old type; the refreshList(true) at the
         * end cancels that request through the shared handle.
         */
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rb_zcxw:
                    filterLayout.setVisibility(View.VISIBLE);
                    categoryGroup.setVisibility(View.VISIBLE);
                    originLayout.setVisibility(View.GONE);
                    schoolLayout.setVisibility(View.GONE);
                    categoryButton1.setVisibility(View.VISIBLE);
                    categoryButton2.setVisibility(View.VISIBLE);
                    categoryButton3.setVisibility(View.VISIBLE);
                    categoryButton4.setVisibility(View.VISIBLE);
                    categoryButton5.setVisibility(View.GONE);
                    categoryButton6.setVisibility(View.GONE);

                    categoryValues.clear();
                    categoryValues.add(EMPTY_VALUE);
                    categoryValues.add(VALUE_1);
                    categoryValues.add(VALUE_2);
                    categoryValues.add(VALUE_3);
                    categoryButton1.setText(R.string.all);
                    categoryButton2.setText(R.string.info_fragment_education_room);
                    categoryButton3.setText(R.string.info_fragment_college);
                    categoryButton4.setText(R.string.shqt);
                    categoryButton1.setChecked(true);
                    type = TYPE_CODE_01;
                    resetFilters();
                    refreshList(true);
                    break;

                // Types 02, 03 and 04 hide the category row and show the origin row, where the
                // college popup sets schoolId. rb_1 is still checked, so the hidden group starts
                // again from its first button.
                case R.id.rb_zsjz:
                    filterLayout.setVisibility(View.VISIBLE);
                    categoryGroup.setVisibility(View.GONE);
                    originLayout.setVisibility(View.VISIBLE);
                    schoolLayout.setVisibility(View.GONE);
                    categoryButton1.setChecked(true);
                    type = TYPE_CODE_02;
                    resetFilters();
                    refreshList(true);
                    break;

                case R.id.rb_zyml:
                    filterLayout.setVisibility(View.VISIBLE);
                    categoryGroup.setVisibility(View.GONE);
                    originLayout.setVisibility(View.VISIBLE);
                    schoolLayout.setVisibility(View.GONE);
                    categoryButton1.setChecked(true);
                    resetFilters();
                    type = TYPE_CODE_03;
                    refreshList(true);
                    break;

                case R.id.rb_blxx:
                    filterLayout.setVisibility(View.VISIBLE);
                    categoryGroup.setVisibility(View.GONE);
                    originLayout.setVisibility(View.VISIBLE);
                    schoolLayout.setVisibility(View.GONE);
                    categoryButton1.setChecked(true);
                    resetFilters();
                    type = TYPE_CODE_04;
                    refreshList(true);
                    break;

                case R.id.rb_xxzl:
                    filterLayout.setVisibility(View.VISIBLE);
                    categoryGroup.setVisibility(View.VISIBLE);
                    originLayout.setVisibility(View.GONE);
                    schoolLayout.setVisibility(View.GONE);
                    categoryButton1.setVisibility(View.VISIBLE);
                    categoryButton2.setVisibility(View.VISIBLE);
                    categoryButton3.setVisibility(View.VISIBLE);
                    categoryButton4.setVisibility(View.GONE);
                    categoryButton5.setVisibility(View.GONE);
                    categoryButton6.setVisibility(View.GONE);

                    // Type 05 shows three buttons, so categoryValues holds only indexes 0 to 2
                    // while rb_4 is hidden.
                    categoryValues.clear();
                    categoryValues.add(EMPTY_VALUE);
                    categoryValues.add("0501");
                    categoryValues.add("0502");
                    categoryButton1.setText(R.string.all);
                    categoryButton2.setText(R.string.zh);
                    categoryButton3.setText(R.string.info_fragment_college);
                    categoryButton1.setChecked(true);
                    resetFilters();
                    type = TYPE_CODE_05;
                    refreshList(true);
                    break;

                case R.id.rb_bkzd:
                    filterLayout.setVisibility(View.VISIBLE);
                    categoryGroup.setVisibility(View.VISIBLE);
                    originLayout.setVisibility(View.GONE);
                    schoolLayout.setVisibility(View.GONE);
                    categoryButton1.setVisibility(View.VISIBLE);
                    categoryButton2.setVisibility(View.VISIBLE);
                    categoryButton3.setVisibility(View.VISIBLE);
                    categoryButton4.setVisibility(View.VISIBLE);
                    categoryButton5.setVisibility(View.VISIBLE);
                    categoryButton6.setVisibility(View.VISIBLE);

                    // Type 06 is the only type that shows all six buttons and fills all six
                    // categoryValues entries.
                    categoryValues.clear();
                    categoryValues.add(EMPTY_VALUE);
                    categoryValues.add("0601");
                    categoryValues.add("0602");
                    categoryValues.add("0603");
                    categoryValues.add("0604");
                    categoryValues.add("0605");
                    categoryButton1.setText(R.string.all);
                    categoryButton2.setText(R.string.zh);
                    categoryButton3.setText(R.string.polity);
                    categoryButton4.setText(R.string.english);
                    categoryButton5.setText(R.string.math);
                    categoryButton6.setText(R.string.zyk);

                    categoryButton1.setChecked(true);
                    resetFilters();
                    type = TYPE_CODE_06;
                    refreshList(true);
                    break;

                case R.id.rb_fstj:
                    filterLayout.setVisibility(View.VISIBLE);
                    categoryGroup.setVisibility(View.VISIBLE);
                    originLayout.setVisibility(View.GONE);
                    schoolLayout.setVisibility(View.GONE);
                    categoryButton1.setVisibility(View.VISIBLE);
                    categoryButton2.setVisibility(View.VISIBLE);
                    categoryButton3.setVisibility(View.VISIBLE);
                    categoryButton4.setVisibility(View.GONE);
                    categoryButton5.setVisibility(View.GONE);
                    categoryButton6.setVisibility(View.GONE);

                    categoryValues.clear();
                    categoryValues.add(EMPTY_VALUE);
                    categoryValues.add("0701");
                    categoryValues.add("0702");
                    categoryButton1.setText(R.string.all);
                    categoryButton2.setText(R.string.zh);
                    categoryButton3.setText(R.string.info_fragment_college);
                    categoryButton1.setChecked(true);
                    resetFilters();
                    type = TYPE_CODE_07;
                    refreshList(true);
                    break;

                // Type 08 hides the whole filter row and leaves categoryValues and the button
                // labels as the previous type set them.
                case R.id.rb_qt:
                    filterLayout.setVisibility(View.GONE);
                    originLayout.setVisibility(View.GONE);
                    schoolLayout.setVisibility(View.GONE);
                    resetFilters();
                    type = TYPE_CODE_08;
                    refreshList(true);
                    break;
            }
        }
    }

    /**
     * 按分类筛选当前类型下的资讯
     */
    class CategoryCheckListener implements RadioGroup.OnCheckedChangeListener {

        /**
         * Each button takes the categoryValues entry at its own position: for type 01 the value
         * goes into source, for every other type into category. Any choice clears the chosen
         * school and refreshes. Example: with type 06, checking rb_4 gives category "0603".
         */
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            switch (checkedId) {
                case R.id.rb_1:
                    schoolLayout.setVisibility(View.GONE);
                    schoolId = null;

                    if (type.equals(TYPE_CODE_01)) {
                        source = categoryValues.get(0);
                        refreshList(true);
                    } else {
                        category = categoryValues.get(0);
                        refreshList(true);
                    }
                    break;
                case R.id.rb_2:
                    schoolLayout.setVisibility(View.GONE);
                    schoolId = null;

                    if (type.equals(TYPE_CODE_01)) {
                        source = categoryValues.get(1);
                        refreshList(true);
                    } else {
                        category = categoryValues.get(1);
                        refreshList(true);
                    }
                    break;
                case R.id.rb_3:
                    schoolLayout.setVisibility(View.GONE);
                    schoolId = null;

                    // rb_3 is the college button for types 01, 05 and 07, so it also opens the
                    // college popup; for type 06 it is a subject button and only filters.
                    if (type.equals(TYPE_CODE_01)) {
                        source = categoryValues.get(2);
                        refreshList(true);
                        showCollegePopup();
                    } else if (type.equals(TYPE_CODE_06)) {
                        category = categoryValues.get(2);
                        refreshList(true);
                    } else {
                        category = categoryValues.get(2);
                        refreshList(true);
                        showCollegePopup();
                    }
                    break;
                case R.id.rb_4:
                    schoolLayout.setVisibility(View.GONE);
                    schoolId = null;

                    if (type.equals(TYPE_CODE_01)) {
                        source = categoryValues.get(3);
                        refreshList(true);
                    } else {
                        category = categoryValues.get(3);
                        refreshList(true);
                    }
                    break;
                case R.id.rb_5:
                    schoolLayout.setVisibility(View.GONE);
                    schoolId = null;
                    // rb_5 is visible only for type 06, when categoryValues has six entries.
                    category = categoryValues.get(4);
                    refreshList(true);
                    break;
                case R.id.rb_6:
                    schoolLayout.setVisibility(View.GONE);
                    schoolId = null;
                    if (categoryValues != null && categoryValues.size() > 5) {
                        category = categoryValues.get(5);
                    }

                    refreshList(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 增加一个院校tag及其点击事件
     */
    private void addCollegeTag(final com.b.a.FlowLayout flowLayout, String college, final String collegeId) {
        // The college id is stored in the view's tag, and the click handler reads it back from
        // there; an empty id marks the "全部" tag.
        TextView tag = new TextView(getActivity());
        Resources res = getResources();
        tag.setTextColor(res.getColor(R.color.primary_blue_500));
        tag.setGravity(Gravity.CENTER);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_size_micro));
        tag.setText(college);
        tag.setBackgroundResource(R.drawable.popup_blue);
        tag.setTag(collegeId);
        tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView thisText = (TextView) v;
                String collegeId = (String) (thisText.getTag());
                // In select mode a tap sets schoolId and refreshes, and where the choice is shown
                // depends on type. Types 06 and 08 have no case, so a tap under them does nothing.
                if (selectMode) {
                    switch (type) {
                        case TYPE_CODE_01:
                        case TYPE_CODE_05:
                        case TYPE_CODE_07:
                            // Choosing "全部" hides the school chip, and schoolId becomes the empty
                            // id from the tag rather than null.
                            if (TextUtils.isEmpty(collegeId)) {
                                schoolLayout.setVisibility(View.GONE);
                            } else {
                                schoolLayout.setVisibility(View.VISIBLE);
                                schoolText.setText(thisText.getText());
                            }
                            schoolId = collegeId;
                            refreshList(true);
                            if (null != popupWindow && popupWindow.isShowing()) {
                                popupWindow.dismiss();
                            }
                            break;
                        case TYPE_CODE_02:
                        case TYPE_CODE_03:
                        case TYPE_CODE_04:
                            // For types 02 to 04 the choice is written into the origin label with
                            // the "院校:" prefix; removeCollegeTag matches that same prefix to tell
                            // whether a removed college was the active one.
                            originText.setText("院校:" + thisText.getText());
                            schoolId = collegeId;
                            refreshList(true);
                            if (null != popupWindow && popupWindow.isShowing()) {
                                popupWindow.dismiss();
                            }
                            break;
                    }
                } else { //当前状态是删除时
                    // Any tap ends delete mode. Tapping "全部" only restores the blue backgrounds;
                    // the loop bound getChildCount() - 2 skips the plus and minus buttons, which
                    // are always the last two children.
                    selectMode = true;
                    if (TextUtils.isEmpty(collegeId)) { //是全部时
                        for (int i = 0; i < flowLayout.getChildCount() - 2; i++) {
                            ((TextView) (flowLayout.getChildAt(i))).setBackgroundResource(R.drawable.popup_blue);
                        }
                    } else {
                        removeCollegeTag(flowLayout, thisText);
                    }
                }
            }
        });
        flowLayout.addView(tag);
    }

    /**
     * 移除院校tag标签 并发送Http
     */
    private void removeCollegeTag(final com.b.a.FlowLayout flowLayout, final TextView textView) {
        // The tag is removed only after the server confirms the delete; a false result leaves the
        // popup unchanged.
        String collegeId = (String) (textView.getTag());
        InfoApi.deleteSubscription(collegeId, "SUBSCRIBER_SCHOOL", new ResultCallback<Boolean>() {
            TextView selectedView = textView;

            @Override
            public void onResult(Boolean result) {
                if (result) {
                    flowLayout.removeView(selectedView);
                    for (int i = 0; i < flowLayout.getChildCount() - 2; i++) {
                        ((TextView) (flowLayout.getChildAt(i))).setBackgroundResource(R.drawable.popup_blue);
                    }

                    // The removed college is compared by its displayed text with the school chip
                    // and with the origin label. If it was the active filter, that filter is
                    // cleared and the list is refreshed.
                    if (selectedView.getText().equals(schoolText.getText())) {
                        schoolLayout.setVisibility(View.GONE);
                        schoolId = "";
                        refreshList(true);
                    } else if (("院校:" + selectedView.getText()).equals(originText.getText())) {
                        resetFilters();
                        refreshList(true);
                    }
                }
            }
        });
    }


    /**
     * 增加加号按钮
     */
    private void addPlusButton(final com.b.a.FlowLayout flowLayout) {
        // Adds the button that opens the school picker for subscribing a new college.
        TextView add_school = new TextView(getActivity());
        Resources res = getResources();
        add_school.setGravity(Gravity.CENTER);
        add_school.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_size_small));
        add_school.setTextColor(res.getColor(R.color.gray_500));
        int textPadding = res.getDimensionPixelOffset(R.dimen.space_medium);
        add_school.setPadding(textPadding, 0, textPadding, 0);
        add_school.setText("+");
        add_school.setBackgroundResource(R.drawable.popup_gray);
        add_school.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing the popup fires onPopupDismissed, which turns the arrow down;
                // expandOriginArrow then turns it up again while the picker is open, so the order
                // of these calls matters.
                if (null != popupWindow && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }

                expandOriginArrow();
                showSchoolPicker();
            }
        });
        flowLayout.addView(add_school);
    }

    /**
     * 增加减号按钮
     */
    private void addMinusButton(final com.b.a.FlowLayout flowLayout) {
        TextView delete_school = new TextView(getActivity());
        Resources res = getResources();
        delete_school.setGravity(Gravity.CENTER);
        delete_school.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_size_small));
        delete_school.setTextColor(res.getColor(R.color.gray_500));
        int textPadding = res.getDimensionPixelOffset(R.dimen.space_medium);
        delete_school.setPadding(textPadding, 0, textPadding, 0);
        delete_school.setText("-");
        delete_school.setBackgroundResource(R.drawable.popup_gray);
        delete_school.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with two subscribed colleges the children are 全部, two tags, plus and
                // minus, five in all, and the loop over 1 and 2 marks the two tags while skipping
                // 全部. With only the two buttons, after a failed load, a toast is shown instead.
                if (flowLayout.getChildCount() >= 3) {
                    for (int i = 1; i < flowLayout.getChildCount() - 2; i++) {
                        ((TextView) (flowLayout.getChildAt(i))).setBackgroundResource(R.drawable.del4);
                    }
                    selectMode = false;
                } else {
                    ToastUtil.showToastRes(activity, R.string.info_fragment_no_delete);
                }
            }
        });
        flowLayout.addView(delete_school);
    }

    private void showCollegePopup() {
        // Guests get a toast and no popup.
        if (UserPrefs.getInstance().isGuest()) {
            ToastUtil.showToastRes(activity, R.string.info_fragment_login_first);
            return;
        }
        // The lists are refilled at every opening, so the popup reflects the subscriptions the
        // server returns each time.
        collegeIds.clear();
        collegeNames.clear();
        collegeViews.clear();
        selectMode = true;
        expandOriginArrow();
        // A new FlowLayout and PopupWindow are built each time. The popup is shown right away and
        // filled in when findSubscriptions answers.
        final com.b.a.FlowLayout flowLayout = new com.b.a.FlowLayout(getActivity());

        collegeNames.add("全部");
        collegeIds.add("");
        InfoApi.findSubscriptions(new ResultCallback<Pair<List<College>, List<Subject>>>() {
            @Override
            public void onResult(Pair<List<College>, List<Subject>> result) {
                List<College> collegeList = result.first;
                int i = 0;
                for (; i < collegeList.size(); i++) {
                    collegeNames.add(collegeList.get(i).collegeName);
                    collegeIds.add(String.valueOf(collegeList.get(i).collegeId));
                }
                // Tags are added first and the plus and minus buttons last; the child-count
                // arithmetic in the tag and minus handlers depends on that order.
                for (i = 0; i < collegeIds.size(); i++) {
                    addCollegeTag(flowLayout, collegeNames.get(i), collegeIds.get(i));
                }
                addPlusButton(flowLayout);
                addMinusButton(flowLayout);
            }

            @Override
            public void handleEvent(int event, int code, String msg) {
                super.handleEvent(event, code, msg);
                // On error the base callback runs first, and then only the two buttons are added
                // so that a college can still be subscribed.
                if (event == EVENT_RESULT_ERROR) {
                    addPlusButton(flowLayout);
                    addMinusButton(flowLayout);
                }
            }
        });

        flowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        flowLayout.setPadding(20, 40, 20, 20);
        flowLayout.setBackgroundColor(getResources().getColor(R.color.white));
        flowLayout.setFocusableInTouchMode(true);
        flowLayout.setHorizontalSpacing(20);
        flowLayout.setVerticalSpacing(20);

        popupWindow = new PopupWindow(flowLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        // The background drawable, together with outside-touchable and focusable, lets a tap
        // outside or the back key close the popup, which then runs onPopupDismissed.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                onPopupDismissed();
            }
        });

        // The popup is built even when this tab is hidden, but it is shown only while the tab is
        // current.
        if (isInfoTabActive()) {
            popupWindow.showAsDropDown(filterLayout, 0, 2);
        }
    }

    /**
     * The picker is created once and reused; its callback reads the current type each time it
     * fires.
     */
    private void showSchoolPicker() {
        expandOriginArrow();
        if (schoolPicker == null) {
            schoolPicker = new SearchFilterPopup(originLayout, activity, SearchFilterPopup.MODE_REGION_SEARCH);
            schoolPicker.setOutSideTouchable(false);
            schoolPicker.setFilterCallback(new SearchFilterPopup.FilterCallback() {
                @Override
                public void onFilterSelected(Map<String, String> map) {
                    // Both the id and the name must be non-empty, otherwise nothing changes.
                    final String collegeId = map.get("schoolId");
                    final String collegeName = map.get("schoolName");
                    if (!TextUtils.isEmpty(collegeId) && !TextUtils.isEmpty(collegeName)) {
                        // schoolId is set before the subscription request is answered, and the
                        // list is refreshed only if the subscription succeeds. Type 08 has no case
                        // here.
                        schoolId = collegeId;
                        switch (type) {
                            case TYPE_CODE_01:
                            case TYPE_CODE_05:
                            case TYPE_CODE_07:
                            case TYPE_CODE_02:
                            case TYPE_CODE_03:
                            case TYPE_CODE_04:
                                InfoApi.addSubscription(schoolId, "SUBSCRIBER_SCHOOL", new ResultCallback<Boolean>() {
                                    @Override
                                    public void onResult(Boolean result) {
                                        if (result) {
                                            refreshList(true);
                                            if (type.equals(TYPE_CODE_02) || type.equals(TYPE_CODE_03) || type.equals(TYPE_CODE_04)) {
                                                originText.setText("院校:" + collegeName);
                                            } else {
                                                schoolLayout.setVisibility(View.VISIBLE);
                                                schoolText.setText(collegeName);
                                            }
                                        }
                                    }
                                });
                                // The arrow and label colour are reset as soon as the request is
                                // sent, not when it returns.
                                onPopupDismissed();
                                break;
                        }
                    }
                }
            });
        }

        if (!getActivity().isFinishing() && !schoolPicker.isShown()) {
            schoolPicker.show();
        }
    }

    /**
     * Restores the collapsed look of the origin row; it is called both from the popup's dismiss
     * listener and after a picker choice.
     */
    public void onPopupDismissed() {
        arrowImage.setImageResource(R.drawable.arrow_down);
        originText.setTextColor(activity.getResources().getColor(R.color.gray_500));
    }

    /**
     * Marks the origin row as open with an up arrow and blue text; onPopupDismissed undoes it.
     */
    private void expandOriginArrow() {
        arrowImage.setImageResource(R.drawable.arrow_up);
        originText.setTextColor(activity.getResources().getColor(R.color.primary_blue_500));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are paired by class name so analytics can time how long this page is
        // visible.
        MobclickAgent.onPageStart(InfoFragment.class.getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(InfoFragment.class.getName());
    }
}
