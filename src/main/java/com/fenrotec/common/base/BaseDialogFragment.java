package com.fenrotec.common.base;

import android.app.Activity;
import android.app.DialogFragment;

import com.fenrotec.common.Injector;
import com.fenrotec.common.PerchApplication;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import dagger.ObjectGraph;
import dagger.Provides;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Qualifier;

/**
 * Base DialogFragment that injects itself into the object graph
 */
public class BaseDialogFragment extends DialogFragment implements Injector {

    /**
     * A dagger module that provides the {@link android.app.Fragment} and {@link Injector} instances.
     * An instance of this class is added to the fragment's object graph when it is created.
     * It provides two objects to be injected:
     * The first is the fragment. If any objects that have dependency on the fragment, they will be provided too.
     * The second is the fragment's injector.
     */
    @dagger.Module(library = true)
    public static class InjectingFragmentModule {
        /**
         * Qualifier that keeps this fragment's Injector binding apart from any other Injector
         * binding in the graph.
         */
        @Qualifier
        @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
        @Retention(RetentionPolicy.RUNTIME)
        @Documented
        public @interface Fragment {
        }

        private android.app.Fragment mFragment;
        private Injector mInjector;

        /**
         * Both values are stored once here, and the provides methods return these same instances
         * on every request.
         */
        public InjectingFragmentModule(android.app.Fragment fragment, Injector injector) {
            mFragment = fragment;
            mInjector = injector;
        }

        @Provides
        public android.app.Fragment provideFragment() {
            return mFragment;
        }

        @Provides
        @Fragment
        public Injector provideFragmentInjector() {
            return mInjector;
        }
    }

    private boolean mFirstAttach = true;
    private ObjectGraph mObjectGraph;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The graph is rebuilt on every attach from the application graph plus getModules().
        // getActivity() is usable here because super.onAttach has already run. The application
        // must be a PerchApplication.
        mObjectGraph = ((PerchApplication) getActivity().getApplicationContext()).getApplicationGraph().plus(getModules().toArray()); // Create the injecting fragment's object graph by combining the fragment's modules with the application object graph.

        // Fields are injected only on the first attach. After a reattach they keep the instances
        // from the first graph, while getObjectGraph() returns the new one.
        if (mFirstAttach) {
            inject(this); // Inject the fragment itself, in the meantime injecting any Objects that have field dependencies in the fragment.
            mFirstAttach = false;
        }
    }

    @Override
    public void onDestroy() {
        // Once this is null, inject() throws a NullPointerException.
        mObjectGraph = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view named after the concrete subclass, with no category.
        Analytics.with(getActivity()).screen(null, getClass().getSimpleName(), new Properties());
    }

    @Override
    public final ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }

    @Override
    public void inject(Object target) {
        mObjectGraph.inject(target);
    }

    /**
     * Injecting fragments need at the very least an {@link InjectingFragmentModule}.
     *
     * @return List of modules to plus the fragment's object graph
     */
    protected List<Object> getModules() {
        // Overrides should start from this list so the fragment and its @Fragment Injector stay
        // bound.
        List<Object> result = new ArrayList<>();
        result.add(new InjectingFragmentModule(this, this));
        return result;
    }
}
