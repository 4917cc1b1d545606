/* Stand-in for Cling 1.x's SetAVTransportURI callback, written for this project's callers. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
public abstract class SetAVTransportURI extends ActionCallback {

	public SetAVTransportURI(Service service, String uri, String metadata) {
		// Sets no InstanceID input, unlike Cling, which sets InstanceID 0 here.
		super(new ActionInvocation(service, "SetAVTransportURI"));
		actionInvocation.setInput("CurrentURI", uri);
		actionInvocation.setInput("CurrentURIMetaData", metadata);
	}
}
