/*
 * toGcj runs the point through CoordConverter and returns a new PointEstimateImpl, leaving this
 * WGS-84 point unchanged.
 */
package sapp.pdr;

/** A WGS-84 point. */
public final class LatLngPoint extends PointEstimateImpl {

  public LatLngPoint(double latitude, double longitude) {
    super(latitude, longitude);
  }

  public PointEstimate toGcj() {
    double[] gcj = new double[2];
    CoordConverter.wgsToGcj(new double[]{getLatitude(), getLongitude()}, gcj);
    return new PointEstimateImpl(gcj[0], gcj[1]);
  }
}
