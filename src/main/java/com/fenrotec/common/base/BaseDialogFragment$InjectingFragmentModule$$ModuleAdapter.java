/*
 * Registers the two @Provides methods of BaseDialogFragment.InjectingFragmentModule with Dagger 1,
 * so a graph plussed with that module can supply the fragment and, under the Fragment qualifier,
 * its Injector. getBindings adds one adapter per method to the binding map, keyed by its binding
 * key string. Each adapter holds the module instance and its get() calls straight back into it, so
 * the values returned are the fragment and injector handed to the module's constructor.
 */
package com.fenrotec.common.base;

import com.fenrotec.common.Injector;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link BaseDialogFragment.InjectingFragmentModule}.
 */
public final class BaseDialogFragment$InjectingFragmentModule$$ModuleAdapter extends ModuleAdapter<BaseDialogFragment.InjectingFragmentModule> {
  private static final String[] INJECTS = new String[] {
      
  };
  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
  };
  private static final Class<?>[] INCLUDES = new Class<?>[] {
  };

  public BaseDialogFragment$InjectingFragmentModule$$ModuleAdapter() {
    // Arguments in ModuleAdapter's order: no injectable types, no static injections, overrides
    // false, no includes, complete true and library true, the last matching @Module(library =
    // true) so unused bindings are not reported.
    super(BaseDialogFragment.InjectingFragmentModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override public void getBindings(BindingsGroup map, BaseDialogFragment.InjectingFragmentModule module) {
    map.contributeProvidesBinding("android.app.Fragment", new ProvideFragmentProvidesAdapter(module));
    // The "@...$Fragment()/" prefix encodes the Fragment qualifier, so only Injector requests
    // carrying that annotation resolve here, while a plain Injector request needs another binding.
    map.contributeProvidesBinding("@com.fenrotec.common.base.BaseDialogFragment$InjectingFragmentModule$Fragment()/com.fenrotec.common.Injector", new ProvideFragmentInjectorProvidesAdapter(module));
  }

  /**
   * A {@link ProvidesBinding @Provides} method for {@link BaseDialogFragment.InjectingFragmentModule#provideFragment()}.
   */
  public static final class ProvideFragmentProvidesAdapter extends ProvidesBinding<android.app.Fragment> implements Provider<android.app.Fragment> {
    private final BaseDialogFragment.InjectingFragmentModule module;

    public ProvideFragmentProvidesAdapter(BaseDialogFragment.InjectingFragmentModule module) {
      // The false argument marks the binding as unscoped, so get() runs the module method on every
      // request; the module and method names are used for error messages.
      super("android.app.Fragment", false, "com.fenrotec.common.base.BaseDialogFragment.InjectingFragmentModule", "provideFragment");
      this.module = module;
      setLibrary(true);
    }

    @Override public android.app.Fragment get() {
      return module.provideFragment();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method for {@link BaseDialogFragment.InjectingFragmentModule#provideFragmentInjector()}.
   */
  public static final class ProvideFragmentInjectorProvidesAdapter extends ProvidesBinding<Injector> implements Provider<Injector> {
    private final BaseDialogFragment.InjectingFragmentModule module;

    public ProvideFragmentInjectorProvidesAdapter(BaseDialogFragment.InjectingFragmentModule module) {
      super("@com.fenrotec.common.base.BaseDialogFragment$InjectingFragmentModule$Fragment()/com.fenrotec.common.Injector", false, "com.fenrotec.common.base.BaseDialogFragment.InjectingFragmentModule", "provideFragmentInjector");
      this.module = module;
      setLibrary(true);
    }

    @Override public Injector get() {
      return module.provideFragmentInjector();
    }
  }
}
