/* Stand-in for Cling 1.x's TransportInfo, written for this project's callers. */
package org.teleal.cling.support.model;

public class TransportInfo {

	private final TransportState currentTransportState;

	public TransportInfo(TransportState currentTransportState) {
		this.currentTransportState = currentTransportState;
	}

	public TransportState getCurrentTransportState() {
		return currentTransportState;
	}
}
