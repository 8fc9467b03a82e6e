/* Stand-in for the Vungle ad SDK (not the real SDK): it shows and fills no ad. */
package com.vungle.warren;

import android.content.Context;

public class Vungle {
    /** Initialisation finishes at once and tells the callback. */
    public static void init(String appId, Context context, InitCallback callback) {
        // Never reports onError, unlike the real init.
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
