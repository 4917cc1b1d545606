package com.dravovex.KEF_Remote.UPNPServer;

import java.net.URI;
import java.util.UUID;

import org.teleal.cling.UpnpService;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.Icon;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.ModelDetails;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;

import android.os.Build;

/**
 * The app's own media server: a MediaServer LocalDevice over the phone's music (ContentDirectory),
 * added to the registry so that the device list shows it and the app can browse it. Its icon URI
 * is how the app tells its own server from the others.
 */
public class CreatMediaServer {
	public static URI IconURI = URI.create("/icon/media_server.png");

	public CreatMediaServer(UpnpService upnpService) {
		String name = Build.MODEL + " Music";
		LocalDevice device = new LocalDevice(
				new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(name.getBytes()).toString())),
				new DeviceType("schemas-upnp-org", "MediaServer", 1),
				new DeviceDetails(name, new ModelDetails("Android Media Server")),
				new Icon[] { new Icon("image/png", 120, 120, IconURI) },
				new Service(new UDAServiceType("ContentDirectory"), new ContentDirectory()));
		upnpService.getRegistry().addDevice(device);
	}
}
