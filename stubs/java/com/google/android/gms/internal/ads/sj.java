// Stands in for the Mobile Ads SDK ad format.
package com.google.android.gms.internal.ads;

public enum sj {
    BANNER, INTERSTITIAL, REWARD_BASED_VIDEO_AD, AD_LOADER, AD_INITIATER_UNSPECIFIED
}
