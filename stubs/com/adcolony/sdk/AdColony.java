// Stand-in for the AdColony ads SDK: configuring does nothing and no ad is ever served.
package com.adcolony.sdk;

import android.app.Activity;

public final class AdColony {

    private AdColony() {
    }

    public static void configure(Activity activity, String appId, String zoneId) {
    }
}
