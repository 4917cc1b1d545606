/* Stand-in for Cling 1.x's UDN, written for this project's callers: a device's unique name. */
package org.teleal.cling.model.types;

public class UDN {

	private static final String PREFIX = "uuid:";
	private final String identifierString;

	public UDN(String identifierString) {
		this.identifierString = identifierString;
	}

	/** Reads "uuid:&lt;id&gt;" or the bare identifier. */
	public static UDN valueOf(String s) {
		return new UDN(s.startsWith(PREFIX) ? s.substring(PREFIX.length()) : s);
	}

	public String getIdentifierString() {
		return identifierString;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UDN && identifierString.equals(((UDN) o).identifierString);
	}

	@Override
	public int hashCode() {
		return identifierString.hashCode();
	}

	@Override
	public String toString() {
		return PREFIX + identifierString;
	}
}
