/*
 * Builds an AdMob banner view, starts loading an ad and adds the banner to a caller-supplied
 * FrameLayout, all inside the constructor. The class registers itself as the banner's AdListener
 * and forwards present, receive and failure events to an optional LorsalorAdMobListener. Dismiss
 * and leave-application events are ignored.
 */
package com.lorsalor.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class LorsalorAdMob implements AdListener{
    
    public AdView adMobView = null;
    /**
     * Stays null until setAdListener is called, and each forwarding callback checks for null, so
     * events that arrive before a listener is registered are dropped.
     */
    private LorsalorAdMobListener listener = null;
    
    /**
     * Constructeur de la classe, il faut fournir son slotId AdMob, l'activité en cours, et le conteneur FrameLayout
     * @param slotId
     * @param activity
     * @param mView
     */
    public LorsalorAdMob(Activity activity, String slotId, FrameLayout mView) {

        adMobView = new AdView(activity, AdSize.BANNER, slotId);
        // The listener is attached before loadAd so the outcome of this load reaches this object.
        adMobView.setAdListener(this);
        adMobView.loadAd(new AdRequest());
        mView.addView(adMobView);
    }
    
    /**
     * Ajout d'un listener
     * @param listener
     */
    public void setAdListener(LorsalorAdMobListener listener) {
        this.listener = listener;
    }
    
    public void destroy() {
        // The null check matters because the field is public and a caller may have cleared it.
        if(adMobView != null) adMobView.destroy();
    }

    @Override
    public void onDismissScreen(Ad ad) {}

    @Override
    public void onLeaveApplication(Ad ad) {}

    @Override
    public void onPresentScreen(Ad ad) {
        if(listener != null) listener.onPresentScreen();
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
        if(listener != null) listener.onFailedToReceiveAd();
    }

    @Override
    public void onReceiveAd(Ad ad) {
        if(listener != null) listener.onReceiveAd();
    }

}
