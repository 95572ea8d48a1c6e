/*
 * Tests a provider that combines pedestrian dead-reckoning samples (distance walked) with network
 * location fixes and publishes PdrFix results to a callback, collected here in a queue. Before
 * initialisation each network fix passes straight through as "nlp". Initialisation takes a walk
 * sample, status 1 and a network fix, after which fusion steps run on the provider's handler
 * thread whenever its looper clock is advanced. The source string of each fix tells pure walking
 * ("dr_from_fusion_nlp") from a step that also used a new network fix ("fusion_nlp").
 */
package sapp.pdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Bundle;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdrFusionProviderTest {

  private static final double LAT = 39.9;
  private static final double LNG = 116.4;
  /**
   * Converts a latitude change into metres: 5 m north is about 0.0000449 degrees.
   */
  private static final double METRES_PER_DEGREE = 111_320;
  private final LinkedBlockingQueue<PdrFix> fixes = new LinkedBlockingQueue<>();

  private PdrFusionProvider start() {
    PdrFusionProvider provider = new PdrFusionProvider(RuntimeEnvironment.getApplication());
    provider.start(fixes::add);
    return provider;
  }

  private static PdrData walked(double metres) {
    // The first argument is the distance divided by 0.7 and the third is the distance itself. The
    // timestamp is the current wall-clock time, and every other value is fixed.
    return new PdrData(metres / 0.7, 0, metres, 1, 0, 0, 0, System.currentTimeMillis(), 0, 0, 0, 1.5, 1);
  }

  /**
   * coordType 1 fixes are taken as GCJ and 0 as WGS, which is why the fusion test converts WGS
   * results before comparing them.
   */
  private static NlpLocationData nlp(double lat, float accuracy, int coordType) {
    Location location = new Location("network");
    location.setLatitude(lat);
    location.setLongitude(LNG);
    location.setAccuracy(accuracy);
    Bundle extras = new Bundle();
    extras.putString("buildid", "b1");
    extras.putString("floor", "F2");
    location.setExtras(extras);
    return new NlpLocationData(location, coordType, true);
  }

  private PdrFix next() throws InterruptedException {
    // Waits up to 2 s, and a missing fix fails the test.
    PdrFix fix = fixes.poll(2, TimeUnit.SECONDS);
    assertNotNull(fix);
    return fix;
  }

  /** Initialises the provider as the app does: a PDR sample, ready building data, an NLP fix. */
  private PdrFusionProvider initialised(int coordType) throws InterruptedException {
    PdrFusionProvider provider = start();
    provider.onSensorData(walked(0));
    provider.onStatus(1);
    provider.onSensorData(nlp(LAT, 10, coordType));
    assertTrue(provider.isReady());
    // The initialising fix is itself published as "nlp". It is consumed here so that later calls
    // to next see only step results.
    assertEquals("nlp", next().getSource());
    return provider;
  }

  /** One fusion step after the samples of the walk: 0.75 s of real time, then Robolectric's clock 1 s on. */
  private PdrFix step(PdrFusionProvider provider, double... walk) throws InterruptedException {
    // The walk samples created after this pause carry later timestamps than the earlier ones.
    Thread.sleep(800);
    for (double metres : walk)
      provider.onSensorData(walked(metres));
    // Advancing the handler thread's looper by 1 s runs the fusion work due in that time, which
    // publishes one fix.
    shadowOf(provider.handlerThread.getLooper()).idleFor(Duration.ofSeconds(1));
    return next();
  }

  @Test
  public void nlpFixPassesThroughBeforeInitialisation() throws Exception {
    PdrFusionProvider provider = start();
    provider.onSensorData(nlp(LAT, 20, 1));
    PdrFix fix = next();
    assertEquals("nlp", fix.getSource());
    assertEquals(1, fix.getCoordType());
    assertEquals(LAT, fix.getLatitude(), 0);
    assertEquals(LNG, fix.getLongitude(), 0);
    assertEquals(20, fix.getAccuracy(), 0);
    assertFalse(provider.isReady());
  }

  @Test
  public void fusesWalkAndNlpFixesInGcjAndWgs() throws Exception {
    // The same walk is run with a fresh provider for GCJ (1) and then WGS (0) input.
    for (int coordType : new int[]{1, 0}) {
      PdrFusionProvider provider = initialised(coordType);
      // Distances are cumulative. Samples of 2.5 then 5.0 m move the estimate 5 m due north, and
      // the longitude stays put.
      PdrFix walked = step(provider, 2.5, 5.0);
      assertEquals("dr_from_fusion_nlp", walked.getSource());
      assertEquals(coordType, walked.getCoordType());
      assertEquals(5.0, (walked.getLatitude() - LAT) * METRES_PER_DEGREE, 0.2);
      assertEquals(LNG, walked.getLongitude(), 1e-9);
      assertTrue(walked.getAccuracy() > 0);

      // A fix about 33 m further north pulls the fused position between the walked estimate and
      // that fix.
      provider.onSensorData(nlp(LAT + 0.0003, 10, coordType));
      PdrFix fused = step(provider, 5.0);
      assertEquals("fusion_nlp", fused.getSource());
      assertTrue(fused.getLatitude() > walked.getLatitude() && fused.getLatitude() < LAT + 0.0003);
      double[] gcj = {fused.getLatitude(), fused.getLongitude()};
      // For WGS input the expected GCJ extras are the converted fused position; for GCJ input they
      // are the position itself.
      if (coordType == 0)
        CoordConverter.wgsToGcj(gcj.clone(), gcj);
      assertArrayEquals(gcj, fused.getExtras().getDoubleArray("lat_lng_gcj"), 1e-9);
      provider.stop();
    }
  }

  @Test
  public void nanEstimatePublishesLastNlpAndInitialisesAgain() throws Exception {
    PdrFusionProvider provider = initialised(1);
    // A NaN accuracy makes the step publish the last network fix unchanged and drop the ready
    // state.
    provider.onSensorData(nlp(LAT + 0.0001, Float.NaN, 1));
    PdrFix fallback = step(provider, 1.0);
    assertEquals(LAT + 0.0001, fallback.getLatitude(), 0);
    assertEquals(LNG, fallback.getLongitude(), 0);
    assertFalse(provider.isReady());

    // The next valid fix initialises the provider again at once and is published as "nlp".
    provider.onSensorData(nlp(LAT + 0.0002, 10, 1));
    assertTrue(provider.isReady());
    PdrFix again = next();
    assertEquals("nlp", again.getSource());
    assertEquals(LAT + 0.0002, again.getLatitude(), 0);
    PdrFix walked = step(provider, 2.0);
    assertEquals("dr_from_fusion_nlp", walked.getSource());
    // The walk restarts from the new fix: the previous sample was 1.0 m, so 2.0 m moves it 1 m
    // north of LAT + 0.0002.
    assertEquals(1.0, (walked.getLatitude() - LAT - 0.0002) * METRES_PER_DEGREE, 0.2);
    provider.stop();
  }

  @Test
  public void stopEndsLoopAndIgnoresSamples() throws Exception {
    PdrFusionProvider provider = initialised(1);
    provider.stop();
    // stop ends the handler thread, and the join waits up to 2 s for it.
    provider.handlerThread.join(2000);
    assertFalse(provider.handlerThread.isAlive());
    // After stop, neither kind of sample produces a fix within 300 ms.
    provider.onSensorData(nlp(LAT, 10, 1));
    provider.onSensorData(walked(1.0));
    assertNull(fixes.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  public void coordinateRules() {
    double[] gcj = new double[2];
    CoordConverter.wgsToGcj(new double[]{31.1774276, 121.5272106}, gcj);
    // A point inside the converted region is shifted by a few hundred metres.
    assertArrayEquals(new double[]{31.17530398364597, 121.531541859215}, gcj, 1e-9);
    CoordConverter.wgsToGcj(new double[]{48.8566, 2.3522}, gcj);
    // A point outside that region comes back unchanged, exactly.
    assertArrayEquals(new double[]{48.8566, 2.3522}, gcj, 0);

    double[] offset = new double[2];
    double[] back = new double[2];
    // Converting to a metre offset from LAT/LNG and back returns the starting point to within 1e-9
    // degrees.
    PdrCoords.latLngToOffset(LAT + 0.0012, LNG - 0.0035, LAT, LNG, offset);
    PdrCoords.offsetToLatLng(offset[0], offset[1], LAT, LNG, back);
    assertArrayEquals(new double[]{LAT + 0.0012, LNG - 0.0035}, back, 1e-9);
  }
}
