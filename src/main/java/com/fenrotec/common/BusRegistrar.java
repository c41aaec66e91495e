package com.fenrotec.common;

import com.squareup.otto.Bus;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Registers objects on the shared Bus at most once, and unregisters only what it registered, so
 * the lifecycle callbacks of activities, fragments and services can call it freely.
 */
public class BusRegistrar {

    private final Bus bus;
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    public BusRegistrar(Bus bus) {
        this.bus = bus;
    }

    public synchronized void register(Object object) {
        if (object != null && registered.add(object)) {
            bus.register(object);
        }
    }

    public synchronized void unregister(Object object) {
        if (object != null && registered.remove(object)) {
            bus.unregister(object);
        }
    }
}
