/*
 * Lets Dagger's runtime read ApplicationModule without reflection. INJECTS names the classes the
 * graph may inject members into, and getBindings registers one adapter per @Provides method, keyed
 * by the provided type's name. Each adapter holds the module instance and calls its method from
 * get(), with the singleton flag set so the graph keeps the first result.
 */
package com.fenrotec.common;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link ApplicationModule}, written in the form that
 * dagger-compiler gives, since the build does not run it.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * Entries use Dagger's "members/" key form and must match the injects list of ApplicationModule,
   * or injecting one of these classes fails at runtime.
   */
  private static final String[] INJECTS = new String[] {
      "members/com.fenrotec.camera.CameraHandler",
      "members/com.squareup.otto.Bus",
      "members/com.fenrotec.common.poll.LongPollingService",
      "members/com.fenrotec.common.receiver.NetworkChangeReceiver",
      "members/com.fenrotec.gcm.PerchGcmListenerService",
      "members/com.fenrotec.gcm.RegistrationIntentService",
      "members/com.fenrotec.webrtc.Capture",
      "members/com.fenrotec.common.onboarding.NameThisCameraDialog",
      "members/com.fenrotec.dev.webrtc.view.VideoStreamsView",
  };
  /**
   * The module requests no static field injection.
   */
  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
  };
  /**
   * The module includes no other modules.
   */
  private static final Class<?>[] INCLUDES = new Class<?>[] {
  };

  public ApplicationModule$$ModuleAdapter() {
    // overrides false, complete true, library true, as @Module(library = true) declares.
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Each key is the fully qualified name of the provided type, which must equal the type an
   * injection site asks for; a type missing here cannot be supplied by this module.
   */
  @Override public void getBindings(BindingsGroup map, ApplicationModule module) {
    map.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenrotec.common.BusRegistrar", new ProvideBusRegistrarProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.SharedPreferences", new ProvideSharedPreferencesProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenrotec.api.PerchService", new ProvidePerchServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenrotec.common.analytics.Analytics", new ProvideAnalyticsProvidesAdapter(module));
  }

  public static final class ProvideBusProvidesAdapter extends ProvidesBinding<com.squareup.otto.Bus> implements Provider<com.squareup.otto.Bus> {
    private final ApplicationModule module;

    public ProvideBusProvidesAdapter(ApplicationModule module) {
      // The true argument marks the binding singleton, matching @Singleton on provideBus;
      // setLibrary keeps it from being reported if nothing injects a Bus.
      super("com.squareup.otto.Bus", true, "com.fenrotec.common.ApplicationModule", "provideBus");
      this.module = module;
      setLibrary(true);
    }

    @Override public com.squareup.otto.Bus get() {
      // Returns the module's own field, so every injected Bus is the instance ApiEndpoint was
      // registered on.
      return module.provideBus();
    }
  }

  public static final class ProvideBusRegistrarProvidesAdapter extends ProvidesBinding<com.fenrotec.common.BusRegistrar> implements Provider<com.fenrotec.common.BusRegistrar> {
    private final ApplicationModule module;

    public ProvideBusRegistrarProvidesAdapter(ApplicationModule module) {
      super("com.fenrotec.common.BusRegistrar", true, "com.fenrotec.common.ApplicationModule", "provideBusRegistrar");
      this.module = module;
      setLibrary(true);
    }

    @Override public com.fenrotec.common.BusRegistrar get() {
      // The registrar returned wraps that same Bus.
      return module.provideBusRegistrar();
    }
  }

  public static final class ProvideSharedPreferencesProvidesAdapter extends ProvidesBinding<android.content.SharedPreferences> implements Provider<android.content.SharedPreferences> {
    private final ApplicationModule module;

    public ProvideSharedPreferencesProvidesAdapter(ApplicationModule module) {
      super("android.content.SharedPreferences", true, "com.fenrotec.common.ApplicationModule", "provideSharedPreferences");
      this.module = module;
      setLibrary(true);
    }

    @Override public android.content.SharedPreferences get() {
      return module.provideSharedPreferences();
    }
  }

  public static final class ProvidePerchServiceProvidesAdapter extends ProvidesBinding<com.fenrotec.api.PerchService> implements Provider<com.fenrotec.api.PerchService> {
    private final ApplicationModule module;

    public ProvidePerchServiceProvidesAdapter(ApplicationModule module) {
      super("com.fenrotec.api.PerchService", true, "com.fenrotec.common.ApplicationModule", "providePerchService");
      this.module = module;
      setLibrary(true);
    }

    @Override public com.fenrotec.api.PerchService get() {
      // The module builds a new RestAdapter on each call; the singleton flag means the graph calls
      // this once and reuses the service.
      return module.providePerchService();
    }
  }

  public static final class ProvideAnalyticsProvidesAdapter extends ProvidesBinding<com.fenrotec.common.analytics.Analytics> implements Provider<com.fenrotec.common.analytics.Analytics> {
    private final ApplicationModule module;

    public ProvideAnalyticsProvidesAdapter(ApplicationModule module) {
      super("com.fenrotec.common.analytics.Analytics", true, "com.fenrotec.common.ApplicationModule", "provideAnalytics");
      this.module = module;
      setLibrary(true);
    }

    @Override public com.fenrotec.common.analytics.Analytics get() {
      // A new Analytics per call, kept as one instance by the singleton binding.
      return module.provideAnalytics();
    }
  }
}
