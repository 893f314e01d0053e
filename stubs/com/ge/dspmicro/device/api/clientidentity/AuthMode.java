/* Stand-in for GE's unpublished Predix Machine API. */
package com.ge.dspmicro.device.api.clientidentity;

public enum AuthMode {
	JWT, CERTIFICATE
}
