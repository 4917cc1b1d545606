/* Stand-in for Cling 1.x's RemoteDevice, written for this project's callers: a device found on
 * the network (here: a stand-in speaker). */
package org.teleal.cling.model.meta;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.teleal.cling.model.types.DeviceType;

public class RemoteDevice extends Device {

	public RemoteDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, Icon[] icons, Service... services) {
		super(identity, type, details, icons, services);
	}

	/** The URL of a URI the device gave; only absolute URIs, as this stand-in has no base URL. */
	public URL normalizeURI(URI uri) throws MalformedURLException {
		return uri.toURL();
	}
}
