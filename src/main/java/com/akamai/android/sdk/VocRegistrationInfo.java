package com.akamai.android.sdk;

/**
 * Create a registration info object. The information will be used
 * during SDK registration
 *
 */
public class VocRegistrationInfo {
    /**
     * A license key and a user id/password pair are alternative identities; each constructor sets
     * only one of them.
     */
    private String[] segments;
    private String licenseKey;
    private String region;
    private String userId;
    private String password;

    /**
     * Initialize registration parameters. Must be called before register most important is to set licenseKey.
     *
     * @param licenseKey fetched from control center
     */
    public VocRegistrationInfo(String licenseKey) {
        // With no segment given, this passes an empty string, so segments holds one "" entry and
        // is never null.
        this(licenseKey, "");
    }

    /**
     * Initialize registration parameters. Must be called before register most important is to set licenseKey.
     *
     * @param licenseKey fetched from control center
     * @param segment    fetched from control center (optional)
     */
    public VocRegistrationInfo(String licenseKey, String segment) {
        // Wraps the single segment in a one-element array; a null segment becomes {null}, not a
        // null array.
        this(licenseKey, new String[]{segment});
    }

    /**
     * Initialize registration parameters with user credentials.
     *
     * @param userId     user id
     * @param password   password
     * @param segment    fetched from control center (optional)
     */
    public VocRegistrationInfo(String userId, String password, String segment) {
        // The credential constructor leaves licenseKey null, so code that reads getLicenseKey must
        // handle null.
        this.userId = userId;
        this.password = password;
        this.segments = new String[]{segment};
    }

    /**
     * Initialize registration parameters.
     * Must be called before register most important is to set licenseKey.
     *
     * @param licenseKey License Key fetched from control center
     * @param segment Segment information fetched from control center (optional)
     */
    public VocRegistrationInfo(String licenseKey, String[] segment) {
        this.licenseKey = licenseKey;
        // The array is kept by reference; changing it later also changes what getSegments returns.
        this.segments = segment;
    }

    /**
     * @return licenseKey set during Initialization
     * @see #VocRegistrationInfo(String)
     * @see #VocRegistrationInfo(String, String)
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     *
     * @return password
     */
    public String getPassword() {
        return password;
    }

    /**
     *
     * @return region set for user
     */
    public String getRegion() {
        return region;
    }

    /**
     * @return segments set on Initialization
     * @see #VocRegistrationInfo(String, String)
     */
    public String[] getSegments() {
        // Returns the stored array itself, so callers can change its contents.
        return segments;
    }

    /**
     *
     * @return userId
     */
    public String getUserId() {
        return userId;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSegments(String[] segments) {
        this.segments = segments;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
