/* Stand-in for Cling 1.x's SeekMode, written for this project's callers. */
package org.teleal.cling.support.model;

public enum SeekMode {
	REL_TIME
}
