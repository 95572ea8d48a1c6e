package sapp.pdr;

import java.util.Arrays;

/**
 * Kalman filter over [x, vx, y, vy]: metres from the first NLP fix, x east and y south. Each step
 * predicts by the PDR displacement of the snapshot and corrects x and y with an NLP record.
 */
public final class FusionEstimator {

  private final StateMatrix state = new StateMatrix(4, 1);
  private final StateMatrix covariance = new StateMatrix(4, 4);
  /**
   * Read without a lock; volatile makes a reset on one thread visible to the others.
   */
  private volatile boolean initialized;
  private long lastTime;
  private String floorId;
  private double direction;

  public void init(double[] snapshot, NlpLocationData nlp, LocationRecord record, long time) {
    double[][] x = this.state.values;
    double[][] p = this.covariance.values;
    for (int i = 0; i < 4; i++) {
      x[i][0] = 0.0D;
      Arrays.fill(p[i], 0.0D);
    }
    // The start is the record plus the snapshot's displacement. Velocities start at 0 with zero
    // variance.
    x[0][0] = record.offsetX + snapshot[0];
    x[2][0] = record.offsetY + snapshot[1];
    // The variance is the accuracy squared: 5 m gives 25 m².
    p[0][0] = p[2][2] = record.accuracy * record.accuracy;
    // The record is the initial position, so no later step corrects by it again.
    record.markUsed();
    this.floorId = record.floor;
    this.lastTime = time;
    this.initialized = true;
  }

  public void update(double[] snapshot, LocationRecord record, long time) {
    // dt must be taken before lastTime is overwritten. An equal time gives dt 0, and the
    // velocities and their noise become infinite or NaN.
    double dt = (time - this.lastTime) / 1000.0D;
    this.lastTime = time;
    // Predict: the position moves by the PDR displacement and the velocity becomes displacement / dt
    // (F keeps x and y, drops the old velocity). The process noise grows with the distance walked
    // (slot 12) and the PDR uncertainty (slot 4).
    double q = 0.01D + Math.pow((0.1D + snapshot[4]) * snapshot[12], 2);
    double[] f = {1.0D, 0.0D, 1.0D, 0.0D};
    double[] u = {snapshot[0], snapshot[0] / dt, snapshot[1], snapshot[1] / dt};
    double[] noise = {q, q / (dt * dt), q, q / (dt * dt)};
    double[][] x = this.state.values;
    double[][] p = this.covariance.values;
    for (int i = 0; i < 4; i++) {
      x[i][0] = f[i] * x[i][0] + u[i];
      for (int j = 0; j < 4; j++)
        p[i][j] *= f[i] * f[j];
      p[i][i] += noise[i];
    }
    // atan2(east, north), with north as −y. (1, 0) gives 90° and (0, −1) gives 0°. With no
    // displacement the last heading is kept.
    if (snapshot[0] != 0.0D || snapshot[1] != 0.0D)
      this.direction = Math.toDegrees(Math.atan2(snapshot[0], -snapshot[1]));
    if (record != null) {
      this.floorId = record.floor;
      double r = record.accuracy * record.accuracy;
      // x is corrected first, and y then uses the covariance already updated by x.
      correct(0, record.offsetX, r);
      correct(2, record.offsetY, r);
    }
  }

  /** Kalman correction of row i by a measurement z of variance r (x and y are measured independently). */
  private void correct(int i, double z, double r) {
    double[][] x = this.state.values;
    double[][] p = this.covariance.values;
    double s = p[i][i] + r;
    double innovation = z - x[i][0];
    // Copied because p[i] is itself rewritten when j equals i.
    double[] row = p[i].clone();
    double[] gain = new double[4];
    for (int j = 0; j < 4; j++)
      gain[j] = p[j][i] / s;
    for (int j = 0; j < 4; j++) {
      x[j][0] += gain[j] * innovation;
      for (int l = 0; l < 4; l++)
        p[j][l] -= gain[j] * row[l];
    }
  }

  public StateMatrix getState() { return this.state; }
  public StateMatrix getCovariance() { return this.covariance; }
  public String getFloorId() { return this.floorId; }
  /** The heading of the last PDR displacement in degrees, 0 north. */
  public double getDirection() { return this.direction; }
  /**
   * Only the flag is cleared; state and covariance stay until the next init.
   */
  public void reset() { this.initialized = false; }
  public boolean isInitialized() { return this.initialized; }
}
