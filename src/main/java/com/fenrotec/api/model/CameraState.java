/*
 * String values that a Camera's state is compared against in its status checks.
 */
package com.fenrotec.api.model;

public interface CameraState {
    String OFFLINE = "offline";
    String BROADCASTING = "broadcasting";
    String AVAILABLE = "available";
    String ESTABLISHED = "established";
}
