/*
 * Builds an SQL select term that ranks rows by distance from a centre, reading precomputed sine
 * and cosine columns of the geo field; Radius is stored but not used in the term.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;

/** the objects whose geo field lies within Radius km of a centre */
public class LiGeoFilter {

	public double Radius;
	private final String field;
	private final double longitude, latitude;

	public LiGeoFilter(String geoField, double longitude, double latitude, double radiusKm) {
		this.field = geoField;
		this.longitude = longitude;
		this.latitude = latitude;
		this.Radius = radiusKm;
	}

	/** the select term: the cosine of the distance from the centre, as DistanceFromCurrent */
	@Override
	public String toString() {
		// With the centre converted by deg2rad, the sum is the cosine of the angle to each point,
		// so 1 is the centre itself and larger values are nearer.
		double lat = LiUtility.deg2rad(latitude), lng = LiUtility.deg2rad(longitude);
		String lo = field + LiCoreDBBuilder.COL_Longitude, la = field + LiCoreDBBuilder.COL_Latitude;
		return ", (" + Math.sin(lat) + " * " + la + "SIN + " + Math.cos(lat) + " * " + la + "COS * (" + lo + "COS * "
				+ Math.cos(lng) + " + " + lo + "SIN * " + Math.sin(lng) + ")) AS DistanceFromCurrent";
	}
}
