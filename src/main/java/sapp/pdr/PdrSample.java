package sapp.pdr;

/** A sample fed to a PDR provider: {@link PdrData} or {@link NlpLocationData}. */
public abstract class PdrSample {
}
