/*
 * Holds a registration id and an active flag together as a plain mutable value; the constructor
 * sets both, and each setter replaces one of them without checks, so a null id is kept as given.
 */
package com.akamai.android.sdk;

/**
 * registration status object.
 */
public class VocRegistrationStatus {
    private String registrationId;
    private boolean active;

    public VocRegistrationStatus(String registrationId, boolean active) {
        this.registrationId = registrationId;
        this.active = active;
    }

    /**
     *
     * @return registrationId
     */
    public String getRegistrationId() {
        return registrationId;
    }

    /**
     *
     * @return is Registered status
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
