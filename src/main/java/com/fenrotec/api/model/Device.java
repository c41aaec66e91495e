/*
 * Carries a device's id, name and type between screens as a Parcelable; Gson fills the same fields
 * from JSON, with device_type mapped onto deviceType.
 */
package com.fenrotec.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A device listed with its camera, such as a switch the detail screen can turn on and off.
 */
public class Device implements Parcelable {

    private String id;
    private String name;
    @SerializedName("device_type")
    private String deviceType;

    /**
     * Reads the fields in the order writeToParcel writes them; changing either order would swap
     * values between fields.
     */
    public Device(Parcel in) {
        id = in.readString();
        name = in.readString();
        deviceType = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(deviceType);
    }

    /**
     * The Parcelable machinery uses this static field to rebuild a Device, or an array of them,
     * from a parcel.
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
