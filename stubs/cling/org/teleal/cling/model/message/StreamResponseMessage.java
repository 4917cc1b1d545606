/* Stand-in for Cling 1.x's StreamResponseMessage, written for this project's callers. */
package org.teleal.cling.model.message;

public class StreamResponseMessage {

	private final UpnpResponse operation;
	private final byte[] body;

	public StreamResponseMessage(UpnpResponse operation, byte[] body) {
		this.operation = operation;
		this.body = body;
	}

	public UpnpResponse getOperation() {
		return operation;
	}

	public byte[] getBodyBytes() {
		return body;
	}
}
