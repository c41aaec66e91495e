/*
 * Immutable event carrying a single camera list result, set once in the constructor.
 */
package com.fenrotec.api.events;

import com.fenrotec.api.model.response.CameraListResult;

public class CameraListSuccess {
	public final CameraListResult listResult;

	public CameraListSuccess(CameraListResult listResult) {
		super();
		this.listResult = listResult;
	}

}
