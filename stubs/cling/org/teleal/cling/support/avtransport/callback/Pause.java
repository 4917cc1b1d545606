/* Stand-in for Cling 1.x's Pause callback, written for this project's callers. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
public abstract class Pause extends ActionCallback {

	public Pause(Service service) {
		super(new ActionInvocation(service, "Pause"));
	}
}
