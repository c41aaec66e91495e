/*
 * Dagger binding that builds and fills a CameraDetailFragment. attach looks up bindings for the
 * camera handler, device handler, account handler and event bus by key, plus the members binding
 * of BaseFragment. getDependencies reports all five so the linker can check them. get constructs a
 * fragment and hands it to injectMembers, which sets the four fields and then lets the supertype
 * binding inject BaseFragment's fields. attach must run before get or injectMembers, since every
 * binding field stays null until then.
 */
package com.fenrotec.camera;

import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.handler.DeviceHandler;
import com.fenrotec.common.base.BaseFragment;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that injects the fields of {@link CameraDetailFragment}.
 */
@SuppressWarnings("unchecked")
public final class CameraDetailFragment$$InjectAdapter extends Binding<CameraDetailFragment>
    implements Provider<CameraDetailFragment>, MembersInjector<CameraDetailFragment> {

  private Binding<CameraHandler> cameraHandler;
  private Binding<DeviceHandler> deviceHandler;
  private Binding<AccountHandler> accountHandler;
  private Binding<Bus> bus;
  private Binding<BaseFragment> supertype;

  public CameraDetailFragment$$InjectAdapter() {
    // The first key is used when the fragment itself is requested and the second when only its
    // fields are injected; false marks the binding as not a singleton, so each get call builds a
    // new fragment.
    super("com.fenrotec.camera.CameraDetailFragment", "members/com.fenrotec.camera.CameraDetailFragment", false, CameraDetailFragment.class);
  }

  /**
   * Requests the field bindings from a {@link Linker}.
   */
  @Override
  public void attach(Linker linker) {
    cameraHandler = (Binding<CameraHandler>) linker.requestBinding("com.fenrotec.camera.CameraHandler", CameraDetailFragment.class, getClass().getClassLoader());
    deviceHandler = (Binding<DeviceHandler>) linker.requestBinding("com.fenrotec.api.handler.DeviceHandler", CameraDetailFragment.class, getClass().getClassLoader());
    accountHandler = (Binding<AccountHandler>) linker.requestBinding("com.fenrotec.api.handler.AccountHandler", CameraDetailFragment.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CameraDetailFragment.class, getClass().getClassLoader());
    // The "members/" key asks for the binding that injects BaseFragment's fields into an existing
    // object, not one that constructs a BaseFragment.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.fenrotec.common.base.BaseFragment", CameraDetailFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set because injectMembers reads every one of them.
    injectMembersBindings.add(cameraHandler);
    injectMembersBindings.add(deviceHandler);
    injectMembersBindings.add(accountHandler);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects instances of CameraDetailFragment.
   * Returns the fully injected instance.  This method will only be called for newly created instances.
   */
  @Override
  public CameraDetailFragment get() {
    CameraDetailFragment result = new CameraDetailFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields in {@code object}.
   */
  @Override
  public void injectMembers(CameraDetailFragment object) {
    object.cameraHandler = cameraHandler.get();
    object.deviceHandler = deviceHandler.get();
    object.accountHandler = accountHandler.get();
    object.bus = bus.get();
    // Superclass fields are injected after this class's own four fields, so both layers are filled
    // before get returns.
    supertype.injectMembers(object);
  }
}
