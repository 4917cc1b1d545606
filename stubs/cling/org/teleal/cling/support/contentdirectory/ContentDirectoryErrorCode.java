/* Stand-in for Cling 1.x's ContentDirectoryErrorCode, written for this project's callers. */
package org.teleal.cling.support.contentdirectory;

public enum ContentDirectoryErrorCode {
	CANNOT_PROCESS(720, "Cannot process the request");

	private final int code;
	private final String description;

	ContentDirectoryErrorCode(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
