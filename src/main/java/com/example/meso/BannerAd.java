/*
 * Keeps the given context; the AdView argument is neither stored nor used.
 */
package com.example.meso;

import android.content.Context;

import com.google.android.gms.ads.AdView;

public class BannerAd
{
    private Context context;

    public BannerAd(Context c, AdView adView)
    {
        this.context = c;
    }

}
