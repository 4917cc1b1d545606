/* Stand-in for Cling 1.x's UDAServiceType, written for this project's callers: a service type of
 * the "schemas-upnp-org" namespace; equal when name and version match. */
package org.teleal.cling.model.types;

public class UDAServiceType {

	private final String type;
	private final int version;

	public UDAServiceType(String type) {
		this(type, 1);
	}

	public UDAServiceType(String type, int version) {
		this.type = type;
		this.version = version;
	}

	public String getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UDAServiceType && type.equals(((UDAServiceType) o).type)
				&& version == ((UDAServiceType) o).version;
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + version;
	}

	@Override
	public String toString() {
		return "urn:schemas-upnp-org:service:" + type + ":" + version;
	}
}
