/*
 * Dagger 1 binding for CameraCaptureSettingsFragment. It can build a new fragment or fill the
 * fields of one that already exists. attach looks up the bindings for Bus, CameraHandler and the
 * BaseFragment members. injectMembers then sets the two fields and passes the object on to the
 * superclass members binding.
 */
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
 * A binding for {@link com.fenrotec.camera.setting.CameraCaptureSettingsFragment}
 */
public final class CameraCaptureSettingsFragment$$InjectAdapter extends Binding<CameraCaptureSettingsFragment> implements Provider<CameraCaptureSettingsFragment>, MembersInjector<CameraCaptureSettingsFragment> {
  private Binding<Bus> bus;
  private Binding<CameraHandler> cameraHandler;
  private Binding<BaseFragment> supertype;

  public CameraCaptureSettingsFragment$$InjectAdapter() {
    // The first key provides the fragment and the second, "members/", injects its fields. The
    // false marks the binding as not a singleton.
    super("com.fenrotec.camera.setting.CameraCaptureSettingsFragment", "members/com.fenrotec.camera.setting.CameraCaptureSettingsFragment", false, CameraCaptureSettingsFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CameraCaptureSettingsFragment.class, getClass().getClassLoader());
    cameraHandler = (Binding<CameraHandler>) linker.requestBinding("com.fenrotec.camera.CameraHandler", CameraCaptureSettingsFragment.class, getClass().getClassLoader());
    // A "members/" key asks only for field injection of the superclass, not for a way to build it.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.fenrotec.common.base.BaseFragment", CameraCaptureSettingsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is registered for member injection, none for construction, since get() uses
    // the no-arg constructor.
    injectMembersBindings.add(bus);
    injectMembersBindings.add(cameraHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CameraCaptureSettingsFragment get() {
    CameraCaptureSettingsFragment result = new CameraCaptureSettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CameraCaptureSettingsFragment object) {
    // This class's own fields are set first, then the inherited fields are filled by the
    // superclass binding.
    object.bus = bus.get();
    object.cameraHandler = cameraHandler.get();
    supertype.injectMembers(object);
  }
}
