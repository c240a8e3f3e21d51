/*
 * Receives a spectrum of magnitudes scaled to 0..1 and its bin count.
 */
package decoder;

public interface SpectrumTarget
{
  public abstract void spectrumReady(double[] data, int length);
}
