/* Stand-in for Cling 1.x's Res, written for this project's callers: a DIDL-Lite resource (URL with
 * protocol info, size, duration and bitrate). */
package org.teleal.cling.support.model;

public class Res {

	private final ProtocolInfo protocolInfo;
	private final Long size, bitrate;
	private final String duration, value;

	public Res(ProtocolInfo protocolInfo, Long size, String duration, Long bitrate, String value) {
		this.protocolInfo = protocolInfo;
		this.size = size;
		this.duration = duration;
		this.bitrate = bitrate;
		this.value = value;
	}

	public ProtocolInfo getProtocolInfo() {
		return protocolInfo;
	}

	public Long getSize() {
		return size;
	}

	public String getDuration() {
		return duration;
	}

	public Long getBitrate() {
		return bitrate;
	}

	public String getValue() {
		return value;
	}
}
