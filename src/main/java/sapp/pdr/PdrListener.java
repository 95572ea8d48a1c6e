package sapp.pdr;

/** Receives the samples of the step detector and of network location. */
public interface PdrListener {
  /**
   * The sample is either PdrData or NlpLocationData; tell them apart with instanceof.
   */
  void onSensorData(PdrSample sample);
}
