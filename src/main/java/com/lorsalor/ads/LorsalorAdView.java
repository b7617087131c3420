package com.lorsalor.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

/**
 * Vue de banniere : un conteneur dans lequel LorsalorAdMob place la banniere AdMob du slotId
 * donne. Le contexte doit etre l'activite en cours.
 */
public class LorsalorAdView extends FrameLayout {

    private LorsalorAdMob adMob;

    public LorsalorAdView(Context context, String slotId) {
        super(context);
        adMob = new LorsalorAdMob((Activity) context, slotId, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        adMob.destroy();
    }
}
