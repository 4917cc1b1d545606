/* Stand-in for Cling 1.x's Play callback, written for this project's callers. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
public abstract class Play extends ActionCallback {

	public Play(Service service) {
		super(new ActionInvocation(service, "Play"));
		actionInvocation.setInput("Speed", "1");
	}
}
