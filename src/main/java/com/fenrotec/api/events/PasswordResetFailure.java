/*
 * Separate AuthFailure subtype that handlers can tell apart by class; it adds nothing.
 */
package com.fenrotec.api.events;

import retrofit.RetrofitError;

public class PasswordResetFailure extends AuthFailure {

	public PasswordResetFailure(RetrofitError retrofitError) {
		super(retrofitError);
	}
	
	
}
