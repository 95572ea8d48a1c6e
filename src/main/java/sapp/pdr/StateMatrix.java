package sapp.pdr;

/** A matrix of {@link FusionEstimator}: the state (4x1) or its covariance (4x4). */
public final class StateMatrix {

  /**
   * Package-private, so FusionEstimator edits it in place while other code only reads through
   * get().
   */
  final double[][] values;

  StateMatrix(int rows, int cols) {
    this.values = new double[rows][cols];
  }

  public double get(int row, int col) {
    return this.values[row][col];
  }

  /** Throws on an infinite entry; a NaN is left to the caller's own check. */
  public void validate() {
    // A NaN is not infinite, so it passes this check.
    for (double[] row : this.values)
      for (double v : row)
        if (Double.isInfinite(v))
          throw new IllegalStateException("infinite entry");
  }
}
