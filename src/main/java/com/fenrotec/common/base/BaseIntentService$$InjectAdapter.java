/*
 * Members injector for BaseIntentService: attach resolves the BusRegistrar binding,
 * getDependencies reports it so graph validation sees the dependency, and injectMembers assigns
 * it. A null provide key means instances are only injected, never built by the graph.
 */
package com.fenrotec.common.base;

import com.fenrotec.common.BusRegistrar;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BaseIntentService$$InjectAdapter extends Binding<BaseIntentService> implements MembersInjector<BaseIntentService> {
  private Binding<BusRegistrar> busRegistrar;

  public BaseIntentService$$InjectAdapter() {
    super(null, "members/com.fenrotec.common.base.BaseIntentService", false, BaseIntentService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    busRegistrar = (Binding<BusRegistrar>) linker.requestBinding("com.fenrotec.common.BusRegistrar", BaseIntentService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(busRegistrar);
  }

  @Override
  public void injectMembers(BaseIntentService object) {
    // The field is package-private, which lets this same-package class assign it directly.
    object.busRegistrar = busRegistrar.get();
  }

}
