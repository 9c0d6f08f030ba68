// Stand-in for Audience Network's Ad: what every Audience Network ad is.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
