/*
 * Stand-in for Cling 1.x's Registry, written for this project's callers: the devices this process
 * knows, by UDN, and the listeners that hear them come and go.
 */
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.types.UDN;

public class Registry {

	private final Map<UDN, Device> devices = new LinkedHashMap<UDN, Device>();
	private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();

	public void addListener(RegistryListener listener) {
		listeners.add(listener);
	}

	/** Adds the device; listeners hear of it unless a device with its UDN was already here. */
	public void addDevice(Device device) {
		Device old;
		synchronized (devices) {
			old = devices.put(device.getIdentity().getUdn(), device);
		}
		if (old == null)
			for (RegistryListener l : listeners)
				l.deviceAdded(this, device);
	}

	public boolean removeDevice(Device device) {
		return removeDevice(device.getIdentity().getUdn());
	}

	public boolean removeDevice(UDN udn) {
		Device old;
		synchronized (devices) {
			old = devices.remove(udn);
		}
		if (old != null)
			for (RegistryListener l : listeners)
				l.deviceRemoved(this, old);
		return old != null;
	}

	public Device getDevice(UDN udn) {
		synchronized (devices) {
			return udn == null ? null : devices.get(udn);
		}
	}

	public Collection<Device> getDevices() {
		synchronized (devices) {
			return new ArrayList<Device>(devices.values());
		}
	}
}
