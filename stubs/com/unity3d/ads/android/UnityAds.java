// Stand-in for Unity Ads: it never fetches or shows a video, so the listener is never called.
package com.unity3d.ads.android;

import android.app.Activity;

public class UnityAds {
    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
    }

    public static void changeActivity(Activity activity) {
    }
}
