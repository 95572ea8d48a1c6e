/*
 * Holds a published position that has only getters. PdrFixBuilder fills the fields by writing
 * straight into the one PdrFix it creates up front. Any field left unset keeps the default of 0 or
 * null, so a fix built with nothing set sits at latitude 0, longitude 0 with a null source and
 * extras.
 */
package sapp.pdr;

import android.os.Bundle;

/** A position published by a PDR provider. */
public final class PdrFix {

  private double latitude;
  private double longitude;
  private double altitude;
  private float accuracy;
  private float speed;
  private float speedAccuracy;
  private float bearing;
  private float horizontalDelta;
  private float verticalDelta;
  private long time;
  private String source;
  private int coordType;
  private Bundle extras;

  public double getLatitude() { return latitude; }
  public double getLongitude() { return longitude; }
  public double getAltitude() { return altitude; }
  public float getAccuracy() { return accuracy; }
  public float getSpeed() { return speed; }
  public float getSpeedAccuracy() { return speedAccuracy; }
  public float getBearing() { return bearing; }
  public float getHorizontalDelta() { return horizontalDelta; }
  public float getVerticalDelta() { return verticalDelta; }
  public long getTime() { return time; }
  public String getSource() { return source; }
  public int getCoordType() { return coordType; }
  public Bundle getExtras() { return extras; }

  public static final class PdrFixBuilder {
    /**
     * One instance per builder: every setter call, even one made after build, changes this same
     * object.
     */
    private final PdrFix fix = new PdrFix();

    public PdrFixBuilder latitude(double v) { fix.latitude = v; return this; }
    public PdrFixBuilder longitude(double v) { fix.longitude = v; return this; }
    public PdrFixBuilder altitude(double v) { fix.altitude = v; return this; }
    public PdrFixBuilder accuracy(float v) { fix.accuracy = v; return this; }
    public PdrFixBuilder speed(float v) { fix.speed = v; return this; }
    public PdrFixBuilder speedAccuracy(float v) { fix.speedAccuracy = v; return this; }
    public PdrFixBuilder bearing(float v) { fix.bearing = v; return this; }
    public PdrFixBuilder horizontalDelta(float v) { fix.horizontalDelta = v; return this; }
    public PdrFixBuilder verticalDelta(float v) { fix.verticalDelta = v; return this; }
    public PdrFixBuilder time(long v) { fix.time = v; return this; }
    public PdrFixBuilder source(String v) { fix.source = v; return this; }
    public PdrFixBuilder coordType(int v) { fix.coordType = v; return this; }
    /**
     * The Bundle is kept as given, not copied, so later changes to it show in the fix.
     */
    public PdrFixBuilder extras(Bundle v) { fix.extras = v; return this; }

    /**
     * Returns that same instance each time, so two builds from one builder give one shared object.
     */
    public PdrFix build() { return fix; }
  }
}
