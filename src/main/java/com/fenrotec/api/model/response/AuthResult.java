/*
 * Gson fills the four fields from the JSON keys given in their annotations; the getters only read
 * them back.
 */
package com.fenrotec.api.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * The model object used for unmarshalling the OAuth token response of /oauth2/access_token.
 */
public class AuthResult {

    @SerializedName("token_type")
    String tokenType;

    @SerializedName("access_token")
    String accessToken;

    @SerializedName("refresh_token")
    String refreshToken;

    /**
     * A primitive, so it stays 0 when the response has no expires_in.
     */
    @SerializedName("expires_in")
    long expiresIn;

    public String getTokenType() {
        return tokenType;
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
