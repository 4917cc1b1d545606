/*
 * Stand-in for Cling 1.x's Device, written for this project's callers: identity, type, details,
 * icons and the services it carries.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.UDAServiceType;

public abstract class Device {

	private final DeviceIdentity identity;
	private final DeviceType type;
	private final DeviceDetails details;
	private final Icon[] icons;
	private final Service[] services;

	protected Device(DeviceIdentity identity, DeviceType type, DeviceDetails details, Icon[] icons, Service... services) {
		this.identity = identity;
		this.type = type;
		this.details = details;
		this.icons = icons == null ? new Icon[0] : icons;
		this.services = services;
		for (Service s : services)
			s.setDevice(this);
	}

	public DeviceIdentity getIdentity() {
		return identity;
	}

	public DeviceType getType() {
		return type;
	}

	public DeviceDetails getDetails() {
		return details;
	}

	public Icon[] getIcons() {
		return icons;
	}

	/**
	 * Only this device's own services are searched here, unlike Cling's Device, which also
	 * searches its embedded devices.
	 */
	public Service findService(UDAServiceType serviceType) {
		for (Service s : services)
			if (s.getServiceType().equals(serviceType))
				return s;
		return null;
	}

	@Override
	public String toString() {
		return "(" + getClass().getSimpleName() + ") " + type + " " + details.getFriendlyName() + " " + identity.getUdn();
	}
}
