/* Stand-in for Cling 1.x's PersonWithRole, written for this project's callers. */
package org.teleal.cling.support.model;

public class PersonWithRole {

	private final String name, role;

	public PersonWithRole(String name) {
		this(name, null);
	}

	public PersonWithRole(String name, String role) {
		this.name = name;
		this.role = role;
	}

	public String getName() {
		return name;
	}

	public String getRole() {
		return role;
	}
}
