/* Stand-in for GE's unpublished Predix Machine API. */
package com.ge.dspmicro.device.api.clientidentity;

public class PredixCloudIdentityException extends Exception {
	public PredixCloudIdentityException(String message) {
		super(message);
	}
}
