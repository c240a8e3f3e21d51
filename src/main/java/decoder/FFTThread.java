/*
 * Turns each delivered audio block into a log-magnitude spectrum scaled to 0..1, on a thread that
 * the caller must start, since the constructor does not. waveReady stores the block under the
 * shared lock and notifies. run wakes, takes the FFT of the block as real input, keeps the first
 * half of the bins, normalizes them and hands them to the spectrum target.
 */
package decoder;

import pridabex.WaveTarget;

import dsp.Complex;
import dsp.FFT;

public class FFTThread
  extends Thread
implements WaveTarget
{
  double[] m_waveData;
  double[] m_spectrum;
  int m_dataLength;
  boolean m_isReady;
  double m_cursorFrequency;
  double m_deviation;
  int m_sampleRate;
  SpectrumTarget m_spectrumTarget;
  /**
   * Static, so all instances share one monitor. run keeps it while computing, so a new block waits
   * until run calls wait again.
   */
  public static final Object m_lock = new Object();
  boolean done = false;

  public FFTThread(SpectrumTarget st)
  {
    m_waveData = null;
    m_isReady = true;
    m_spectrumTarget = st;
  }

  public synchronized void run()
  {
    while (!done)
    {
      synchronized (m_lock)
      {
        try
        {
          m_lock.wait();
          Complex x[] = new Complex[m_dataLength];
          int n;
          for (n = 0; n < m_dataLength; n++)
          {
            x[n] = new Complex(m_waveData[n], 0);
          }
          Complex X[] = FFT.fft(x);
          // For real input the upper half of the FFT mirrors the lower half, so only length/2 bins
          // are kept.
          m_spectrum = new double[m_dataLength / 2];
          double max = Double.NEGATIVE_INFINITY;
          double min = Double.POSITIVE_INFINITY;
          for (n = 0; n < m_dataLength / 2; n++)
          {
            // Log10 of the bin magnitude. A bin of exactly zero gives negative infinity.
            m_spectrum[n] = Math.log10(Math.sqrt(X[n].Re() * X[n].Re() +
                                                 X[n].Im() * X[n].Im()));
            if (n > 1 && m_spectrum[n] > max)
              max = m_spectrum[n];
            if (n > 1 && m_spectrum[n] < min)
              min = m_spectrum[n];
          }
          // Bins 0 and 1 hold DC and near-DC energy, so they are left out of max and min and copied
          // from bins 2 and 3 to keep them from dominating the scale. This needs at least 8 input
          // samples.
          m_spectrum[0] = m_spectrum[2];
          m_spectrum[1] = m_spectrum[3];
          // max becomes the range of bins 2 and up. With a minimum of -1 and a maximum of 3 the
          // range is 4, so a bin at 1 maps to (1+1)/4 = 0.5.
          max -= min;
          for (n = 0; n < m_dataLength / 2; n++)
          {
            m_spectrum[n] -= min;
            m_spectrum[n] /= max;
          }
          m_spectrumTarget.spectrumReady(m_spectrum, m_dataLength / 2);
          m_isReady = true;
        }
        catch (InterruptedException e)
        {
        }
      }
    }
  }

  public void waveReady(double[] data, int length)
  {
    synchronized (m_lock)
    {
      m_isReady = false;
      m_waveData = data;
      m_dataLength = length;
      m_lock.notify();
    }
  }
}
