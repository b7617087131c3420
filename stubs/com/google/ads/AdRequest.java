// Stand-in for the old AdMob SDK's request (com.google.ads.AdRequest) and its error codes.
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR, INVALID_REQUEST, INTERNAL_ERROR
	}

	public AdRequest() {
	}
}
