/*
 * Wires CameraHandler into Dagger's graph: attach resolves the PerchService, Bus and base-class
 * members bindings, getDependencies exposes them as members dependencies, and get constructs the
 * handler and injects it. These binding fields are null until attach runs.
 */
package com.fenrotec.camera;

import com.fenrotec.api.PerchService;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Builds CameraHandler and fills perchService and bus, then the members of
 * com.fenrotec.api.handler.CameraHandler. Keys are fully qualified class names.
 */
public final class CameraHandler$$InjectAdapter extends Binding<CameraHandler> implements Provider<CameraHandler>, MembersInjector<CameraHandler> {
  private Binding<PerchService> perchService;
  private Binding<Bus> bus;
  private Binding<com.fenrotec.api.handler.CameraHandler> supertype;

  public CameraHandler$$InjectAdapter() {
    // The true flag makes this binding a singleton, matching the @Singleton annotation on
    // CameraHandler, so the linker keeps one handler.
    super("com.fenrotec.camera.CameraHandler", "members/com.fenrotec.camera.CameraHandler", true, CameraHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    perchService = (Binding<PerchService>) linker.requestBinding("com.fenrotec.api.PerchService", CameraHandler.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CameraHandler.class, getClass().getClassLoader());
    // The base class shares the simple name CameraHandler, hence the fully qualified type; the
    // members/ key injects its fields into this same object.
    supertype = (Binding<com.fenrotec.api.handler.CameraHandler>) linker.requestBinding("members/com.fenrotec.api.handler.CameraHandler", CameraHandler.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(perchService);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CameraHandler get() {
    CameraHandler result = new CameraHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CameraHandler object) {
    // Subclass fields are set first, then the base class fields through the supertype binding.
    object.perchService = perchService.get();
    object.bus = bus.get();
    supertype.injectMembers(object);
  }
}
