/*
 * Two thread-safe running counters, each bumped once per received sample. The fields are
 * package-private, so other sapp.pdr classes can read them.
 */
package sapp.pdr;

import java.util.concurrent.atomic.AtomicLong;

/** Counts the samples the providers receive. */
public final class PdrTelemetry {

  static final AtomicLong pdrReceived = new AtomicLong();
  static final AtomicLong nlpReceived = new AtomicLong();

  public static void onPdrReceived() {
    pdrReceived.incrementAndGet();
  }

  public static void onNlpReceived() {
    nlpReceived.incrementAndGet();
  }
}
