/* Stand-in for Cling 1.x's ModelUtil, written for this project's callers: UPnP time strings. */
package org.teleal.cling.model;

public class ModelUtil {

	/** Seconds in "H:MM:SS", "H:MM:SS.fff", "MM:SS" or plain seconds; 0 when unreadable. */
	public static long fromTimeString(String s) {
		if (s == null)
			return 0;
		double seconds = 0;
		try {
			for (String part : s.trim().split(":"))
				seconds = seconds * 60 + Double.parseDouble(part);
		} catch (NumberFormatException e) {
			return 0;
		}
		return (long) seconds;
	}

	public static String toTimeString(long seconds) {
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
