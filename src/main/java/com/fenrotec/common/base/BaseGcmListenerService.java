package com.fenrotec.common.base;

import com.fenrotec.common.BusRegistrar;
import com.fenrotec.common.PerchApplication;
import com.google.android.gms.gcm.GcmListenerService;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Base gcm listener service injecting itself into the object graph.
 */
public abstract class BaseGcmListenerService extends GcmListenerService {

    PerchApplication application; // Application context.
    private ObjectGraph objectGraph; // Object graph for the service.

    @Inject
    BusRegistrar busRegistrar; // For EventBus registration.

    @Override
    public void onCreate() {
        super.onCreate();
        PerchApplication application = (PerchApplication) getApplication();
        // The graph must exist before inject, and inject must run before register, because
        // busRegistrar is null until injected.
        objectGraph = application.getApplicationGraph().plus(getModules().toArray()); // Plus to the graph any necessary Modules.
        objectGraph.inject(this); // Inject objects in the service (ie. busRegistrar).
        busRegistrar.register(this);
    }

    /**
     * List of Modules used to create the service's object graph.
     *
     * @return Objects to be added to the service's object graph.
     */
    protected List<Object> getModules() {
        // Empty by default, so the service graph adds nothing to the application graph. Subclasses
        // return their own modules here.
        List<Object> result = new ArrayList<>();
        return result;
    }

    /**
     * Inject dependencies in the target Object.
     *
     * @param object Object to inject.
     */
    public void inject(Object object) {
        // Works only after onCreate has built the graph.
        objectGraph.inject(object);
    }

    @Override
    public void onDestroy() {
        // Balances the register call in onCreate.
        busRegistrar.unregister(this);
    }
}
