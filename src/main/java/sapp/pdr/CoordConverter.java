/*
 * Outside a fixed latitude/longitude rectangle the point is copied as is. Inside it, two
 * polynomial-and-sine series of the offset from (35, 105) give a shift in metres. The meridian and
 * parallel radii of curvature at that latitude then turn that shift into degrees.
 */
package sapp.pdr;

/** The published WGS-84 to GCJ-02 transform; points outside China are unchanged. */
public final class CoordConverter {

  private static final double A = 6378245.0D;
  private static final double EE = 0.00669342162296594323D;

  /** wgs and gcj are {latitude, longitude}. */
  public static void wgsToGcj(double[] wgs, double[] gcj) {
    // Both inputs are read first, so wgs and gcj may be the same array.
    double lat = wgs[0];
    double lng = wgs[1];
    if (lng < 72.004D || lng > 137.8347D || lat < 0.8293D || lat > 55.8271D) {
      gcj[0] = lat;
      gcj[1] = lng;
      return;
    }
    double x = lng - 105.0D;
    double y = lat - 35.0D;
    double common = (20.0D * Math.sin(6.0D * x * Math.PI) + 20.0D * Math.sin(2.0D * x * Math.PI)) * 2.0D / 3.0D;
    // At exactly (35, 105) every sine and root term is 0, so dLat is −100 and dLng is 300, moving
    // the point to about (34.9991, 105.0033).
    double dLat = -100.0D + 2.0D * x + 3.0D * y + 0.2D * y * y + 0.1D * x * y + 0.2D * Math.sqrt(Math.abs(x)) + common
            + (20.0D * Math.sin(y * Math.PI) + 40.0D * Math.sin(y / 3.0D * Math.PI)) * 2.0D / 3.0D
            + (160.0D * Math.sin(y / 12.0D * Math.PI) + 320.0D * Math.sin(y * Math.PI / 30.0D)) * 2.0D / 3.0D;
    double dLng = 300.0D + x + 2.0D * y + 0.1D * x * x + 0.1D * x * y + 0.1D * Math.sqrt(Math.abs(x)) + common
            + (20.0D * Math.sin(x * Math.PI) + 40.0D * Math.sin(x / 3.0D * Math.PI)) * 2.0D / 3.0D
            + (150.0D * Math.sin(x / 12.0D * Math.PI) + 300.0D * Math.sin(x / 30.0D * Math.PI)) * 2.0D / 3.0D;
    double radLat = Math.toRadians(lat);
    double magic = 1.0D - EE * Math.sin(radLat) * Math.sin(radLat);
    double sqrtMagic = Math.sqrt(magic);
    gcj[0] = lat + dLat * 180.0D / (A * (1.0D - EE) / (magic * sqrtMagic) * Math.PI);
    gcj[1] = lng + dLng * 180.0D / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
  }
}
