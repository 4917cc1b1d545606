/* Stand-in for Cling 1.x's ContentDirectoryException, written for this project's callers: a
 * failed ContentDirectory action with its error code. */
package org.teleal.cling.support.contentdirectory;

public class ContentDirectoryException extends Exception {

	public ContentDirectoryException(ContentDirectoryErrorCode errorCode, String message) {
		super(errorCode.getCode() + " " + errorCode.getDescription() + ": " + message);
	}
}
