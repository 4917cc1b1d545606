/* Stand-in for Cling 1.x's TransportAction, written for this project's callers. */
package org.teleal.cling.support.model;

public enum TransportAction {
	Play, Stop, Pause, Seek
}
