/*
 * Holds a camera's battery, memory and Wi-Fi readings, mapped by Gson to the snake_case JSON keys
 * named in each annotation. Each field has a plain getter and setter, and toString joins every
 * reading into one labelled line for logging.
 */
package com.fenrotec.api.model.request;

import com.google.gson.annotations.SerializedName;

public class CameraStatusModel {

    /**
     * Each annotation gives the JSON key for the field below it. A key missing from the JSON
     * leaves the Java default, 0 or false, so an absent reading looks the same as a real zero.
     */
    @SerializedName("battery_pct")
    private float batteryPct;

    @SerializedName("memory_pct")
    private double memoryPct;

    @SerializedName("wifi_signal_pct")
    double wifiSignalPct;

    @SerializedName("wifi_link_speed")
    int wifiLinkSpeed;

    /**
     * The battery getters and setters use the names getBatteryStatus and isBatteryCharging, which
     * differ from these bare field names.
     */
    @SerializedName("battery_status")
    int status;

    @SerializedName("battery_is_charging")
    boolean isCharging;

    @SerializedName("battery_charge_plug")
    int chargePlug;

    @SerializedName("battery_usb_charge")
    boolean usbCharge;

    @SerializedName("battery_ac_charge")
    boolean acCharge;

    @SerializedName("battery_temperature")
    int temperature;



    public float getBatteryPct() {
        return batteryPct;
    }

    public void setBatteryPct(float batteryPct) {
        this.batteryPct = batteryPct;
    }

    public double getMemoryPct() {
        return memoryPct;
    }

    public void setMemoryPct(double memoryPct) {
        this.memoryPct = memoryPct;
    }

    public double getWifiSignalPct() {
        return wifiSignalPct;
    }

    public void setWifiSignalPct(double wifiSignalPct) {
        this.wifiSignalPct = wifiSignalPct;
    }

    public int getWifiLinkSpeed() {
        return wifiLinkSpeed;
    }

    public void setWifiLinkSpeed(int wifiLinkSpeed) {
        this.wifiLinkSpeed = wifiLinkSpeed;
    }

    public int getBatteryStatus() {
        return status;
    }

    public void setBatteryStatus(int status) {
        this.status = status;
    }

    public boolean isBatteryCharging() {
        return isCharging;
    }

    public void setBatteryCharging(boolean isCharging) {
        this.isCharging = isCharging;
    }

    public int getBatteryChargePlug() {
        return chargePlug;
    }

    public void setBatteryChargePlug(int chargePlug) {
        this.chargePlug = chargePlug;
    }

    public boolean isBatteryUsbCharge() {
        return usbCharge;
    }

    public void setBatteryUsbCharge(boolean usbCharge) {
        this.usbCharge = usbCharge;
    }

    public boolean isBatteryAcCharge() {
        return acCharge;
    }

    public void setBatteryAcCharge(boolean acCharge) {
        this.acCharge = acCharge;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    @Override
    public String toString() {
        // Every piece begins with a space, so the joined text also starts with a space.
        String battStatus = " Camera Info Battery Status: " + getBatteryStatus();
        String battIsCharging = " Is Charging: " + isBatteryCharging();
        String battChargePlug = " Charge Plug: " + getBatteryChargePlug();
        String battUsbCharge = " USB Charge: " + isBatteryUsbCharge();
        String battAcCharge = " AC Charge: " + isBatteryAcCharge();
        String battPercent = " Percentage: " + getBatteryPct();
        // The cast applies before the division, so the division is done in floats and keeps the
        // tenths. For example, a stored 253 prints as 25.3, where integer division would give 25.
        String battTemp = " Temp: " + (float)getTemperature()/10;
        String wifiSignalPct = " Wifi Signal Pct: " + getWifiSignalPct();
        String wifiLinkSpeed = " Wifi Link Speed: " + getWifiLinkSpeed();
        String memoryPct = " Memory Percentage: " + getMemoryPct();

        // The pieces are joined in this fixed order, battery fields first and memory last,
        // whatever order the fields are declared in.
        String text = battStatus + battIsCharging + battChargePlug + battUsbCharge + battAcCharge + battPercent + battTemp + wifiSignalPct + wifiLinkSpeed + memoryPct;
        return text;
    }
}
