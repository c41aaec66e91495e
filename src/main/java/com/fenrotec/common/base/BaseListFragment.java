package com.fenrotec.common.base;

import android.app.ListFragment;
import android.os.Bundle;

import com.fenrotec.common.BusRegistrar;
import com.fenrotec.common.PerchApplication;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import javax.inject.Inject;

/**
 * Base ListFragment registering itself to EventBus
 */
public class BaseListFragment extends ListFragment {

    PerchApplication application; // To get the application context.
    @Inject
    BusRegistrar busRegistrar; // For EventBus registration.


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Injection goes through the host's graph, so the host activity must be a BaseActivity.
        // busRegistrar stays null until this has run, which is before onResume.
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).inject(this); // Inject the fragment.
    }

    @Override
    public void onResume() {
        super.onResume();
        busRegistrar.register(this); // Register to the bus. Unregistered again in onPause.
        // Screen view named after the concrete subclass.
        Analytics.with(getActivity()).screen(null, getClass().getSimpleName(), new Properties());
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, mirroring the register after super.onResume.
        busRegistrar.unregister(this);
        super.onPause();
    }
}
