/*
 * Provider and members injector for BasePreferenceFragment under Dagger 1, keyed by both the plain
 * type name and its "members/" form. attach fetches the BusRegistrar binding once, getDependencies
 * reports it for validation, and injectMembers copies its value into the fragment's
 * package-private field.
 */
package com.fenrotec.common.base;

import com.fenrotec.common.BusRegistrar;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BasePreferenceFragment$$InjectAdapter extends Binding<BasePreferenceFragment> implements Provider<BasePreferenceFragment>, MembersInjector<BasePreferenceFragment> {
  private Binding<BusRegistrar> busRegistrar;

  public BasePreferenceFragment$$InjectAdapter() {
    super("com.fenrotec.common.base.BasePreferenceFragment", "members/com.fenrotec.common.base.BasePreferenceFragment", false, BasePreferenceFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    busRegistrar = (Binding<BusRegistrar>) linker.requestBinding("com.fenrotec.common.BusRegistrar", BasePreferenceFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(busRegistrar);
  }

  @Override
  public BasePreferenceFragment get() {
    BasePreferenceFragment result = new BasePreferenceFragment();
    // A fragment built through get() is injected here and again when onActivityCreated calls
    // inject(this), so busRegistrar gets assigned twice.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BasePreferenceFragment object) {
    object.busRegistrar = busRegistrar.get();
  }

}
