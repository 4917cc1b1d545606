/*
 * Stand-in for Cling 1.x's ControlPoint, written for this project's callers: runs each action
 * callback on a background thread against the target service's object.
 */
package org.teleal.cling.controlpoint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.teleal.cling.registry.Registry;

public class ControlPoint {

	private final Registry registry;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "upnp-action");
		t.setDaemon(true);
		return t;
	});

	public ControlPoint(Registry registry) {
		this.registry = registry;
	}

	public Registry getRegistry() {
		return registry;
	}

	public Future<?> execute(ActionCallback callback) {
		callback.setControlPoint(this);
		return executor.submit(callback);
	}
}
