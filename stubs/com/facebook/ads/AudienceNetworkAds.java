/* Stand-in for the Facebook Audience Network ad SDK (not the real SDK): it shows and fills no ad. */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /**
     * Empty here; the real SDK starts its initialisation.
     */
    public static void initialize(Context context) {
    }
}
