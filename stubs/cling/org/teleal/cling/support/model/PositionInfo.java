/* Stand-in for Cling 1.x's PositionInfo, written for this project's callers: where an AVTransport
 * is in its track; times are "H:MM:SS". */
package org.teleal.cling.support.model;

import org.teleal.cling.model.ModelUtil;

public class PositionInfo {

	private final String trackDuration, trackMetaData, trackURI, relTime;

	public PositionInfo(String trackDuration, String trackMetaData, String trackURI, String relTime) {
		this.trackDuration = trackDuration;
		this.trackMetaData = trackMetaData;
		this.trackURI = trackURI;
		this.relTime = relTime;
	}

	public String getTrackDuration() {
		return trackDuration;
	}

	public String getTrackMetaData() {
		return trackMetaData;
	}

	public String getTrackURI() {
		return trackURI;
	}

	public String getRelTime() {
		return relTime;
	}

	public long getTrackDurationSeconds() {
		return ModelUtil.fromTimeString(trackDuration);
	}

	public long getTrackElapsedSeconds() {
		return ModelUtil.fromTimeString(relTime);
	}

	public long getTrackRemainingSeconds() {
		return getTrackDurationSeconds() - getTrackElapsedSeconds();
	}

	/** Elapsed time as a percentage of the duration; 0 when the duration is unknown. */
	public int getElapsedPercent() {
		long d = getTrackDurationSeconds();
		return d <= 0 ? 0 : (int) (getTrackElapsedSeconds() * 100 / d);
	}
}
