package com.bridano.sdkandroid.core;

/**
 * Told when banner files have been saved.
 */
public interface BannerManager {
    void refreshBanners();
}
