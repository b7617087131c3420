/*
 * Three banner callbacks: ad received, ad not received, screen presented.
 */
package com.lorsalor.ads;

/**
 * Evenements d'une banniere LorsalorAdMob.
 */
public interface LorsalorAdMobListener {
    public void onPresentScreen();

    public void onFailedToReceiveAd();

    public void onReceiveAd();
}
