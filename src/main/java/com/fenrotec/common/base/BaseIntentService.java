package com.fenrotec.common.base;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.fenrotec.common.BusRegistrar;
import com.fenrotec.common.PerchApplication;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Base intent service injecting itself into the object graph
 */
public abstract class BaseIntentService extends IntentService {

    PerchApplication application; // Application context.
    private ObjectGraph objectGraph; // Object graph for the service.

    @Inject
    BusRegistrar busRegistrar; // For EventBus registration

    /**
     * The name is passed on to IntentService, which uses it for its worker thread.
     */
    public BaseIntentService(String name) {
        super(name);
    }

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

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable; it only handles started intents.
        return null;
    }

    /**
     * List of Modules used to create the service's object graph.
     *
     * @return Objects to be added to the service's object graph.
     */
    protected List<Object> getModules() {
        // Empty by default, so the graph adds no bindings. Subclasses return their own modules
        // here.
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
        super.onDestroy(); // Lets IntentService stop its worker looper.
    }
}
