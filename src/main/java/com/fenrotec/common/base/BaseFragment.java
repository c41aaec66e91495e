package com.fenrotec.common.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;

import com.fenrotec.common.BusRegistrar;
import com.fenrotec.common.PerchApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import javax.inject.Inject;

/**
 * Base Fragment of the app's screens: injected through its BaseActivity's graph when attached,
 * registered on the bus only while resumed, with the helpers its screens share.
 */
public class BaseFragment extends Fragment {

    protected static final String TAG = BaseFragment.class.getName();

    @Inject
    BusRegistrar busRegistrar; // For EventBus registration.

    protected Context mContext;
    protected final Handler mUiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The host activity must be a BaseActivity; injected fields are set before onCreate.
        ((BaseActivity) activity).inject(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        busRegistrar.register(this); // Unregistered again in onPause.
        // Screen view named after the concrete subclass.
        Analytics.with(getActivity()).screen(null, getClass().getSimpleName(), new Properties());
    }

    @Override
    public void onPause() {
        busRegistrar.unregister(this);
        super.onPause();
    }

    /**
     * Called by the host activity when the device is rotated; screens that lay out differently
     * per orientation override it.
     */
    public void onOrientationChanged(Configuration newConfig) {
    }

    protected boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    protected boolean isLowMemoryDevice() {
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.isLowRamDevice();
    }

    protected static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    private Tracker getTracker() {
        return ((PerchApplication) getActivity().getApplication()).getTracker();
    }

    protected void trackViewEvent(String screenName) {
        Tracker tracker = getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * A switch event: the category string, the switch's new label as action, and the label given.
     */
    protected void trackSwitchEvent(int viewId, int categoryResId, String action, String label) {
        sendTrackingEvent(getString(categoryResId), action, label);
    }

    protected void sendTrackingEvent(int categoryResId, int actionResId) {
        sendTrackingEvent(getString(categoryResId), getString(actionResId), null);
    }

    private void sendTrackingEvent(String category, String action, String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action);
        if (label != null) {
            builder.setLabel(label);
        }
        getTracker().send(builder.build());
    }
}
