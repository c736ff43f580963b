// Stand-in for ConvenientBanner (com.bigkoo.convenientbanner): a ViewPager showing one page per list item, made by
// the holders the creator builds, with a row of indicator drawables (normal, current), a page transformer and
// auto turning.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.List;

public class ConvenientBanner extends RelativeLayout {
    /** Page transformers. */
    public enum Transformer implements ViewPager.PageTransformer {
        RotateUpTransformer;

        @Override
        public void transformPage(View page, float position) {
            page.setPivotX(page.getWidth() / 2f);
            page.setPivotY(0);
            page.setRotation(-15f * position);
        }
    }

    private final ViewPager pager;
    private final LinearLayout indicatorRow;
    private List<?> pages = Collections.emptyList();
    private int[] indicatorIds;
    private long turningMs;
    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (!pages.isEmpty()) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % pages.size());
            }
            postDelayed(this, turningMs);
        }
    };

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorRow = new LinearLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(CENTER_HORIZONTAL);
        addView(indicatorRow, lp);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator();
            }
        });
    }

    /** Shows one page per item, each made by a holder from the creator. */
    public ConvenientBanner setPages(final CBViewHolderCreator creator, final List<?> data) {
        pages = data;
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Object instantiateItem(ViewGroup container, int position) {
                PageHolder<Object> holder = (PageHolder<Object>) creator.createHolder();
                View view = holder.createView(getContext());
                holder.bind(getContext(), position, data.get(position));
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        showIndicator();
        return this;
    }

    /** Sets the indicator drawables: [0] for a page, [1] for the current one. */
    public ConvenientBanner setPageIndicator(int[] drawableIds) {
        indicatorIds = drawableIds;
        showIndicator();
        return this;
    }

    public ConvenientBanner setPageTransformer(Transformer transformer) {
        pager.setPageTransformer(true, transformer);
        return this;
    }

    /** Starts turning to the next page every ms milliseconds. */
    public void startTurning(long ms) {
        turningMs = ms;
        removeCallbacks(turn);
        postDelayed(turn, ms);
    }

    /** Stops turning. */
    public void stopTurning() {
        removeCallbacks(turn);
    }

    private void showIndicator() {
        indicatorRow.removeAllViews();
        if (indicatorIds == null) {
            return;
        }
        for (int i = 0; i < pages.size(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(4, 4, 4, 4);
            dot.setImageResource(indicatorIds[i == pager.getCurrentItem() ? 1 : 0]);
            indicatorRow.addView(dot);
        }
    }
}
