package com.fenrotec.common.base;

import android.support.v4.app.FragmentActivity;

/**
 * Base for the screens that host support-library fragments (the tour's ViewPager).
 */
public class BaseFragmentActivity extends FragmentActivity {
}
