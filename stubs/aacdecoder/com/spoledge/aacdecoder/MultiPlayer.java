/*
 * Stand-in for the AAC decoder library's MultiPlayer, written for this project's callers so that
 * the player service compiles. It decodes nothing: playAsync reports that to the callback.
 */
package com.spoledge.aacdecoder;

public class MultiPlayer {

	private final PlayerCallback callback;

	public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		this.callback = callback;
	}

	public void playAsync(String url) {
		callback.playerException(new UnsupportedOperationException("this stand-in decodes nothing: " + url));
	}
}
