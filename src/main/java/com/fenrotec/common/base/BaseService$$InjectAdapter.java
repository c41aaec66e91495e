/*
 * Dagger 1 binding for BaseService that can create an instance or inject an existing one.
 * BaseService.onCreate uses the members path through its own plussed graph, while get() builds a
 * fresh service and sets busRegistrar on it. attach must run before either path, since it fills
 * the busRegistrar binding.
 */
package com.fenrotec.common.base;

import com.fenrotec.common.BusRegistrar;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BaseService$$InjectAdapter extends Binding<BaseService> implements Provider<BaseService>, MembersInjector<BaseService> {
  private Binding<BusRegistrar> busRegistrar;

  public BaseService$$InjectAdapter() {
    super("com.fenrotec.common.base.BaseService", "members/com.fenrotec.common.base.BaseService", false, BaseService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    busRegistrar = (Binding<BusRegistrar>) linker.requestBinding("com.fenrotec.common.BusRegistrar", BaseService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(busRegistrar);
  }

  @Override
  public BaseService get() {
    // The instance is constructed outside Android's service lifecycle, so onCreate has not run and
    // the service's objectGraph stays null.
    BaseService result = new BaseService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BaseService object) {
    object.busRegistrar = busRegistrar.get();
  }

}
