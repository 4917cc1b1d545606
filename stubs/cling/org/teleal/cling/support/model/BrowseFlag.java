/* Stand-in for Cling 1.x's BrowseFlag, written for this project's callers. */
package org.teleal.cling.support.model;

public enum BrowseFlag {
	METADATA("BrowseMetadata"), DIRECT_CHILDREN("BrowseDirectChildren");

	private final String protocolString;

	BrowseFlag(String protocolString) {
		this.protocolString = protocolString;
	}

	@Override
	public String toString() {
		return protocolString;
	}
}
