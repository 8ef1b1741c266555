/*
 * Holds one bitrate with an enabled flag and a penalty counter that throttles switching to it:
 * each increaseReliability call adds a point, capped at four, and each canSwitch call spends one
 * point, returning true only once the counter is already zero.
 */
package com.akamai.android.amplite.player;

import android.util.Log;

class BitrateInfo{
        private int     bitrate = 0;
        private boolean enabled = true;
        private int reliability = 0;//the higher it is, the more problems it had with performances
        private final int maxReliability = 4;
        private final String tag = "BitrateInfo";

        public BitrateInfo(int _bitrate, boolean _enabled){
                this.bitrate = _bitrate;
                this.enabled = _enabled;
        }
        public int getBitrate(){
                return bitrate;
        }
        public boolean isEnabled(){
                return enabled;
        }
        public void increaseReliability(){
                if(reliability < maxReliability)
                        reliability++;
                Log.d(tag, "increaseReliability: " + reliability);
        }

        /**
         * canSwitch changes state, so each call made just to check also drains a point. Example:
         * after three increaseReliability calls, canSwitch returns false three times (counter 2,
         * 1, 0) and true on the fourth call.
         */
        boolean canSwitch() {
                if(reliability == 0){
                        Log.d(tag, "switchRequested: " + reliability);
                        return true;
                }
                else{
                        reliability--;
                        Log.d(tag, "switchRequested: " + reliability);
                        return false;
                }
        }
}
