// Stand-in for the Google Mobile Ads SDK: under Robolectric the real SDK's loads never finish, so this
// one loads no ad; every load reports failure to its listener.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    /**
     * Does nothing here; the app id is ignored.
     */
    public static void initialize(Context context, String appId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
