/*
 * Builds one equal-width tab per pager page, or in OPTION1 at most four section tabs plus a "More"
 * tab, and keeps mSelected as the page to underline. setViewPager must come after the pager has
 * its adapter, because it reads the page count and titles to build the tabs. Taps on tabs and menu
 * rows go through onClick to setCurrentItem. The pager's own page changes come in through
 * onPageSelected, which moves the underline and then calls the outside listener. Opening the
 * "More" menu also stops a DMViewPager from swiping.
 */
package com.obmenix.android.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmenix.android.R;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.model.AppTheme;
import com.obmenix.android.model.ConfigData;
import com.obmenix.android.model.ConfigItem;
import com.obmenix.android.view.custom.DMViewPager;

import java.util.List;

/**
 * The tabs above the section pager, underlined in the accent colour at the current page. OPTION1
 * shows icon tabs for the first four sections and a "More" tab that opens the others as a menu of
 * rows; OPTION2 shows a text tab per section. The pager's page changes are passed on to the
 * listener.
 */
public class ViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * In OPTION1, only sections below this index get their own tab; the rest are rows in the
     * "More" menu.
     */
    private static final int MAX_TABS = 4;
    /**
     * Tag of the "More" tab; negative, so it can never be a page index.
     */
    private static final int MORE_TAB = -1;

    private final Paint mLinePaint = new Paint();
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mListener;
    private LinearLayout mMoreContainer;
    private boolean mShowingMenu;
    /**
     * The page index, which can be larger than the last tab index; tabFor clamps it.
     */
    private int mSelected;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout does not call onDraw without this, and onDraw draws the underline.
        setWillNotDraw(false);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // This replaces any listener the pager had, which is why page events are passed on to
        // mListener.
        pager.setOnPageChangeListener(this);
        mSelected = pager.getCurrentItem();
        buildTabs();
    }

    /** The menu of the sections past the fourth is built into the given container. */
    public void setMoreContainer(LinearLayout container) {
        mMoreContainer = container;
        container.removeAllViews();
        AppTheme theme = DataController.getAppTheme();
        List<ConfigItem> items = DataController.getConfigData().getConfigItems();
        // The loop runs only in OPTION1, so in OPTION2 the container stays empty. Each row comes
        // after a 1-pixel divider and is tagged with its section index, so onClick opens that
        // page.
        for (int i = MAX_TABS; isOption1() && i < items.size(); i++) {
            View divider = new View(getContext());
            divider.setBackgroundColor(theme.moreLineColor);
            container.addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(items.get(i).getIcon());
            row.addView(icon, new LayoutParams(dp(32), dp(32)));
            TextView title = new TextView(getContext());
            title.setText(items.get(i).title);
            title.setTypeface(theme.font);
            title.setPadding(dp(12), 0, 0, 0);
            row.addView(title);
            row.setTag(i);
            row.setOnClickListener(this);
            container.addView(row);
        }
        // The menu starts hidden.
        showMoreMenu(false);
    }

    public void setCurrentItem(int index) {
        mPager.setCurrentItem(index);
        // Moves the underline at once, without waiting for the pager's onPageSelected.
        select(index);
    }

    public boolean isShowingMenu() {
        return mShowingMenu;
    }

    public void showMoreMenu(boolean show) {
        mShowingMenu = show;
        if (mMoreContainer != null) {
            mMoreContainer.setVisibility(show ? VISIBLE : GONE);
        }
        // With the menu open, swiping the pager is turned off so the page stays put beneath it.
        if (mPager instanceof DMViewPager) {
            ((DMViewPager) mPager).setPagingEnabled(!show);
        }
    }

    public void collapse() {
        showMoreMenu(false);
    }

    private boolean isOption1() {
        return DataController.getConfigData().type == ConfigData.AppType.OPTION1;
    }

    private void buildTabs() {
        removeAllViews();
        AppTheme theme = DataController.getAppTheme();
        setBackgroundColor(theme.actionBarColor);
        mLinePaint.setColor(theme.actionBarAccentColor);
        PagerAdapter adapter = mPager.getAdapter();
        List<ConfigItem> items = DataController.getConfigData().getConfigItems();
        int count = adapter.getCount();
        // Example: OPTION1 with 6 pages gives four section tabs plus "More", 5 children in all;
        // OPTION2 with 6 pages gives 6 text tabs with icon 0, meaning no drawable. Icons are
        // looked up by the same index as the pages, so the adapter's pages are expected to follow
        // the config items' order.
        boolean withMore = isOption1() && count > MAX_TABS;
        for (int i = 0; i < (withMore ? MAX_TABS : count); i++) {
            addTab(adapter.getPageTitle(i), isOption1() ? items.get(i).getIcon() : 0, i, theme);
        }
        if (withMore) {
            addTab(getContext().getString(R.string.indicator_more).toUpperCase(), items.get(0).getMoreIcon(), MORE_TAB, theme);
        }
    }

    private void addTab(CharSequence title, int icon, int index, AppTheme theme) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setTextColor(Color.WHITE);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.indicatorTextSize);
        tab.setTypeface(theme.font);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(dp(4), dp(6), dp(4), dp(8));
        tab.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        tab.setTag(index);
        tab.setOnClickListener(this);
        // Zero width with weight 1 makes every tab share the row's width equally.
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    private void select(int index) {
        mSelected = index;
        invalidate();
    }

    /** The tab of a page: past the fourth section, OPTION1's "More" tab. */
    private View tabFor(int index) {
        // Example: 5 children and page 5 give min(5, 4) = 4, the "More" tab; with a tab per page,
        // the index is used as it is.
        return getChildAt(Math.min(index, getChildCount() - 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = getChildCount() > 0 ? tabFor(mSelected) : null;
        if (tab != null) {
            // A 3dp strip along the bottom edge, spanning the selected tab.
            canvas.drawRect(tab.getLeft(), getHeight() - dp(3), tab.getRight(), getHeight(), mLinePaint);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag holds either a page index or MORE_TAB. "More" toggles the menu; anything else
        // closes the menu and goes to that page.
        int index = (Integer) v.getTag();
        if (index == MORE_TAB) {
            showMoreMenu(!mShowingMenu);
        } else {
            showMoreMenu(false);
            setCurrentItem(index);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        select(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Truncates toward zero: at density 1.5, dp(3) is 4.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
