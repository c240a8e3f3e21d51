/*
 * Checks that SpectrumView turns a pure tone into a spectrum whose largest value sits at the
 * tone's bin. The anonymous subclass keeps the normal handling and then puts each spectrum on a
 * one-slot queue, so the test thread can wait for a result made on the view's spectrum thread.
 */
package rallelix;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SpectrumViewTest
{
  @Test
  public void toneGivesItsOwnPeakBin() throws Exception
  {
    BlockingQueue<double[]> spectra = new ArrayBlockingQueue<double[]>(1);
    SpectrumView view = new SpectrumView() {
      public void spectrumReady(double[] data, int length) {
        super.spectrumReady(data, length);
        spectra.offer(data);
      }
    };
    // Bin 201 of 2048 samples at 11025 Hz is about 1082 Hz.
    double[] tone = new double[2048];
    for (int n = 0; n < 2048; n++)
      tone[n] = 0.5 * Math.sin(2 * Math.PI * 201 * n / 2048);
    // The block is handed over only once the spectrum thread is waiting for one.
    while (view.m_spectrumThread.getState() != Thread.State.WAITING)
      Thread.onSpinWait();
    view.waveReady(tone, 2048);

    double[] spectrum = spectra.poll(10, TimeUnit.SECONDS);
    int peak = 0;
    for (int n = 0; n < spectrum.length; n++)
      if (spectrum[n] > spectrum[peak])
        peak = n;
    // A 2048-sample block gives 1024 bins, and a whole number of cycles keeps the peak at exactly
    // bin 201.
    assertEquals(1024, spectrum.length);
    assertEquals(201, peak);
    assertEquals(1.0, spectrum[peak], 1e-9);
  }
}
