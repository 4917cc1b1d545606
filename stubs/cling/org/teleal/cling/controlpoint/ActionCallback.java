/*
 * Stand-in for Cling 1.x's ActionCallback, written for this project's callers. Running it executes
 * the invocation against the service's object and then calls success or failure. A service whose
 * device has left the control point's registry cannot be reached.
 */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;

public abstract class ActionCallback implements Runnable {

	protected final ActionInvocation actionInvocation;
	private ControlPoint controlPoint;

	protected ActionCallback(ActionInvocation actionInvocation) {
		this.actionInvocation = actionInvocation;
	}

	public ActionInvocation getActionInvocation() {
		return actionInvocation;
	}

	public void setControlPoint(ControlPoint controlPoint) {
		this.controlPoint = controlPoint;
	}

	public void run() {
		Service service = actionInvocation.getService();
		if (service == null || (controlPoint != null
				&& controlPoint.getRegistry().getDevice(service.getDevice().getIdentity().getUdn()) == null)) {
			failure(actionInvocation, null, "Service is not reachable");
			return;
		}
		try {
			service.getImplementation().execute(actionInvocation);
		} catch (Exception e) {
			failure(actionInvocation, new UpnpResponse(500, "Internal Server Error"), String.valueOf(e.getMessage()));
			return;
		}
		success(actionInvocation);
	}

	/** The text of an output argument, or null when the service gave none. */
	protected static String output(ActionInvocation invocation, String name) {
		ActionArgumentValue v = invocation.getOutput(name);
		return v == null || v.getValue() == null ? null : v.getValue().toString();
	}

	public abstract void success(ActionInvocation invocation);

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
