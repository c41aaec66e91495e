package com.fenrotec.common.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenrotec.common.BusRegistrar;
import com.fenrotec.common.PerchApplication;
import com.fenrotec.common.Utils;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Base service being registered to EventBus and with the object graph injected.
 */
public class BaseService extends Service {

    PerchApplication application; // Application context.
    @Inject
    BusRegistrar busRegistrar; // For EventBus registration.
    private ObjectGraph objectGraph; // Object graph for the service.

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
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Balances the register call in onCreate.
        busRegistrar.unregister(this);
    }

    protected void logRemotely(String msg) {
        // Uses the service's content resolver and application context.
        Utils.logRemotely(msg, getContentResolver(), getApplicationContext());
    }
}
