/*
 * Dagger members-injection binding for CameraListFragment. attach looks up bindings by key for
 * CameraHandler, AccountHandler, the Otto Bus and BaseFragment's members. getDependencies reports
 * them to the graph. injectMembers copies each provided value into the fragment's package-visible
 * fields, then hands the same instance to the supertype binding. get builds a fragment with its
 * no-arg constructor and injects it, so attach must run before get or injectMembers.
 */
package com.fenrotec.camera;

import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.common.base.BaseFragment;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link CameraListFragment}'s members.
 */
public final class CameraListFragment$$InjectAdapter extends Binding<CameraListFragment>
        implements Provider<CameraListFragment>, MembersInjector<CameraListFragment> {
    private Binding<CameraHandler> cameraHandler;
    private Binding<AccountHandler> accountHandler;
    private Binding<Bus> bus;
    private Binding<BaseFragment> supertype;

    public CameraListFragment$$InjectAdapter() {
        // The provide key is the class name and the members key carries the members/ prefix; false
        // marks the binding as not a singleton, so each get returns a new fragment.
        super("com.fenrotec.camera.CameraListFragment", "members/com.fenrotec.camera.CameraListFragment", false,
                CameraListFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        cameraHandler = (Binding<CameraHandler>) linker.requestBinding("com.fenrotec.camera.CameraHandler",
                CameraListFragment.class, getClass().getClassLoader());
        accountHandler = (Binding<AccountHandler>) linker.requestBinding("com.fenrotec.api.handler.AccountHandler",
                CameraListFragment.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CameraListFragment.class,
                getClass().getClassLoader());
        // Keyed with members/ so this binding injects BaseFragment's own fields into the existing
        // object rather than constructing a BaseFragment.
        supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.fenrotec.common.base.BaseFragment",
                CameraListFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into the members set and getBindings is left untouched, because this adapter
        // only injects fields and has no constructor parameters.
        injectMembersBindings.add(cameraHandler);
        injectMembersBindings.add(accountHandler);
        injectMembersBindings.add(bus);
        injectMembersBindings.add(supertype);
    }

    @Override
    public CameraListFragment get() {
        CameraListFragment result = new CameraListFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CameraListFragment object) {
        object.cameraHandler = cameraHandler.get();
        object.accountHandler = accountHandler.get();
        object.bus = bus.get();
        // Superclass fields are injected last, after this class's three fields are set.
        supertype.injectMembers(object);
    }

}
