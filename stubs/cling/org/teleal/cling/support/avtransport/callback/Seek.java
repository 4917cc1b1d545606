/* Stand-in for Cling 1.x's Seek callback, written for this project's callers. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.SeekMode;

public abstract class Seek extends ActionCallback {

	public Seek(Service service, SeekMode mode, String target) {
		super(new ActionInvocation(service, "Seek"));
		actionInvocation.setInput("Unit", mode);
		actionInvocation.setInput("Target", target);
	}
}
