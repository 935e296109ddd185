/*
 * Tab headers over a ViewPager whose pages are lists. setTabContent inflates one page per title,
 * links each page's list to its empty view and links the tabs to the pager. setPageUpdate then
 * gives a page its adapter, layout manager and empty text, so it must come after setTabContent.
 * Every page view stays in mPages for the life of the view, and the pager adapter only attaches
 * and detaches them. onMeasure gives the view a fixed height when its parent sets none.
 */
package org.ta.easy.view.widget.tabview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.view.widget.StatefulRecyclerView;

/**
 * Tabs over a pager of lists: one list page per tab title, each page showing its empty text while
 * its adapter has no rows. Inside a dialog (no fixed height) it takes a height of its own.
 */
public class RangeView extends LinearLayout {

    /**
     * In dp, turned into pixels with the screen density in onMeasure.
     */
    private static final int DIALOG_HEIGHT_DP = 360;

    private final TabLayout mTabs;
    private final ViewPager mPager;
    private final List<View> mPages = new ArrayList<>();
    /**
     * Kept so that a later call to setOnPageChangeListener can remove it; at most one listener set
     * through this method is registered at a time.
     */
    private ViewPager.OnPageChangeListener mPageListener;

    public RangeView(Context context) {
        this(context, null);
    }

    public RangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.range_view, this);
        mTabs = findViewById(R.id.range_tabs);
        mPager = findViewById(R.id.range_pager);
    }

    /**
     * One page per title, in the order given; page indexes of setPageUpdate follow it.
     */
    public void setTabContent(final int[] titles) {
        mPages.clear();
        // Only the number of titles matters here; the title ids themselves are read later by
        // getPageTitle.
        for (int ignored : titles) {
            // Inflated with attachToRoot false, because the pager adapter adds and removes the
            // page itself in instantiateItem and destroyItem.
            View page = LayoutInflater.from(getContext()).inflate(R.layout.range_view_page, mPager, false);
            ((StatefulRecyclerView) page.findViewById(R.id.range_list)).setEmptyView(page.findViewById(R.id.range_empty));
            mPages.add(page);
        }
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The key returned by instantiateItem is the page view itself, so a plain identity
                // test matches a view to its key.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // The page built in setTabContent is reused rather than inflated again, so its
                // list keeps its adapter and scroll state when the pager detaches and reattaches
                // it.
                container.addView(mPages.get(position));
                return mPages.get(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getContext().getString(titles[position]);
            }
        });
        // Called after the adapter is set, so that the tabs are built from its count and its page
        // titles.
        mTabs.setupWithViewPager(mPager);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (mPageListener != null) mPager.removeOnPageChangeListener(mPageListener);
        mPageListener = listener;
        mPager.addOnPageChangeListener(listener);
    }

    public void setPageUpdate(int page, RecyclerView.Adapter<?> adapter, RecyclerView.LayoutManager layoutManager, @StringRes int emptyText) {
        // page indexes mPages, so it must lie between 0 and the number of titles minus 1, and
        // setTabContent must have run.
        StatefulRecyclerView list = mPages.get(page).findViewById(R.id.range_list);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        list.setEmptyMessage(R.id.range_empty_text, emptyText);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A fixed parent height is used as it is. With any other mode the view sets its own
        // height, for example 360 dp at density 2.0 gives 720 px.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = (int) (DIALOG_HEIGHT_DP * getResources().getDisplayMetrics().density);
            // An AT_MOST limit lowers that height: with a limit of 500 px and 720 px asked, 500 px
            // is used.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            // The height becomes EXACTLY, so the pager and its lists get a definite height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
