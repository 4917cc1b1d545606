/* Stand-in for Cling 1.x's SetVolume callback, written for this project's callers. */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
public abstract class SetVolume extends ActionCallback {

	public SetVolume(Service service, long newVolume) {
		super(new ActionInvocation(service, "SetVolume"));
		actionInvocation.setInput("Channel", "Master");
		actionInvocation.setInput("DesiredVolume", newVolume);
	}
}
