// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
// calls. Test devices are taken and ignored, since nothing is fetched.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * The id is ignored here, unlike the real builder, which records it as a test device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
