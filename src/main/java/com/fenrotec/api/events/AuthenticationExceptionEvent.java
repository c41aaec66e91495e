/*
 * Subclass of Apache HttpClient's AuthenticationException that adds no state or behavior.
 */
package com.fenrotec.api.events;

import org.apache.http.auth.AuthenticationException;

public class AuthenticationExceptionEvent extends AuthenticationException {

	private static final long serialVersionUID = 1L;

}
