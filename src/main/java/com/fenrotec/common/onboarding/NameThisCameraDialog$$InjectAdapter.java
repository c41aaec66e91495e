/*
 * Dagger binding that builds NameThisCameraDialog instances and fills their injected fields.
 * attach resolves the bindings for CameraHandler, Bus and the BaseDialogFragment members. get and
 * injectMembers read those bindings, so attach must run first or they would dereference null
 * fields. Both get and injectMembers use the same field-filling routine.
 */
package com.fenrotec.common.onboarding;

import com.fenrotec.camera.CameraHandler;
import com.fenrotec.common.base.BaseDialogFragment;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NameThisCameraDialog$$InjectAdapter extends Binding<NameThisCameraDialog> implements Provider<NameThisCameraDialog>, MembersInjector<NameThisCameraDialog> {
  private Binding<CameraHandler> cameraHandler;
  private Binding<Bus> bus;
  private Binding<BaseDialogFragment> supertype;

  public NameThisCameraDialog$$InjectAdapter() {
    // The arguments are the provide key, the members key, false for not a singleton, and the class
    // used for binding.
    super("com.fenrotec.common.onboarding.NameThisCameraDialog", "members/com.fenrotec.common.onboarding.NameThisCameraDialog", false, NameThisCameraDialog.class);
  }

  @Override public void attach(Linker linker) {
    cameraHandler = (Binding<CameraHandler>) linker.requestBinding("com.fenrotec.camera.CameraHandler", NameThisCameraDialog.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", NameThisCameraDialog.class, getClass().getClassLoader());
    // The members key makes this binding inject BaseDialogFragment's own fields rather than
    // construct a BaseDialogFragment.
    supertype = (Binding<BaseDialogFragment>) linker.requestBinding("members/com.fenrotec.common.base.BaseDialogFragment", NameThisCameraDialog.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Every dependency goes into the members set and none into the get set, because the no-argument
   * constructor needs no injected values.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(cameraHandler);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override public NameThisCameraDialog get() {
    NameThisCameraDialog result = new NameThisCameraDialog();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(NameThisCameraDialog object) {
    object.cameraHandler = cameraHandler.get();
    object.bus = bus.get();
    // The superclass fields are injected after this class's two fields.
    supertype.injectMembers(object);
  }

}
