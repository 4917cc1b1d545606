package com.dravovex.KEF_Remote.UPNPServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.UpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

/**
 * The app's view of the UPnP network: the UpnpService and its registry, the speakers
 * (MediaRenderer devices) and music sources (MediaServer devices) in it, the current speaker and
 * source chosen by UDN, and listeners that hear devices come and go and the choices change.
 */
public class UpnpProcessor {

	public interface DevicesListener {
		void onDeviceAdded(Device device);

		void onDeviceRemoved(Device device);

		void onDMSChanged();

		void onDMRChanged();
	}

	private final UpnpService upnpService;
	private final List<DevicesListener> listeners = new CopyOnWriteArrayList<DevicesListener>();
	private volatile Device currentDMR;
	private volatile Device currentDMS;

	/** Creates and starts the UpnpService (which announces the stand-in speakers, if any). */
	public UpnpProcessor() {
		upnpService = new UpnpService();
		upnpService.getRegistry().addListener(new RegistryListener() {
			public void deviceAdded(Registry registry, Device device) {
				for (DevicesListener l : listeners)
					l.onDeviceAdded(device);
			}

			public void deviceRemoved(Registry registry, Device device) {
				for (DevicesListener l : listeners)
					l.onDeviceRemoved(device);
			}
		});
	}

	public UpnpService get() {
		return upnpService;
	}

	public void addDevicesListener(DevicesListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public Device getDeviceByUDN(UDN udn) {
		return upnpService.getRegistry().getDevice(udn);
	}

	public Iterable<Device> getDMRList() {
		return devicesOfType("MediaRenderer");
	}

	public Iterable<Device> getDMSList() {
		return devicesOfType("MediaServer");
	}

	private List<Device> devicesOfType(String type) {
		List<Device> list = new ArrayList<Device>();
		for (Device d : upnpService.getRegistry().getDevices())
			if (d.getType().getType().equals(type))
				list.add(d);
		return list;
	}

	/** Devices enter and leave the in-process registry as they come and go, so it is always current. */
	public void refreshDevicesList() {
	}

	public Device getCurrentDMR() {
		return currentDMR;
	}

	public Device getCurrentDMS() {
		return currentDMS;
	}

	public String getCurrentDMSUdn() {
		Device dms = currentDMS;
		return dms == null ? null : dms.getIdentity().getUdn().getIdentifierString();
	}

	/** Chooses the speaker with this UDN; none when the registry has no such device. */
	public void setCurrentDMR(UDN udn) {
		currentDMR = getDeviceByUDN(udn);
		for (DevicesListener l : listeners)
			l.onDMRChanged();
	}

	/** Chooses the music source with this UDN; none when the registry has no such device. */
	public void setCurrentDMS(UDN udn) {
		currentDMS = getDeviceByUDN(udn);
		for (DevicesListener l : listeners)
			l.onDMSChanged();
	}

	public void clrCurrentDMR() {
		currentDMR = null;
		for (DevicesListener l : listeners)
			l.onDMRChanged();
	}

	public void clrCurrentDMS() {
		currentDMS = null;
		for (DevicesListener l : listeners)
			l.onDMSChanged();
	}
}
