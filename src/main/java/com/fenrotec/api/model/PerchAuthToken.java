package com.fenrotec.api.model;

/**
 * The OAuth token the app holds while signed in. It is built from an AuthResult after sign-in or
 * a refresh, or from the stored type, access and refresh tokens at start (no expiry then).
 */
public class PerchAuthToken {

    private final String accessToken;
    private final String refreshToken;
    private final long expiresIn;

    public PerchAuthToken(String tokenType, String accessToken, String refreshToken) {
        this(tokenType, accessToken, refreshToken, 0);
    }

    public PerchAuthToken(String tokenType, String accessToken, String refreshToken, long expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
