/*
 * Holds a user's username and the three parts of an access token, along with the row id the
 * database assigned. getAccessToken builds a Token only when all three parts are present, and
 * clearToken drops those parts while keeping the user.
 */
package com.fenrotec.account.db.model;

import android.content.ContentValues;

import com.fenrotec.account.db.DBConst;

import org.scribe.model.Token;

public class UserData implements BaseModel<UserData> {

	private int id;
	private String token;
	private String username;
	private String secret;
	private String rawResponse;

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username == null ? "" : username;
	}

	public Token getAccessToken() {
		return haveAccessToken() ? new Token(token, secret, rawResponse) : null;
	}

	private boolean haveAccessToken() {
		// True only when token, secret and raw response are all non-null and non-empty.
		return !(token == null || token.isEmpty() || secret == null || secret.isEmpty() || rawResponse == null || rawResponse.isEmpty());
	}

	@Override
    public ContentValues convertToCV(){
		ContentValues contentValues = new ContentValues();
		// The id is left out, so an insert gets its id from the table's autoincrement key.
		contentValues.put(DBConst.USER_USERNAME, username);
		contentValues.put(DBConst.USER_TOKEN, token);
		contentValues.put(DBConst.USER_SECRET, secret);
		contentValues.put(DBConst.USER_RAW_RESPONSE, rawResponse);
		return contentValues;
	}

	@Override
    public UserData create(ContentValues data){
		username = data.getAsString(DBConst.USER_USERNAME);
		token = data.getAsString(DBConst.USER_TOKEN);
		secret = data.getAsString(DBConst.USER_SECRET);
		rawResponse = data.getAsString(DBConst.USER_RAW_RESPONSE);
		// Cursor rows arrive as strings, and getAsInteger parses them. A missing id yields null,
		// which cannot unbox into the int field.
		id = data.getAsInteger(DBConst.USER_ID);
		return this;
	}

	public UserData create(String username, String token, String secret, String rawResponse){
		this.username = username;
		this.token = token;
		this.secret = secret;
		this.rawResponse = rawResponse;
		return this;
	}

    public UserData clearToken() {
        this.token = null;
        this.secret = null;
        this.rawResponse = null;
        return this;
    }

}
