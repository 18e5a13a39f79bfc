/*
 * Holds an offline license's expiry date, play time, key set ID and activation flag;
 * DRMLicenseDBHelper fills the package-private fields after construction.
 */
package com.garlavo.media.core;

import java.util.Date;

public class LicenseDetails {

    private Date expiryDate;

    Long playTime;

    byte[] keySetId;

    boolean active;

    public LicenseDetails(final Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public boolean isValid() {
        return expiryDate.getTime() > System.currentTimeMillis();
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public Long getPlayTime() {
        return playTime;
    }

    public byte[] getKeySetId() {
        return keySetId;
    }

}
