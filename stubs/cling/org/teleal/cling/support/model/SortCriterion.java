/* Stand-in for Cling 1.x's SortCriterion, written for this project's callers: "+prop" or "-prop". */
package org.teleal.cling.support.model;

public class SortCriterion {

	private final boolean ascending;
	private final String propertyName;

	public SortCriterion(boolean ascending, String propertyName) {
		this.ascending = ascending;
		this.propertyName = propertyName;
	}

	public static SortCriterion valueOf(String s) {
		boolean desc = s.startsWith("-");
		return new SortCriterion(!desc, s.startsWith("+") || desc ? s.substring(1) : s);
	}

	@Override
	public String toString() {
		return (ascending ? "+" : "-") + propertyName;
	}
}
