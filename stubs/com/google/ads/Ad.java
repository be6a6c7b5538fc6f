// Stand-in for the ad service's Ad type: no ad server is reached here.
package com.google.ads;

/**
 * Declares none of the SDK's Ad methods, such as isReady.
 */
public interface Ad {
}
