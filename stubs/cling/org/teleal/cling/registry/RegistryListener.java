/* Stand-in for Cling 1.x's RegistryListener, written for this project's callers. */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;

public interface RegistryListener {

	void deviceAdded(Registry registry, Device device);

	void deviceRemoved(Registry registry, Device device);
}
