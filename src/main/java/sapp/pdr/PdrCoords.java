package sapp.pdr;

/** The estimator's frame: metres from an origin, x east and y south (equirectangular, fine at a building's scale). */
public final class PdrCoords {

  private static final double EARTH_RADIUS = 6378137.0D;

  /**
   * The Euclidean length; an empty vector gives 0.
   */
  public static double norm(double[] vector) {
    double sum = 0.0D;
    for (double v : vector)
      sum += v * v;
    return Math.sqrt(sum);
  }

  public static void latLngToOffset(double lat, double lng, double originLat, double originLng, double[] out) {
    // At latitude 0, 0.001° of longitude is about 111.3 m. At 60° it is half that.
    out[0] = Math.toRadians(lng - originLng) * EARTH_RADIUS * Math.cos(Math.toRadians(originLat));
    // The sign is negative because y points south.
    out[1] = -Math.toRadians(lat - originLat) * EARTH_RADIUS;
  }

  /** The inverse of {@link #latLngToOffset}: the point dx east and dy south of lat/lng. */
  public static void offsetToLatLng(double dx, double dy, double lat, double lng, double[] out) {
    // Scaled by the cosine of lat, so it inverts latLngToOffset exactly only when lat is that
    // origin.
    out[0] = lat - Math.toDegrees(dy / EARTH_RADIUS);
    out[1] = lng + Math.toDegrees(dx / (EARTH_RADIUS * Math.cos(Math.toRadians(lat))));
  }
}
