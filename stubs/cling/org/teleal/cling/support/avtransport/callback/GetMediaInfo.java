/* Stand-in for Cling 1.x's GetMediaInfo callback, written for this project's callers. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.MediaInfo;

public abstract class GetMediaInfo extends ActionCallback {

	public GetMediaInfo(Service service) {
		// Sets no InstanceID input, unlike Cling, which sets InstanceID 0 here.
		super(new ActionInvocation(service, "GetMediaInfo"));
	}

	@Override
	public void success(ActionInvocation invocation) {
		MediaInfo mediaInfo;
		try {
			mediaInfo = new MediaInfo(output(invocation, "CurrentURI"), output(invocation, "CurrentURIMetaData"),
					output(invocation, "NextURIMetaData"));
		} catch (RuntimeException e) {
			failure(invocation, null, "Can't read the response: " + e);
			return;
		}
		received(invocation, mediaInfo);
	}

	public abstract void received(ActionInvocation invocation, MediaInfo mediaInfo);
}
