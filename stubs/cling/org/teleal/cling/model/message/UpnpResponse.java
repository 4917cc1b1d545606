/* Stand-in for Cling 1.x's UpnpResponse, written for this project's callers: an HTTP status. */
package org.teleal.cling.model.message;

public class UpnpResponse {

	private final int statusCode;
	private final String statusMessage;

	public UpnpResponse(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	@Override
	public String toString() {
		return statusCode + " " + statusMessage;
	}
}
