/*
 * Separate AuthFailure subtype that handlers can tell apart by class; it adds nothing.
 */
package com.fenrotec.api.events;

import retrofit.RetrofitError;

public class RegisterFailure extends AuthFailure {

	public RegisterFailure(RetrofitError retrofitError) {
		super(retrofitError);
	}

}
