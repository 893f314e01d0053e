/* Stand-in for GE's unpublished Predix Machine: starts the Enroller as Declarative Services and Event Admin would. */
package com.ge.dspmicro.machine;

import com.ge.dspmicro.autoenroll.certificate.impl.Enroller;
import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import java.util.Collections;

import org.osgi.service.event.Event;

public class PredixMachine implements IClientIdentity, ITechconsole, ICommandDispatcher {

	private static final Enroller enroller = new Enroller();
	private volatile boolean enrolled;

	public static void main(String[] args) throws InterruptedException {
		PredixMachine machine = new PredixMachine();
		enroller.setClientIdentityService(machine);
		enroller.setTechconsole(machine);
		enroller.setICommandDispatcherService(machine);
		enroller.activate(null);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> enroller.deactivate(null)));
		for(String arg : args) {
			post(arg);
		}
		Thread.currentThread().join();
	}

	private static void post(String event) {
		enroller.handleEvent(new Event("com/ge/dspmicro/device/ClientIdentity/" + event, Collections.emptyMap()));
	}

	public boolean isEnrolled() {
		return enrolled;
	}

	public boolean autoEnrollParamsDefined() {
		return Boolean.getBoolean("autoenroll");
	}

	public void enrollCertificateBased() throws PredixCloudIdentityException {
		if(System.getProperty("device.id", "").isEmpty()) {
			throw new PredixCloudIdentityException("No device.id");
		}
		enrolled = true;
		post("ENROLLED");
	}

	public AuthMode getAuthMode() {
		return AuthMode.valueOf(System.getProperty("authmode", "JWT"));
	}

	public boolean disableWebconsoleOnEnrollment() {
		return Boolean.getBoolean("disableweb");
	}

	public void dispatchCommand(EdgeCommand command) {
		System.out.println(command.getCommandHandlerType() + ": " + command.getCommand());
	}
}
