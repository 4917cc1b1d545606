/* Stand-in for Cling 1.x's Search callback, written for this project's callers: its Result is read
 * as DIDL-Lite and handed to received, then the status is reported, as for Browse. */
package org.teleal.cling.support.contentdirectory.callback;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class Search extends Browse {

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
}
