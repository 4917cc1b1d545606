/* Stand-in for Cling 1.x's StreamRequestMessage, written for this project's callers. */
package org.teleal.cling.model.message;

import java.net.URI;

public class StreamRequestMessage {

	private final UpnpRequest.Method method;
	private final URI uri;

	public StreamRequestMessage(UpnpRequest.Method method, URI uri) {
		this.method = method;
		this.uri = uri;
	}

	public UpnpRequest.Method getMethod() {
		return method;
	}

	public URI getUri() {
		return uri;
	}
}
