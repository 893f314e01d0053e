/*
 * Unit-tests Enroller against Mockito mocks of its three services, driving it through activate and
 * through ClientIdentity events built by post. Enrollment is checked with after and timeout waits,
 * so it may run off the calling thread. Unstubbed mocks answer false for booleans and null for
 * getAuthMode.
 */
package com.ge.dspmicro.autoenroll.certificate.impl;

import static org.mockito.Mockito.*;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;

public class EnrollerTest {

	private IClientIdentity clientIdentity = mock(IClientIdentity.class);
	private ITechconsole techConsole = mock(ITechconsole.class);
	private ICommandDispatcher dispatcher = mock(ICommandDispatcher.class);
	private Enroller enroller = new Enroller();

	@Before
	public void bind() {
		enroller.setClientIdentityService(clientIdentity);
		enroller.setTechconsole(techConsole);
		enroller.setICommandDispatcherService(dispatcher);
	}

	/**
	 * Builds the topic from the fixed ClientIdentity prefix plus the event name, with no event
	 * properties.
	 */
	private void post(String event) {
		enroller.handleEvent(new Event("com/ge/dspmicro/device/ClientIdentity/" + event, Collections.emptyMap()));
	}

	/**
	 * Registers a matcher for a command with the given name and handler type Machine. argThat
	 * returns null, so call this only inside a verify.
	 */
	private static EdgeCommand machine(String command) {
		return argThat(c -> command.equals(c.getCommand()) && "Machine".equals(c.getCommandHandlerType()));
	}

	@Test
	public void activateEnrollsOnlyWithAutoEnrollParams() throws Exception {
		enroller.activate(null);
		// autoEnrollParamsDefined is still unstubbed and so false, so this waits 200 ms and
		// requires that no enrollment happened.
		verify(clientIdentity, after(200).never()).enrollCertificateBased();
		when(clientIdentity.autoEnrollParamsDefined()).thenReturn(true);
		enroller.activate(null);
		verify(clientIdentity, timeout(1000)).enrollCertificateBased();
	}

	@Test
	public void readyToEnrollEnrollsOnlyWhenNotEnrolled() throws Exception {
		when(clientIdentity.isEnrolled()).thenReturn(true);
		post("READY_TO_ENROLL_CERT_BASED");
		verify(clientIdentity, after(200).never()).enrollCertificateBased();
		when(clientIdentity.isEnrolled()).thenReturn(false);
		post("READY_TO_ENROLL_CERT_BASED");
		verify(clientIdentity, timeout(1000)).enrollCertificateBased();
	}

	@Test
	public void enrolledDisablesWebConsole() {
		when(techConsole.disableWebconsoleOnEnrollment()).thenReturn(true);
		when(clientIdentity.getAuthMode()).thenReturn(AuthMode.JWT);
		post("ENROLLED");
		// Both commands are expected: disableweb because the tech console asks for it, and refresh
		// because the mode is JWT.
		verify(dispatcher).dispatchCommand(machine("disableweb"));
		verify(dispatcher).dispatchCommand(machine("refresh"));
	}

	@Test
	public void enrolledRefreshesOnlyInJwtMode() {
		when(clientIdentity.getAuthMode()).thenReturn(AuthMode.CERTIFICATE);
		post("ENROLLED");
		// CERTIFICATE mode plus the unstubbed disableWebconsoleOnEnrollment, which is false, must
		// leave the dispatcher untouched.
		verifyNoInteractions(dispatcher);
		when(clientIdentity.getAuthMode()).thenReturn(AuthMode.JWT);
		post("ENROLLED");
		verify(dispatcher).dispatchCommand(machine("refresh"));
	}
}
