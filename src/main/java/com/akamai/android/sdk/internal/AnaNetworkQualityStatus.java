/*
 * Holds one network quality sample as public fields. The package-private constructor sets 0, -1 or
 * empty placeholders until a detector fills in real values.
 */
package com.akamai.android.sdk.internal;

public  class AnaNetworkQualityStatus {
    public final static String version = "tpv1";
    public long timeStamp;
    public int networkQuality;
    public long rtt;
    public String networkGen;
    public int networkType;
    public int networkSubType;

    AnaNetworkQualityStatus(){
        timeStamp = 0;
        networkQuality = -1;
        rtt = -1;
        networkSubType = -1;
        networkGen = "";
        networkType = -1;
    }

    @Override
    public String toString(){
        // The part after the slash prints networkGen, not networkSubType.
        return  "ts: " + timeStamp + ", quality: " + networkQuality + ", rtt: "+ rtt + ", type/subtype: " +networkType +"/" +networkGen;
    }
}
