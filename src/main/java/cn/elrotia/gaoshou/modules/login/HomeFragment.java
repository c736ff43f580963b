/*
 * Builds the home screen. A guest, or a user whose region code fails validation, sees an overlay
 * that swallows every touch, and a guest gets a login prompt on touch. Any other user gets a
 * banner carousel, a horizontal counselor list and an info list, each filled by an asynchronous
 * callback. onCreateView must run before initData, because initData uses the views it looks up.
 * The image-load callbacks, the pager adapter, onPageSelected and the WeakHandler slide message
 * all share carouselImages, currentPoint and the indicator dots, and checkStudent gates several
 * actions behind a prompt shown to non-students.
 */
package cn.elrotia.gaoshou.modules.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elrotia.gaoshou.R;
import cn.elrotia.gaoshou.api.ResultCallback;
import cn.elrotia.gaoshou.base.BaseFragment;
import cn.elrotia.gaoshou.base.BaseWebActivity;
import cn.elrotia.gaoshou.model.Banner;
import cn.elrotia.gaoshou.model.Teacher;
import cn.elrotia.gaoshou.modules.chat.CounselorInfoActivity;
import cn.elrotia.gaoshou.modules.info.InfoApi;
import cn.elrotia.gaoshou.modules.info.InfoItem;
import cn.elrotia.gaoshou.modules.login.adapter.InfoListAdapter;
import cn.elrotia.gaoshou.modules.login.adapter.MasterListAdapter;
import cn.elrotia.gaoshou.modules.mine.CounselorSelfActivity;
import cn.elrotia.gaoshou.modules.search.SearchActivity;
import cn.elrotia.gaoshou.modules.search.SearchApi;
import cn.elrotia.gaoshou.session.ConfigCache;
import cn.elrotia.gaoshou.session.UserPrefs;
import cn.elrotia.gaoshou.session.WeakHandler;
import cn.elrotia.gaoshou.widget.ActionBar;
import cn.elrotia.gaoshou.widget.CommonDialog;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Home page.
 */
public class HomeFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener, WeakHandler.MessageCallback {
    /**
     * The message code that onMessage, onResume and onPause key on to advance, schedule or cancel
     * the automatic carousel slide.
     */
    private static final int MSG_SLIDE = 0;

    private TextView moreGsText;
    private TextView moreInfoText;
    private ListView hotInfoList;
    private HorizontalListView hotGsList;
    private MasterListAdapter hotGsAdapter;
    private InfoListAdapter infoAdapter;

    /**
     * This list backs MasterListAdapter, and loadCounselors clears and refills this same instance,
     * so the adapter only needs notifyDataSetChanged rather than a new list.
     */
    private List<Teacher> counselors = new ArrayList<>();
    /**
     * This list backs InfoListAdapter and is refilled in place by loadInfos for the same reason as
     * counselors.
     */
    private List<InfoItem> infos = new ArrayList<>();
    private UserPrefs userInfo = UserPrefs.getInstance();
    private LinearLayout unAllowPage;
    private TextView unAllowText;
    /**
     * The builder is created once on the first showSearchConsultantPrompt call and then kept for
     * later calls.
     */
    private CommonDialog.Builder promptDialog;
    /**
     * The dialog is created lazily by showLoginPrompt and reused, so repeated touches on the
     * overlay do not build new dialogs.
     */
    private CommonDialog loginDialog;

    WeakHandler carouselHandler;
    RelativeLayout carouselLayout;
    ViewPager carouselPager;
    /**
     * Index of the indicator dot that is currently enabled; onPageSelected disables this dot
     * before it enables the new one, so exactly one dot is lit.
     */
    int currentPoint;
    /**
     * Holds only the images whose download succeeded, in the order the downloads finished rather
     * than banner order. It serves as the pager's data and as the lock in the Picasso callback,
     * and being final keeps that lock the same object.
     */
    final List<ImageView> carouselImages = new ArrayList<>();
    LinearLayout pointContainer;

    private ActionBar actionBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_home, container, false);

        // The handler delivers its messages to onMessage through the MessageCallback interface
        // that this fragment implements.
        carouselHandler = new WeakHandler(this);
        moreGsText = (TextView) view.findViewById(R.id.gsMore);
        moreInfoText = (TextView) view.findViewById(R.id.infoMore);
        actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        hotGsList = (HorizontalListView) view.findViewById(R.id.lvHotGS);
        hotInfoList = (ListView) view.findViewById(R.id.lvHotInfo);
        carouselPager = (ViewPager) view.findViewById(R.id.home_carousel_pager);
        pointContainer = (LinearLayout) view.findViewById(R.id.con_info_carousel_point);
        carouselLayout = (RelativeLayout) view.findViewById(R.id.home_carousel);
        unAllowPage = (LinearLayout) view.findViewById(R.id.un_allow_page);
        unAllowText = (TextView) view.findViewById(R.id.un_allow_text);

        return view;
    }

    /**
     * Fetches the banners, resets the images and dots, then starts one Picasso load per banner.
     * Each successful load appends its image and a dot and installs a fresh adapter, so the
     * carousel grows as images arrive. A failed load does nothing, so the number of dots always
     * equals the number of loaded images.
     */
    public void loadCarousel() {
        ConfigCache.getInstance().getHomeCarousel(new ResultCallback<List<Banner>>() {
            @Override
            public void onResult(List<Banner> result) {
                // Clearing first keeps a repeated call from duplicating images, and removing the
                // dots keeps them matched to the emptied list.
                carouselImages.clear();
                if (pointContainer != null)
                    pointContainer.removeAllViews();
                for (final Banner carousel : result) {
                    // Uses the activity field inherited from BaseFragment as the view context.
                    final ImageView imageView = new ImageView(HomeFragment.this.activity);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // The tag carries the Banner, so the click listener can read it from the
                    // clicked view.
                    imageView.setTag(carousel);
                    Picasso.with(getContext()).load(carousel.imageUrl).into(imageView, new Callback() {
                        private CarouselPagerAdapter pagerAdapter;

                        @Override
                        public void onSuccess() {
                            // Guards the add and the dot count read right after it, so each dot's
                            // margin decision sees the size that includes its own image.
                            synchronized (carouselImages) {
                                carouselImages.add(imageView);
                                /* adds a point */
                                final View point = new View(getContext());
                                point.setBackgroundResource(R.drawable.selector_bg_point);
                                // LayoutParams sizes are in pixels, so each dot is 10 by 10 px
                                // whatever the screen density.
                                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
                                // Only the second and later dots get a left margin, so the first
                                // sits flush; after three loads the margins are 0, 10 and 10.
                                if (carouselImages.size() > 1) {
                                    params.leftMargin = 10;
                                }
                                point.setLayoutParams(params);
                                point.setEnabled(false);
                                if (pointContainer != null) {
                                    pointContainer.addView(point);
                                    // Dot 0 is re-enabled after every addition so the indicator
                                    // points at the first page, matching currentPoint being reset
                                    // to 0 below.
                                    pointContainer.getChildAt(0).setEnabled(true);
                                }

                                /* show the carousel */
                                if (carouselLayout != null) {
                                    carouselLayout.setVisibility(View.VISIBLE);
                                }

                                currentPoint = 0;

                                // A new adapter per loaded image makes the pager pick up the new
                                // count and start again at page 0.
                                pagerAdapter = new CarouselPagerAdapter();
                                carouselPager.setAdapter(pagerAdapter);
                                carouselPager.setOnPageChangeListener(HomeFragment.this);
                                // Each successful load posts another slide message, so several can
                                // be pending at once; the first one handled removes the rest when
                                // it reschedules.
                                carouselHandler.sendEmptyMessageDelayed(MSG_SLIDE, 3000);

                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opening a banner and logging the click happen only for
                                        // students; other users get the consultant prompt instead.
                                        if (checkStudent()) {
                                            Banner car = (Banner) v.getTag();
                                            car.open(HomeFragment.this.activity);
                                            MobclickAgent.onEvent(HomeFragment.this.activity, "carousel_click");
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError() {

                        }
                    });
                }
            }
        });

    }

    @Override
    public void initData() {
        // Chooses between the blocking overlay and the full content, and wires the lists and links
        // only in the second case.
        actionBar.setTitle(R.string.homepage);

        // Guests and users with an invalid region both get the overlay, but only guests get its
        // text replaced; invalid-region users keep the text from the layout.
        if (userInfo.isGuest() || !userInfo.isRegionCodeValid()) {
            unAllowPage.setVisibility(View.VISIBLE);
            if (userInfo.isGuest()) {
                unAllowText.setText("随便看看只可浏览【资讯】和【书库】栏目");
            }
            unAllowPage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (userInfo.isGuest()) {
                        showLoginPrompt();
                    }

                    // Returning true consumes every touch so nothing beneath the overlay reacts,
                    // even for invalid-region users, for whom no dialog appears.
                    return true;
                }
            });
        } else {

            unAllowPage.setVisibility(View.GONE);
            loadCarousel();

            // Each adapter is bound to its still-empty list before the load starts, so the result
            // callback only has to refill the list and notify.
            hotGsAdapter = new MasterListAdapter(getActivity(), counselors);
            hotGsList.setAdapter(hotGsAdapter);
            hotGsList.setOnItemClickListener(new CounselorClickListener());

            loadCounselors();

            infoAdapter = new InfoListAdapter(getActivity(), infos);
            hotInfoList.setAdapter(infoAdapter);
            hotInfoList.setOnItemClickListener(new InfoClickListener());
            loadInfos();

            moreGsText.setOnClickListener(this);
            moreInfoText.setOnClickListener(this);
        }
    }

    /**
     * Builds the login dialog once; its OK button dismisses it and starts GuideActivity. The
     * isShowing check stops a second show while the dialog is up, since one tap on the overlay
     * delivers several touch events.
     */
    private void showLoginPrompt() {
        if (loginDialog == null) {
            loginDialog = new CommonDialog.Builder(getActivity()).setShowTitle(false)
                    .setMessage("你还没有登录，请先登录.").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent(getActivity(), GuideActivity.class));
                        }
                    }).create();
        }
        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    /**
     * Returns true for students. For anyone else it shows the consultant prompt and returns false,
     * so callers skip their action.
     */
    final boolean checkStudent() {
        if (!UserPrefs.getInstance().isStudent()) {
            showSearchConsultantPrompt();
            return false;
        }
        return true;
    }

    private void showSearchConsultantPrompt() {
        if (promptDialog == null) {
            promptDialog = new CommonDialog.Builder(activity);
            // Setting the bounds to the intrinsic size is required for the drawable to render
            // inside an ImageSpan.
            Drawable drawable = getResources().getDrawable(R.drawable.ee_10);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            SpannableString spannableString = new SpannableString(String.valueOf("[upset]2131099826"));
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            spannableString.setSpan(imageSpan, 0, "[upset]".length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // The dialog text comes from the string resource and has only an OK button, which just
            // dismisses it.
            promptDialog.setMessage(R.string.home_fragment_student_search_consultant);
            promptDialog.setTitle(R.string.prompt)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
        promptDialog.show();
    }

    @Override
    public void onClick(View v) {
        // gsMore opens search for students only. infoMore switches the host activity's tab by
        // checking rb_info inside rg_main, so the host layout must contain both views.
        switch (v.getId()) {
            case R.id.gsMore:
                if (checkStudent()) {
                    MobclickAgent.onEvent(activity, "hcmc");
                    startActivity(new Intent(activity, SearchActivity.class));
                }
                break;
            case R.id.infoMore:
                RadioGroup rgNav = (RadioGroup) getActivity().findViewById(R.id.rg_main);
                RadioButton rb = (RadioButton) rgNav.findViewById(R.id.rb_info);
                rb.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the list contents in place when the result arrives, then refreshes the already
     * bound adapter.
     */
    private void loadInfos() {
        InfoApi.getFindList(new ResultCallback<List<InfoItem>>() {
            @Override
            public void onResult(List<InfoItem> result) {
                HomeFragment.this.infos.clear();
                HomeFragment.this.infos.addAll(result);
                HomeFragment.this.infoAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces the counselor list in place when the result arrives, then refreshes the already
     * bound adapter.
     */
    private void loadCounselors() {
        SearchApi.loadGsList(new ResultCallback<List<Teacher>>() {
            @Override
            public void onResult(List<Teacher> result) {
                HomeFragment.this.counselors.clear();
                HomeFragment.this.counselors.addAll(result);
                HomeFragment.this.hotGsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sends the user to their own profile screen when the tapped counselor's gsUserId equals the
     * logged-in user id. Otherwise it opens CounselorInfoActivity for that counselor, passing 0 as
     * the third argument.
     */
    class CounselorClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Teacher info = (Teacher) parent.getItemAtPosition(position);
            Intent intent;
            MobclickAgent.onEvent(activity, "hcc");
            if (info.gsUserId == UserPrefs.getInstance().getUserId()) { // view self
                startActivity(new Intent(getActivity(), CounselorSelfActivity.class));
            } else {
                intent = CounselorInfoActivity.createIntent(getActivity(), info.gsUserId, 0);
                startActivity(intent);
            }
        }
    }

    /**
     * Opens the tapped item in BaseWebActivity and logs the click; a null item is ignored.
     */
    class InfoClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            InfoItem info = (InfoItem) parent.getItemAtPosition(position);
            if (info != null) {
                Intent intent = BaseWebActivity.createInfoIntent(getContext(), info);
                MobclickAgent.onEvent(getContext(), "hic");
                startActivity(intent);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Moves the lit indicator dot to the newly selected page.
     */
    @Override
    public void onPageSelected(int index) {
        // Maps the page index into the image count. Because the adapter's count equals the list
        // size, the index is normally already in range; for example, page 2 of 3 images gives 2.
        int newPosition = index % carouselImages.size();
        pointContainer.getChildAt(currentPoint).setEnabled(false);
        pointContainer.getChildAt(newPosition).setEnabled(true);
        currentPoint = newPosition;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume posts a slide and onPause removes any pending ones, so the carousel only
        // advances while the fragment is in the foreground.
        carouselHandler.sendEmptyMessageDelayed(MSG_SLIDE, 3000);

        MobclickAgent.onPageStart(HomeFragment.class.getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        carouselHandler.removeMessages(MSG_SLIDE);
        MobclickAgent.onPageEnd(HomeFragment.class.getName());
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case MSG_SLIDE:
                if (carouselImages.size() > 0) {
                    // Wraps from the last page to the first; with 3 images, item 2 gives (2 + 1) %
                    // 3 = 0.
                    int index = (carouselPager.getCurrentItem() + 1) % carouselImages.size();
                    carouselPager.setCurrentItem(index);
                    // Reschedules only while visible and resumed; otherwise the chain stops until
                    // onResume posts a new message.
                    if (isVisible() && isResumed()) {
                        carouselHandler.removeMessages(MSG_SLIDE);
                        carouselHandler.sendEmptyMessageDelayed(MSG_SLIDE, 3000);
                    }
                }
                break;
        }
    }

    /**
     * Pages are the shared ImageViews themselves, so instantiateItem returns the view and
     * isViewFromObject is an identity check.
     */
    class CarouselPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return carouselImages.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = carouselImages.get(position % carouselImages.size());
            // Inserts at child index 0; ViewPager places pages by its own layout rather than by
            // child order.
            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view lets the same ImageView be added again later, since a view cannot
            // have two parents.
            container.removeView((View) object);
        }
    }
}
