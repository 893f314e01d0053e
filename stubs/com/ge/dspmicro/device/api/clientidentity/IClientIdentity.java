/* Stand-in for GE's unpublished Predix Machine API. */
package com.ge.dspmicro.device.api.clientidentity;

public interface IClientIdentity {
	boolean isEnrolled();

	boolean autoEnrollParamsDefined();

	void enrollCertificateBased() throws PredixCloudIdentityException;

	AuthMode getAuthMode();
}
