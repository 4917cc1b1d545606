/*
 * Keeps, once at construction, the newest of the last known fixes of every enabled provider. Any
 * runtime failure, such as a missing location permission, leaves no fix, and then both getters
 * answer "0".
 */
package cn.bmob.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position as text; "0" for each coordinate when none is known.
 */
public class LocationHelper {

	private Location location;

	public LocationHelper(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				// A later getTime wins, so a stale fix from one provider never hides a fresher
				// one.
				if (l != null && (location == null || l.getTime() > location.getTime())) {
					location = l;
				}
			}
		} catch (RuntimeException e) {
			location = null;
		}
	}

	public String getLatitude() {
		return location == null ? "0" : String.valueOf(location.getLatitude());
	}

	public String getLongitude() {
		return location == null ? "0" : String.valueOf(location.getLongitude());
	}
}
