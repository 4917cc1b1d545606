/* Stand-in for Cling 1.x's ActionArgumentValue, written for this project's callers. */
package org.teleal.cling.model.action;

public class ActionArgumentValue {

	private final Object value;

	public ActionArgumentValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
