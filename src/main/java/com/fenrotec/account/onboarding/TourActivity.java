/*
 * Full-screen three-page tour in a ViewPager that returns RESULT_OK to its caller once the user
 * moves past the last page. ScreenSlidePagerAdapter builds a ScreenSlidePageFragment for each
 * position and sends an analytics screen view each time it does. Three toggle buttons, each tagged
 * with a page index, act as both indicators and selectors: selecting a page checks only its
 * toggle, and checking a toggle scrolls the pager to that page. The two next buttons and a drag
 * beyond the last page all go through nextItem, which either advances one page or finishes.
 */
package com.fenrotec.account.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.fenrotec.R;
import com.fenrotec.common.PerchApplication;
import com.fenrotec.common.base.BaseFragmentActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TourActivity extends BaseFragmentActivity {


    /**
     * The number of pages (wizard steps) to show.
     */
    private static final int NUM_PAGES = 3;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
    /**
     * One listener shared by all three toggles; each toggle's tag text must parse as its
     * zero-based page index.
     */
    private CompoundButton.OnCheckedChangeListener listener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_tour);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        mPager.setAdapter(mPagerAdapter);
        // no overscroll effect on the pager
        mPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            // Last scroll state the pager reported; 0 equals SCROLL_STATE_IDLE.
            private int mState = 0;

            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
                // -1 matches no index, so all three toggles are unchecked before the selected one
                // is checked. The unchecks fire the shared listener, which ignores unchecked
                // events.
                uncheckAllPageIndicators(-1);
                // Checking the toggle fires the shared listener, which finds the pager already on
                // this position and therefore does not start a second scroll.
                selectPageIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                mState = state;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                // dragging past the last page acts like the next button
                if (mState == ViewPager.SCROLL_STATE_DRAGGING && position == NUM_PAGES - 1
                        && positionOffset == 0 && positionOffsetPixels == 0) {
                    // Fires only while the user is dragging and the pager sits exactly on the last
                    // page with zero offset, so it ends the tour like the next buttons do.
                    nextItem();
                }
            }
        });

        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextItem();
            }
        });
        Button nextButtonArrow = (Button) findViewById(R.id.nextArrowButton);
        nextButtonArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextItem();
            }
        });

        listener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked) {

                    // A tag that is not a number throws NumberFormatException, and a missing tag
                    // throws on toString.
                    int position = Integer.parseInt(buttonView.getTag().toString());
                    uncheckAllPageIndicators(position);

                    // Without this guard, a toggle checked from onPageSelected would ask the pager
                    // to scroll again to the page it is already showing.
                    if (mPager.getCurrentItem() != position) {
                        mPager.setCurrentItem(position, true);
                    }
                }
            }
        };

        ToggleButton tourButton1 = (ToggleButton)findViewById(R.id.TourPage1);
        tourButton1.setOnCheckedChangeListener(listener);

        ToggleButton tourButton2 = (ToggleButton)findViewById(R.id.TourPage2);
        tourButton2.setOnCheckedChangeListener(listener);

        ToggleButton tourButton3 = (ToggleButton)findViewById(R.id.TourPage3);
        tourButton3.setOnCheckedChangeListener(listener);
    }

    /**
     * Only indexes 0, 1 and 2 check a toggle; any other value changes nothing.
     */
    private void selectPageIndicator(int position) {
        System.out.println("position" + position);
        if (position == 0) {
            ToggleButton tourButton1 = (ToggleButton)findViewById(R.id.TourPage1);
            tourButton1.setChecked(true);
        }


        if (position == 1) {
            ToggleButton tourButton2 = (ToggleButton)findViewById(R.id.TourPage2);
            tourButton2.setChecked(true);
        }


        if (position == 2) {
            ToggleButton tourButton3 = (ToggleButton)findViewById(R.id.TourPage3);
            tourButton3.setChecked(true);
        }
    }

    /**
     * Unchecks every toggle except the one at exclude; passing -1 unchecks all three.
     */
    private void uncheckAllPageIndicators(int exclude) {

        if (exclude != 0) {
            ToggleButton tourButton1 = (ToggleButton)findViewById(R.id.TourPage1);
            tourButton1.setChecked(false);
        }


        if (exclude != 1) {
            ToggleButton tourButton2 = (ToggleButton)findViewById(R.id.TourPage2);
            tourButton2.setChecked(false);
        }


        if (exclude != 2) {
            ToggleButton tourButton3 = (ToggleButton)findViewById(R.id.TourPage3);
            tourButton3.setChecked(false);
        }

    }

    /**
     * Example: on page 2, the last, getItem(+1) is 3, which is not below NUM_PAGES, so the tour
     * ends with RESULT_OK and an empty intent. On page 0 it scrolls to page 1.
     */
    private void nextItem () {
        if (getItem(+1) >= NUM_PAGES) {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            mPager.setCurrentItem(getItem(+1), true);
        }
    }

    /**
     * Returns the current page plus an offset; this is a different method from the adapter's
     * getItem, despite the shared name.
     */
    private int getItem(int i) {
        return mPager.getCurrentItem() + i;
    }

    /**
     * A simple pager adapter that represents {@link #NUM_PAGES} {@link ScreenSlidePageFragment} objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentStatePagerAdapter calls this whenever it needs a fragment for a position,
         * including when it rebuilds a page it dropped earlier. A screen view such as "Tour 0" is
         * therefore sent on each creation, not once per page.
         */
        @Override
        public Fragment getItem(int position) {
            Tracker tracker = ((PerchApplication)getApplication()).getTracker();

            tracker.setScreenName("Tour " + position);

            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            tracker.send(builder.build());

            return ScreenSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            // Has to stay in step with the three toggles and with the tour assets and strings
            // numbered 1 to 3.
            return NUM_PAGES;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
}
