/* Stand-in for Cling 1.x's Browse callback, written for this project's callers: its Result is read
 * as DIDL-Lite and handed to received, then the status is reported (Search answers the same way). */
package org.teleal.cling.support.contentdirectory.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.SortCriterion;

public abstract class Browse extends ActionCallback {

	public enum Status {
		NO_CONTENT, OK
	}

	public Browse(Service service, String objectID, BrowseFlag flag, String filter, long firstResult, Long maxResults,
			SortCriterion... orderBy) {
		this(new ActionInvocation(service, "Browse"));
		actionInvocation.setInput("ObjectID", objectID);
		actionInvocation.setInput("BrowseFlag", flag);
		actionInvocation.setInput("Filter", filter);
		actionInvocation.setInput("StartingIndex", firstResult);
		actionInvocation.setInput("RequestedCount", maxResults);
		actionInvocation.setInput("SortCriteria", orderBy);
	}

	protected Browse(ActionInvocation invocation) {
		super(invocation);
	}

	@Override
	public void success(ActionInvocation invocation) {
		DIDLContent didl;
		try {
			// An empty or absent Result makes the parser throw, so this stub reports failure,
			// whereas Cling hands received an empty DIDLContent with status NO_CONTENT when
			// nothing is returned.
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
