// Stand-in for the Google Mobile Ads SDK's reward; no reward is ever given, as no ad loads.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    int getAmount();
}
