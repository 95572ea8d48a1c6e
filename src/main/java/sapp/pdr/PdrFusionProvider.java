/*
 * Fuses pedestrian dead-reckoning samples with network location fixes and publishes position
 * fixes. PDR samples from onSensorData are differenced against the previous sample and summed into
 * a 13-slot accumulator under a lock. Network fixes become metric offsets held in a
 * LocationRecord. Once a PDR sample, a network fix and a ready status from onStatus are all
 * present, tryInit seeds the estimator and starts a handler loop. Each pass of that loop swaps the
 * accumulator into a snapshot, updates the estimator with or without the record, turns the state's
 * x/y change into a new latitude/longitude and publishes a PdrFix. The arrays written by tryInit
 * and the fusion step are allocated in onStart.
 */
package sapp.pdr;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;
import java.util.Locale;

public final class PdrFusionProvider extends PdrProviderBase implements PdrListener, ProviderRegistry.Callback {

  private static final double UNIT_SCALE = 1.0;

  /** Accumulated PDR values since the last fusion step (13 slots). */
  private volatile double[] pdrAccum;
  /** Snapshot of {@link #pdrAccum} handed to the estimator. */
  private volatile double[] pdrSnapshot;
  /**
   * Current position in WGS-84 latitude/longitude. It is null when the initial network fix had a
   * coordinate type other than 0, and then only positionGcj is advanced.
   */
  private double[] positionWgs;
  /**
   * Current position in the GCJ frame. It is set by tryInit on both branches and advanced in place
   * by every fusion step.
   */
  private double[] positionGcj;
  private FusionHandler handler;
  /**
   * Empty array used only as a monitor. It guards the accumulator swap and the LocationRecord
   * between the sensor callbacks and the handler's fusion step.
   */
  private final byte[] lock = new byte[0];
  /**
   * Previous valid PDR sample. Each new sample is differenced against it, and tryInit needs it to
   * be non-null.
   */
  private PdrData lastPdrData;
  private NlpLocationData lastNlp;
  private FusionEstimator estimator;
  /**
   * Network fix expressed as an x/y offset in the estimator frame. runFusion hands a copy to the
   * estimator and marks this instance used, so a record is applied only while its copy is not yet
   * marked used.
   */
  private LocationRecord locationRecord;
  private LloFilter lloFilter;
  /** Estimator state x/y at the last fusion step. */
  private double[] lastStateXY;
  /**
   * Scratch space for the newest network fix, converted to metres from the current position and
   * then shifted by lastStateXY into the estimator frame.
   */
  private double[] nlpOffset;
  private double[] scratchLatLng;
  /**
   * Set by onStatus and read in tryInit as one of the init conditions.
   */
  private volatile boolean dataReady = false;

  private int motionMode;
  private String source;
  /**
   * Starts at 1000 after reset and is set to the first fix's accuracy at init. From then on it is
   * the square root of the summed x/y position variances, and runFusion compares it with 100.
   */
  private double estimatedAccuracy;
  private double smoothedNlpAccuracy;
  private long lastFusionTime;
  /**
   * Fifteen-slot history of motion modes, shifted left each fusion step with the newest value in
   * the last slot.
   */
  private int[] motionModeHistory;
  private Context context;

  /**
   * The estimator is created once here; reset and the fallback path in runFusion only reset it,
   * they never replace it.
   */
  public PdrFusionProvider(Context context) {
    super(context);
    this.context = context;
    this.estimator = new FusionEstimator();
  }

  /**
   * Asks the registry for data on the given building, with this provider as the callback. Any
   * exception is logged and reported as false.
   */
  private boolean requestBuildingData(String buildingId) {
    try {
      return ProviderRegistry.getInstance().request(this.context, buildingId, this);
    } catch (Exception e) {
      PdrLog.error("FUS", "dl", e);
      return false;
    }
  }

  /**
   * Packs the values into a PdrFix stamped with the current time. It also fills a Bundle of
   * extras, in which the GPS location slot is always null.
   */
  private static PdrFix buildFix(double latitude, double longitude, double altitude, float accuracy, float speed,
                  float speedAccuracy, float bearing, float horizontalDelta, float verticalDelta, String source, int coordType,
                  int motionMode, Location nlpLocation, double[] latLngWgs, double[] latLngGcj, String floorId,
                  double steps, double pdrDirection) {
    PdrFix.PdrFixBuilder builder = new PdrFix.PdrFixBuilder();
    builder.latitude(latitude).longitude(longitude).altitude(altitude).accuracy(accuracy).speed(speed).speedAccuracy(speedAccuracy).bearing(bearing).horizontalDelta(horizontalDelta).verticalDelta(verticalDelta)
            .time(System.currentTimeMillis()).source(source).coordType(coordType);
    Bundle bundle = new Bundle();
    bundle.putInt("motion_mode", motionMode);
    bundle.putParcelable("last_location_gps", null);
    bundle.putParcelable("last_location_nlp", nlpLocation);
    bundle.putDoubleArray("lat_lng_wgs", latLngWgs);
    bundle.putDoubleArray("lat_lng_gcj", latLngGcj);
    bundle.putString("floor_id", floorId);
    bundle.putDouble("steps", steps);
    bundle.putDouble("pdr_direction", pdrDirection);
    builder.extras(bundle);
    return builder.build();
  }

  /**
   * Samples are only accumulated once the estimator is initialized. Before that, each valid sample
   * just becomes the new baseline and retries initialization.
   */
  private void onPdrData(PdrData pdrData) {
    pdrData.prepare();
    if (estimator.isInitialized()) {
      PdrLog.info("PDR", String.format(Locale.ENGLISH, "pdr,%.3f,%.3f,%.3f,%.3f,%.3f,%d,%d", pdrData.getSteps(), pdrData.getHeading(), pdrData.getDistance(),
              pdrData.getConfidence(), pdrData.getElevation(), pdrData.getState(), pdrData.getType()));
      // Distance, elevation, steps and offsets are differenced against the previous sample, so
      // each contributes only its change since that sample.
      double distance = pdrData.getDistance() - this.lastPdrData.getDistance();
      double heading = pdrData.getHeading();
      double elevationDelta = pdrData.getElevation() - this.lastPdrData.getElevation();
      double stepDelta = pdrData.getSteps() - this.lastPdrData.getSteps();
      double stepRate;
      // Steps per second, assuming millisecond timestamps: 2 steps over 1000 ms give 1000·2/1000 =
      // 2.0. When the timestamp did not advance, the rate is 0 and division by zero is avoided.
      if (pdrData.getTimestamp() - this.lastPdrData.getTimestamp() > 0L) {
        stepRate = 1000.0D * stepDelta / (pdrData.getTimestamp() - this.lastPdrData.getTimestamp());
      } else {
        stepRate = 0.0D;
      }
      double confidence = pdrData.getConfidence();
      // Counts 1 into slot 5 whenever the PDR state differs from the previous sample's.
      double stateChanged = 1.0D;
      double uncertainty = 1.0D - confidence;
      if (pdrData.getState() == this.lastPdrData.getState()) {
        stateChanged = 0.0D;
      }
      double offsetXDelta = pdrData.getOffsetX() - this.lastPdrData.getOffsetX();
      double offsetYDelta = pdrData.getOffsetY() - this.lastPdrData.getOffsetY();
      double offsetZDelta = pdrData.getOffsetZ() - this.lastPdrData.getOffsetZ();
      synchronized (this.lock) {
        // Heading is used in radians. Slot 0 takes sin·d and slot 1 takes −cos·d, so heading 0
        // with distance 1 adds (0, −1) and heading π/2 adds (1, 0).
        this.pdrAccum[0] += Math.sin(heading) * distance;
        this.pdrAccum[1] -= Math.cos(heading) * distance;
        this.pdrAccum[2] += elevationDelta;
        this.pdrAccum[3] += stepDelta;
        // Keeps the largest uncertainty (1 − confidence) seen since the last swap. The slot starts
        // at 0, so a negative uncertainty never replaces it.
        this.pdrAccum[4] = !(uncertainty > this.pdrAccum[4]) ? this.pdrAccum[4] : uncertainty;
        this.pdrAccum[5] += stateChanged;
        // The first rate after a swap is taken as is, and later ones are averaged 50/50 with the
        // slot. For example, rates 2 then 4 give 2, then 3. Slot 8 does the same for the step
        // rate.
        if (this.pdrAccum[6] == 0.0D) {
          this.pdrAccum[6] = pdrData.getRate();
        } else {
          this.pdrAccum[6] = this.pdrAccum[6] * 0.5D + pdrData.getRate() * 0.5D;
        }
        // Motion mode is not accumulated; the latest sample overwrites it.
        this.pdrAccum[7] = pdrData.getMotionMode();
        if (this.pdrAccum[8] == 0.0D) {
          this.pdrAccum[8] = stepRate;
        } else {
          this.pdrAccum[8] = this.pdrAccum[8] * 0.5D + stepRate * 0.5D;
        }
        this.pdrAccum[9] += offsetXDelta;
        this.pdrAccum[10] += offsetYDelta;
        this.pdrAccum[11] += offsetZDelta;
        this.pdrAccum[12] += distance;
      }
    }
    // Becomes the baseline for the next sample's differences, whether or not the estimator
    // accumulated anything.
    this.lastPdrData = new PdrData(pdrData);
    tryInit();
  }

  /**
   * Clears all fusion state and drops the working arrays. onStart allocates them again after
   * calling this, but onStop leaves them null.
   */
  private void reset() {
    this.estimator.reset();
    this.pdrAccum = null;
    this.pdrSnapshot = null;
    this.positionWgs = null;
    this.positionGcj = null;
    this.lastPdrData = null;
    this.lastNlp = null;
    this.locationRecord = null;
    this.lloFilter = null;
    this.scratchLatLng = null;
    this.lastStateXY = null;
    this.motionMode = 0;
    this.source = null;
    this.estimatedAccuracy = 1000.0D;
    this.smoothedNlpAccuracy = 25.0D;
    this.motionModeHistory = new int[15];
  }

  /**
   * Synchronized on this provider and called from onPdrData, onStatus and onSensorData. Whichever
   * of the three required inputs arrives last triggers initialization.
   */
  private synchronized boolean tryInit() {
    FusionEstimator estimator = this.estimator;
    if (estimator != null && !estimator.isInitialized() && this.lastPdrData != null && this.dataReady && this.lastNlp != null) {
      this.source = "nlp";
      // Zeroing both arrays makes the first network fix the estimator's origin, so its record is
      // placed at offset (0, 0).
      Arrays.fill(this.nlpOffset, 0.0D);
      Arrays.fill(this.lastStateXY, 0.0D);
      Location firstLocation = this.lastNlp.getLocation();
      if (firstLocation == null)
        return false;
      String buildingId = firstLocation.getExtras().getString("buildid", null);
      String floor = firstLocation.getExtras().getString("floor", null);
      this.locationRecord = new LocationRecord(System.currentTimeMillis(), this.nlpOffset[0], this.nlpOffset[1], buildingId, floor, firstLocation.getAccuracy(), firstLocation.getSpeed(), firstLocation.getBearing(), firstLocation.hasSpeed(), firstLocation.hasBearing(), true);

      NlpLocationData nlp = this.lastNlp;
      this.source = "gps";
      if (nlp != null) {
        Location nlpLocation = nlp.getLocation();
        double accuracy = nlpLocation.getAccuracy();
        this.source = "nlp";
        int coordType = nlp.getCoordType();
        String floorId = nlpLocation.getExtras().getString("floor", null);
        nlp.setIndoorInfo(floorId, nlpLocation.getExtras().getString("buildid", null));
        // Coordinate type 0 is treated as WGS-84 and converted to GCJ. Any other type is kept as
        // GCJ only, with positionWgs null, which selects the branch runFusion later takes.
        if (coordType == 0) {
          this.positionWgs = new double[]{nlp.getLocation().getLatitude(), nlp.getLocation().getLongitude()};
          this.positionGcj = new double[2];
          CoordConverter.wgsToGcj(this.positionWgs, this.positionGcj);
        } else {
          this.positionWgs = null;
          this.positionGcj = new double[]{nlp.getLocation().getLatitude(), nlp.getLocation().getLongitude()};
        }
        double latitude = nlpLocation.getLatitude();
        double longitude = nlpLocation.getLongitude();
        double altitude = nlpLocation.getAltitude();
        float locationAccuracy = nlpLocation.getAccuracy();
        float speed = nlpLocation.getSpeed();
        float speedAccuracy = nlpLocation.getAccuracy();
        float bearing = nlpLocation.getBearing();
        int mode = this.motionMode;
        // The arrays are cloned so the published extras do not change when runFusion later moves
        // the position fields in place.
        double[] wgs = (this.positionWgs != null) ? this.positionWgs.clone() : null;
        double[] gcj = this.positionGcj.clone();
        PdrData pdrData = this.lastPdrData;
        publishFix(buildFix(latitude, longitude, altitude, locationAccuracy, speed, speedAccuracy, bearing, 0.0F, 0.0F, "nlp", coordType, mode,
                nlpLocation, wgs, gcj, floorId, (pdrData != null) ? pdrData.getSteps() : 0.0D, this.estimator.getDirection()));

        // The filter is created lazily, and its filtered output is only logged.
        if (this.lloFilter == null)
          this.lloFilter = new LloFilter();
        this.lloFilter.add(new double[]{this.positionGcj[0], this.positionGcj[1]});
        double[] filtered = this.lloFilter.getFiltered();
        LogManager.getInstance().write("PDR", String.format(Locale.ENGLISH, "lloPdr,%.7f,%.7f", filtered[0], filtered[1]));

        // Moves the accumulator into the snapshot and zeroes it under the lock, the same swap
        // runFusion performs.
        synchronized (this.lock) {
          System.arraycopy(this.pdrAccum, 0, this.pdrSnapshot, 0, 13);
          Arrays.fill(this.pdrAccum, 0.0D);
        }

        this.estimator.init(this.pdrSnapshot, nlp, this.locationRecord, System.currentTimeMillis());
        PdrLog.info("PDR", "est init=" + this.estimator.isInitialized());
        this.source = "nlp";
        this.estimatedAccuracy = accuracy;
        this.lastFusionTime = System.currentTimeMillis();
        // Message 1201 starts the handler's self-rescheduling fusion loop.
        this.handler.sendEmptyMessage(1201);
      }
      return this.estimator.isInitialized();
    }
    return false;
  }

  /** Runs one fusion step on the PDR values collected since the previous step and publishes the result. */
  private void runFusion() {
    // A step runs only if the latest PDR sample is at most 1000 ms old. Otherwise nothing is
    // swapped, and the accumulator keeps growing until fresh data arrives.
    if (this.estimator.isInitialized() && this.lastPdrData != null
            && System.currentTimeMillis() - this.lastPdrData.getTimestamp() <= 1000L) {
      LocationRecord record;
      synchronized (this.lock) {
        // The copy is taken before markUsed, so its used flag shows whether the record had already
        // been consumed by an earlier step.
        record = (this.locationRecord == null) ? null : new LocationRecord(this.locationRecord);
        if (this.locationRecord != null)
          this.locationRecord.markUsed();
        System.arraycopy(this.pdrAccum, 0, this.pdrSnapshot, 0, 13);
        Arrays.fill(this.pdrAccum, 0.0D);
      }
      System.arraycopy(this.motionModeHistory, 1, this.motionModeHistory, 0, this.motionModeHistory.length - 1);
      this.motionModeHistory[this.motionModeHistory.length - 1] = (int) this.pdrSnapshot[7];
      String newSource = this.source;
      // A fresh record is applied unless the source is "fusion_gps", or is "dr_from_fusion_gps"
      // while accuracy is under 100. For example, source "nlp" with a fresh record updates with
      // the record and becomes "fusion_nlp".
      if (record != null && !record.isUsed() && !this.source.equals("fusion_gps")
              && (!this.source.equals("dr_from_fusion_gps") || !(this.estimatedAccuracy < 100.0D))) {
        this.estimator.update(this.pdrSnapshot, record, System.currentTimeMillis());
        newSource = "fusion_nlp";
      } else {
        this.estimator.update(this.pdrSnapshot, null, System.currentTimeMillis());
        String current = this.source;
        if (current == null)
          return;
        // With no fresh record, the NLP-based sources turn into dead-reckoning; any other source
        // is kept unchanged.
        if (current.equals("nlp") || current.equals("fusion_nlp")) {
          newSource = "dr_from_fusion_nlp";
        }
      }
      this.source = newSource;
      // Horizontal movement is the length of the summed x/y offset deltas: (3, 4) gives 5.
      double horizontalDelta = PdrCoords.norm(new double[]{this.pdrSnapshot[9], this.pdrSnapshot[10]});
      double verticalDelta = this.pdrSnapshot[11];
      this.motionMode = (int) this.pdrSnapshot[7];
      StateMatrix state = this.estimator.getState();
      StateMatrix covariance = this.estimator.getCovariance();
      state.validate();
      covariance.validate();
      Arrays.fill(this.scratchLatLng, 0.0D);
      PointEstimate estimate;
      // State rows 0 and 2 hold x and y. Only their change since the previous step is converted,
      // relative to the stored latitude/longitude, so the position advances incrementally before
      // lastStateXY is updated.
      if (this.positionWgs != null) {
        double dx = state.get(0, 0) - this.lastStateXY[0];
        double dy = state.get(2, 0) - this.lastStateXY[1];
        PdrCoords.offsetToLatLng(dx, dy, this.positionWgs[0], this.positionWgs[1], this.scratchLatLng);
        estimate = new LatLngPoint(this.scratchLatLng[0], this.scratchLatLng[1]).toGcj();
        this.positionWgs[0] = this.scratchLatLng[0];
        this.positionWgs[1] = this.scratchLatLng[1];
        this.positionGcj[0] = estimate.getLatitude();
        this.positionGcj[1] = estimate.getLongitude();
        this.lastStateXY[0] = state.get(0, 0);
        this.lastStateXY[1] = state.get(2, 0);
      } else {
        double dx = state.get(0, 0) - this.lastStateXY[0];
        double dy = state.get(2, 0) - this.lastStateXY[1];
        PdrCoords.offsetToLatLng(dx, dy, this.positionGcj[0], this.positionGcj[1], this.scratchLatLng);
        estimate = new PointEstimateImpl(this.scratchLatLng[0], this.scratchLatLng[1]);
        this.positionGcj[0] = estimate.getLatitude();
        this.positionGcj[1] = estimate.getLongitude();
        this.lastStateXY[0] = state.get(0, 0);
        this.lastStateXY[1] = state.get(2, 0);
      }
      // Covariance indices 0 and 2 are position variances and 1 and 3 are velocity variances.
      // Variances 9 and 16 give a position std of 5.
      double positionStd = Math.sqrt(covariance.get(0, 0) + covariance.get(2, 2));
      this.estimatedAccuracy = positionStd;
      double velocityStd = Math.sqrt(covariance.get(1, 1) + covariance.get(3, 3));
      double latitude = this.positionGcj[0];
      double longitude = this.positionGcj[1];
      int coordType;
      if (this.positionWgs != null) {
        latitude = this.positionWgs[0];
        longitude = this.positionWgs[1];
        coordType = 0;
      } else {
        coordType = 1;
      }
      String floorId;
      if (this.estimator.isInitialized() && this.estimator.getFloorId() != null) {
        floorId = this.estimator.getFloorId();
      } else {
        floorId = null;
      }
      // Slots 2, 3 and 6 are fixed at 0, so only the computed entries can be NaN.
      double[] values = {latitude, longitude, 0.0D, 0.0D, positionStd, velocityStd, 0.0D, horizontalDelta, verticalDelta};
      boolean hasNaN = false;
      for (int index = 0; index < 9; index++) {
        if (Double.isNaN(values[index])) {
          hasNaN = true;
          break;
        }
      }
      PdrFix fix;
      NlpLocationData nlp;
      // On a NaN, the latest raw network fix is published instead of the estimate. With no network
      // fix stored, the zero check below runs.
      if (hasNaN && (nlp = this.lastNlp) != null) {
        Location location = nlp.getLocation();
        Location nlpLocation = (this.lastNlp != null) ? this.lastNlp.getLocation() : null;
        PdrData pdrData = this.lastPdrData;
        fix = buildFix(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), location.getSpeed(),
                location.getAccuracy(), location.getBearing(), 0.0F, 0.0F, newSource, coordType, this.motionMode, nlpLocation, null,
                new double[]{location.getLatitude(), location.getLongitude()}, floorId,
                (pdrData != null) ? pdrData.getSteps() : 0.0D, this.estimator.getDirection());
      } else {
        // An exact zero in latitude, longitude or either std also falls back to the network fix
        // when one exists. Otherwise the estimate is published and the method returns, the only
        // path that keeps the estimator initialized.
        double[] required = {latitude, longitude, positionStd, velocityStd};
        boolean hasZero = false;
        for (int index = 0; index < 4; index++) {
          if (required[index] == 0.0D) {
            hasZero = true;
            break;
          }
        }
        if (!hasZero || (nlp = this.lastNlp) == null) {
          Location nlpLocation = (this.lastNlp != null) ? this.lastNlp.getLocation() : null;
          PdrData pdrData = this.lastPdrData;
          publishFix(buildFix(latitude, longitude, 0.0D, (float) positionStd, 0.0F, (float) velocityStd, 0.0F, (float) horizontalDelta,
                  (float) verticalDelta, newSource, coordType, this.motionMode, nlpLocation, null,
                  new double[]{estimate.getLatitude(), estimate.getLongitude()}, floorId,
                  (pdrData != null) ? pdrData.getSteps() : 0.0D, this.estimator.getDirection()));
          return;
        }
        Location location = nlp.getLocation();
        Location nlpLocation = (this.lastNlp != null) ? this.lastNlp.getLocation() : null;
        PdrData pdrData = this.lastPdrData;
        fix = buildFix(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), location.getSpeed(),
                location.getAccuracy(), location.getBearing(), 0.0F, 0.0F, newSource, coordType, this.motionMode, nlpLocation, null,
                new double[]{location.getLatitude(), location.getLongitude()}, floorId,
                (pdrData != null) ? pdrData.getSteps() : 0.0D, this.estimator.getDirection());
      }
      publishFix(fix);
      // After a fallback publish, the estimator is reset and the network fix is dropped, so the
      // next initialization waits for a new network fix.
      this.estimator.reset();
      this.lastNlp = null;
    }
  }

  @Override
  public final void onStatus(int status) {
    // Only statuses 0 and 1 mark the data as ready; nothing here clears the flag again.
    if (status == 0 || status == 1) {
      this.dataReady = true;
      tryInit();
    }
  }

  @Override
  public final void onSensorData(PdrSample sample) {
    if (sample == null)
      return;
    if (!isRunning())
      return;
    if (sample instanceof PdrData)
      try {
        PdrData pdrData = (PdrData) sample;
        if (pdrData.isValid())
          onPdrData(pdrData);
        // Counted for every PDR sample, including those that failed isValid.
        PdrTelemetry.onPdrReceived();
      } catch (Exception exception) {
        PdrLog.error("PDR", "pdr data", exception);
      }
    if (sample instanceof NlpLocationData) {
      try {
        NlpLocationData nlpLocationData = (NlpLocationData) sample;
        Location location = nlpLocationData.getLocation();
        int coordType = nlpLocationData.getCoordType();
        String buildingId = location.getExtras().getString("buildid", null);
        String floor = location.getExtras().getString("floor", null);
        PdrLog.info("PDR", "nlp," + nlpLocationData
                .getLocation().getLatitude() + "," + nlpLocationData.getLocation().getLongitude() + "," + nlpLocationData.getLocation().getAccuracy() + "," + buildingId + "," + floor + "," + coordType);
        nlpLocationData.setIndoorInfo(floor, buildingId);
        // Building data is requested for every network fix, using whatever building id its extras
        // carry.
        requestBuildingData(buildingId);
        this.lastNlp = nlpLocationData;
        // Before initialization, a fix that cannot initialize the estimator is published directly,
        // with coordinate type 1.
        if (!this.estimator.isInitialized()) {
          if (!tryInit()) {
            double latitude = nlpLocationData.getLocation().getLatitude();
            double longitude = nlpLocationData.getLocation().getLongitude();
            double altitude = nlpLocationData.getLocation().getAltitude();
            float accuracy = nlpLocationData.getLocation().getAccuracy();
            float speed = nlpLocationData.getLocation().getSpeed();
            float speedAccuracy = nlpLocationData.getLocation().getAccuracy();
            float bearing = nlpLocationData.getLocation().getBearing();
            int mode = this.motionMode;
            Location nlpLocation = nlpLocationData.getLocation();
            double[] gcj = {nlpLocationData.getLocation().getLatitude(), nlpLocationData.getLocation().getLongitude()};
            String floorId = nlpLocationData.getLocation().getExtras().getString("floor", null);
            PdrData pdrData = this.lastPdrData;
            publishFix(buildFix(latitude, longitude, altitude, accuracy, speed, speedAccuracy, bearing, 0.0F, 0.0F, "nlp", 1, mode,
                    nlpLocation, null, gcj, floorId, (pdrData != null) ? pdrData.getSteps() : 0.0D, this.estimator.getDirection()));
          }
        } else {
          // After initialization, the fix is measured from the current position in the matching
          // frame and then shifted by lastStateXY. For example, an offset of (3, 4) with
          // lastStateXY (50, −20) becomes (53, −16) in estimator coordinates.
          Arrays.fill(this.nlpOffset, 0.0D);

          if (coordType == 0) {
            PdrCoords.latLngToOffset(location.getLatitude(),
                    location.getLongitude(), this.positionWgs[0], this.positionWgs[1],
                    this.nlpOffset);
          } else {
            PdrCoords.latLngToOffset(location.getLatitude(),
                    location.getLongitude(), this.positionGcj[0], this.positionGcj[1],
                    this.nlpOffset);
          }
          this.nlpOffset[0] = this.nlpOffset[0] + this.lastStateXY[0];
          this.nlpOffset[1] = this.nlpOffset[1] + this.lastStateXY[1];
          // An existing record is updated in place under the lock, where runFusion also reads it,
          // and only the copy reaches the estimator.
          if (this.locationRecord == null) {
            long time = System.currentTimeMillis();
            double offsetX = this.nlpOffset[0];
            double offsetY = this.nlpOffset[1];
            double accuracy = location.getAccuracy();
            double speed = location.getSpeed();
            double bearing = location.getBearing();
            boolean hasSpeed = location.hasSpeed();
            boolean hasBearing = location.hasBearing();
            boolean reliable = nlpLocationData.isReliable();
            this.locationRecord = new LocationRecord(time, offsetX, offsetY, buildingId, floor, accuracy, speed, bearing, hasSpeed, hasBearing, reliable);
          } else {
            long time = System.currentTimeMillis();
            double offsetX = this.nlpOffset[0];
            double offsetY = this.nlpOffset[1];
            double accuracy = location.getAccuracy();
            double speed = location.getSpeed();
            synchronized (this.lock) {
              this.locationRecord.update(time, offsetX, offsetY, buildingId, floor, accuracy, speed, location.getBearing(), 1.0D,
                      location.hasSpeed(), location.hasBearing(), false, nlpLocationData.isReliable());
            }
          }
        }
        // Averages 50/50 toward 10 when the fix reports exactly 10 m accuracy, and toward 25
        // otherwise. Starting from 25, one such fix gives 17.5.
        this.smoothedNlpAccuracy = this.smoothedNlpAccuracy * 0.5D + 0.5D * ((nlpLocationData.getLocation().getAccuracy() == 10.0F) ? 10 : 25);
        PdrTelemetry.onNlpReceived();
      } catch (Exception exception) {
        PdrLog.error("PDR", "nlp data", exception);
      }
    }
  }

  /**
   * reset runs first, then the handler and working arrays are allocated. The fusion loop itself
   * starts only when tryInit sends message 1201.
   */
  @Override
  protected final void onStart() {
    reset();
    this.handler = new FusionHandler(this.handlerThread.getLooper());
    this.pdrAccum = new double[13];
    this.pdrSnapshot = new double[13];
    this.nlpOffset = new double[2];
    this.scratchLatLng = new double[2];
    this.lastStateXY = new double[2];
  }

  /**
   * Pending messages are dropped, and 1202 is queued so the handler thread also clears anything
   * still queued before the reference is released.
   */
  @Override
  protected final void onStop() {
    reset();
    if (this.handler != null) {
      this.handler.removeCallbacksAndMessages(null);
      this.handler.sendEmptyMessage(1202);
      this.handler = null;
    }
  }

  public final boolean isReady() {
    return (this.estimator != null && this.estimator.isInitialized());
  }

  @Override
  protected final String getTag() {
    return "#GRIND#PdrFusionProvider";
  }

  /**
   * Runs the fusion loop on the handler thread's looper. Message 1201 reschedules itself 1000 ms
   * ahead before running a step, so a step that throws is logged and the loop continues. Message
   * 1202 clears the queue.
   */
  final class FusionHandler extends Handler {
    private PdrFusionProvider provider;

    FusionHandler(Looper looper) {
      super(looper);
      this.provider = PdrFusionProvider.this;
    }

    @Override
    public final void handleMessage(Message message) {
      int what = message.what;
      try {
        if (what != 1201) {
          if (what == 1202) {
            removeCallbacksAndMessages(null);
          }
          return;
        }
        removeMessages(1201);
        sendEmptyMessageDelayed(1201, 1000L);
        // Skips a step when the previous one ran under 750 ms ago. tryInit sets the time and sends
        // 1201 immediately, so the first pass skips and fusion starts about a second later.
        if (System.currentTimeMillis() - provider.lastFusionTime > 750L) {
          provider.runFusion();
          provider.lastFusionTime = System.currentTimeMillis();
        }
      } catch (Throwable throwable) {
        PdrLog.error("PDR", "fus kal", throwable);
      }
    }
  }
}
