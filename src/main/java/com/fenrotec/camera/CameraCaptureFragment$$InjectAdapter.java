/*
 * Builds CameraCaptureFragment instances and fills their injected fields for Dagger. attach asks
 * the linker for the CameraHandler, AccountHandler, Bus and LogHandler bindings plus the
 * BaseFragment members binding; getDependencies reports all five, and get or injectMembers then
 * copy each binding's current value into the fragment. attach must run first, since it is the only
 * place the binding fields are set and they are null before it.
 */
package com.fenrotec.camera;

import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.handler.LogHandler;
import com.fenrotec.common.base.BaseFragment;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CameraCaptureFragment$$InjectAdapter extends Binding<CameraCaptureFragment> implements Provider<CameraCaptureFragment>, MembersInjector<CameraCaptureFragment> {
  private Binding<CameraHandler> cameraHandler;
  private Binding<AccountHandler> accountHandler;
  private Binding<Bus> bus;
  private Binding<LogHandler> logHandler;
  private Binding<BaseFragment> supertype;

  public CameraCaptureFragment$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so every get() yields a new fragment;
    // the members key lets Dagger inject a fragment that already exists.
    super("com.fenrotec.camera.CameraCaptureFragment", "members/com.fenrotec.camera.CameraCaptureFragment", false, CameraCaptureFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    cameraHandler = (Binding<CameraHandler>) linker.requestBinding("com.fenrotec.camera.CameraHandler", CameraCaptureFragment.class, getClass().getClassLoader());
    accountHandler = (Binding<AccountHandler>) linker.requestBinding("com.fenrotec.api.handler.AccountHandler", CameraCaptureFragment.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CameraCaptureFragment.class, getClass().getClassLoader());
    logHandler = (Binding<LogHandler>) linker.requestBinding("com.fenrotec.api.handler.LogHandler", CameraCaptureFragment.class, getClass().getClassLoader());
    // The members/ key requests a binding that only injects an existing object, used here to fill
    // the fields declared in BaseFragment.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.fenrotec.common.base.BaseFragment", CameraCaptureFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five are members dependencies; getBindings stays empty because the fragment is built
    // with its no-argument constructor.
    injectMembersBindings.add(cameraHandler);
    injectMembersBindings.add(accountHandler);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(logHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CameraCaptureFragment get() {
    CameraCaptureFragment result = new CameraCaptureFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CameraCaptureFragment object) {
    object.cameraHandler = cameraHandler.get();
    object.accountHandler = accountHandler.get();
    object.bus = bus.get();
    object.logHandler = logHandler.get();
    supertype.injectMembers(object);
  }
}
