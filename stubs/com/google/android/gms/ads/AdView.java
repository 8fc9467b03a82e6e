/* Stand-in for the Google Mobile Ads SDK (not the real SDK): it shows and fills no ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty banner view. */
public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }
}
