// Stand-in for an ad object of the ad SDK (name as the app uses it): b() releases it.
package com.facebook.ads;

public class g {
    public void b() {
    }
}
