/*
 * Builds and injects NetworkChangeReceiver objects for Dagger. attach must run before get or
 * injectMembers, because it fills the bus and supertype bindings they read. get then calls the
 * no-argument constructor and injectMembers, which sets the bus field and hands the object to the
 * BaseBroadcastReceiver members binding. Both bindings are listed only as members-injection
 * dependencies, since construction needs neither.
 */
package com.fenrotec.common.receiver;

import com.fenrotec.common.base.BaseBroadcastReceiver;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NetworkChangeReceiver$$InjectAdapter extends Binding<NetworkChangeReceiver> implements Provider<NetworkChangeReceiver>, MembersInjector<NetworkChangeReceiver> {
  private Binding<Bus> bus;
  private Binding<BaseBroadcastReceiver> supertype;

  public NetworkChangeReceiver$$InjectAdapter() {
    super("com.fenrotec.common.receiver.NetworkChangeReceiver", "members/com.fenrotec.common.receiver.NetworkChangeReceiver", false, NetworkChangeReceiver.class);
  }

  @Override
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", NetworkChangeReceiver.class, getClass().getClassLoader());
    supertype = (Binding<BaseBroadcastReceiver>) linker.requestBinding("members/com.fenrotec.common.base.BaseBroadcastReceiver", NetworkChangeReceiver.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public NetworkChangeReceiver get() {
    NetworkChangeReceiver result = new NetworkChangeReceiver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NetworkChangeReceiver object) {
    object.bus = bus.get();
    // This runs after the bus field is set, so the fields that BaseBroadcastReceiver declares are
    // filled too; without it they stay unset.
    supertype.injectMembers(object);
  }

}
