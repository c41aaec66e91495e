/*
 * Pairs the token and user from a successful authentication; both fields are final and set only
 * once, in the constructor.
 */
package com.fenrotec.api.events;

import com.fenrotec.api.model.PerchAuthToken;
import com.fenrotec.api.model.User;

public class AuthSuccess {

	public PerchAuthToken getAuthToken() {
		return authToken;
	}

	public final PerchAuthToken authToken;
	public final User user;
	
	public AuthSuccess(PerchAuthToken authToken, User user) {
		super();
		this.authToken = authToken;
		this.user = user;
	}
	
	public User getUser(){
		return user;
	}
	
}
