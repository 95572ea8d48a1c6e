/*
 * Carries one step-detector sample in final fields, except heading, which prepare wraps in place.
 * The copy constructor passes every field through the main one. isValid rejects a sample whose
 * timestamp is not positive or whose double fields include a NaN.
 */
package sapp.pdr;

/** One sample of the step detector; distance and steps are totals, heading in radians (0 is north). */
public final class PdrData extends PdrSample {

  private final double steps;
  private double heading;
  private final double distance;
  private final double confidence;
  private final double elevation;
  private final int state;
  private final int type;
  private final long timestamp;
  private final double offsetX;
  private final double offsetY;
  private final double offsetZ;
  private final double rate;
  private final int motionMode;

  public PdrData(double steps, double heading, double distance, double confidence, double elevation, int state, int type,
                 long timestamp, double offsetX, double offsetY, double offsetZ, double rate, int motionMode) {
    this.steps = steps;
    this.heading = heading;
    this.distance = distance;
    this.confidence = confidence;
    this.elevation = elevation;
    this.state = state;
    this.type = type;
    this.timestamp = timestamp;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.offsetZ = offsetZ;
    this.rate = rate;
    this.motionMode = motionMode;
  }

  /**
   * Copy before prepare to keep the raw heading, since prepare changes this object.
   */
  public PdrData(PdrData o) {
    this(o.steps, o.heading, o.distance, o.confidence, o.elevation, o.state, o.type, o.timestamp, o.offsetX, o.offsetY,
            o.offsetZ, o.rate, o.motionMode);
  }

  /** Wraps the heading into [0, 2π). */
  public void prepare() {
    // Subtracts whole turns: −π/2 gives floor(−0.25) = −1 and becomes 3π/2, while 7 gives
    // floor(1.11) = 1 and becomes about 0.717.
    this.heading -= 2 * Math.PI * Math.floor(this.heading / (2 * Math.PI));
  }

  public boolean isValid() {
    // One sum covers all nine double fields. Any NaN makes it NaN, and so do +∞ and −∞ together,
    // but a lone infinity passes.
    return this.timestamp > 0L
            && !Double.isNaN(steps + heading + distance + confidence + elevation + offsetX + offsetY + offsetZ + rate);
  }

  public double getSteps() { return steps; }
  public double getHeading() { return heading; }
  public double getDistance() { return distance; }
  public double getConfidence() { return confidence; }
  public double getElevation() { return elevation; }
  public int getState() { return state; }
  public int getType() { return type; }
  public long getTimestamp() { return timestamp; }
  public double getOffsetX() { return offsetX; }
  public double getOffsetY() { return offsetY; }
  public double getOffsetZ() { return offsetZ; }
  public double getRate() { return rate; }
  public int getMotionMode() { return motionMode; }
}
