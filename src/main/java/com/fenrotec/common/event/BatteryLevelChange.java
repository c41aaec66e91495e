/*
 * Reads a battery-changed broadcast's extras once, at construction, into a percent and a charging
 * flag that only toString reports.
 */
package com.fenrotec.common.event;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * Posted on each battery broadcast: the level in percent and whether the phone is charging.
 */
public class BatteryLevelChange {

    private final int level;
    private final boolean charging;

    public BatteryLevelChange(Intent batteryStatus) {
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Level becomes a percent by integer division, e.g. level 150 of scale 200 gives 75; a
        // scale of 0 or less gives -1.
        this.level = scale > 0 ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale : -1;
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        this.charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    @Override
    public String toString() {
        return "level " + level + "% " + (charging ? "charging" : "not charging");
    }
}
