package com.fenrotec.camera.setting;

import com.fenrotec.camera.CameraHandler;
import com.fenrotec.common.base.BaseFragment;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} for {@link CameraDetailSettingsFragment}
 * that creates instances injected by Dagger.
 *
 * <p>This class behaves like a regular {@link Provider} with one notable
 * difference: its {@link MembersInjector#injectMembers} method is invoked
 * immediately after construction.
 *
 * <p>This class is usable only as a {@code Binding} or a {@code Provider}.
 */
public final class CameraDetailSettingsFragment$$InjectAdapter extends Binding<CameraDetailSettingsFragment>
    implements Provider<CameraDetailSettingsFragment>, MembersInjector<CameraDetailSettingsFragment> {
  private Binding<Bus> bus;
  private Binding<CameraHandler> cameraHandler;
  private Binding<BaseFragment> supertype;

  public CameraDetailSettingsFragment$$InjectAdapter() {
    // The provide key and members key are both this class. false means instances are not kept as a
    // singleton.
    super("com.fenrotec.camera.setting.CameraDetailSettingsFragment", "members/com.fenrotec.camera.setting.CameraDetailSettingsFragment", false, CameraDetailSettingsFragment.class);
  }

  /**
   * Links this binding to its dependencies.
   *
   * @param linker that should be used to link this binding with its dependencies.
   */
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CameraDetailSettingsFragment.class, getClass().getClassLoader());
    cameraHandler = (Binding<CameraHandler>) linker.requestBinding("com.fenrotec.camera.CameraHandler", CameraDetailSettingsFragment.class, getClass().getClassLoader());
    // A members-only binding for the superclass. The last two flags let BaseFragment have no
    // injected fields and mark it as library-provided.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.fenrotec.common.base.BaseFragment", CameraDetailSettingsFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding(s) that this binding depends on.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field or supertype injections. The constructor takes no arguments, so
    // getBindings stays empty.
    injectMembersBindings.add(bus);
    injectMembersBindings.add(cameraHandler);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override public CameraDetailSettingsFragment get() {
    CameraDetailSettingsFragment result = new CameraDetailSettingsFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the dependencies of {@code object}.
   */
  @Override public void injectMembers(CameraDetailSettingsFragment object) {
    // This class's fields are set first, then BaseFragment's members through the supertype
    // binding.
    object.bus = bus.get();
    object.cameraHandler = cameraHandler.get();
    supertype.injectMembers(object);
  }
}
