/* Stand-in for Cling 1.x's TransportState, written for this project's callers. */
package org.teleal.cling.support.model;

public enum TransportState {
	NO_MEDIA_PRESENT, STOPPED, PLAYING, PAUSED_PLAYBACK;

	public String getValue() {
		return name();
	}
}
