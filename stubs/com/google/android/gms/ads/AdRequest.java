// Stand-in for the Google Mobile Ads SDK's ad request: it carries nothing, as no ad is loaded.
package com.google.android.gms.ads;

public class AdRequest {

    /** Error code reported by every load: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
