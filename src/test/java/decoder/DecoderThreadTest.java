package decoder;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.junit.Test;

/**
 * Decodes a NAVTEX FEC signal made here: 100 baud at 11025 Hz, mark 85 Hz above the centre and
 * space 85 Hz below, each character repeated five slots after its first copy, after PHASING slots
 * of phasing.
 */
public class DecoderThreadTest
{
  static final int SAMPLE_RATE = 11025;
  static final double CENTRE = 1085.0;
  static final String MESSAGE = "ZCZC OA12\rGALE WARNING 345 NW 8\rNNNN";
  static final int PHASING = 10;

  static Object field(String name) throws Exception
  {
    Field field = NAVTEXDecoder.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  /** The 7-bit codes of MESSAGE, with FIGS and LTRS where the table changes, between phasing. */
  static List<Integer> codes() throws Exception
  {
    String letters = new String((char[])field("CCIR_unshifted"));
    String figures = new String((char[])field("CCIR_shifted"));
    int beta = (char)field("BETA");
    List<Integer> codes = new ArrayList<Integer>();
    for (int n = 0; n < PHASING; n++)
      codes.add(beta);
    boolean shifted = false;
    for (char c : MESSAGE.toCharArray())
    {
      if ((shifted ? figures : letters).indexOf(c) < 0)
      {
        shifted = !shifted;
        codes.add((int)(char)field(shifted ? "FIGS" : "LTRS"));
      }
      codes.add((shifted ? figures : letters).indexOf(c));
    }
    for (int n = 0; n < PHASING; n++)
      codes.add(beta);
    return codes;
  }

  /**
   * Even slots carry each code first; odd slots repeat the code of five slots before, or carry
   * ALPHA while that was phasing. The repeats of the codes numbered in damaged have one bit flipped.
   */
  static double[] signal(double amplitude, double noise, int... damaged) throws Exception
  {
    List<Integer> codes = codes();
    int alpha = (char)field("ALPHA");
    List<Boolean> bits = new ArrayList<Boolean>();
    for (int slot = 0; slot < 2 * codes.size(); slot++)
    {
      int code = slot % 2 == 0 ? codes.get(slot / 2)
               : slot >= 2 * PHASING + 5 ? codes.get((slot - 5) / 2) : alpha;
      if (slot % 2 == 1 && Arrays.binarySearch(damaged, (slot - 5) / 2) >= 0)
        code ^= 1;
      for (int bit = 0; bit < 7; bit++)
        bits.add((code >> bit & 1) == 1);
    }
    double[] wave = new double[bits.size() * SAMPLE_RATE / NAVTEXDecoder.BIT_RATE];
    double phase = 0;
    Random random = new Random(0);
    for (int n = 0; n < wave.length; n++)
    {
      phase += 2 * Math.PI * (CENTRE + (bits.get(n * NAVTEXDecoder.BIT_RATE / SAMPLE_RATE) ? 85 : -85))
               / SAMPLE_RATE;
      wave[n] = amplitude * Math.sin(phase) + noise * random.nextGaussian();
    }
    return wave;
  }

  @Test
  public void decodesLettersFiguresAndCarriageReturnsLoudQuietNoisyOrDamaged() throws Exception
  {
    StringBuilder text = new StringBuilder();
    Semaphore decoded = new Semaphore(0);
    DecoderThread decoder = new DecoderThread(SAMPLE_RATE, CENTRE, 170.0,
                                              (data, length) -> decoded.release(), text::append);
    String expected = MESSAGE.replace("\r", "\r\n");
    // The noisy signal comes first, to a decoder not yet in phase. A damaged repeat loses its own
    // character and no other.
    Object[][] cases = { { signal(0.5, 0.5), expected }, { signal(0.5, 0), expected },
                         { signal(0.02, 0), expected },
                         { signal(0.5, 0, 12, 24, 30), "ZCC OA12\r\nGAE WARING 345 NW 8\r\nNNNN" } };
    for (Object[] c : cases)
    {
      text.setLength(0);
      double[] wave = (double[])c[0];
      // Handed over as RalleLixUI does, a block at a time while the thread waits.
      for (int start = 0; start + 2048 <= wave.length; start += 2048)
      {
        double[] block = new double[2048];
        System.arraycopy(wave, start, block, 0, 2048);
        while (decoder.getState() != Thread.State.WAITING)
          Thread.onSpinWait();
        decoder.waveReady(block, 2048);
        decoded.acquire();
      }
      assertEquals(c[1], text.toString());
    }
  }
}
