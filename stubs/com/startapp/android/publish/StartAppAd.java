// Stand-in for StartApp's ad SDK, which can't be had here: it lets the app's code run and shows no ads.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    /**
     * Ignores both ids, unlike StartApp's init.
     */
    public static void init(Context context, String developerId, String appId) {
    }

    public void onResume() {
    }

    public void onBackPressed() {
    }
}
