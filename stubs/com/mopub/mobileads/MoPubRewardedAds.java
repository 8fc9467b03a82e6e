/* Stand-in for the MoPub ad SDK (not the real SDK): it shows and fills no ad. */
package com.mopub.mobileads;

/** Rewarded videos never load: loading reports no fill and showing reports a show error. */
public class MoPubRewardedAds {
    private static MoPubRewardedAdListener listener;

    public static void setRewardedAdListener(MoPubRewardedAdListener rewardedAdListener) {
        listener = rewardedAdListener;
    }

    /**
     * Fails at once with NO_FILL, where the real SDK fetches a video and reports later.
     */
    public static void loadRewardedAd(String adUnitId) {
        if (listener != null) {
            listener.onRewardedAdLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
        }
    }

    public static boolean hasRewardedAd(String adUnitId) {
        return false;
    }

    public static void showRewardedAd(String adUnitId) {
        if (listener != null) {
            listener.onRewardedAdShowError(adUnitId, MoPubErrorCode.NO_FILL);
        }
    }
}
