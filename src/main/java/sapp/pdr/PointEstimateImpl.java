/*
 * An immutable latitude/longitude pair in degrees. LatLngPoint extends it, and GCJ results come
 * back as plain instances.
 */
package sapp.pdr;

public class PointEstimateImpl implements PointEstimate {

  private final double latitude;
  private final double longitude;

  public PointEstimateImpl(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override
  public double getLatitude() {
    return this.latitude;
  }

  @Override
  public double getLongitude() {
    return this.longitude;
  }
}
