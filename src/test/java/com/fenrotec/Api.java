package com.fenrotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.fenrotec.account.onboarding.SplashActivity;
import com.fenrotec.api.handler.AccountHandler;
import com.fenrotec.api.model.Camera;
import com.fenrotec.camera.CameraDetailFragment;
import com.fenrotec.camera.CameraListFragment;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stub.api.ApiServer;

/** Test helpers: the stand-in server, accounts made on it, and waiting for the app. */
public class Api {

    private static ApiServer server;

    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                server = new ApiServer(0, 300);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static String newEmail() {
        return "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Calls the server as another client would; returns the JSON answer, or throws with the status. */
    public static JsonObject call(String method, String path, String token, String contentType, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server().getUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) bytes.write(b);
            if (status >= 400) throw new IllegalStateException(status + " " + bytes);
            return JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JsonObject form(String path, String token, String... pairs) {
        StringBuilder body = new StringBuilder();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return call("POST", path, token, "application/x-www-form-urlencoded", body.toString());
    }

    public static JsonObject json(String path, String token, String body) {
        return call("POST", path, token, "application/json", body);
    }

    /** Registers an account and signs it in; returns the access token. */
    public static String signUp(String email, String password) {
        form("/1/user", null, "email", email, "password", password);
        return form("/oauth2/access_token", null, "username", email, "password", password,
                "grant_type", "password").get("access_token").getAsString();
    }

    /** Stores a token where the app keeps it, as a previous sign-in on this phone would have. */
    public static void storeToken(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences(AccountHandler.ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("AccessTokenType", "Bearer").putString("AccessToken", token).commit();
    }

    /** A camera of the account, made as another phone's camera setup makes it; returns its id. */
    public static String newCamera(String token, String name) {
        Camera camera = new Camera(name, true, false);
        camera.setDeviceId("phone-" + UUID.randomUUID());
        camera.setDeviceDevice(Build.DEVICE);
        camera.setDeviceManufacturer(Build.MANUFACTURER);
        camera.setDeviceModel(Build.MODEL);
        return json("/1/camera", token, new Gson().toJson(camera)).getAsJsonObject("camera").get("id").getAsString();
    }

    /** Another phone attaches to the camera and publishes it, as its capture screen would. */
    public static String broadcast(String token, String cameraId) {
        String session = json("/1/session", token, "{}").getAsJsonObject("session").get("id").getAsString();
        json("/1/camera/" + cameraId + "/attach", token, "{\"session\":\"" + session + "\"}");
        json("/1/camera/" + cameraId + "/capture", token, "{\"jsep\":{\"type\":\"offer\",\"sdp\":"
                + "\"v=0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\nm=video 9 UDP/TLS/RTP/SAVPF 100\\r\\n\"}}");
        return session;
    }

    /** Another sign-in of the same account, as a second phone makes; returns its access token. */
    public static String signIn(String email, String password) {
        return form("/oauth2/access_token", null, "username", email, "password", password,
                "grant_type", "password").get("access_token").getAsString();
    }

    /** Waits for a message of that name on another phone's session; returns its args. */
    public static JsonObject awaitMessage(String token, String session, String name) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (JsonElement message : call("GET", "/1/session/" + session + "/poll", token, null, null).getAsJsonArray("messages")) {
                if (name.equals(message.getAsJsonObject().get("name").getAsString())) {
                    return message.getAsJsonObject().getAsJsonObject("args");
                }
            }
            // Each poll holds up to the server's time-out, so the app's clock moves a little more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            drawAnimationFrame();
        }
        throw new AssertionError("no " + name);
    }

    /** Signs in on this phone with the token and follows Splash to the screen it opens. */
    public static <T extends Activity> T signedIn(String token) {
        // A phone runs one app process; here earlier tests' applications left the camera
        // screens' shared Picasso behind, bound to their own context and account.
        try {
            for (Class<?> screen : new Class<?>[]{CameraListFragment.class, CameraDetailFragment.class}) {
                Field shared = screen.getDeclaredField("picassoInstance");
                shared.setAccessible(true);
                shared.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        storeToken(token);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return launch(nextStarted(splash));
    }

    /**
     * Runs the main Looper, its clock moving 50 ms a turn, until the condition holds while the
     * app's network calls complete.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawAnimationFrame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts this phone on Wi-Fi, as a camera phone needs to be. */
    public static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /**
     * A server of the test's own, for replies the stand-in never gives: each path gets the status,
     * type, body and delay set for it (200 "{}" at once otherwise), and counts the calls to each path.
     */
    public static class FakeServer {
        private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
        private final HttpServer http;

        public FakeServer() throws IOException {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                asked.add(path);
                Object[] answer = answers.containsKey(path) ? answers.get(path) : new Object[]{200, "application/json", "{}", 0L};
                try {
                    Thread.sleep((Long) answer[3]);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                byte[] out = ((String) answer[2]).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
                exchange.sendResponseHeaders((Integer) answer[0], out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            });
            http.start();
        }

        public void answer(String path, int status, String type, String body, long delayMillis) {
            answers.put(path, new Object[]{status, type, body, delayMillis});
        }

        public String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        /** How many calls the path has had so far. */
        public int count(String path) {
            synchronized (asked) {
                return Collections.frequency(asked, path);
            }
        }

        public void stop() {
            http.stop(0);
        }
    }

    /** Pulls the camera list down, as a finger would. */
    public static void pullToRefresh(Activity activity) {
        SwipeRefreshLayout pull = activity.findViewById(R.id.cameras_pull_refresh_layout);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the services the app started, as the system would (long polling, push, ...). */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Stops the services a test ran, as the system does when the app goes, and lets their last
     * calls land before the next test's application starts.
     */
    public static void stopServices() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        services.clear();
        controllers.clear();
        long end = System.currentTimeMillis() + 600;
        await(() -> System.currentTimeMillis() > end);
    }

    /**
     * Host's part of drawing a frame: Robolectric draws no windows, so view animations would never
     * advance; each running one is stepped to the current animation time, ending it when due.
     */
    private static void drawAnimationFrame() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (Object root : new ArrayList<>((List<?>) views.get(global))) {
                stepAnimations((View) root);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void stepAnimations(View view) {
        Animation animation = view.getAnimation();
        if (animation != null && !animation.hasEnded()) {
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                stepAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** The lifecycle of an activity that launch started, for the host to pause and resume it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        return (ActivityController<T>) controllers.get(activity);
    }

    /** Starts the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            controllers.put(controller.get(), controller);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
