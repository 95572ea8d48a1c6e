package sapp.pdr;

/** A position estimate in degrees. */
public interface PointEstimate {
  /**
   * Degrees. LatLngPoint holds WGS-84, and toGcj returns GCJ-02.
   */
  double getLatitude();

  double getLongitude();
}
