// Stand-in for the ads service's interstitial, which no registry serves here: it shows no ad and
// calls no network. A load makes it ready; show opens and closes it at once and uses it up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener listener;
    private boolean cargado;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        cargado = true;
        if (listener != null) {
            // Runs inside loadAd itself, while the real interstitial reports it later, once
            // fetched.
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return cargado;
    }

    public void show() {
        cargado = false;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
