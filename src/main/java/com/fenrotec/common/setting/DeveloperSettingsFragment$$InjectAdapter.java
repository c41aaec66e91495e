/*
 * Supplies DeveloperSettingsFragment objects to Dagger and fills their injected fields. After
 * attach resolves the Otto Bus binding and the BasePreferenceFragment members binding, get creates
 * a fragment through its no-argument constructor and passes it to injectMembers. That method
 * assigns bus and then lets the base-class binding inject the fields it owns.
 */
package com.fenrotec.common.setting;

import com.fenrotec.common.base.BasePreferenceFragment;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeveloperSettingsFragment$$InjectAdapter extends Binding<DeveloperSettingsFragment> implements Provider<DeveloperSettingsFragment>, MembersInjector<DeveloperSettingsFragment> {
  private Binding<Bus> bus;
  private Binding<BasePreferenceFragment> supertype;

  public DeveloperSettingsFragment$$InjectAdapter() {
    super("com.fenrotec.common.setting.DeveloperSettingsFragment", "members/com.fenrotec.common.setting.DeveloperSettingsFragment", false, DeveloperSettingsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", DeveloperSettingsFragment.class, getClass().getClassLoader());
    supertype = (Binding<BasePreferenceFragment>) linker.requestBinding("members/com.fenrotec.common.base.BasePreferenceFragment", DeveloperSettingsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Neither binding is needed to construct the fragment, so getBindings stays empty and both go
    // into the members-injection set.
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DeveloperSettingsFragment get() {
    DeveloperSettingsFragment result = new DeveloperSettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeveloperSettingsFragment object) {
    object.bus = bus.get();
    supertype.injectMembers(object);
  }

}
