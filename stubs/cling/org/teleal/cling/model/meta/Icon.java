/* Stand-in for Cling 1.x's Icon, written for this project's callers. */
package org.teleal.cling.model.meta;

import java.net.URI;

public class Icon {

	/** A "type/subtype" media type. */
	public static class MimeType {
		private final String type, subtype;

		public MimeType(String s) {
			int i = s.indexOf('/');
			type = i < 0 ? s : s.substring(0, i);
			subtype = i < 0 ? "" : s.substring(i + 1);
		}

		public String getSubtype() {
			return subtype;
		}

		@Override
		public String toString() {
			return type + "/" + subtype;
		}
	}

	private final MimeType mimeType;
	private final int width, height;
	private final URI uri;

	public Icon(String mimeType, int width, int height, URI uri) {
		this.mimeType = new MimeType(mimeType);
		this.width = width;
		this.height = height;
		this.uri = uri;
	}

	public MimeType getMimeType() {
		return mimeType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public URI getUri() {
		return uri;
	}
}
