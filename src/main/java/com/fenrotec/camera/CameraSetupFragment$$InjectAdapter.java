package com.fenrotec.camera;

import com.fenrotec.common.base.BaseFragment;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the generated component for injection to the raw {@code Binding<Type>} implementation of
 * injection.  Handles injection of all the dependencies from the generated component
 * to the class.
 */
public final class CameraSetupFragment$$InjectAdapter extends Binding<CameraSetupFragment>
    implements Provider<CameraSetupFragment>, MembersInjector<CameraSetupFragment> {
  private Binding<Bus> bus;
  private Binding<CameraHandler> cameraHandler;
  private Binding<BaseFragment> supertype;

  public CameraSetupFragment$$InjectAdapter() {
    // Provide key and members key for CameraSetupFragment. false marks the binding as not a
    // singleton.
    super("com.fenrotec.camera.CameraSetupFragment", "members/com.fenrotec.camera.CameraSetupFragment", false, CameraSetupFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override 
  public void attach(Linker linker) {
    bus = (Binding<Bus>)linker.requestBinding("com.squareup.otto.Bus", CameraSetupFragment.class, getClass().getClassLoader());
    cameraHandler = (Binding<CameraHandler>)linker.requestBinding("com.fenrotec.camera.CameraHandler", CameraSetupFragment.class, getClass().getClassLoader());
    // BaseFragment is bound by its members key only. false/true lets that supertype have no
    // injectable members.
    supertype = (Binding<BaseFragment>)linker.requestBinding("members/com.fenrotec.common.base.BaseFragment", CameraSetupFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies of the injectable class
   * according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are members-only dependencies; none are needed to construct the fragment.
    injectMembersBindings.add(bus);
    injectMembersBindings.add(cameraHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CameraSetupFragment get() {
    // Uses the public no-argument constructor, then fills the @Inject fields.
    CameraSetupFragment result = new CameraSetupFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CameraSetupFragment object) {
    // Writes the fields directly, so bus and cameraHandler must not be private. This class's
    // fields are filled before BaseFragment's members.
    object.bus = bus.get();
    object.cameraHandler = cameraHandler.get();
    supertype.injectMembers(object);
  }

}
