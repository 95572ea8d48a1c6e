/*
 * Holds up to five {lat, lng} arrays and drops the oldest on each further add. getFiltered
 * averages them on every call and returns {0, 0} while empty.
 */
package sapp.pdr;

import java.util.ArrayDeque;

/** The mean of the last five positions added. */
public final class LloFilter {

  private final ArrayDeque<double[]> positions = new ArrayDeque<>();

  public void add(double[] latLng) {
    this.positions.addLast(latLng);
    if (this.positions.size() > 5)
      this.positions.removeFirst();
  }

  public double[] getFiltered() {
    double[] mean = new double[2];
    for (double[] p : this.positions) {
      mean[0] += p[0] / this.positions.size();
      mean[1] += p[1] / this.positions.size();
    }
    return mean;
  }
}
