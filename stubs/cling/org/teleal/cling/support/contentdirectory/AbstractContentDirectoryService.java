/*
 * Stand-in for Cling 1.x's AbstractContentDirectoryService, written for this project's callers:
 * the object behind a ContentDirectory service. Browse and Search invocations call browse and
 * search and answer Result (DIDL-Lite text), NumberReturned, TotalMatches and UpdateID.
 */
package org.teleal.cling.support.contentdirectory;

import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;
import org.teleal.cling.support.model.SortCriterion;

public abstract class AbstractContentDirectoryService implements ActionExecutor {

	public abstract BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
			long maxResults, SortCriterion[] orderby) throws ContentDirectoryException;

	public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult,
			long maxResults, SortCriterion[] orderBy) throws ContentDirectoryException {
		throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, "Search is not supported");
	}

	public void execute(ActionInvocation in) throws ContentDirectoryException {
		String filter = (String) in.getInput("Filter");
		long first = number(in, "StartingIndex"), max = number(in, "RequestedCount");
		SortCriterion[] sort = (SortCriterion[]) in.getInput("SortCriteria");
		BrowseResult r;
		if (in.getActionName().equals("Browse"))
			r = browse((String) in.getInput("ObjectID"), (BrowseFlag) in.getInput("BrowseFlag"), filter, first, max, sort);
		else if (in.getActionName().equals("Search"))
			r = search((String) in.getInput("ContainerID"), (String) in.getInput("SearchCriteria"), filter, first, max, sort);
		else
			throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, "No action " + in.getActionName());
		in.setOutput("Result", r.getResult());
		in.setOutput("NumberReturned", r.getNumberReturned());
		in.setOutput("TotalMatches", r.getTotalMatches());
		in.setOutput("UpdateID", r.getContainerUpdateID());
	}

	private static long number(ActionInvocation in, String name) {
		Object v = in.getInput(name);
		return v == null ? 0 : ((Number) v).longValue();
	}
}
