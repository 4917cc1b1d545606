/* Stand-in for Cling 1.x's LocalDevice, written for this project's callers: a device this
 * process serves itself (the app's own media server). */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

public class LocalDevice extends Device {

	public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, Icon[] icons, Service... services) {
		super(identity, type, details, icons, services);
	}
}
