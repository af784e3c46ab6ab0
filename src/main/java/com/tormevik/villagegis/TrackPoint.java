package com.tormevik.villagegis;

/**
 * One saved GPS location of a feature; VGISFeature writes it as a GPX waypoint.
 */
public class TrackPoint {
	private String name;
	private double latitude;
	private double longitude;
	private double altitude;

	/**
	 * Values are kept as given, with no range check. The tests expect latitude 12.5 and altitude
	 * 10 in the GPX as lat="12.5" and alt="10.0".
	 */
	public TrackPoint(String name, double latitude, double longitude, double altitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}
}
