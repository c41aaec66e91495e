package com.fenrotec.common.event;

import org.apache.http.auth.AuthenticationException;

/*
 * This is an extension of the AuthenticationException class to be used for
 * generating events
 */
public class AuthenticationExceptionEvent extends AuthenticationException
{
	/**
	 * Exceptions are Serializable, so the ID is pinned to keep the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

}
