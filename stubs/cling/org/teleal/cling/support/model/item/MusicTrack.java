/* Stand-in for Cling 1.x's MusicTrack, written for this project's callers: an
 * "object.item.audioItem.musicTrack" with album, album art, artist and track number. */
package org.teleal.cling.support.model.item;

import java.net.URI;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.Res;

public class MusicTrack extends Item {

	public static final DIDLObject.Class CLASS = new DIDLObject.Class("object.item.audioItem.musicTrack");

	/**
	 * Album, artist and track number are plain fields here, whereas Cling keeps them as DIDL
	 * properties of the item.
	 */
	private final String album;
	private final PersonWithRole artist;
	private Integer originalTrackNumber;

	public MusicTrack(String id, String parentID, String title, String creator, String album, URI albumArtURI,
			PersonWithRole artist, Res... resources) {
		super(id, parentID, title, creator, CLASS);
		this.album = album;
		this.artist = artist;
		addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(albumArtURI));
		for (Res r : resources)
			addResource(r);
	}

	public String getAlbum() {
		return album;
	}

	public PersonWithRole getFirstArtist() {
		return artist;
	}

	public Integer getOriginalTrackNumber() {
		return originalTrackNumber;
	}

	public void setOriginalTrackNumber(Integer originalTrackNumber) {
		this.originalTrackNumber = originalTrackNumber;
	}
}
