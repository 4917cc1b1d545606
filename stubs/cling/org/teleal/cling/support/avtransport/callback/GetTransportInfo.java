/* Stand-in for Cling 1.x's GetTransportInfo callback, written for this project's callers. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.TransportInfo;
import org.teleal.cling.support.model.TransportState;

public abstract class GetTransportInfo extends ActionCallback {

	public GetTransportInfo(Service service) {
		// Sets no InstanceID input, unlike Cling, which sets InstanceID 0 here.
		super(new ActionInvocation(service, "GetTransportInfo"));
	}

	@Override
	public void success(ActionInvocation invocation) {
		TransportInfo transportInfo;
		try {
			transportInfo = new TransportInfo(TransportState.valueOf(output(invocation, "CurrentTransportState")));
		} catch (RuntimeException e) {
			failure(invocation, null, "Can't read the response: " + e);
			return;
		}
		received(invocation, transportInfo);
	}

	public abstract void received(ActionInvocation invocation, TransportInfo transportInfo);
}
