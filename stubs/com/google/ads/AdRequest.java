// Stand-in for the ad service's request: it carries nothing, as no ad server is reached here.
package com.google.ads;

/**
 * ErrorCode has no constants, unlike the SDK's NO_FILL and others.
 */
public class AdRequest {
	// No ad server answers here, so no error is ever reported.
	public enum ErrorCode {
	}
}
