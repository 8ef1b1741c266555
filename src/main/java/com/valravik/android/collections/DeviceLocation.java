package com.valravik.android.collections;

/**
 * The last location fix. A latitude of -1 means no fix yet, as PyzeMetrics reads it.
 */
public class DeviceLocation {

    private double latitude = -1;
    private double longitude = -1;
    private double altitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public boolean isValid() {
        return latitude != -1;
    }
}
