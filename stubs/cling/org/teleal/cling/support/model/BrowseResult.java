/* Stand-in for Cling 1.x's BrowseResult, written for this project's callers: the answer of a
 * Browse or Search (DIDL-Lite text, number returned, total matches, update id). */
package org.teleal.cling.support.model;

public class BrowseResult {

	private final String result;
	private final long numberReturned, totalMatches, containerUpdateID;

	public BrowseResult(String result, long numberReturned, long totalMatches) {
		this(result, numberReturned, totalMatches, 0);
	}

	public BrowseResult(String result, long numberReturned, long totalMatches, long containerUpdateID) {
		this.result = result;
		this.numberReturned = numberReturned;
		this.totalMatches = totalMatches;
		this.containerUpdateID = containerUpdateID;
	}

	public String getResult() {
		return result;
	}

	public long getNumberReturned() {
		return numberReturned;
	}

	public long getTotalMatches() {
		return totalMatches;
	}

	public long getContainerUpdateID() {
		return containerUpdateID;
	}
}
