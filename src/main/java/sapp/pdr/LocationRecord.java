/*
 * Holds one fix as package-private fields that FusionEstimator reads directly (offsets, accuracy,
 * floor) and flags through markUsed. Both constructors go through update, which assigns every
 * field, so a field added there reaches all three paths.
 */
package sapp.pdr;

/** An NLP fix in the estimator's frame: offsets in metres, x east and y south. */
public final class LocationRecord {

  long time;
  double offsetX;
  double offsetY;
  String buildingId;
  String floor;
  double accuracy;
  double speed;
  double bearing;
  double weight;
  boolean hasSpeed;
  boolean hasBearing;
  boolean used;
  boolean reliable;

  /**
   * A new fix starts with weight 1.0 and not used.
   */
  public LocationRecord(long time, double offsetX, double offsetY, String buildingId, String floor, double accuracy,
                        double speed, double bearing, boolean hasSpeed, boolean hasBearing, boolean reliable) {
    update(time, offsetX, offsetY, buildingId, floor, accuracy, speed, bearing, 1.0D, hasSpeed, hasBearing, false, reliable);
  }

  /**
   * The copy keeps the source's weight and used flag.
   */
  public LocationRecord(LocationRecord o) {
    update(o.time, o.offsetX, o.offsetY, o.buildingId, o.floor, o.accuracy, o.speed, o.bearing, o.weight, o.hasSpeed,
            o.hasBearing, o.used, o.reliable);
  }

  /**
   * This overwrites used as well, so a record refilled with false can be applied again.
   */
  public void update(long time, double offsetX, double offsetY, String buildingId, String floor, double accuracy,
                     double speed, double bearing, double weight, boolean hasSpeed, boolean hasBearing, boolean used,
                     boolean reliable) {
    this.time = time;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.buildingId = buildingId;
    this.floor = floor;
    this.accuracy = accuracy;
    this.speed = speed;
    this.bearing = bearing;
    this.weight = weight;
    this.hasSpeed = hasSpeed;
    this.hasBearing = hasBearing;
    this.used = used;
    this.reliable = reliable;
  }

  public void markUsed() {
    this.used = true;
  }

  public boolean isUsed() {
    return this.used;
  }
}
