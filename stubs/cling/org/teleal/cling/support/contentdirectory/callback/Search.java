/* Stand-in for Cling 1.x's Search callback, written for this project's callers: its Result is read
 * as DIDL-Lite and handed to received, then the status is reported. */
package org.teleal.cling.support.contentdirectory.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.DIDLContent;

public abstract class Search extends ActionCallback {

	public enum Status {
		NO_CONTENT, OK
	}

	private final long firstResult;

	public Search(Service service, String containerId, String searchCriteria, String filter, long firstResult,
			long maxResults) {
		super(new ActionInvocation(service, "Search"));
		this.firstResult = firstResult;
		actionInvocation.setInput("ContainerID", containerId);
		actionInvocation.setInput("SearchCriteria", searchCriteria);
		actionInvocation.setInput("Filter", filter);
		actionInvocation.setInput("StartingIndex", firstResult);
		actionInvocation.setInput("RequestedCount", maxResults);
	}

	public long getFirstResult() {
		return firstResult;
	}

	@Override
	public void success(ActionInvocation invocation) {
		DIDLContent didl;
		try {
			didl = new DIDLParser().parse(output(invocation, "Result"));
		} catch (Exception e) {
			failure(invocation, null, "Can't parse DIDL XML response: " + e);
			return;
		}
		received(invocation, didl);
		updateStatus(didl.getContainers().isEmpty() && didl.getItems().isEmpty() ? Status.NO_CONTENT : Status.OK);
	}

	public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

	public abstract void updateStatus(Status status);
}
