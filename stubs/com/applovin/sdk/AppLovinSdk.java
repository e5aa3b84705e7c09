// Stand-in for the AppLovin ads SDK: initialising does nothing and no ad is ever served.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {

    private AppLovinSdk() {
    }

    /**
     * Empty here, unlike the real SDK, which sets itself up.
     */
    public static void initializeSdk(Context context) {
    }
}
