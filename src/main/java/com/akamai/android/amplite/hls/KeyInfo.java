/*
 * Carries one segment's decryption key and initialization vector, plus a key URL, key format and
 * DRM type that are set after construction. The getters return the stored arrays and strings
 * themselves, not copies.
 */
package com.akamai.android.amplite.hls;

import com.akamai.android.amplite.media.AnaMediaPlayer;

/*
 * Holds decryption key and Initialization vector
 */
class KeyInfo
{
    private byte[] key;
    private byte[] iv;
    private String keyUrl;
    /**
     * Stays DRM_NONE until setDrmType is called, so an instance built only from a key and IV
     * reports no DRM.
     */
    private AnaMediaPlayer.DRM_TYPE drmType = AnaMediaPlayer.DRM_TYPE.DRM_NONE;
    private String keyFormat;

    public KeyInfo(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    public String getKeyUrl() {
        return keyUrl;
    }

    public void setDrmType(AnaMediaPlayer.DRM_TYPE drmType) {
        this.drmType = drmType;
    }

    public void setKeyUrl(String keyUrl) {
        this.keyUrl = keyUrl;
    }

    void setIv(byte[] iv) {
        this.iv = iv;
    }

    public void setKeyFormat(String keyFormat) {
        this.keyFormat = keyFormat;
    }

    byte[] getKey() {
        return key;
    }

    byte[] getIv() {
        return iv;
    }

    public AnaMediaPlayer.DRM_TYPE getDrmType() {
        return drmType;
    }

    public String getKeyFormat() {
        return keyFormat;
    }

}
