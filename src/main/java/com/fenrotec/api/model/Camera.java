/*
 * Camera record that can be passed between Android components as a Parcelable and copied with
 * clone. The Parcel constructor reads fields in exactly the order writeToParcel writes them. The
 * four device-name fields are left out of both the parcel and clone. Getters supply defaults for
 * unset values: the JVM default time zone, the "Back" direction, and false for null flags.
 */
package com.fenrotec.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrotec.common.utils.Devices;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.UUID;

public class Camera implements Parcelable {

    private String name;
    private String id;
    private String timezone;
    //By default not connected to a device
    private String device_id;
    /**
     * setIsThisCamera accepts null, and the is... getters report a null flag as false.
     */
    private Boolean is_install_prompt = false;
    private Boolean is_this_camera = false;
    private Boolean is_new = false;
    private String direction = "Back";
    private Boolean audio_on = true;
    private String quality;
    private String state;
    private String device_type;
    /**
     * Package-visible, and getDevices returns this list itself; it is null after the no-argument
     * and three-argument constructors.
     */
    ArrayList<Device> devices;
    private String device_friendly_name;
    private String device_manufacturer;
    private String device_model;
    private String device_device;


    public Camera(){
    }

    public Camera (Parcel in) {
        name = in.readString();
        id = in.readString();
        timezone = in.readString();
        device_id = in.readString();
        // Flags are read back from single bytes, with nonzero meaning true, so they are never null
        // after unparcelling even if they were null when written.
        is_install_prompt = in.readByte()!=0;
        is_this_camera = in.readByte()!=0;
        is_new = in.readByte()!=0;
        direction = in.readString();
        audio_on = in.readByte()!=0;
        quality = in.readString();
        state = in.readString();
        device_type = in.readString();
        // A fresh list is created before reading, so devices is never null on a camera built from
        // a Parcel.
        devices = new ArrayList<>();
        in.readTypedList(devices,Device.CREATOR);
    }

    public Camera(String name, boolean is_this_Camera, boolean is_install_prompt) {
        this.name = name;
        this.is_install_prompt = is_install_prompt;
        this.is_this_camera = is_this_Camera;
        // A new camera gets a random UUID as its id and is marked new.
        this.id = UUID.randomUUID().toString();
        this.is_new = true;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceId() {
        return device_id;
    }

    public String getName() {
        return name;
    }

    public String getTimezone() {
        // A null or empty time zone falls back to the ID of the JVM's default time zone.
        if(timezone == null || timezone.length()==0){
            return TimeZone.getDefault().getID();
        }
        return timezone;
    }

    public void setTimeZone(String timezone) {
        this.timezone = timezone;
    }

    public String getState() {
        return state;
    }

    public Boolean isInstallPrompt() {
        return is_install_prompt != null ? is_install_prompt : false;
    }

    public Boolean isThisCamera() {
        return is_this_camera != null ? is_this_camera : false;
    }

    public Boolean isThisCameraNew() {
        return is_new != null ? is_new : false;
    }

    public String getDirection() {
        // Returns "Back" when direction was set to null.
        return direction != null ? direction : "Back";
    }

    public Boolean getAudioOn() {
        return audio_on;
    }

    public String getQuality() {return quality;}

    public void setState(String state) {
        this.state = state;
    }

    public boolean isCameraOffline() {
        // A null state matches none of the four state checks, so each of them returns false.
        return CameraState.OFFLINE.equals(getState());
    }

    public boolean isCameraBroadcasting() {
        return CameraState.BROADCASTING.equals(getState());
    }

    public boolean isCameraAvailable() {
        return CameraState.AVAILABLE.equals(getState());
    }

    public boolean isCameraEstablished() {
        return CameraState.ESTABLISHED.equals(getState());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(timezone);
        // The order of these writes is the format that Camera(Parcel) reads, so any added field
        // must be written and read at the same position.
        dest.writeString(device_id);
        dest.writeByte((byte)(isInstallPrompt() ? 1:0));
        dest.writeByte((byte)(isThisCamera() ? 1:0));
        dest.writeByte((byte)(isThisCameraNew() ? 1:0));
        dest.writeString(direction);
        // A null audio_on is written as 0 and reads back as false.
        dest.writeByte((byte) (Boolean.TRUE.equals(audio_on) ? 1 : 0));
        dest.writeString(quality);
        dest.writeString(state);
        dest.writeString(device_type);
        dest.writeTypedList(devices);
    }

    public static final Parcelable.Creator<Camera> CREATOR
            = new Parcelable.Creator<Camera>() {
        public Camera createFromParcel(Parcel in) {
            return new Camera(in);
        }

        public Camera[] newArray(int size) {
            return new Camera[size];
        }
    };

    public Camera clone() {
        Camera newCamera = new Camera();
        newCamera.name = this.name;
        newCamera.id = this.id;
        newCamera.timezone = this.timezone;
        newCamera.device_id = this.device_id;
        newCamera.is_install_prompt = this.is_install_prompt;
        newCamera.is_this_camera = this.is_this_camera;
        newCamera.is_new = this.is_new;
        newCamera.direction = this.direction;
        newCamera.audio_on = this.audio_on;
        newCamera.quality = this.quality;
        newCamera.state = this.state;
        newCamera.device_type = this.device_type;
        if(this.devices != null){
            // Copies the list but not its Device elements, so both cameras share them.
            newCamera.devices = new ArrayList<>(this.devices);
        }
        return newCamera;

    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeviceId(String device_id) {
        this.device_id = device_id;
    }

    public void setIsThisCamera(Boolean is_this_camera) {
        this.is_this_camera = is_this_camera;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAudioOn(boolean audio_on) {
        this.audio_on = audio_on;
    }

    public void setQuality(String quality) {this.quality = quality;}

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public boolean isQualityHigh(){
        // Anything other than "low", in any letter case, counts as high, including a null quality;
        // "LOW" gives false and "medium" gives true.
        return !"low".equalsIgnoreCase(getQuality());
    }

    public String getDeviceFriendlyName() {
        // The name is looked up once and kept in the field; if the lookup returns null, it is
        // tried again on the next call.
        if(device_friendly_name == null){
            device_friendly_name = Devices.getDeviceName();
        }
        return device_friendly_name;
    }

    public String getDeviceManufacturer() {
        return device_manufacturer;
    }

    public void setDeviceManufacturer(String device_manufacturer) {
        this.device_manufacturer = device_manufacturer;
    }

    public String getDeviceModel() {
        return device_model;
    }

    public void setDeviceModel(String device_model) {
        this.device_model = device_model;
    }

    public String getDeviceDevice() {
        return device_device;
    }

    public void setDeviceDevice(String device_device) {
        this.device_device = device_device;
    }

    public String getDeviceType(){
        return device_type;
    }

    public void setDeviceType(String device_type) {
        this.device_type = device_type;
    }
}
