/*
 * Lets Dagger 1 both build and inject BaseListFragment. The provide key in the constructor
 * registers get(), which calls the no-argument constructor and then injectMembers. The members key
 * serves the inject(this) call the fragment makes through its activity in onActivityCreated. Only
 * busRegistrar is set here.
 */
package com.fenrotec.common.base;

import com.fenrotec.common.BusRegistrar;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BaseListFragment$$InjectAdapter extends Binding<BaseListFragment> implements Provider<BaseListFragment>, MembersInjector<BaseListFragment> {
  private Binding<BusRegistrar> busRegistrar;

  public BaseListFragment$$InjectAdapter() {
    super("com.fenrotec.common.base.BaseListFragment", "members/com.fenrotec.common.base.BaseListFragment", false, BaseListFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    busRegistrar = (Binding<BusRegistrar>) linker.requestBinding("com.fenrotec.common.BusRegistrar", BaseListFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(busRegistrar);
  }

  @Override
  public BaseListFragment get() {
    BaseListFragment result = new BaseListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BaseListFragment object) {
    // busRegistrar.get() runs on each injection, so whether fragments share one registrar depends
    // on how BusRegistrar is bound.
    object.busRegistrar = busRegistrar.get();
  }

}
