/* Stand-in for Cling 1.x's GetPositionInfo callback, written for this project's callers. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.PositionInfo;

public abstract class GetPositionInfo extends ActionCallback {

	public GetPositionInfo(Service service) {
		// Sets no InstanceID input, unlike Cling, which sets InstanceID 0 here.
		super(new ActionInvocation(service, "GetPositionInfo"));
	}

	@Override
	public void success(ActionInvocation invocation) {
		PositionInfo positionInfo;
		try {
			positionInfo = new PositionInfo(output(invocation, "TrackDuration"), output(invocation, "TrackMetaData"),
					output(invocation, "TrackURI"), output(invocation, "RelTime"));
		} catch (RuntimeException e) {
			failure(invocation, null, "Can't read the response: " + e);
			return;
		}
		received(invocation, positionInfo);
	}

	public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
