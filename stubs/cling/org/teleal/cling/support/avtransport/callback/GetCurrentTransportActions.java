/* Stand-in for Cling 1.x's GetCurrentTransportActions callback, written for this project's callers (the actions are a comma-separated list). */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.TransportAction;

public abstract class GetCurrentTransportActions extends ActionCallback {

	public GetCurrentTransportActions(Service service) {
		// Sets no InstanceID input, unlike Cling, which sets InstanceID 0 here.
		super(new ActionInvocation(service, "GetCurrentTransportActions"));
	}

	@Override
	public void success(ActionInvocation invocation) {
		TransportAction[] actions;
		try {
			String s = output(invocation, "Actions");
			String[] names = s == null || s.isEmpty() ? new String[0] : s.split(",");
			actions = new TransportAction[names.length];
			for (int i = 0; i < names.length; i++)
				actions[i] = TransportAction.valueOf(names[i].trim());
		} catch (RuntimeException e) {
			failure(invocation, null, "Can't read the response: " + e);
			return;
		}
		received(invocation, actions);
	}

	public abstract void received(ActionInvocation invocation, TransportAction[] actions);
}
