/*
 * Maps each server phase to its base URL; TStoreInAppRequester reads it when no meta-data override
 * exists.
 */
package com.milevo.mobill.api.core;

/**
 * IAP server phases. The app's manifest meta-data "iap:server_url" replaces the phase's URL.
 */
public enum InAppServer {
    REAL("https://iap.example.com"),
    ALPHA("https://alpha-iap.example.com"),
    BETA("https://beta-iap.example.com");

    private final String url;

    InAppServer(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
