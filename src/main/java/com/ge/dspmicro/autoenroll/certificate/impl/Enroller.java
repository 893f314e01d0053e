/*
 * Starts certificate-based enrollment of the device's client identity and reacts once enrollment
 * finishes, as an OSGi component that listens for ClientIdentity events. Enrollment is attempted
 * at activation when the device is not enrolled and auto-enroll parameters are defined, and again
 * whenever a READY_TO_ENROLL_CERT_BASED event arrives for an unenrolled device. Each attempt is
 * queued on one background thread, where it checks enrollment again before enrolling. An ENROLLED
 * event makes it dispatch Machine commands to the command dispatcher: disableweb when the tech
 * console asks for it, and refresh when the auth mode is JWT.
 */
package com.ge.dspmicro.autoenroll.certificate.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enrolls the device in the cloud on the first
 * start of the device in absence of existing
 * identity certificates.
 */
@Component(immediate = true, name=Enroller.SERVICE_PID,
		configurationPolicy = ConfigurationPolicy.ignore,
		properties="event.topics=com/ge/dspmicro/device/ClientIdentity/*")
public class Enroller implements EventHandler {
	
	public static final String SERVICE_PID = "com.ge.dspmicro.autoenroller.certificate"; 
	private static Resources _resource = Resources.getInstance();	
	private static Logger _logger = LoggerFactory.getLogger(Enroller.class);
	
	private IClientIdentity clientIdentity;
	private ITechconsole techConsole;
	private ICommandDispatcher dispatcher;
	
	/**
	 * Handler type set on both commands built in handleEvent.
	 */
	private static final String MACHINE_COMMAND_HANDLER = "Machine"; 
	private static final String REFRESH_COMMAND = "refresh";
	private static final String DISABLE_WEB_COMMAND = "disableweb";
	
	/**
	 * With a single worker, queued enrollment tasks run one after another and never overlap, and
	 * callers return without waiting.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	
	@Activate
	public void activate(ComponentContext ctx) {
		if(_logger.isDebugEnabled()) {
			_logger.debug(_resource.getString("Enroller.activating"));
		}
		// Both conditions must hold, so a device that is already enrolled, or that has no
		// auto-enroll parameters, starts nothing here. activate reads clientIdentity, so that
		// reference must already be bound.
		if(!clientIdentity.isEnrolled() && clientIdentity.autoEnrollParamsDefined()) {
			enroll();
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		if(_logger.isDebugEnabled()) {
			_logger.debug(_resource.getString("Enroller.deactivating"));
		}
	}
	
	@Reference
	public void setClientIdentityService(IClientIdentity clientIdentityService) {
		this.clientIdentity = clientIdentityService;
	}
	
	public void unsetClientIdentityService(IClientIdentity clientIdentityService) {
		this.clientIdentity = null;
	}
	
	@Reference
	public void setTechconsole(ITechconsole techConsole) {
		this.techConsole = techConsole;
	}
	
	public void unsetTechconsole(ITechconsole techConsole) {
		this.techConsole = null;
	}
	
	@Reference
	public void setICommandDispatcherService(ICommandDispatcher commandDispatcherService) {
		this.dispatcher = commandDispatcherService;
	}
	
	public void unsetICommandDispatcherService(ICommandDispatcher commandDispatcherService) {
		this.dispatcher = null;
	}
	
	/**
	 * Only queues the work. Failures are logged inside the task and never reach the caller.
	 */
	private void enroll() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Activation and an event can each queue a task. The first task to enroll
					// makes any later one stop here, so enrollCertificateBased runs once per
					// device.
					if(clientIdentity.isEnrolled()) {
						if(_logger.isDebugEnabled()) {
							_logger.debug("Device is already enrolled but enroll was triggered. Will not attempt again");
						}
						return;
					}
					_logger.info(_resource.getString("Enroller.triggering_enrollment"));
					clientIdentity.enrollCertificateBased();
					_logger.info(_resource.getString("Enroller.enrollment_successful"));
				} catch (PredixCloudIdentityException e) {
					_logger.error(_resource.getString("Enroller.enrollment_failed"), e);
				} catch (Exception e) {
					_logger.error(_resource.getString("Enroller.exception.enrollment_failed"), e);
				}
			}
		});
	}
	
	/**
	 * Synchronized, so events are handled one at a time. Topics in the subscribed namespace other
	 * than the two checked below are ignored, and the method returns null without acting on them.
	 */
	public synchronized void handleEvent(final Event event) {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				String topic = event.getTopic();
				if("com/ge/dspmicro/device/ClientIdentity/READY_TO_ENROLL_CERT_BASED".equals(topic) && !clientIdentity.isEnrolled()) {
					if(_logger.isDebugEnabled()) {
						_logger.debug(_resource.getString("Enroller.enrolling"));
					}
					enroll();
				}
				else if("com/ge/dspmicro/device/ClientIdentity/ENROLLED".equals(topic)) {
					EdgeCommand edgeCommand;
					if(techConsole.disableWebconsoleOnEnrollment()){
						// The web console must be disabled after enrollment; the dispatch result is ignored.
						edgeCommand = EdgeCommand.newBuilder()
								.setCommand(DISABLE_WEB_COMMAND)
								.setCommandHandlerType(MACHINE_COMMAND_HANDLER)
								.build();
						dispatcher.dispatchCommand(edgeCommand);
					}
					
					// In any auth mode other than JWT, the disableweb step above is the only
					// action taken on ENROLLED. In JWT mode, a refresh command follows.
					if(clientIdentity.getAuthMode() != AuthMode.JWT) {
						return null;
					}
					if(_logger.isDebugEnabled()) {
						_logger.debug(_resource.getString("Enroller.restarting"));
					}
					edgeCommand = EdgeCommand.newBuilder()
							.setCommand(REFRESH_COMMAND)
							.setCommandHandlerType(MACHINE_COMMAND_HANDLER)
							.build();
					dispatcher.dispatchCommand(edgeCommand);
				}
				return null;
			}
		});
		
	}
	
}
