/* Stand-in for Cling 1.x's AudioBroadcast, written for this project's callers: an
 * "object.item.audioItem.audioBroadcast" (a radio stream) with its region. */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;

public class AudioBroadcast extends Item {

	public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.audioItem.audioBroadcast");

	private final String region;

	public AudioBroadcast(String id, String parentID, String title, String creator, String region) {
		super(id, parentID, title, creator, CLASS);
		this.region = region;
	}

	public String getRegion() {
		return region;
	}
}
