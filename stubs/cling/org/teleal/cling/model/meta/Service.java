/* Stand-in for Cling 1.x's Service, written for this project's callers: a typed service of a
 * device, answered in-process by its implementation object. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.types.UDAServiceType;

public class Service {

	private final UDAServiceType serviceType;
	private final ActionExecutor implementation;
	private Device device;

	public Service(UDAServiceType serviceType, ActionExecutor implementation) {
		this.serviceType = serviceType;
		this.implementation = implementation;
	}

	public UDAServiceType getServiceType() {
		return serviceType;
	}

	public ActionExecutor getImplementation() {
		return implementation;
	}

	public Device getDevice() {
		return device;
	}

	void setDevice(Device device) {
		this.device = device;
	}

	@Override
	public String toString() {
		return "(Service) " + serviceType;
	}
}
