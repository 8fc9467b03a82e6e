/* Stand-in for the MoPub ad SDK (not the real SDK): it shows and fills no ad. */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;

public class MoPub {
    /** Initialisation always finishes at once and tells the given listener, so banner code runs. */
    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        if (listener != null) {
            listener.onInitializationFinished();
        }
    }

    /**
     * A no-op here, unlike the real lifecycle hook.
     */
    public static void onCreate(Activity activity) {
    }
}
