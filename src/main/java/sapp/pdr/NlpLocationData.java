/*
 * Wraps an android Location with its coordinate type and reliability as a PdrSample. Floor and
 * building stay null until setIndoorInfo sets both.
 */
package sapp.pdr;

import android.location.Location;

/** A network location fix; coord type 0 is WGS-84, 1 is GCJ-02. */
public final class NlpLocationData extends PdrSample {

  private final Location location;
  private final int coordType;
  private final boolean reliable;
  private String floor;
  private String buildingId;

  public NlpLocationData(Location location, int coordType, boolean reliable) {
    this.location = location;
    this.coordType = coordType;
    this.reliable = reliable;
  }

  /**
   * A later call replaces both values, null included.
   */
  public void setIndoorInfo(String floor, String buildingId) {
    this.floor = floor;
    this.buildingId = buildingId;
  }

  public Location getLocation() { return location; }
  public int getCoordType() { return coordType; }
  public boolean isReliable() { return reliable; }
}
