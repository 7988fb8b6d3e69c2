/*
 * Screen container that links a toolbar, a tab strip and a ViewPager. fillViewWithData receives
 * one title per page, attaches the tabs to the pager and keeps the toolbar title in step with the
 * selected page. The child views are looked up in onFinishInflate, so fillViewWithData must come
 * after inflation.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.vanlife.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class RssFeedParentLayout extends CoordinatorLayout {

    private TabLayout tabLayout;
    private Toolbar toolbar;
    private ViewPager viewPager;

    public RssFeedParentLayout(Context context) {
        super(context);
    }

    public RssFeedParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssFeedParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.viewPager = (ViewPager) findViewById(R.id.view_pager);
    }

    public void fillViewWithData(final List<String> titles) {
        // On tablets or in portrait, clearing the scroll flags stops the toolbar from scrolling
        // away with the content; phone landscape keeps the flags set in the layout.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }
        if (!titles.isEmpty()) {
            toolbar.setTitle(titles.get(0));
        }
        // With zero or one title there is nothing to switch between, so the tab strip is hidden,
        // though it is still attached to the pager below.
        if (titles.size() <= 1) {
            tabLayout.setVisibility(View.GONE);
        }
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Assumes titles has an entry for every page index; otherwise get throws
                // IndexOutOfBoundsException.
                toolbar.setTitle(titles.get(position));
            }
        });
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}
