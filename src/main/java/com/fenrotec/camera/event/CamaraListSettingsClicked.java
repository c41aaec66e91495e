package com.fenrotec.camera.event;

/**
 * Settings icon was clicked
 *
 */
public class CamaraListSettingsClicked {
}
