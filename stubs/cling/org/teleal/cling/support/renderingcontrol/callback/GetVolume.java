/* Stand-in for Cling 1.x's GetVolume callback, written for this project's callers. */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class GetVolume extends ActionCallback {

	public GetVolume(Service service) {
		// Unlike Cling, which sends InstanceID 0 and Channel Master, no inputs are set.
		super(new ActionInvocation(service, "GetVolume"));
	}

	@Override
	public void success(ActionInvocation invocation) {
		int currentVolume;
		try {
			currentVolume = Integer.parseInt(output(invocation, "CurrentVolume"));
		} catch (RuntimeException e) {
			failure(invocation, null, "Can't read the response: " + e);
			return;
		}
		received(invocation, currentVolume);
	}

	public abstract void received(ActionInvocation invocation, int currentVolume);
}
