/*
 * Members injector for BaseGcmListenerService under Dagger 1. attach asks the linker for the
 * BusRegistrar binding and for the members binding of GcmListenerService. injectMembers fills
 * busRegistrar and then hands the object to the supertype injector. The provide key is null, so
 * the graph can inject an existing service but never construct one.
 */
package com.fenrotec.common.base;

import com.fenrotec.common.BusRegistrar;
import com.google.android.gms.gcm.GcmListenerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BaseGcmListenerService$$InjectAdapter extends Binding<BaseGcmListenerService> implements MembersInjector<BaseGcmListenerService> {
  private Binding<BusRegistrar> busRegistrar;
  private Binding<GcmListenerService> supertype;

  public BaseGcmListenerService$$InjectAdapter() {
    super(null, "members/com.fenrotec.common.base.BaseGcmListenerService", false, BaseGcmListenerService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    busRegistrar = (Binding<BusRegistrar>) linker.requestBinding("com.fenrotec.common.BusRegistrar", BaseGcmListenerService.class, getClass().getClassLoader());
    // The trailing false lets GcmListenerService have no @Inject members at all without failing
    // linking.
    supertype = (Binding<GcmListenerService>) linker.requestBinding("members/com.google.android.gms.gcm.GcmListenerService", BaseGcmListenerService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(busRegistrar);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(BaseGcmListenerService object) {
    object.busRegistrar = busRegistrar.get();
    supertype.injectMembers(object);
  }

}
