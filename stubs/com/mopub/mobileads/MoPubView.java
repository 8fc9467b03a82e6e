/* Stand-in for the MoPub ad SDK (not the real SDK): it shows and fills no ad. */
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner slot placed in layouts; loading leaves it empty. */
public class MoPubView extends FrameLayout {
    public enum MoPubAdSize {
        HEIGHT_50
    }

    private String adUnitId;
    private MoPubAdSize adSize;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(MoPubAdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * A no-op, where the real view requests a banner.
     */
    public void loadAd() {
    }

    public void destroy() {
        removeAllViews();
    }
}
