package com.fenrotec.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenrotec.R;
import com.fenrotec.api.PerchService;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.common.analytics.Analytics;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * The application's object graph: one Bus, its registrar, the account preferences, the REST
 * service on the developer-chosen endpoint and analytics, shared by every screen and service.
 * Handlers (AccountHandler, CameraHandler, ...) are @Singleton classes bound through their
 * adapters. Its bindings are listed in ApplicationModule$$ModuleAdapter.
 */
@Module(
        injects = {
                com.fenrotec.camera.CameraHandler.class,
                com.squareup.otto.Bus.class,
                com.fenrotec.common.poll.LongPollingService.class,
                com.fenrotec.common.receiver.NetworkChangeReceiver.class,
                com.fenrotec.gcm.PerchGcmListenerService.class,
                com.fenrotec.gcm.RegistrationIntentService.class,
                com.fenrotec.webrtc.Capture.class,
                com.fenrotec.common.onboarding.NameThisCameraDialog.class,
                com.fenrotec.dev.webrtc.view.VideoStreamsView.class
        },
        library = true
)
public class ApplicationModule {

    private final PerchApplication application;
    private final Bus bus = new Bus(ThreadEnforcer.ANY);
    private final BusRegistrar busRegistrar = new BusRegistrar(bus);
    private final ApiEndpoint apiEndpoint;

    public ApplicationModule(PerchApplication application) {
        this.application = application;
        // The developer setting points the app at an API server; without it ApiEndpoint uses the
        // default. Later choices arrive as EndpointUpdated.
        String url = PreferenceManager.getDefaultSharedPreferences(application)
                .getString(application.getString(R.string.pref_url_key), null);
        apiEndpoint = new ApiEndpoint(url);
        bus.register(apiEndpoint);
    }

    @Provides @Singleton
    public Bus provideBus() {
        return bus;
    }

    @Provides @Singleton
    public BusRegistrar provideBusRegistrar() {
        return busRegistrar;
    }

    @Provides @Singleton
    public SharedPreferences provideSharedPreferences() {
        return application.getSharedPreferences(AccountHandler.ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Provides @Singleton
    public PerchService providePerchService() {
        return new RestAdapter.Builder()
                .setEndpoint(apiEndpoint)
                .setClient(new OkClient(new OkHttpClient()))
                .build()
                .create(PerchService.class);
    }

    @Provides @Singleton
    public Analytics provideAnalytics() {
        return new Analytics();
    }
}
