package decoder;

import dsp.CorrelationDemodulator;
import dsp.FIRFilter;

/**
 * Binary FSK demodulator: correlates against mark and space tones and returns a signed,
 * log-compressed soft bit stream.
 */
public class BFSKDemodulator
{
  static final int FIR_FILTER_LENGTH = 128;
  int m_sampleRate;
  CorrelationDemodulator m_markDemodulator;
  CorrelationDemodulator m_spaceDemodulator;
  FIRFilter m_markFilter;
  FIRFilter m_spaceFilter;
  FIRFilter m_basebandFilter;
  FIRFilter m_bandpassFilter;
  double m_scale;

  public BFSKDemodulator(int samplerate, double f, double deviation)
  {
    m_sampleRate = samplerate;
    m_markDemodulator = new CorrelationDemodulator(m_sampleRate);
    m_spaceDemodulator = new CorrelationDemodulator(m_sampleRate);
    m_markFilter = new FIRFilter();
    m_spaceFilter = new FIRFilter();
    // Normalises frequencies to Nyquist. At 8000 Hz, the 100 Hz baseband cutoff becomes 100/4000 =
    // 0.025.
    m_scale = 1/(m_sampleRate/2.0);
    m_basebandFilter = new FIRFilter();
    m_basebandFilter.setFilter(FIR_FILTER_LENGTH, 0, m_scale*100);
    m_bandpassFilter = new FIRFilter();
    setFrequency(f, deviation);
  }

  /**
   * Mark sits deviation/2 above f and space below. f=1000, deviation=170 gives 1085 and 915 Hz.
   */
  public void setFrequency(double f, double deviation)
  {
    m_markDemodulator.setFrequency(f+deviation/2);
    m_spaceDemodulator.setFrequency(f-deviation/2);
    m_bandpassFilter.setFilter(FIR_FILTER_LENGTH, m_scale*(f-deviation/2), m_scale*(f+deviation/2));
  }

  public double[] demodulate(double []waveData, int length)
  {
    double markDemod[] = m_markDemodulator.demodulate(waveData, length);
    double spaceDemod[] = m_spaceDemodulator.demodulate(waveData, length);

    // subtract mark and space to get +ve and -ve result
    double[] result = new double[length];
    int n;
    for(n=0; n<length; n++)
    {
      // Positive values mean mark dominates, negative values mean space dominates.
      result[n] = markDemod[n] - spaceDemod[n];
    }
    result = m_basebandFilter.filter(result, length);

    // apply signed log compression
    for(n=0; n<length; n++)
    {
      // log(1+|x|) is never negative, so the sign is kept for every magnitude and a later
      // threshold at zero still separates mark from space. Exact zero maps to log(0.00001), about
      // -11.5.
      if(result[n] != 0)
      {
        if(result[n] > 0)
          result[n] = Math.log1p(result[n]);
        else
          result[n] =-Math.log1p(-result[n]);
      }
      else
      {
        result[n] = Math.log(0.00001);
      }
    }
    return result;
  }
}
