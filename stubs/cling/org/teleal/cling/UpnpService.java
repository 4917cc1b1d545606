/*
 * Stand-in for Cling 1.x's UpnpService, written for this project's callers. It works in-process,
 * without SSDP or SOAP: a registry of devices, a control point that runs actions against the
 * services' own objects, and a router that does plain HTTP GETs. Creating it starts it, and it
 * announces the stand-in speakers named in the system property "standin.speakers".
 */
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.transport.Router;

import standin.StandInSpeaker;

public class UpnpService {

	private final Registry registry = new Registry();
	private final ControlPoint controlPoint = new ControlPoint(registry);
	private final Router router = new Router();

	public UpnpService() {
		StandInSpeaker.announce(registry, System.getProperty("standin.speakers"));
	}

	public Registry getRegistry() {
		return registry;
	}

	public ControlPoint getControlPoint() {
		return controlPoint;
	}

	public Router getRouter() {
		return router;
	}
}
