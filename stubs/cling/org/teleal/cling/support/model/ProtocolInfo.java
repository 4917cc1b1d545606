/* Stand-in for Cling 1.x's ProtocolInfo, written for this project's callers: the
 * "protocol:network:contentFormat:additionalInfo" string of a resource. */
package org.teleal.cling.support.model;

public class ProtocolInfo {

	private final String value;

	public ProtocolInfo(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
