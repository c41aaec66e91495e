package com.fenrotec.webrtc;

import com.fenrotec.camera.CameraHandler;
import com.fenrotec.common.base.BaseClient;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members-only Dagger binding. Capture is built with new, so cameraHandler and bus stay null until
 * injectMembers runs.
 */
public final class Capture$$InjectAdapter extends Binding<Capture> implements MembersInjector<Capture> {
  private Binding<CameraHandler> cameraHandler;
  private Binding<Bus> bus;
  private Binding<BaseClient> supertype;

  public Capture$$InjectAdapter() {
    // No provides key and NOT_SINGLETON: this binding never creates Capture, it only fills fields
    // of an existing instance.
    super(null, "members/com.fenrotec.webrtc.Capture", NOT_SINGLETON, Capture.class);
  }

  /**
   * Links the binding to its injectable dependencies, injects those types, and injects all of its
   * injections. This Binding is then ready for use.
   */
  @Override public void attach(Linker linker) {
    cameraHandler = (Binding<CameraHandler>) linker.requestBinding("com.fenrotec.camera.CameraHandler", Capture.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", Capture.class, getClass().getClassLoader());
    // BaseClient is requested as a members binding that need not have injections of its own.
    supertype = (Binding<BaseClient>) linker.requestBinding("members/com.fenrotec.common.base.BaseClient", Capture.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds this binding's dependent bindings to the necessary sets. Required for scoping the
   * resulting object graph and staging injections.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(cameraHandler);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(Capture object) {
    object.cameraHandler = cameraHandler.get();
    object.bus = bus.get();
    // Capture's own fields are set before BaseClient's members are injected.
    supertype.injectMembers(object);
  }

}
