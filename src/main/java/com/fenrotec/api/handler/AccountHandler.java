/*
 * Keeps the signed-in account state. That state is an in-memory bearer token with the time it was
 * last set, an optional application session, and account values (token strings, email, id) written
 * to SharedPreferences. Requests go through PerchService with Retrofit callbacks. Results reach
 * either a callback passed in by the caller (refreshToken, emailExists) or subscribers of the Otto
 * Bus, as events. authenticate chains two requests: it fetches a token, stores it, then fetches
 * the user with the Authorization header built from that token. All methods except isValidEmail
 * use the three injected fields, so they need injection to have run first.
 */
package com.fenrotec.api.handler;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.fenrotec.api.PerchService;
import com.fenrotec.api.events.AuthFailure;
import com.fenrotec.api.events.AuthSuccess;
import com.fenrotec.api.events.AuthenticationExceptionEvent;
import com.fenrotec.api.events.PasswordResetFailure;
import com.fenrotec.api.events.PasswordResetSuccess;
import com.fenrotec.api.events.RegisterFailure;
import com.fenrotec.api.events.RegisterSuccess;
import com.fenrotec.api.model.ApplicationSession;
import com.fenrotec.api.model.PerchAuthToken;
import com.fenrotec.api.model.User;
import com.fenrotec.api.model.response.AuthResult;
import com.fenrotec.api.model.response.PasswordResetResult;
import com.fenrotec.api.model.response.UserResult;
import com.squareup.otto.Bus;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One instance per object graph, so every injection point shares the same token, refresh time and
 * session.
 */
@Singleton
public class AccountHandler {

    private static final String TAG = AccountHandler.class.getCanonicalName();

    @Inject
    PerchService perchService;

    @Inject
    SharedPreferences sharedPreferences;

    @Inject
    Bus bus;

    public static final String TOKEN_PREFS_KEY = "AccessToken";
    public static final String REFRESH_TOKEN_PREFS_KEY = "RefreshToken";
    public static final String TYPE_PREFS_KEY = "AccessTokenType";

    private static final String USER_EMAIL = "UserEmail";
    private static final String USER_ID = "UserId";
    public static final String ACCOUNT_PREFS_NAME = "PerchPrefsFile";
    public static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * The token lives only in memory; the preference keys above hold copies of its strings.
     */
    private PerchAuthToken authToken;
    /**
     * Marks when the token was last set or touched; isTimeToRefreshToken measures the one-day
     * interval from this value.
     */
    private Date lastTokenRefresh;

    private ApplicationSession session;

    public Date getLastTokenRefresh() {
        return lastTokenRefresh;
    }

    public void setLastTokenRefresh(Date lastTokenRefresh) {
        this.lastTokenRefresh = lastTokenRefresh;
    }

    /**
     * Restarts the one-day refresh clock without changing the token itself.
     */
    public void touchAuthToken() {
        this.lastTokenRefresh = new Date();
    }

    public PerchAuthToken getAuthToken() {
        return authToken;
    }

    public void setAuthToken(PerchAuthToken authToken) {
        Log.d(TAG, "setAuthToken");
        this.authToken = authToken;
        // The clock resets even when the token is null, as happens on logout.
        this.lastTokenRefresh = new Date();
    }

    /**
     * Returns false if no refresh time was ever recorded. Otherwise it compares the elapsed
     * milliseconds with 86,400,000 (one day). Example: set 25 hours ago gives 90,000,000, which is
     * greater, so true. Exactly 24 hours gives false because the comparison is strict.
     */
    public boolean isTimeToRefreshToken() {
        Date now = new Date();
        if (lastTokenRefresh != null) {
            // The logged figure is the elapsed time in whole seconds.
            Log.d(TAG, "hasAuthToken = " + (getAuthToken() != null) + " isTimeToRefreshToken " + (now.getTime() - lastTokenRefresh.getTime()) / 1000);
        }
        return (lastTokenRefresh != null) && (now.getTime() - lastTokenRefresh.getTime() > TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
    }

    /**
     * Get a new authentication token.
     */
    public void refreshToken(final Callback<AuthResult> callback) {

        String client_id = "YOUR_CLIENT_ID";
        String client_secret = "YOUR_CLIENT_SECRET";
        String grant_type = "refresh_token";
        String scope = "full_control";
        Log.d(TAG, "Refreshing Token");
        // getAuthToken() must be non-null here; with no token this throws before any request is
        // sent.
        perchService.refreshToken(client_id, client_secret, getAuthToken().getRefreshToken(),
                grant_type, scope, new Callback<AuthResult>() {
                    @Override
                    public void success(AuthResult authResult, Response response) {

                        // On success only the stored type and access-token strings change. The
                        // in-memory authToken and lastTokenRefresh are not touched here, so it is
                        // up to the caller's callback to use the new result.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(TYPE_PREFS_KEY, authResult.getTokenType());
                        editor.putString(TOKEN_PREFS_KEY, authResult.getAccessToken());
                        // commit writes synchronously, so the new values are in preferences before
                        // the caller's callback runs.
                        editor.commit();
                        callback.success(authResult, response);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        callback.failure(retrofitError);
                    }
                });
    }

    /**
     * Authenticates to Perch Service
     */
    public void authenticate(final String username, final String password) {
        String client_id = "YOUR_CLIENT_ID";
        String client_secret = "YOUR_CLIENT_SECRET";
        String grant_type = "password";
        String scope = "full_control";

        perchService.authUser(username, password, client_id, client_secret, grant_type, scope, new Callback<AuthResult>() {
            @Override
            public void success(final AuthResult authResult, Response response) {

                // The token must be set before the user request below, because
                // getAuthorizationHeader reads it. Without it the header would be null and an
                // AuthenticationExceptionEvent would be posted.
                setAuthToken(new PerchAuthToken(authResult.getTokenType(), authResult
                        .getAccessToken(), authResult.getRefreshToken(), authResult
                        .getExpiresIn()));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(TYPE_PREFS_KEY, authResult.getTokenType());
                editor.putString(TOKEN_PREFS_KEY, authResult.getAccessToken());
                editor.putString(REFRESH_TOKEN_PREFS_KEY, authResult.getRefreshToken());
                editor.putString(USER_EMAIL, username);
                editor.commit();
                setEmail(username);

                Callback<UserResult> callback = new Callback<UserResult>() {
                    @Override
                    public void success(UserResult userResult, Response response) {
                        User user = userResult.getUser();
                        // Replaces the email typed at sign-in with the one the server returns for
                        // the user.
                        setEmail(user.getEmail());
                        setId(user.getId());
                        // The event carries the token set above together with the fetched user.
                        AuthSuccess authSuccess = new AuthSuccess(authToken, user);
                        bus.post(authSuccess);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // A failure of either the token request or the user request posts the same
                        // AuthFailure type, wrapping the Retrofit error.
                        AuthFailure authFailure = new AuthFailure(retrofitError);
                        bus.post(authFailure);
                    }
                };

                perchService.getUser(getAuthorizationHeader(), callback);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                AuthFailure authFailure = new AuthFailure(retrofitError);
                bus.post(authFailure);
            }
        });
    }

    /**
     * Registration stores the email and id but no token. isAuthenticated stays false until
     * authenticate succeeds.
     */
    public void register(final String email, String password) {

        perchService.registerUser(email, password, new Callback<UserResult>() {
            @Override
            public void success(UserResult registerResult, Response response) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(USER_EMAIL, email);
                editor.commit();
                // The id and email are written before the event goes out, so its subscribers
                // can read them.
                setId(registerResult.getUser().getId());
                setEmail(email);
                bus.post(new RegisterSuccess());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                bus.post(new RegisterFailure(retrofitError));
            }
        }
        );
    }

    public void emailExists(String email,
                            Callback<UserResult> callback) {
        // The caller's callback is passed through unchanged; this method updates no state or
        // preferences.
        perchService.userExists(email, callback);
    }

    /**
     * Returns "Bearer " followed by the access token. If there is no token or access token, it
     * posts AuthenticationExceptionEvent and returns null, so callers must handle a null header.
     */
    public String getAuthorizationHeader() {
        String header = null;
        if (authToken != null && authToken.getAccessToken() != null) {
            header = "Bearer " + authToken.getAccessToken();
        } else {
            bus.post(new AuthenticationExceptionEvent());

        }
        return header;
    }

    public void resetPassword(final String email) {
        // The service receives the email and a fixed redirect address; the result is reported only
        // as bus events.
        perchService.resetPassword(email, "http://app.example/reset", new Callback<PasswordResetResult>() {
            @Override
            public void success(PasswordResetResult passwordResetResult, Response response) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Saving the email on success makes it what getEmail returns afterwards.
                editor.putString(USER_EMAIL, email);
                editor.commit();
                bus.post(new PasswordResetSuccess());
            }

            @Override
            public void failure(RetrofitError error) {
                bus.post(new PasswordResetFailure(error));
            }
        });
    }

    public boolean isAuthenticated() {
        return this.authToken != null;
    }

    /**
     * Drops the in-memory token (setAuthToken also resets lastTokenRefresh to now) and deletes the
     * stored type and access token. The other preference entries, such as email and id, are kept.
     */
    public void logout() {
        setAuthToken(null);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (sharedPreferences.contains(TYPE_PREFS_KEY)) {
            editor.remove(TYPE_PREFS_KEY);
        }
        if (sharedPreferences.contains(TOKEN_PREFS_KEY)) {
            editor.remove(TOKEN_PREFS_KEY);
        }
        editor.commit();
    }

    public void setApplicationSession(ApplicationSession session) {

        this.session = session;

    }

    public ApplicationSession getApplicationSession() {
        return session;

    }

    /**
     * Returns null for a missing session, a null id, or an empty id; for example, an id of ""
     * yields null.
     */
    public String getApplicationSessionId() {
        String sessionId = null;
        if (session != null && session.getSessionId() != null && session.getSessionId().length() > 0) {
            sessionId = session.getSessionId();
        }
        return sessionId;
    }

    public String getEmail() {
        // Returns null when nothing has been stored under the email key yet.
        String email = sharedPreferences.getString(USER_EMAIL, null);
        Log.d(TAG, "Getting email it is " + email);
        return email;
    }

    public String getId() {
        return sharedPreferences.getString(USER_ID, null);
    }

    public void setId(String id) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_ID, id);
        editor.commit();
    }

    /**
     * Checks a non-empty value against android.util.Patterns.EMAIL_ADDRESS.
     *
     * @param target The email address as a CharSequence.
     * @return true if the email address is valid.
     */
    public final static boolean isValidEmail(CharSequence target) {
        // Null and empty input both give false without running the pattern.
        return !TextUtils.isEmpty(target)
                && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public void setEmail(String email) {

        Log.d(TAG, "Setting email to " + email);
        // commit saves before returning, so a following getEmail already sees the new value.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_EMAIL, email);
        editor.commit();
    }

}
