/* Stand-in for GE's unpublished Predix Machine API. */
package com.ge.dspmicro.device.api.techconsole;

public interface ITechconsole {
	boolean disableWebconsoleOnEnrollment();
}
