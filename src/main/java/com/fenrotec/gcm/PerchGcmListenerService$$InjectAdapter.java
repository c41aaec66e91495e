/*
 * Supplies and injects a push-listener service. attach looks up the Bus and LogHandler bindings,
 * plus the members binding of BaseGcmListenerService, by key, and it must run before get or
 * injectMembers, whose binding fields stay null until then. get builds the service with its
 * no-argument constructor and then runs injectMembers. That method fills the two fields and then
 * lets the base-class binding inject its own members.
 */
package com.fenrotec.gcm;

import com.fenrotec.api.handler.LogHandler;
import com.fenrotec.common.base.BaseGcmListenerService;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PerchGcmListenerService$$InjectAdapter extends Binding<PerchGcmListenerService>
    implements Provider<PerchGcmListenerService>, MembersInjector<PerchGcmListenerService> {
  private Binding<Bus> bus;
  private Binding<LogHandler> logHandler;
  private Binding<BaseGcmListenerService> supertype;

  public PerchGcmListenerService$$InjectAdapter() {
    // Registers both a provider key and a members key for the service, with the singleton flag
    // false, so every get creates a new instance.
    super("com.fenrotec.gcm.PerchGcmListenerService", "members/com.fenrotec.gcm.PerchGcmListenerService", false, PerchGcmListenerService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", PerchGcmListenerService.class, getClass().getClassLoader());
    logHandler = (Binding<LogHandler>) linker.requestBinding("com.fenrotec.api.handler.LogHandler", PerchGcmListenerService.class, getClass().getClassLoader());
    supertype = (Binding<BaseGcmListenerService>) linker.requestBinding("members/com.fenrotec.common.base.BaseGcmListenerService", PerchGcmListenerService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(bus);
    injectMembersBindings.add(logHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PerchGcmListenerService get() {
    PerchGcmListenerService result = new PerchGcmListenerService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PerchGcmListenerService object) {
    object.bus = bus.get();
    object.logHandler = logHandler.get();
    supertype.injectMembers(object);
  }

}
