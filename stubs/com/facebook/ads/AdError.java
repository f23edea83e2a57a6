// Stand-in for the Audience Network SDK's com.facebook.ads.AdError. The stand-in network only
// answers NO_FILL.
package com.facebook.ads;

/**
 * This AdError carries no code or message, unlike the Audience Network SDK's AdError, which offers
 * getErrorCode and getErrorMessage.
 */
public class AdError {
    public static final AdError NO_FILL = new AdError();
}
