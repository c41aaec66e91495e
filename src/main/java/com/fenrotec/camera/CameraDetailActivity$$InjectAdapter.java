/*
 * Supplies CameraDetailActivity objects to Dagger and injects its CameraHandler and Bus fields,
 * followed by those declared in BaseActivity. The three bindings are looked up in attach, listed
 * as members dependencies in getDependencies, and read in injectMembers, so attach has to be
 * called before either get or injectMembers.
 */
package com.fenrotec.camera;

import com.fenrotec.common.base.BaseActivity;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CameraDetailActivity$$InjectAdapter extends Binding<CameraDetailActivity> implements Provider<CameraDetailActivity>, MembersInjector<CameraDetailActivity> {
  private Binding<CameraHandler> cameraHandler;
  private Binding<Bus> bus;
  private Binding<BaseActivity> supertype;

  public CameraDetailActivity$$InjectAdapter() {
    // Not a singleton: each get() builds a fresh activity through the no-argument constructor.
    super("com.fenrotec.camera.CameraDetailActivity", "members/com.fenrotec.camera.CameraDetailActivity", false, CameraDetailActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    cameraHandler = (Binding<CameraHandler>) linker.requestBinding("com.fenrotec.camera.CameraHandler", CameraDetailActivity.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CameraDetailActivity.class, getClass().getClassLoader());
    // Keyed with members/ because the BaseActivity part is only injected into the existing
    // activity, never constructed on its own.
    supertype = (Binding<BaseActivity>) linker.requestBinding("members/com.fenrotec.common.base.BaseActivity", CameraDetailActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(cameraHandler);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CameraDetailActivity get() {
    CameraDetailActivity result = new CameraDetailActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CameraDetailActivity object) {
    object.cameraHandler = cameraHandler.get();
    object.bus = bus.get();
    supertype.injectMembers(object);
  }
}
