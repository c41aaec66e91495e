/*
 * Tests of the app's background work against a local ApiServer and, where a reply it never gives
 * is needed, an Api.FakeServer: long polling and its session, token refresh, restarts on network
 * return, push alerts, queued event logs, developer settings, content providers and sharing. Most
 * tests sign up through Api, open MainActivity via Splash with Api.signedIn and then run the
 * services the app asked for with Api.runStartedServices. All waiting goes through Api.await,
 * which turns the main Looper while the app's network threads finish. Services a test ran are
 * listed in Api and must be stopped after each test, which the @After method does.
 */
package com.fenrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.fenrotec.account.db.DBConst;
import com.fenrotec.account.db.adapter.CameraSettingsAdapter;
import com.fenrotec.account.db.adapter.UserDataAdapter;
import com.fenrotec.account.db.model.CameraSettings;
import com.fenrotec.account.db.model.UserData;
import com.fenrotec.account.onboarding.SplashActivity;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.handler.LogHandler;
import com.fenrotec.api.model.PerchAuthToken;
import com.fenrotec.camera.CameraShareAppFragment;
import com.fenrotec.common.MainActivity;
import com.fenrotec.common.Utils;
import com.fenrotec.common.event.EndpointUpdated;
import com.fenrotec.common.event.NetworkConnectionChange;
import com.fenrotec.common.poll.LongPollingService;
import com.fenrotec.common.setting.DeveloperSettingsFragment;
import com.fenrotec.gcm.PerchGcmListenerService;
import com.fenrotec.gcm.PerchInstanceIDListenerService;
import com.fenrotec.gcm.RegistrationIntentService;
import com.google.gson.JsonObject;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import stub.api.ApiServer;

/**
 * Robolectric gives each test its own application, but the services listed in Api and the shared
 * ApiServer outlive it, hence the teardown below.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Runs even when a test fails, so a polling loop left by one test cannot call the server
     * during the next.
     */
    @After
    public void stopServices() {
        Api.stopServices();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's shared handler of that type, as the long-polling service holds it. */
    private static <T> T handler(Object component, String field) throws Exception {
        // getDeclaredField only sees fields declared on the exact class, so the search starts at
        // the runtime class and climbs to superclasses.
        Class<?> type = component.getClass();
        // The loop has no other exit: a name no class declares ends in a NullPointerException once
        // getSuperclass returns null.
        while (true) {
            try {
                Field f = type.getDeclaredField(field);
                f.setAccessible(true);
                // T is erased, so a field of the wrong type fails as a ClassCastException at the
                // caller's assignment, not here.
                @SuppressWarnings("unchecked") T value = (T) f.get(component);
                return value;
            } catch (NoSuchFieldException e) {
                // The field was not on this class; try its parent, where fields of a shared base
                // class live.
                type = type.getSuperclass();
            }
        }
    }

    /**
     * Signs in, waits until the camera list has at least one row, then runs whatever services the
     * app has asked for by then, such as long polling.
     */
    private static MainActivity pollingMain(String token) {
        MainActivity main = Api.signedIn(token);
        Api.await(() -> ((ViewGroup) main.findViewById(R.id.CamerasList)).getChildCount() > 0);
        Api.runStartedServices();
        return main;
    }

    @Test
    public void longPollingDeliversAndFollowsItsRestartRules() throws Exception {
        String token = Api.signUp(Api.newEmail(), "secret1");
        String camera = Api.newCamera(token, "Lobby");
        MainActivity main = pollingMain(token);
        // The handler MainActivity holds, read so the test can follow its application session id.
        AccountHandler accounts = handler(main, "accountHandler");

        // A message for the account reaches the list: the camera comes online.
        Api.broadcast(token, camera);
        // Waits until a view tagged with the camera's id shows in the list.
        Api.await(() -> main.findViewById(R.id.CamerasList).findViewWithTag(camera) != null);

        // The server forgot the session (404): a new one is made and polling goes on.
        String first = accounts.getApplicationSessionId();
        // Stopping the session on the server makes it forget the id, so the app's next poll on it
        // is refused.
        Api.json("/1/session/" + first + "/stop", token, "{}");
        // Both checks are needed: the id may be null while a new session is being made.
        Api.await(() -> accounts.getApplicationSessionId() != null && !first.equals(accounts.getApplicationSessionId()));

        // The server can't be reached: polling keeps retrying without giving up the account.
        main.postToBus(new EndpointUpdated("http://127.0.0.1:1"));
        // Port 1 on loopback refuses connections; 1.5 s of wall time lets several polls fail while
        // the Looper keeps turning.
        long end = System.currentTimeMillis() + 1500;
        Api.await(() -> System.currentTimeMillis() > end);
        // No activity started means the app did not drop the account and send it back to Splash.
        assertNull(shadowOf(main).getNextStartedActivity());

        // A server that doesn't know the token (401) ends in signing in again.
        ApiServer other = new ApiServer(0, 300);
        main.postToBus(new EndpointUpdated(other.getUrl()));
        Intent signIn = Api.nextStarted(main);
        assertEquals(SplashActivity.class.getName(), signIn.getComponent().getClassName());
        // Stopped only on success; a failed assertion above leaves it running.
        other.stop();
    }

    @Test
    public void aDayOldTokenIsRefreshedWhilePolling() throws Exception {
        String email = Api.newEmail();
        Api.signUp(email, "secret1");
        // A second sign-in, because Api.signUp returns only the access token and this test needs
        // the refresh token too.
        JsonObject tokens = Api.form("/oauth2/access_token", null, "username", email, "password", "secret1", "grant_type", "password");
        // Written under "RefreshToken" in the same preferences file where Api.storeToken puts the
        // access token.
        app().getSharedPreferences(AccountHandler.ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("RefreshToken", tokens.get("refresh_token").getAsString()).commit();
        MainActivity main = pollingMain(tokens.get("access_token").getAsString());
        AccountHandler accounts = handler(main, "accountHandler");
        String before = accounts.getAuthToken().getAccessToken();
        // Two days back is 2 × 24 × 3600 × 1000 = 172,800,000 ms before now, past the age the test
        // name gives for a refresh.
        accounts.setLastTokenRefresh(new Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000));
        Api.await(() -> !before.equals(accounts.getAuthToken().getAccessToken()));
        // After the new token lands, the refresh time has been reset, so no further refresh is
        // due.
        assertTrue(!accounts.isTimeToRefreshToken());
    }

    @Test
    public void longPollingRunsOneLoopThatEndsWithItsService() throws Exception {
        // The path follows from the session id "s1" that the /1/session answer below returns.
        String poll = "/1/session/s1/poll";
        Api.FakeServer server = new Api.FakeServer();
        server.answer("/1/session", 200, "application/json", "{\"session\":{\"id\":\"s1\"}}", 0);
        // The first poll is held, and answers with no message list.
        server.answer(poll, 200, "application/json", "{}", 1500);
        // Created but not started, so the test can set its token and endpoint before the loop
        // begins.
        ServiceController<LongPollingService> service = Robolectric.buildService(LongPollingService.class).create();
        AccountHandler accounts = handler(service.get(), "accountHandler");
        // Set directly on the service's handler; no sign-in happens against the fake server.
        accounts.setAuthToken(new PerchAuthToken("Bearer", "token1", null, 3600));
        Bus bus = handler(service.get(), "bus");
        // The service's own bus, so the new endpoint reaches exactly the components registered on
        // it.
        bus.post(new EndpointUpdated(server.url()));
        try {
            // A second start while the loop runs begins no other loop.
            service.startCommand(0, 1).startCommand(0, 2);
            // The first poll is held for 1500 ms; if a second loop had started, a second poll
            // would arrive within the 500 ms waited here.
            Api.await(() -> server.count(poll) > 0);
            long end = System.currentTimeMillis() + 500;
            Api.await(() -> System.currentTimeMillis() > end);
            assertEquals(1, server.count(poll));

            // An answer without a message list is an empty one, and the loop goes on.
            server.answer(poll, 200, "application/json", "{}", 50);
            // More than two calls means polls kept coming after answers with no message list.
            Api.await(() -> server.count(poll) > 2);

            // A wake message with the screen off lifts the screen lock for 45 s, then puts it back.
            shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
            KeyguardManager.KeyguardLock lock = ((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
            server.answer(poll, 200, "application/json", "{\"messages\":[{\"name\":\"startcapture\",\"args\":{}}]}", 50);
            Api.await(() -> !shadowOf(lock).isEnabled());
            server.answer(poll, 200, "application/json", "{}", 50);
            // Snapshot taken after the reply went back to empty; two more polls mean the wake
            // message has been handled and the loop moved on.
            int woken = server.count(poll);
            Api.await(() -> server.count(poll) > woken + 1);
            // 46 s of Looper time, one more than the 45 s the lock stays lifted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
            assertTrue(shadowOf(lock).isEnabled());

            // Destroyed while offline, the service keeps its session but polls no more.
            bus.post(new NetworkConnectionChange(true, null, false, false));
            // Polls now fail, so the service is in its retry state when destroyed.
            bus.post(new EndpointUpdated("http://127.0.0.1:1"));
            long offline = System.currentTimeMillis() + 1000;
            Api.await(() -> System.currentTimeMillis() > offline);
            service.destroy();
            // The endpoint is made reachable again after the destroy, so a loop still alive would
            // reach the server and be counted.
            bus.post(new EndpointUpdated(server.url()));
            int before = server.count(poll);
            // Two minutes of Looper time fire any retry the service had scheduled; the wall-time
            // wait after it lets network threads land.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            long after = System.currentTimeMillis() + 500;
            Api.await(() -> System.currentTimeMillis() > after);
            assertEquals(before, server.count(poll));
        } finally {
            // Frees the port and the handler threads even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void networkComingBackRestartsPolling() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        MainActivity main = pollingMain(token);
        // Destroys the services pollingMain ran and empties Api's list, so the service checked
        // below can only come from the broadcast.
        Api.stopServices();
        // Waking the phone lifts no screen lock that asks for a PIN, pattern or password.
        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        // A connectivity broadcast saying the phone is connected again.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        final Intent[] started = new Intent[1];
        // Captured inside the condition because getNextStartedService removes the intent it
        // returns.
        Api.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(LongPollingService.class.getName(), started[0].getComponent().getClassName());
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
    }

    @Test
    public void pushAlertsOpenTheirCameraAndTheTokenIsRegistered() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        pollingMain(token);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle nameless = new Bundle();
        nameless.putString("args", "{}");
        // An alert with args but no name is dropped: no notification is posted.
        Robolectric.buildService(PerchGcmListenerService.class, new Intent().putExtras(nameless)).create().startCommand(0, 1);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        Bundle motion = new Bundle();
        motion.putString("name", "zonemotion");
        motion.putString("args", "{\"camera_id\":\"cam-7\",\"zone_name\":\"Door\"}");
        Robolectric.buildService(PerchGcmListenerService.class, new Intent().putExtras(motion)).create().startCommand(0, 1);
        Notification alert = shadowOf(notifications).getAllNotifications().get(0);
        // The saved intent of the notification's PendingIntent opens Splash with the camera id, so
        // a tap leads to that camera.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("cam-7", open.getStringExtra("camera_id"));

        Bundle offline = new Bundle();
        offline.putString("name", "cameraoffline");
        offline.putString("args", "{\"camera_id\":\"cam-8\",\"camera_name\":\"Hall\"}");
        Robolectric.buildService(PerchGcmListenerService.class, new Intent().putExtras(offline)).create().startCommand(0, 1);
        Notification gone = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("cam-8", shadowOf(gone.contentIntent).getSavedIntent().getStringExtra("camera_id"));

        // A refreshed token is registered by the service that registers a signed-in phone.
        Robolectric.buildService(PerchInstanceIDListenerService.class).create().startCommand(0, 1);
        // The first service started after the instance-id service ran must be the registration
        // service.
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void eventLogsAreQueuedUntilTheServerAnswersAndRemoteLogsGoThroughSlf4j() throws Exception {
        String token = Api.signUp(Api.newEmail(), "secret1");
        MainActivity main = Api.signedIn(token);
        Api.await(() -> ((ViewGroup) main.findViewById(R.id.CamerasList)).getChildCount() > 0);
        // Built and created only to reach its logHandler; it is never started, so no polling runs.
        LongPollingService polling = Robolectric.buildService(LongPollingService.class).create().get();
        LogHandler logs = handler(polling, "logHandler");
        // With the server unreachable, the event logged next cannot be sent and stays queued.
        main.postToBus(new EndpointUpdated("http://127.0.0.1:1"));
        logs.logMessage("queuedevent", null, "step", 1);
        long end = System.currentTimeMillis() + 500;
        Api.await(() -> System.currentTimeMillis() > end);
        main.postToBus(new EndpointUpdated(Api.server().getUrl()));
        logs.logMessage("liveevent", null, "step", 2);
        // The live event arrives first; the queued one is then awaited on its own, so the test
        // does not depend on their order.
        Api.await(() -> names(Api.server().getMessages()).contains("liveevent"));
        Api.await(() -> names(Api.server().getMessages()).contains("queuedevent"));
        JsonObject queued = null;
        for (JsonObject message : Api.server().getMessages()) {
            if (message.get("name").getAsString().equals("queuedevent")) queued = message;
        }
        // The queued event is marked as delayed in its args when it finally goes out.
        assertTrue(queued.getAsJsonObject("args").get("delayed").getAsBoolean());

        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Remote log lines are expected on standard error, so it is captured for the length of
        // this block and restored in finally.
        System.setErr(new PrintStream(captured, true));
        try {
            Utils.logRemotely("remote line", app().getContentResolver(), app());
            Api.await(() -> captured.toString().contains("remote line"));
            // With remote logging turned off, the next line must not appear; 300 ms of wall time
            // give it the chance to.
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("developer_log_remote", false).commit();
            Utils.logRemotely("silent line", app().getContentResolver(), app());
            long later = System.currentTimeMillis() + 300;
            Api.await(() -> System.currentTimeMillis() > later);
            assertTrue(!captured.toString().contains("silent line"));
        } finally {
            System.setErr(err);
        }
    }

    /**
     * Joins the names with spaces; callers use contains, so any name holding the searched one as a
     * substring also matches.
     */
    private static String names(List<JsonObject> messages) {
        StringBuilder names = new StringBuilder();
        for (JsonObject message : messages) names.append(message.get("name").getAsString()).append(' ');
        return names.toString();
    }

    @Test
    public void developerSettingsMoveTheAppToAnotherServerAndClear() throws Exception {
        String token = Api.signUp(Api.newEmail(), "secret1");
        Api.newCamera(token, "Attic");
        ApiServer other = new ApiServer(0, 300);
        // Set before sign-in, so the developer settings list offers this URL as one of its two
        // endpoints.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("custom_url_preference", other.getUrl()).commit();
        MainActivity main = Api.signedIn(token);
        Api.await(() -> main.findViewById(R.id.camera_setup_this_can_be_changed_button) != null);
        // Opens the developer settings in the main frame container.
        main.findViewById(R.id.camera_setup_this_can_be_changed_button).performClick();
        Api.await(() -> main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof DeveloperSettingsFragment);
        DeveloperSettingsFragment settings = (DeveloperSettingsFragment) main.getFragmentManager().findFragmentById(R.id.frame_container);

        ListPreference endpoints = (ListPreference) settings.findPreference("url_preference");
        assertEquals(2, endpoints.getEntries().length);
        // Picks the other server; clearing below then removes the custom URL preference.
        endpoints.setValue(other.getUrl());
        settings.findPreference("clear_preferences").getOnPreferenceClickListener().onPreferenceClick(settings.findPreference("clear_preferences"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("custom_url_preference", null));

        // Back on the list, the app now talks to the other server, which doesn't know this account.
        main.onBackPressed();
        Intent signIn = Api.nextStarted(main);
        assertEquals(SplashActivity.class.getName(), signIn.getComponent().getClassName());
        other.stop();
    }

    @Test
    public void localDataIsKeptByTheProvidersAndWrongUrisAreRefused() {
        UserDataAdapter users = new UserDataAdapter(app());
        // Two rows for the same user name end as one updated row, so two users remain and the
        // later token wins.
        users.insertOrUpdate(new UserData().create("ann", "t1", "s1", "{}"));
        users.insertOrUpdate(new UserData().create("ann", "t2", "s2", "{}"));
        users.insertOrUpdate(new UserData().create("bob", "t3", "s3", "{}"));
        assertEquals(2, users.getAll().size());
        assertEquals("t2", users.get("ann").getAccessToken().getToken());
        users.deleteAll();
        assertEquals(0, users.getAll().size());

        CameraSettingsAdapter cameras = new CameraSettingsAdapter(app());
        // Same camera id twice: one row, holding the later name.
        cameras.insertOrUpdate(new CameraSettings().create(app().getResources()).setId("c1").setUsername("ann").setName("Front"));
        cameras.insertOrUpdate(new CameraSettings().create(app().getResources()).setId("c1").setUsername("ann").setName("Back"));
        assertEquals("Back", cameras.get("ann").getName());
        assertEquals(1, cameras.getAll().size());

        try {
            // Two extra path segments match no provider URI, and the provider throws with a
            // message starting with the app's illegal-URI string.
            app().getContentResolver().query(DBConst.USER_CONTENT_URI.buildUpon().appendPath("x").appendPath("y").build(), null, null, null, null);
            throw new AssertionError("accepted a wrong URI");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith(app().getString(R.string.content_providers_illegal_uri_error_message)));
        }
        // A URI ending in a row id, here 5, gets the single-item MIME type.
        assertEquals("vnd.android.cursor.item/vnd." + DBConst.AUTHORITY_CAMERA_SETTINGS + "." + DBConst.CAMERA_SETTINGS_PATH,
                app().getContentResolver().getType(DBConst.CAMERA_SETTINGS_CONTENT_URI.buildUpon().appendPath("5").build()));
    }

    @Test
    public void theAppIsSharedAsText() {
        String token = Api.signUp(Api.newEmail(), "secret1");
        MainActivity main = Api.signedIn(token);
        Api.await(() -> main.findViewById(R.id.camera_setup_send) != null);
        // The setup screen's send button starts ACTION_SEND with text inviting the other phone to
        // install the app.
        main.findViewById(R.id.camera_setup_send).performClick();
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("install Perch"));

        // commitNow makes the fragment's views exist at once, so the button can be found on the
        // next line.
        main.getFragmentManager().beginTransaction().replace(R.id.frame_container, new CameraShareAppFragment()).commitNow();
        main.findViewById(R.id.share_send_link).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals("text/plain", link.getType());
        // The share screen's link text differs from the setup screen's invitation.
        assertNotEquals(send.getStringExtra(Intent.EXTRA_TEXT), link.getStringExtra(Intent.EXTRA_TEXT));
    }
}
