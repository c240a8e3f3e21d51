package pridabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Captures from the device that src/test/resources/asound.conf sets up: ALSA's file plugin
 * reading target/capture.raw, a slow sine of 16-bit little-endian samples.
 */
public class AudioUtilsTest
{
  static final int SAMPLES = 20 * 8192;

  static double sample(int n)
  {
    return (short)(30000 * Math.sin(2 * Math.PI * n / 1000.0)) / 32768.0;
  }

  @BeforeClass
  public static void writeCaptureFile() throws Exception
  {
    ByteBuffer raw = ByteBuffer.allocate(2 * SAMPLES).order(ByteOrder.LITTLE_ENDIAN);
    for (int n = 0; n < SAMPLES; n++)
      raw.putShort((short)Math.round(sample(n) * 32768));
    Files.write(Paths.get("target/capture.raw"), raw.array());
  }

  /** The first block captured from the menu's first device, as RalleLixUI starts it. */
  static double[] capture(int oversampling) throws Exception
  {
    String[] names = new String[1];
    assertEquals(1, AudioUtils.getDeviceName(0, names));
    BlockingQueue<double[]> blocks = new ArrayBlockingQueue<double[]>(1000);
    AudioUtils audio = new AudioUtils(11025, oversampling);
    assertTrue(audio.StartAudio(names[0], (data, length) -> {
      assertEquals(2048, length);
      blocks.offer(data);
    }));
    double[] block = blocks.poll(10, TimeUnit.SECONDS);
    audio.StopAudio();
    return block;
  }

  @Test
  public void deliversBlocksAtTheBaseRate() throws Exception
  {
    double[] block = capture(1);
    for (int n = 0; n < 2048; n++)
      assertEquals(sample(n), block[n], 0);

    // Four times the rate, filtered and decimated back to 11025 Hz; the filter delays by ~4 samples.
    block = capture(4);
    assertEquals(2048, block.length);
    for (int n = 10; n < 2048; n++)
      assertEquals(sample(4 * n - 16), block[n], 0.02);
  }

  @Test
  public void missingDeviceDoesNotStart()
  {
    assertFalse(new AudioUtils(11025, 1).StartAudio("no such device", (data, length) -> { }));
  }
}
