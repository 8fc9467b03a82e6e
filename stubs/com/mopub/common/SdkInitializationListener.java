/* Stand-in for the MoPub ad SDK (not the real SDK): it shows and fills no ad. */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
