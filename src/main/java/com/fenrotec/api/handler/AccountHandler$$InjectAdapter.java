/*
 * Builds and fills AccountHandler instances for a Dagger 1 object graph. The Linker must call
 * attach first: it looks up a binding for each of the three dependencies by its key string.
 * getDependencies then reports those bindings as member-injection dependencies, which the graph
 * uses for cycle checks. get creates a handler with its no-argument constructor, and injectMembers
 * copies each binding's current value straight into the handler's package-visible fields.
 */
package com.fenrotec.api.handler;

import android.content.SharedPreferences;

import com.fenrotec.api.PerchService;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AccountHandler>} which injects the necessary dependencies.
 */
public final class AccountHandler$$InjectAdapter
    extends Binding<AccountHandler>
    implements Provider<AccountHandler>, MembersInjector<AccountHandler> {
    private Binding<PerchService> perchService;
    private Binding<SharedPreferences> sharedPreferences;
    private Binding<Bus> bus;

    public AccountHandler$$InjectAdapter() {
        // Arguments are the provider key, the members-injection key, the singleton flag (true,
        // matching the handler's @Singleton), and the class the binding belongs to.
        super("com.fenrotec.api.handler.AccountHandler", "members/com.fenrotec.api.handler.AccountHandler", true, AccountHandler.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        perchService = (Binding<PerchService>) linker.requestBinding("com.fenrotec.api.PerchService", AccountHandler.class, getClass().getClassLoader());
        sharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", AccountHandler.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", AccountHandler.class, getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These go into the members set rather than getBindings, because the handler receives them
        // by field injection and not through constructor parameters.
        injectMembersBindings.add(perchService);
        injectMembersBindings.add(sharedPreferences);
        injectMembersBindings.add(bus);
    }

    @Override public AccountHandler get() {
        AccountHandler result = new AccountHandler();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(AccountHandler object) {
        // These bindings stay null until attach has run, so calling this or get before linking
        // would throw a NullPointerException.
        object.perchService = perchService.get();
        object.sharedPreferences = sharedPreferences.get();
        object.bus = bus.get();
    }
}
