/*
 * A bottom-anchored popup with up to three side-by-side lists lets the user pick a region and a
 * school, or a subject at up to three levels, and reports the choice to a FilterCallback as a
 * string map. The display mode given to the constructor decides which data initState loads, which
 * mode each of the three click listeners runs in, and which keys submitSelection puts in the map.
 * A click in one list records ids and names in shared fields and builds a FilterAdapter for the
 * next list. That data comes either asynchronously from the college cache or directly from the
 * subject cache. A selection is submitted when the chosen item has nothing further to list, on any
 * third-list click, or from the submit button or the header row. show() fills the first list and
 * opens the window, except in MODE_SCHOOL_ONLY, where loadColleges does both.
 */
package cn.elrotia.gaoshou.widget;

import android.app.Activity;
import android.graphics.drawable.PaintDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.model.College;
import cn.elrotia.gaoshou.model.Region;
import cn.elrotia.gaoshou.model.Subject;
import cn.elrotia.gaoshou.session.CollegeCache;
import cn.elrotia.gaoshou.session.SubjectCache;
import cn.elrotia.gaoshou.session.ToastUtil;
import cn.elrotia.gaoshou.modules.search.SearchActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The visible content comes from a layout inflated in initViews; this View supplies the
 * application Context used for resources, inflation and toasts.
 */
public class SearchFilterPopup extends View {

    /**
     * Mode values are compared with ==, and some callers pass them as literals, so these numbers
     * must not change.
     */
    public static final int MODE_REGION_SEARCH = 1;
    public static final int MODE_REGION_SCHOOL_SEARCH = 2;
    public static final int MODE_SCHOOL_WITH_ALL = 3;
    public static final int MODE_MAJOR_SUBJECT = 4;
    public static final int MODE_MAJOR_SUBJECT_DEGREE = 5;
    public static final int MODE_REGION_ONLY = 6;
    public static final int MODE_SCHOOL_ONLY = 7;

    /**
     * Holds the college list from whichever load finished last. Each college adapter wraps this
     * same list object, so clearing and refilling it under its own lock changes what that adapter
     * shows. loadColleges and the first-level region click both write here.
     */
    private final List<College> cachedColleges = new ArrayList<>();
    /**
     * Copied from the college cache in initState for region modes. The first-level region click
     * indexes it with selectedIndex, so its order must match the rows of the first list.
     */
    private List<Region> regions = new ArrayList<>();
    /**
     * In graduate mode, these hold the academic and professional children of the chosen top
     * subject. The second list's getCount, getItemViewType and getView read these two lists
     * directly instead of the adapter's items.
     */
    private List<Subject> academicTopSubjects = new ArrayList<>();
    private List<Subject> professionalTopSubjects = new ArrayList<>();
    /**
     * In graduate mode, these hold the academic and professional children of the chosen
     * second-level subject. They are merged into thirdSubjects for the third list.
     */
    private List<Subject> academicSecondSubjects = new ArrayList<>();
    private List<Subject> professionalSecondSubjects = new ArrayList<>();

    private TextView submitButton;
    private TextView cancelButton;
    /**
     * Display Mode: 1=>Region, School Search
     * 2=> Region, Undergraduate School Search
     * 3=> Region, Undergraduate School Search with Other Option
     * 4=> Major1, Major2, Major3 Subject Search
     */
    private ListView firstListView, secondListView, thirdListView;
    private FirstLevelClickListener firstLevelListener;
    private SecondLevelClickListener secondLevelListener;
    private ThirdLevelClickListener thirdLevelListener;
    /**
     * Passed to showAtLocation, which takes the window from it; the popup's place comes from
     * Gravity.BOTTOM, not from where the anchor sits on screen.
     */
    View anchorView;
    private FilterCallback filterCallback;
    PopupWindow popupWindow;
    /**
     * Computed in initState, which runs before initViews gives this value to the PopupWindow as
     * its height.
     */
    private int popupHeight;
    private int displayMode;
    private FilterAdapter firstListAdapter;
    private FilterAdapter secondListAdapter;
    private FilterAdapter thirdListAdapter;
    private SubjectCache dataRepository;
    /**
     * Row data for the three subject lists. Lists 2 and 3 are indexed directly by click position,
     * except in the graduate second list, whose positions include title rows.
     */
    private List<Subject> topSubjects;
    private List<Subject> secondSubjects;
    private List<Subject> thirdSubjects;
    /**
     * Held weakly. Every use checks get() for null, and showing also checks isFinishing, so no
     * window is added for a closing activity.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Created only when the activity is a SearchActivity; it then sits at position 0 of the first
     * list and shifts every item row down by one.
     */
    private TextView allItemHeader;

    /**
     * Keys
     */
    public static final String REGION_ID_KEY = "regionId";
    public static final String REGION_NAME_KEY = "regionName";
    public static final String SCHOOL_ID_KEY = "schoolId";
    public static final String SCHOOL_NAME_KEY = "schoolName";
    public static final String MAJOR1_KEY = "major1";
    public static final String MAJOR2_KEY = "major2";
    public static final String MAJOR3_KEY = "major3";
    public static final String SUBJECT_ONE_KEY = "subject_one";
    public static final String SUBJECT_TWO_KEY = "subject_two";
    public static final String SUBJECT_THREE_KEY = "subject_three";

    /**
     * Current selection. submitSelection copies a mode-dependent subset of these fields into the
     * result map, so any value there may be null. A level-1 click clears the fields of the deeper
     * levels, so a stale child is not submitted with a new parent.
     */
    private String regionId;
    private String regionName;
    private String schoolId;
    private String schoolName;
    private String major1Id;
    private String major2Id;
    private String major3Id;
    private String subjectOneName;
    private String subjectTwoName;
    private String subjectThreeName;
    private String regionCode;
    private String schoolCode;

    /**
     * initState must run first, because it creates the three click listeners and computes
     * popupHeight, both of which initViews reads. In the other order, the lists would get null
     * listeners and the window a height of 0.
     */
    public SearchFilterPopup(View anchorView, Activity activity, int displayMode) {
        // Inflation, resources and toasts use the application context; the activity itself is
        // reached only through the weak reference.
        super(activity.getApplicationContext());
        activityRef = new WeakReference<>(activity);
        this.anchorView = anchorView;
        this.displayMode = displayMode;
        initState();
        initViews();
    }

        /**
         * Fills the first list with the undergraduate colleges of a region and opens the popup.
         * MODE_SCHOOL_ONLY depends on this, since show() sets no first-list adapter for that mode.
         * An empty or null regionId does nothing, and a null result leaves the popup as it was.
         */
        public void loadColleges(String regionId) {
            if (!TextUtils.isEmpty(regionId)) {
                CollegeCache.getInstance().loadUndergraduates(String.valueOf(regionId), new ResultCallback<List<College>>() {
                    @Override
                    public void onResult(List<College> colleges) {
                        if (colleges != null) {
                            synchronized (cachedColleges) {
                                cachedColleges.clear();
                                // The extra entry with id "-1" goes at the end of the received
                                // list itself, before that list is copied into cachedColleges. The
                                // first-level click in region mode also adds one, but at index 0.
                                if (displayMode == MODE_SCHOOL_ONLY) {
                                    College college = new College();
                                    college.collegeName = "其他";
                                    college.collegeId = "-1";
                                    college.type = 1;
                                    colleges.add(colleges.size(), college);
                                }
                                cachedColleges.addAll(colleges);
                                firstListAdapter = new FilterAdapter(cachedColleges);
                                firstListAdapter.setListType(FilterAdapter.LIST_TYPE_UNDERGRADUATE_COLLEGE);
                                firstListView.setAdapter(firstListAdapter);
                                firstListAdapter.notifyDataSetChanged();
                                popupWindow.setAnimationStyle(R.style.PopupAnimation);
                                // The window is added only while the activity is alive and not
                                // finishing, and only once. update() then applies the animation
                                // style to a window that is already showing.
                                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                                    if (!popupWindow.isShowing()) {
                                        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
                                    }
                                }
                                popupWindow.update();

                            }
                        }
                    }
                });
            }
        }

    public void setFilterCallback(FilterCallback callBack) {
        this.filterCallback = callBack;
    }

    /**
     * Set popup outSideTouchable
     */
    public void setOutSideTouchable(boolean outSideTouchable) {
        if (popupWindow != null) {
            popupWindow.setOutsideTouchable(outSideTouchable);
        }
    }

    /**
     * Region-based modes load regions and use MODE_REGION listeners. Subject modes keep regions
     * empty and use MODE_SUBJECT with topSubjects from the cache. Any other displayMode leaves
     * every listener at -1, so clicks change no selection.
     */
    private void initState() {
        firstLevelListener = new FirstLevelClickListener();
        secondLevelListener = new SecondLevelClickListener();
        thirdLevelListener = new ThirdLevelClickListener();
        // popupHeight is 0.67 of the screen height in pixels, truncated by the cast: a 1920 px
        // screen gives 1286.4, so 1286.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        double proportion = 0.67;
        popupHeight = (int) (height * proportion);
        dataRepository = SubjectCache.getInstance();
        if (displayMode == MODE_REGION_SEARCH || displayMode == MODE_REGION_SCHOOL_SEARCH ||
                displayMode == MODE_SCHOOL_WITH_ALL || displayMode == MODE_REGION_ONLY || displayMode == MODE_SCHOOL_ONLY) {
            // MODE_SCHOOL_ONLY also loads regions and uses MODE_REGION, but its first-level click
            // reads colleges, not regions.
            regions.addAll(CollegeCache.getInstance().getRegions());
            firstLevelListener.setMode(FirstLevelClickListener.MODE_REGION);
            // The third listener keeps mode -1 here, so in region modes a third-list click only
            // submits.
            secondLevelListener.setMode(SecondLevelClickListener.MODE_REGION);
        }
        // Graduate mode starts from the graduate top subjects; MODE_MAJOR_SUBJECT starts from the
        // undergraduate ones. All three listeners switch to MODE_SUBJECT in either case.
        if (displayMode == MODE_MAJOR_SUBJECT_DEGREE) {
            topSubjects = dataRepository.getGraduateSubjects();
            firstLevelListener.setMode(FirstLevelClickListener.MODE_SUBJECT);
            secondLevelListener.setMode(SecondLevelClickListener.MODE_SUBJECT);
            thirdLevelListener.setMode(ThirdLevelClickListener.MODE_SUBJECT);
        } else if (displayMode == MODE_MAJOR_SUBJECT) {
            topSubjects = dataRepository.getUndergraduateSubjects();
            firstLevelListener.setMode(FirstLevelClickListener.MODE_SUBJECT);
            secondLevelListener.setMode(SecondLevelClickListener.MODE_SUBJECT);
            thirdLevelListener.setMode(ThirdLevelClickListener.MODE_SUBJECT);
        }
    }

    private void initViews() {
        // The layout is inflated with no parent. The PopupWindow then owns it, with full width and
        // the computed height.
        View view = View.inflate(getContext(), R.layout.popupwindow_search_content, null);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, popupHeight);
        // Focusable lets the popup take key events, and the background drawable together with
        // outside touch lets a tap outside the content or the back key dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new PaintDrawable());

        firstListView = view.findViewById(R.id.lv1);
        secondListView = view.findViewById(R.id.lv2);
        thirdListView = view.findViewById(R.id.lv3);

        submitButton = view.findViewById(R.id.tvSubmit);
        cancelButton = view.findViewById(R.id.tvCancel);

        // The highlight shown to the user comes from each adapter's selectedPosition, drawn in
        // getView, not from the ListView's checked state.
        firstListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        secondListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        thirdListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        firstListView.setOnItemClickListener(firstLevelListener);
        secondListView.setOnItemClickListener(secondLevelListener);
        thirdListView.setOnItemClickListener(thirdLevelListener);

        // The header row exists only for SearchActivity. That is why FirstLevelClickListener
        // subtracts one from the position in that case.
        if (activityRef.get() != null && activityRef.get() instanceof SearchActivity) {
            allItemHeader = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.pop_item, firstListView, false);
            allItemHeader.setText("全部");
            firstListView.addHeaderView(allItemHeader);
            allItemHeader.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Choosing the header clears every selection field before submitting, so the
                    // callback gets the mode's keys with null values.
                    regionId = null;
                    regionName = null;
                    schoolId = null;
                    schoolName = null;
                    major1Id = null;
                    major2Id = null;
                    major3Id = null;
                    subjectOneName = null;
                    subjectTwoName = null;
                    subjectThreeName = null;
                    submitSelection();
                }
            });
        }

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the id fields are reset here; the name fields keep their last values until
                // a later click overwrites them.
                major1Id = null;
                major2Id = null;
                major3Id = null;

                regionId = null;
                schoolId = null;

                // Only the first adapter that exists, checked in the order first, second, third,
                // has its highlight cleared.
                if (firstListAdapter != null) {
                    firstListAdapter.setSelectedPosition(-1);
                    firstListAdapter.notifyDataSetChanged();
                } else if (secondListAdapter != null) {
                    secondListAdapter.setSelectedPosition(-1);
                    secondListAdapter.notifyDataSetChanged();
                } else if (thirdListAdapter != null) {
                    thirdListAdapter.setSelectedPosition(-1);
                    thirdListAdapter.notifyDataSetChanged();
                }
                thirdListView.setVisibility(View.GONE);
                secondListView.setVisibility(View.GONE);
                // Cancel dismisses without calling the callback.
                popupWindow.dismiss();
            }
        });

        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSelection();
            }
        });
    }

    /**
     * Builds the result map for the current mode. HashMap accepts null values, so unselected
     * levels appear as keys mapped to null. For example, MODE_REGION_ONLY gives exactly regionName
     * and regionId. The window is dismissed even when no callback is set.
     */
    private void submitSelection() {
        if (filterCallback != null) {
            Map<String, String> selectedItems = new HashMap<>();
            if (displayMode == MODE_REGION_SEARCH || displayMode == MODE_REGION_SCHOOL_SEARCH ||
                    displayMode == MODE_SCHOOL_WITH_ALL) {
                selectedItems.put(REGION_NAME_KEY, regionName);
                selectedItems.put(REGION_ID_KEY, regionId);
                selectedItems.put(SCHOOL_NAME_KEY, schoolName);
                selectedItems.put(SCHOOL_ID_KEY, schoolId);
            } else if (displayMode == MODE_MAJOR_SUBJECT) {
                selectedItems.put(SUBJECT_ONE_KEY, subjectOneName);
                selectedItems.put(MAJOR1_KEY, major1Id);
                selectedItems.put(SUBJECT_TWO_KEY, subjectTwoName);
                selectedItems.put(MAJOR2_KEY, major2Id);
                selectedItems.put(SUBJECT_THREE_KEY, subjectThreeName);
                selectedItems.put(MAJOR3_KEY, major3Id);
            } else if (displayMode == MODE_MAJOR_SUBJECT_DEGREE) {
                selectedItems.put(SUBJECT_ONE_KEY, subjectOneName);
                selectedItems.put(MAJOR1_KEY, major1Id);
                selectedItems.put(SUBJECT_TWO_KEY, subjectTwoName);
                selectedItems.put(MAJOR2_KEY, major2Id);
                selectedItems.put(SUBJECT_THREE_KEY, subjectThreeName);
                selectedItems.put(MAJOR3_KEY, major3Id);
            } else if (displayMode == MODE_REGION_ONLY) {
                selectedItems.put(REGION_NAME_KEY, regionName);
                selectedItems.put(REGION_ID_KEY, regionId);
            } else if (displayMode == MODE_SCHOOL_ONLY) {
                selectedItems.put(SCHOOL_NAME_KEY, schoolName);
                selectedItems.put(SCHOOL_ID_KEY, schoolId);
            }
            filterCallback.onFilterSelected(selectedItems);
        }
        popupWindow.dismiss();
    }

    /**
     * Receives the map built by submitSelection. Its keys depend on the display mode, and its
     * values may be null.
     */
    public interface FilterCallback {
        void onFilterSelected(Map<String, String> selectedFilters);
    }

    /**
     * Handles first-list clicks. In MODE_REGION it records a region and loads its colleges into
     * the second list, or in MODE_SCHOOL_ONLY records a college. In MODE_SUBJECT it records a top
     * subject and opens or skips the second list.
     */
    class FirstLevelClickListener implements AdapterView.OnItemClickListener {

        public static final int MODE_REGION = 1;
        public static final int MODE_SUBJECT = 2;
        /**
         * Stays at -1 unless initState sets a mode; with -1, a click only resets highlights and
         * list visibility.
         */
        private int selectedMode = -1;
        private int selectedIndex;

        public void setMode(int mode) {
            this.selectedMode = mode;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A new parent makes the old second-level highlight meaningless; setSelectedPosition
            // also notifies the adapter.
            if (secondListAdapter != null) {
                secondListAdapter.setSelectedPosition(-1);
            }
            thirdListView.setVisibility(View.GONE);
            if (activityRef.get() != null && activityRef.get() instanceof SearchActivity) {
                selectedIndex = position - 1;     //header占一格
                secondListView.setVisibility(View.VISIBLE);
                // Returns the header to the normal background so it no longer looks selected once
                // an item row is chosen.
                allItemHeader.setBackgroundResource(R.color.gray_200);
            } else {
                selectedIndex = position;
            }
            if (selectedMode == MODE_REGION) {
                if(displayMode == MODE_SCHOOL_ONLY) {
                    // getItemAtPosition takes the raw position, because the ListView's own adapter
                    // wraps the header and handles the offset. The highlight takes selectedIndex,
                    // because FilterAdapter positions do not count the header.
                    College college = (College) parent.getItemAtPosition(position);
                    schoolId = college.collegeId;
                    schoolName = college.collegeName;

                    if (firstListAdapter != null) {
                        firstListAdapter.setSelectedPosition(selectedIndex);
                        firstListAdapter.notifyDataSetChanged();
                    }
                } else {
                    // selectedIndex must be a valid index into regions. With the SearchActivity
                    // header, a click on row 3 reads regions.get(2).
                    regionId = String.valueOf(regions.get(selectedIndex).id);
                    regionName = regions.get(selectedIndex).name;
                    // Clears the school so a school from the previous region cannot be submitted
                    // with the new one.
                    schoolId = null;
                    schoolName = null;

                    if (firstListAdapter != null) {
                        firstListAdapter.setSelectedPosition(selectedIndex);
                        firstListAdapter.notifyDataSetChanged();
                    }

                // The load is asynchronous. When it returns, the second list shows the region's
                // graduate colleges, and the first list is narrowed by weight to make room.
                if (displayMode == MODE_REGION_SEARCH) {
                    //搜索研究生
                    CollegeCache.getInstance().loadGraduates(String.valueOf(regionId), new ResultCallback<List<College>>() {
                        @Override
                        public void onResult(List<College> data) {
                            if (data != null) {
                                synchronized (cachedColleges) {
                                    cachedColleges.clear();

                                    cachedColleges.addAll(data);
                                    secondListAdapter = new FilterAdapter(cachedColleges);
                                    secondListView.setAdapter(secondListAdapter);
                                    // Type 1 makes getView label rows as colleges, the same as
                                    // LIST_TYPE_UNDERGRADUATE_COLLEGE.
                                    secondListAdapter.setListType(1);
                                    secondListAdapter.notifyDataSetChanged();
                                    applyWeight(firstListView, 2);
                                    secondListView.setVisibility(View.VISIBLE);
                                    applyWeight(secondListView, 1);
                                }
                            } else {
                                // A null result leaves the previous second list in place and only
                                // shows a toast.
                                ToastUtil.showLongToast(getContext(), "数据加载失败，请检查网络!");
                            }

                        }

                    });
                } else if (displayMode == MODE_REGION_SCHOOL_SEARCH || displayMode == MODE_SCHOOL_WITH_ALL) {
                    //搜索本科
                    CollegeCache.getInstance().loadUndergraduates(String.valueOf(regionId), new ResultCallback<List<College>>() {
                        @Override
                        public void onResult(List<College> data) {
                            if (data != null) {
                                synchronized (cachedColleges) {
                                    cachedColleges.clear();
                                    if (displayMode == MODE_SCHOOL_WITH_ALL) {
                                        College college = new College();
                                        college.collegeName = "其他";
                                        college.collegeId = "-1";
                                        college.type = 1;
                                        // In MODE_SCHOOL_WITH_ALL the extra entry with id "-1"
                                        // becomes the first row of the second list.
                                        data.add(0, college);
                                    }

                                    cachedColleges.addAll(data);
                                    secondListAdapter = new FilterAdapter(cachedColleges);
                                    secondListAdapter.setListType(FilterAdapter.LIST_TYPE_UNDERGRADUATE_COLLEGE);
                                    secondListView.setAdapter(secondListAdapter);
                                    secondListAdapter.notifyDataSetChanged();
                                    applyWeight(firstListView, 2);
                                    applyWeight(secondListView, 1);
                                    secondListView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                ToastUtil.showLongToast(getContext(), "数据加载失败，请检查网络!");
                            }
                        }
                    });
                }
                }
            }
            // Records the top subject and fetches its children from the subject cache
            // synchronously. Types 1 and 2 give the academic and professional children in graduate
            // mode, and type 3 gives the undergraduate children.
            if (selectedMode == MODE_SUBJECT) {
                if (secondListAdapter != null) {
                    secondListAdapter.setSelectedPosition(-1);
                    secondListAdapter.notifyDataSetChanged();
                }
                major2Id = null;
                major3Id = null;
                subjectTwoName = null;
                subjectThreeName = null;
                // Dropping thirdSubjects keeps the third list's data from outliving the parent
                // that produced it.
                thirdSubjects = null;
                if (firstListAdapter != null) {
                    firstListAdapter.setSelectedPosition(selectedIndex);
                    firstListAdapter.notifyDataSetChanged();
                }

                // selectedIndex indexes topSubjects, the data show() gave the first list, so with
                // the header the row below it maps to index 0.
                Subject item = topSubjects.get(selectedIndex);
                major1Id = String.valueOf(item.xId);
                subjectOneName = item.name;
                List<String> xuekeIds = item.xuekeIds;

                if (displayMode == MODE_MAJOR_SUBJECT_DEGREE) {      //如果是研究生
                    academicTopSubjects = dataRepository.getSubjects(xuekeIds, 1);
                    professionalTopSubjects = dataRepository.getSubjects(xuekeIds, 2);
                    // The second adapter is given the academic list as items, but in graduate mode
                    // its getCount and getView combine both lists with title rows.
                    secondSubjects = academicTopSubjects;
                } else {
                    secondSubjects = dataRepository.getSubjects(xuekeIds, 3);
                }

                // A top subject with no children submits straight away with only level 1 filled.
                // In graduate mode professional children alone also fill the second list.
                if (secondSubjects.size() > 0 || professionalTopSubjects.size() > 0) {
                    // Outside graduate mode professionalTopSubjects stays empty, so only
                    // secondSubjects decides whether the second list opens.
                    secondListAdapter = new FilterAdapter(secondSubjects);
                    secondListAdapter.setListType(FilterAdapter.LIST_TYPE_SUBJECT_LEVEL2);
                    secondListAdapter.notifyDataSetChanged();
                    secondListView.setAdapter(secondListAdapter);
                    applyWeight(firstListView, 2);
                    secondListView.setVisibility(View.VISIBLE);
                    applyWeight(secondListView, 1);
                } else {
                    thirdListView.setVisibility(View.GONE);
                    secondListView.setVisibility(View.GONE);
                    // Here the map carries only level 1; levels 2 and 3 were cleared above.
                    submitSelection();
                }
            }
        }
    }

    /**
     * Handles second-list clicks. In region modes it records the school and always submits. In
     * subject modes it maps the position to a subject, records it as level 2, and either opens the
     * third list or submits.
     */
    class SecondLevelClickListener implements AdapterView.OnItemClickListener {
        public static final int MODE_REGION = 1;
        public static final int MODE_SUBJECT = 2;
        private int selectedMode = -1;
        private List<String> subjectNames;  //专业下辖的学科
        /**
         * Kept across clicks. When no branch below assigns it, the previous subject's children are
         * used for the third list.
         */
        private Subject selectedSubject;

        public void setMode(int mode) {
            this.selectedMode = mode;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (selectedMode == MODE_REGION) {
                if (displayMode == MODE_REGION_SEARCH || displayMode == MODE_REGION_SCHOOL_SEARCH ||
                        displayMode == MODE_SCHOOL_WITH_ALL) {
                    // The second list has no header, so position indexes cachedColleges directly.
                    College college = (College) parent.getItemAtPosition(position);
                    schoolId = college.collegeId;
                    schoolName = college.collegeName;
                    if (secondListAdapter != null) {
                        // The field is set directly and the adapter notified; the effect is the
                        // same as setSelectedPosition.
                        secondListAdapter.selectedPosition = position;
                        secondListAdapter.notifyDataSetChanged();
                    }
                }
            }
            if (selectedMode == MODE_SUBJECT) {
                if (displayMode == MODE_MAJOR_SUBJECT_DEGREE) {//如果是查找研究生
                    //点到学术或专业的标题时不处理
                    if (position == 0 || academicTopSubjects != null && academicTopSubjects.size() > 0
                            && position == academicTopSubjects.size() + 1) {
                        return;
                    }
                    // Only the level-3 id is cleared. subjectThreeName keeps its value until a
                    // third-list click overwrites it.
                    major3Id = null;
                    //选择学术
                    if (position < academicTopSubjects.size() + 1 && position > 0) {
                        // With 3 academic and 2 professional subjects, rows 0 and 4 are titles,
                        // and rows 1 to 3 map to academic indexes 0 to 2.
                        selectedSubject = academicTopSubjects.get(position - 1);
                    }
                    if (academicTopSubjects.isEmpty() || position > academicTopSubjects.size() + 1) {
                        if (academicTopSubjects.size() > 0) {
                            // Professional rows come after both titles. Position 5 gives i = 5 - 3
                            // - 2 = 0, the first professional subject, and position 6 gives 1.
                            int i = position - academicTopSubjects.size() - 2;
                            selectedSubject = professionalTopSubjects.get(i);
                        } else {
                            // With no academic subjects, row 0 is the professional title, so
                            // position 1 maps to professional index 0.
                            selectedSubject = professionalTopSubjects.get(position - 1);
                        }
                    }
                } else {
                    // Outside graduate mode the second list has no title rows, so position indexes
                    // secondSubjects directly.
                    selectedSubject = secondSubjects.get(position);
                }

                if (secondListAdapter != null) {
                    secondListAdapter.setSelectedPosition(position);
                    secondListAdapter.notifyDataSetChanged();
                }
                if (selectedSubject != null) {
                    subjectTwoName = selectedSubject.name;
                    major2Id = String.valueOf(selectedSubject.xId);
                    subjectNames = selectedSubject.xuekeIds;
                }

                if (displayMode == MODE_MAJOR_SUBJECT_DEGREE) {
                    // thirdSubjects is the same list object as academicSecondSubjects, so addAll
                    // appends the professional children to that list too. The third list shows
                    // academic entries first, then professional ones, with no title rows.
                    academicSecondSubjects = dataRepository.getSubjects(subjectNames, 1);
                    professionalSecondSubjects = dataRepository.getSubjects(subjectNames, 2);
                    thirdSubjects = academicSecondSubjects;
                    thirdSubjects.addAll(professionalSecondSubjects);
                } else {
                    thirdSubjects = dataRepository.getSubjects(subjectNames, 3);
                }
                // A subject without children submits at once, with level 3 empty.
                if (thirdSubjects.size() > 0) {
                    thirdListAdapter = new FilterAdapter(thirdSubjects);
                    thirdListAdapter.setListType(FilterAdapter.LIST_TYPE_SUBJECT_LEVEL3);
                    thirdListAdapter.notifyDataSetChanged();
                    thirdListView.setAdapter(thirdListAdapter);
                    // Equal weights of 1 give the three lists the same share of the width.
                    applyWeight(firstListView, 1);
                    secondListView.setVisibility(View.VISIBLE);
                    applyWeight(secondListView, 1);
                    thirdListView.setVisibility(View.VISIBLE);
                    applyWeight(thirdListView, 1);
                } else {
                    submitSelection();
                }
            }
             //重置三级目录标记
            if (thirdListAdapter != null) {
                // Whatever was highlighted in the third list belonged to the previous second-level
                // choice, so it is cleared after every second-level click.
                thirdListAdapter.setSelectedPosition(-1);
                thirdListAdapter.notifyDataSetChanged();
            } else if (selectedMode == MODE_REGION) {
                // In MODE_REGION the third adapter is never created, so every school click submits
                // and closes the popup here. MODE_SUBJECT has submitted above when it had to.
                submitSelection();
            }

        }
    }


    /**
     * Any third-list click submits. Only in MODE_SUBJECT does it also record the level-3 subject.
     */
    class ThirdLevelClickListener implements AdapterView.OnItemClickListener {

        public static final int MODE_REGION = 1;
        public static final int MODE_SUBJECT = 2;
        private int selectedMode = -1;

        public void setMode(int mode) {
            this.selectedMode = mode;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The highlight is set before submitSelection dismisses the window, so it is already
            // in place the next time the popup is shown.
            if (selectedMode == MODE_SUBJECT) {
                if (thirdListAdapter != null) {
                    thirdListAdapter.setSelectedPosition(position);
                    // Positions index thirdSubjects directly; in graduate mode that list holds the
                    // academic entries followed by the professional ones.
                    Subject item = thirdSubjects.get(position);
                    subjectThreeName = item.name;
                    major3Id = String.valueOf(item.xId);
                    thirdListAdapter.notifyDataSetChanged();
                }
            }
            submitSelection();

        }
    }

    /**
     * One adapter class serves every list. listType chooses how each row's item is cast and
     * labelled. In the graduate second list, title rows are inserted, and counts and labels are
     * computed from the outer academic and professional lists.
     */
    class FilterAdapter extends BaseAdapter {
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_ACADEMIC_TITLE = 1;
        private static final int TYPE_PROFESSIONAL_TITLE = 2;
        /**
         * These list types share one numbering with the literals 0, 1 and 2 that callers pass to
         * setListType.
         */
        private static final int LIST_TYPE_SUBJECT_LEVEL2 = 3;
        private static final int LIST_TYPE_SUBJECT_LEVEL3 = 4;
        private static final int LIST_TYPE_UNDERGRADUATE_COLLEGE = 5;

        /**
         * Refreshed by getCount for the graduate second list; getView then uses the same layout of
         * rows.
         */
        private int academicCount;
        private int professionalCount;

        private final int typeNormalCode = TYPE_NORMAL;
        private final int typeAcademicCode = TYPE_ACADEMIC_TITLE;
        private final int typeProfessionalCode = TYPE_PROFESSIONAL_TITLE;
        /**
         * The three view types of the graduate second list: normal row, academic title and
         * professional title.
         */
        private final int typeGroupCode = 3;


        //0为地区，1和5为院校，2为一级学科，3为二级学科，4为三级学科
        private int listType = -1;
        /**
         * Adapter-relative position of the highlighted row; -1 means none. getView draws this
         * highlight, and isEnabled blocks clicks on this row.
         */
        private int selectedPosition = -1;

        public FilterAdapter(List<? extends Object> data) {
            // The adapter keeps the given list itself, so later changes to that list, such as
            // refills of cachedColleges, show up after a notify.
            items = data;
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getViewTypeCount() {
            // Only the second-level list declares three view types, so the ListView recycles title
            // and normal rows separately there.
            if (listType == LIST_TYPE_SUBJECT_LEVEL2) {
                return typeGroupCode;
            }
            return super.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Rows are placed from the outer lists. With 3 academic and 2 professional subjects,
            // position 0 is the academic title and position 4 the professional title. With no
            // academic subjects, position 0 is the professional title. Every other position is a
            // normal row.
            int subjectViewType;
            if ((academicTopSubjects != null && academicTopSubjects.size() > 0) &&
                    position == 0) {
                subjectViewType = TYPE_ACADEMIC_TITLE;
            } else if ((academicTopSubjects != null && professionalTopSubjects != null &&
                    professionalTopSubjects.size() > 0) &&
                    (academicTopSubjects.size() > 0 ? position == academicTopSubjects.size() + 1 : position == 0)
                    ) {
                subjectViewType = TYPE_PROFESSIONAL_TITLE;
            } else {
                subjectViewType = TYPE_NORMAL;
            }
            return subjectViewType;

        }

        /**
         * Also notifies the adapter, so the list redraws its highlight at once.
         */
        public void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        public void setListType(int type) {
            this.listType = type;
        }

        /**
         * Changes the wrapped list in place under its own lock. For college adapters that list is
         * cachedColleges, which other adapters may also wrap.
         */
        public void replaceItems(List<? extends Object> data) {
            synchronized (items) {
                items.clear();
                ((List) items).addAll(data);
            }
        }

        private final List items;
        private LayoutInflater inflater;

        @Override
        public int getCount() {
            // For the graduate second list, each non-empty group adds one title row. For example,
            // 3 academic and 2 professional subjects give 3 + 2 + 2 = 7 rows, and 0 academic with
            // 2 professional give 3.
            int size = 0;
            if (displayMode == MODE_MAJOR_SUBJECT_DEGREE) {
                if (listType == LIST_TYPE_SUBJECT_LEVEL2) {
                    if (academicTopSubjects != null) {
                        academicCount = academicTopSubjects.size();
                    }
                    if (professionalTopSubjects != null) {
                        professionalCount = professionalTopSubjects.size();
                    }
                    int titleCount = 0;
                    if (academicCount > 0) {
                        titleCount ++;
                    }
                    if (professionalCount > 0) {
                        titleCount ++;
                    }
                    size =  academicCount + professionalCount + titleCount;
                } else {
                    size = items.size();
                }
            } else {
                size = items.size();
            }

            return size;
        }

        @Override
        public Object getItem(int position) {
            // Positions map to items except in the graduate second list, where title rows shift
            // them. Listeners for that list read the subject lists instead.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id; no stable ids are kept.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The view type is computed first, because it chooses which layout is inflated for a
            // new row.
            int type = getItemViewType(position);
            ViewHolder holder;
            // A new row is inflated once, and its TextView is kept in a holder tag so recycled
            // rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                if (displayMode == MODE_MAJOR_SUBJECT_DEGREE) {
                    if (listType == LIST_TYPE_SUBJECT_LEVEL2) {
                        switch (type) {
                            case TYPE_NORMAL:
                                convertView = inflater.inflate(R.layout.pop_item, parent, false);
                                holder.label = (TextView) convertView;
                                convertView.setTag(holder);
                                break;
                            case TYPE_ACADEMIC_TITLE:
                                convertView = inflater.inflate(R.layout.item_master_subject_title, parent, false);
                                holder.label = (TextView) convertView;
                                // Title rows are marked not clickable. The second-level listener
                                // also returns early at title positions.
                                convertView.setClickable(false);
                                convertView.setTag(holder);
                                break;
                            case TYPE_PROFESSIONAL_TITLE:
                                convertView = inflater.inflate(R.layout.item_master_subject_title, parent, false);
                                holder.label = (TextView) convertView;
                                convertView.setClickable(false);
                                convertView.setTag(holder);
                                break;
                        }
                    } else {
                        convertView = inflater.inflate(R.layout.pop_item, parent, false);
                        holder.label = (TextView) convertView;
                        convertView.setTag(holder);
                    }
                } else {
                    convertView = inflater.inflate(R.layout.pop_item, parent, false);
                    holder.label = (TextView) convertView;
                    convertView.setTag(holder);
                }

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The selection background is drawn first; title rows then override it with their own
            // background below.
            if (selectedPosition == position) {
                holder.label.setBackgroundResource(R.drawable.pop_item_selected);
            } else {
                holder.label.setBackgroundResource(R.color.gray_200);
            }


            // Region rows are type 0, the value show() passes for region modes; the cast assumes
            // items holds Region objects.
            if (listType == 0) {
                Region region = (Region) items.get(position);
                holder.label.setText(region.name);
            }
            if (listType == 1 || listType == LIST_TYPE_UNDERGRADUATE_COLLEGE) {
                College college = (College) items.get(position);
                holder.label.setText(college.collegeName);
            }
            if (listType == 2) {
                Subject subject = (Subject) items.get(position);
                holder.label.setText(subject.name);
            }
            if (listType == LIST_TYPE_SUBJECT_LEVEL2) {
                if (displayMode == MODE_MAJOR_SUBJECT_DEGREE) {
                    // Title rows get a fixed label and a darker background, whatever the
                    // selection.
                    if (holder.label != null && type == TYPE_ACADEMIC_TITLE) {
                        holder.label.setText("学术硕士");
                        holder.label.setBackgroundResource(R.color.gray_300);
                    }
                    if (holder.label != null && type == TYPE_PROFESSIONAL_TITLE) {
                        holder.label.setText("专业硕士");
                        holder.label.setBackgroundResource(R.color.gray_300);
                    }
                    if (type == TYPE_NORMAL) {
                        // Uses the same position mapping as SecondLevelClickListener, so each
                        // row's label matches the subject a click on it records.
                        if (position < academicTopSubjects.size() + 1 && position > 0) {
                            Subject subject = academicTopSubjects.get(position - 1);
                            holder.label.setText(subject.name);
                        }
                        if (academicTopSubjects.isEmpty() || position > academicTopSubjects.size() + 1) {
                            if (academicTopSubjects.size() > 0) {
                                int i = position - academicTopSubjects.size() - 2;
                                Subject subject = professionalTopSubjects.get(i);
                                holder.label.setText(subject.name);
                            } else {
                                Subject subject = professionalTopSubjects.get(position - 1);
                                holder.label.setText(subject.name);
                            }
                        }
                    }
                } else {
                    Subject subject = (Subject) items.get(position);
                    String name = subject.name;
                    holder.label.setText(name);
                }
            }
            if (listType == LIST_TYPE_SUBJECT_LEVEL3) {
                Subject subject = (Subject) items.get(position);
                String name = subject.name;
                holder.label.setText(name);
            }


            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // The selected row is disabled, so clicking it again fires no onItemClick and does not
            // repeat the load or the submit.
            return selectedPosition == position ? false : super.isEnabled(position);
        }

        class ViewHolder {
           TextView label;
        }
    }

    /**
     * Builds new LinearLayout params with both dimensions MATCH_PARENT and the given weight,
     * replacing whatever params the layout file gave the view.
     */
    private void applyWeight(View view, float weight) {
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                weight);
        view.setLayoutParams(layoutParams);
    }


    /**
     * Sets the first-list adapter for subject and region modes, then opens the popup.
     * MODE_SCHOOL_ONLY gets no adapter here and relies on loadColleges. Calling show() again
     * rebuilds the first adapter, which clears its highlight.
     */
    public void show() {
        if (displayMode == MODE_MAJOR_SUBJECT || displayMode == MODE_MAJOR_SUBJECT_DEGREE) {
            firstListAdapter = new FilterAdapter(this.topSubjects);
            firstListAdapter.setListType(2);
            firstListAdapter.notifyDataSetChanged();
            firstListView.setAdapter(firstListAdapter);
        } else if (displayMode == MODE_REGION_SEARCH || displayMode == MODE_REGION_SCHOOL_SEARCH ||
                displayMode == MODE_SCHOOL_WITH_ALL || displayMode == MODE_REGION_ONLY) {
            firstListAdapter = new FilterAdapter(regions);
            firstListAdapter.setListType(0);
            firstListView.setAdapter(firstListAdapter);
            firstListAdapter.notifyDataSetChanged();

        }

        // The window is added only while the activity is alive and not finishing, and only when it
        // is not already showing. update() then refreshes a window that is already open.
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
            if (!popupWindow.isShowing()) {
                popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
            }
        }
        popupWindow.update();
    }
}
