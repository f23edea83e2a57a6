// Stand-in for the Audience Network SDK's com.facebook.ads.Ad (the ad an event is about).
package com.facebook.ads;

public interface Ad {
}
