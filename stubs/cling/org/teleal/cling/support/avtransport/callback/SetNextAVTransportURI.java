/* Stand-in for Cling 1.x's SetNextAVTransportURI callback, written for this project's callers. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
public abstract class SetNextAVTransportURI extends ActionCallback {

	public SetNextAVTransportURI(Service service, String uri, String metadata) {
		// Sets no InstanceID input, unlike Cling, which sets InstanceID 0 here.
		super(new ActionInvocation(service, "SetNextAVTransportURI"));
		actionInvocation.setInput("NextURI", uri);
		actionInvocation.setInput("NextURIMetaData", metadata);
	}
}
