/*
 * Captures 16-bit signed little-endian mono audio from a named or default mixer line on its own
 * thread. It converts each full block to doubles in -1..1, downsamples by the oversampling factor
 * and passes the block to one WaveTarget. StartAudio opens the line through getTargetDataLine,
 * stores the target and starts the thread, and run reads until m_bRecording is cleared. StopAudio
 * stops and closes the line, then waits for run to set the flag back. The line, rate, block size,
 * flag and target are static, so every instance shares them.
 */
package pridabex;

import dsp.Downsampler;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class AudioUtils
extends Thread
{
	/** WAVE_READY event
	*/
	public static final String				m_waveReadyEvent = "WAVE_READY";
	private static boolean DEBUG = false;
	public static TargetDataLine		m_targetDataLine;
	public static int                 m_iSampleRate;
	public static int                 m_iBlockSize;
	private static boolean						m_bRecording;
	private static WaveTarget         m_waveTarget;
	public static final Object        m_lock = new Object();
	private int                               OVERSAMPLE_RATE;
	Downsampler                               m_downsampler;
	private long                              m_time = 0;
  private long                              MAX_TIME;
  byte[] buffer;
  double[] outBuffer;

	public AudioUtils(int base_sample_rate, int oversampling)
	{
	  OVERSAMPLE_RATE = oversampling;
	  m_downsampler = new Downsampler(OVERSAMPLE_RATE);
	  // Capture runs at the oversampled rate. For example, base 8000 with oversampling 4 records
	  // at 32000 Hz.
	  m_iSampleRate = base_sample_rate * OVERSAMPLE_RATE;
		// A size in bytes, at two bytes per sample. 4096 bytes always leave 2048 samples at the
		// base rate after downsampling.
		m_iBlockSize = 4096 * OVERSAMPLE_RATE;
		m_bRecording = false;
		buffer = new byte[m_iBlockSize];
		outBuffer = new double[m_iBlockSize/2];
		// Block bytes divided by the sample rate, in ms. For example, 16384 bytes at 32000 Hz
		// gives 512 ms, while a block of 8192 samples lasts 256 ms.
		MAX_TIME = (long)(1000.0 * ((double)m_iBlockSize/m_iSampleRate));
	}


	public void run()
	{
		while(m_bRecording)
		{
		  // m_time is set when a read returns, so this measures how long the previous block took
		  // in the target. Past MAX_TIME, the target is sent null with length -1.
		  if(m_time != 0)
		  {
		    long thisTime = System.currentTimeMillis();
		    if(thisTime - m_time > MAX_TIME)
		    {
          m_waveTarget.waveReady(null, -1);
		    }
		  }
			int bytesRead = m_targetDataLine.read(buffer, 0, m_iBlockSize);
			m_time = System.currentTimeMillis();
			// A stopped or closed line makes read return a short count. That block is dropped and
			// the loop re-checks the flag.
			if(bytesRead == m_iBlockSize)
			{
			  double[] outBuffer = new double[m_iBlockSize/2];
				for (int n = 0; n < m_iBlockSize / 2; n++)
				{
					// The high byte is sign-extended and the low byte masked. For example, bytes
					// 0x34,0x12 give 0x1234 = 4660, which maps to about 0.142, and a high byte of
					// 0x80 with a low byte of 0 gives -1.0.
					short value = (short) buffer[n * 2 + 1]; // little-endian: high byte second
					value = (short) (value << 8);
					value |= buffer[n * 2] & 0xFF;
					outBuffer[n] = value / ((double) 0x8000);
				}
				if(OVERSAMPLE_RATE > 1)
				  outBuffer = m_downsampler.resample(outBuffer, m_iBlockSize/2);
				m_waveTarget.waveReady(outBuffer, m_iBlockSize/2/OVERSAMPLE_RATE);
			}
		}
		// Setting the flag back to true is the signal that StopAudio polls for to know the loop
		// has ended.
		m_bRecording = true;
	}

	public static void setDebug(boolean bDebug)
	{
		DEBUG = bDebug;
	}
	
	/**
	 * Writes the name into deviceName[0] and returns 1 when the index is below the mixer count.
	 * Otherwise it returns 0 and leaves the array unchanged.
	 */
	public static int getDeviceName(int deviceIndex, String []deviceName)
	{
		Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
		if (deviceIndex < aInfos.length)
		{
			deviceName[0] = aInfos[deviceIndex].getName();
			return 1;
		}
		return 0;
	}

  public boolean StartAudio(String deviceName, WaveTarget wavetarget)
	{
		if (m_bRecording)
			StopAudio();

		AudioFormat format = new AudioFormat(m_iSampleRate,  16, 1, true, false); // PCM Signed, little-endian
		// Stores the opened line in the static field. NOT_SPECIFIED lets the line choose its
		// buffer size.
		getTargetDataLine(deviceName, format, AudioSystem.NOT_SPECIFIED);

		if (m_targetDataLine == null || !m_targetDataLine.isOpen())
			return false;

		m_targetDataLine.start();
		m_waveTarget = wavetarget;
		m_bRecording = true;
		// Thread.start may be called only once per object, so each capture run needs a new
		// AudioUtils.
		start();

		return true;
	}

	// -------------------------------------------------------------------------
	// StopAudio() - Stops Audio
	// -------------------------------------------------------------------------

	public void StopAudio()
	{
		if (!m_bRecording)
		{
			return;
		}

		if (m_targetDataLine == null)
		{
			return;
		}

		m_targetDataLine.stop();
		m_targetDataLine.close();
		m_bRecording = false;
		
		// Wait for thread to finish
		try
		{
			// Sleeps in one-second steps until run sets the flag back at its end. An interrupt
			// ends the wait early.
			while (!m_bRecording)
				Thread.sleep(1000);
		}
		catch (InterruptedException exp)
		{
		}

	}


  public static TargetDataLine getTargetDataLine(String strMixerName, AudioFormat audioFormat, int nBufferSize)
  {
	// Cleared first, so that a mixer that is not found or a failed getLine leaves null both
	// returned and stored.
	m_targetDataLine = null;

	// If no mixer name is given, the line is created via AudioSystem.getLine().

	/* Information for the requested data line */
	DataLine.Info	dataLineInfo = new DataLine.Info(TargetDataLine.class, audioFormat, nBufferSize);

	try
	{
	  /* An interface for a mixer on the system */
	  Mixer mixer;
	  if (strMixerName != null)
	  {
	    Mixer.Info mixerInfo = getMixerInfo(strMixerName);
	    if(mixerInfo == null)
	    {
	      out("AudioUtils.getTargetDataLine(): mixer not found: " + strMixerName);
	      return null;
	    }
	    mixer = AudioSystem.getMixer(mixerInfo);
	    m_targetDataLine = (TargetDataLine) mixer.getLine(dataLineInfo);
	  }
	  else
	  {
	    if (DEBUG)out("AudioUtils.getTargetDataLine(): using default mixer");
	    m_targetDataLine = (TargetDataLine) AudioSystem.getLine(dataLineInfo);
	  }
	  if (DEBUG)out("AudioUtils.getTargetDataLine(): opening line...");
	  // If open throws, m_targetDataLine stays set but not open, which is why StartAudio checks
	  // isOpen.
	  m_targetDataLine.open(audioFormat, nBufferSize);
	  if (DEBUG)out("AudioUtils.getTargetDataLine(): opened line");

	}

	catch (LineUnavailableException e)
	{
	  if (DEBUG)e.printStackTrace();
	}

	catch (Exception e)
	{
	  if (DEBUG)e.printStackTrace();
	}

	if (DEBUG)out("AudioUtils.getTargetDataLine(): returning line: " + m_targetDataLine);
	return m_targetDataLine;
  }



  public static boolean isPcm(AudioFormat.Encoding encoding)
  {
	return encoding.equals(AudioFormat.Encoding.PCM_SIGNED) || encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED);
  }


  /**
   * The body is empty, so these messages print nothing even when DEBUG is set. Only the stack
   * traces produce output.
   */
  private static void out(String strMessage){}

  /**
   * Returns the first mixer whose name matches exactly, case included, or null if none does.
   */
  public static Mixer.Info getMixerInfo(String strMixerName)
  {
	Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
	for (int i = 0; i < aInfos.length; i++)
	{
	  if (aInfos[i].getName().equals(strMixerName))
	  {
		return aInfos[i];
	  }
	}
	return null;
  }
  

}
