/*
 * Hands Retrofit a base URL that can change at runtime: an Otto bus subscription stores the URL
 * carried by each EndpointUpdated event, and later requests read it through getUrl.
 */
package com.fenrotec.common;

import android.util.Log;

import com.fenrotec.common.event.EndpointUpdated;
import com.squareup.otto.Subscribe;

import retrofit.Endpoint;

public class ApiEndpoint implements Endpoint {
	private String url;

	public ApiEndpoint(String url) {
		this.url = url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getName() {
		return "Camera";
	}

	@Override
	public String getUrl() {
		// A null URL, whether from the constructor or an event, falls back to the configured
		// default signaling endpoint.
		return null == url ? Config.DEFAULT_SIGNALING_ENDPOINT : url;
	}

	@Subscribe
	public void onEndpointUpdated(EndpointUpdated event) {
		Log.d("ApiEndpoint", "onEndpointUpdated: " + event.getEndpoint());
		setUrl(event.getEndpoint());
	}
}
