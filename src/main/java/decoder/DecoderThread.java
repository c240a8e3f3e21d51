/*
 * Runs demodulation and NAVTEX decoding on its own thread, which starts as soon as the constructor
 * has set the fields. waveReady stores the latest block under the shared lock and notifies. run
 * wakes, demodulates with the BFSK demodulator, and decodes the result. It then passes any
 * non-empty text to the text target and the demodulated samples to the data target.
 */
package decoder;

import pridabex.WaveTarget;

public class DecoderThread
extends Thread
implements WaveTarget
{
  BFSKDemodulator demodulator;
  DataTarget m_dataTarget;
  TextTarget m_textTarget;
  NAVTEXDecoder decoder;
  boolean m_bDecoding;
  double []m_waveData = null;
  int m_iLength = 0;
  /**
   * Static, so every instance shares this monitor. run holds it for the whole of its processing,
   * so waveReady cannot replace a block until run waits again.
   */
  public static final Object m_lock = new Object();

  public DecoderThread(int samplerate, double f, double deviation, DataTarget dt, TextTarget tt)
  {
    m_bDecoding = false;
    demodulator = new BFSKDemodulator(samplerate, f, deviation);
    decoder = new NAVTEXDecoder(samplerate);
    m_dataTarget = dt;
    m_textTarget = tt;
    start();
  }

  public void setFrequency(double f, double deviation)
  {
    demodulator.setFrequency(f, deviation);
  }

  public void run()
  {
    while(true)
    {
      synchronized (m_lock)
      {
        try
        {
          // wait releases m_lock so waveReady can store a block and notify. run then resumes
          // holding the lock again and reads m_waveData and m_iLength.
          m_lock.wait();
          double demodulatedData[] = demodulator.demodulate(m_waveData, m_iLength);
          String decodedString = decoder.decode(demodulatedData, m_iLength);
          if(decodedString.length()>0)
            m_textTarget.textReady(decodedString);
          m_dataTarget.dataReady(demodulatedData, m_iLength);
          m_bDecoding = false;
        }
        catch (InterruptedException exp)
        {
        }
      }
    }
  }

  public void waveReady(double[] data, int length)
  {
    synchronized (m_lock)
    {
      m_bDecoding = true;
      m_waveData = data;
      m_iLength = length;
      m_lock.notify();
    }
  }
}
