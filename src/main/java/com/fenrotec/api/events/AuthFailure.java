/*
 * Wraps a Retrofit failure and derives the status code, network flag and server field errors from
 * it each time they are asked for.
 */
package com.fenrotec.api.events;

import com.fenrotec.api.model.response.RestError;
import com.fenrotec.api.model.response.RestFieldError;

import retrofit.RetrofitError;

public class AuthFailure {
	
	public final RetrofitError retrofitError;
	
	public AuthFailure(RetrofitError retrofitError) {
		super();
		this.retrofitError = retrofitError;
	}
	public String getDescription() {
		return retrofitError.getMessage();
	}
	public int getCode() {
		return retrofitError!=null && retrofitError.getResponse()!=null?retrofitError.getResponse().getStatus():0;
	}
	public boolean isNetworkError() {
		return retrofitError!=null?retrofitError.isNetworkError():false;
	}
	/**
	 * Parses the body as a RestError only when the code is under 500, which includes 0 when there
	 * is no response. So a 400 can give field errors, while a 503 gives null. A body that fails to
	 * convert also gives null.
	 */
	public RestFieldError[] getFieldErrors() {
		RestFieldError[] restFieldErrors = null;
		if(getCode() < 500){
			try {
				final RestError error = (RestError)retrofitError.getBodyAs(RestError.class);
				if(error!=null)
					restFieldErrors = error.getFieldErrors();
			} catch (RuntimeException e) {
				// The body is not a RestError, such as an HTML error page.
			}
		}
		return restFieldErrors;
	}
}
