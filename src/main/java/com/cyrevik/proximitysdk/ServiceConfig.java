/*
 * Mutable holder for two optional custom ids. The host app sets them through the kept public
 * setters, and ProximityService.init reads them with package-private getters and copies them into
 * the INIT intent.
 */
package com.cyrevik.proximitysdk;

import android.support.annotation.Keep;

/**
 * Used to define custom parameters for the proximity service
 */
@SuppressWarnings("WeakerAccess")
public class ServiceConfig {
    private String customId1;
    private String customId2;

    @Keep
    public void setCustomID1(String newCustomId1) {
        customId1 = newCustomId1;
    }

    @Keep
    public void setCustomID2(String newCustomId2) {
        customId2 = newCustomId2;
    }

    String getCustomId1() {
        return customId1;
    }

    String getCustomId2() {
        return customId2;
    }
}
