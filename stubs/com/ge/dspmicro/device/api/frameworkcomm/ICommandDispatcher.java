/* Stand-in for GE's unpublished Predix Machine API. */
package com.ge.dspmicro.device.api.frameworkcomm;

import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

public interface ICommandDispatcher {
	void dispatchCommand(EdgeCommand command);
}
