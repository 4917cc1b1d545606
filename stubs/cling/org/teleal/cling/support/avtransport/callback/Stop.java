/* Stand-in for Cling 1.x's Stop callback, written for this project's callers. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
public abstract class Stop extends ActionCallback {

	public Stop(Service service) {
		super(new ActionInvocation(service, "Stop"));
	}
}
