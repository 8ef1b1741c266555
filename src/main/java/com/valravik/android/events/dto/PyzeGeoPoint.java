/*
 * Holds a latitude and longitude as two public float fields.
 */
package com.valravik.android.events.dto;

public class PyzeGeoPoint{

    public float mLatitude; 
    public float mLongitude;
}
