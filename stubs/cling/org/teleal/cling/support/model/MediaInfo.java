/* Stand-in for Cling 1.x's MediaInfo, written for this project's callers: what an AVTransport
 * holds (current URI and metadata, next metadata). */
package org.teleal.cling.support.model;

public class MediaInfo {

	private final String currentURI, currentURIMetaData, nextURIMetaData;

	public MediaInfo(String currentURI, String currentURIMetaData, String nextURIMetaData) {
		this.currentURI = currentURI;
		this.currentURIMetaData = currentURIMetaData;
		this.nextURIMetaData = nextURIMetaData;
	}

	public String getCurrentURI() {
		return currentURI;
	}

	public String getCurrentURIMetaData() {
		return currentURIMetaData;
	}

	public String getNextURIMetaData() {
		return nextURIMetaData;
	}
}
