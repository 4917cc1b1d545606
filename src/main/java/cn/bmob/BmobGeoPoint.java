package cn.bmob;

/**
 * A point on the earth in degrees. The radii turn distances into the radians that queries send.
 */
public class BmobGeoPoint {

	public static final double EARTH_RADIUS_KILOMETERS = 6371.0;
	public static final double EARTH_RADIUS_KM = EARTH_RADIUS_KILOMETERS;
	public static final double EARTH_RADIUS_MILES = 3958.8;

	private double latitude;
	private double longitude;

	public BmobGeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
