// Stand-in for Facebook Audience Network (an ad service, not rebuilt here): no ad is ever filled.
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceHash) {
    }
}
