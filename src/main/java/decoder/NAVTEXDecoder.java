/*
 * Recovers characters from a demodulated baseband stream. decode smooths each sample with a bit
 * convolution, slices it at zero, keeps a bit clock in step with the transitions and samples one
 * bit at the middle of each bit period. GotBit shifts the bits into a 42-bit window read as six
 * 7-bit symbols, finds the character framing when the newest and oldest symbols match, and every 7
 * bits passes a symbol to GotChar. GotChar decodes only every second symbol boundary, tracks the
 * letters/figures shift and maps codes through the two tables. Invalid pairs are counted, and
 * repeated ones shift the framing by one bit.
 */
package decoder;

import dsp.BitConvolution;

public class NAVTEXDecoder
{
  /**
   * Shift and phasing codes that are compared with group[0]. Each has a '%' table entry, so it
   * counts as valid but prints nothing.
   */
  private static final char FIGS = 0x36;
  private static final char LTRS = 0x5A;
  private static final char ALPHA = 0x0F;
  private static final char BETA = 0x33;
  /**
   * Indexed by a 7-bit code, 128 entries. '*' marks codes that are not characters and '%' marks
   * codes that print nothing. The shifted table is used after FIGS.
   */
  private static final char[] CCIR_unshifted =
  {
      '*', '*', '*', '*', '*', '*', '*', '*', '*', '*',
      '*', '*', '*', '*', '*', '%', '*', '*', '*', '*',
      '*', '*', '*', 'J', '*', '*', '*', 'F', '*', 'C',
      'K', '*', '*', '*', '*', '*', '*', '*', '*', 'W',
      '*', '*', '*', 'Y', '*', 'P', 'Q', '*', '*', '*',
      '*', '%', '*', 'G', '%', '*', '*', 'M', 'X', '*',
      'V', '*', '*', '*', '*', '*', '*', '*', '*', '*',
      '*', 'A', '*', '*', '*', 'S', '*', 'I', 'U', '*',
      '*', '*', '*', 'D', '*', 'R', 'E', '*', '*', 'N',
      '%', '*', ' ', '*', '*', '*', '*', '*', '*', 'Z',
      '*', 'L', '%', '*', '*', 'H', ' ', '*', '%', '*',
      '*', '*', '*', 'O', 'B', '*', 'T', '*', '*', '*',
      '\r', '*', '*', '*', '*', '*', '*', '*'
  };
  private static final char[] CCIR_shifted =
  {
      '*', '*', '*', '*', '*', '*', '*', '*', '*', '*',
      '*', '*', '*', '*', '*', '%', '*', '*', '*', '*',
      '*', '*', '*', '\\', '*', '*', '*', '!', '*', ':',
      '(', '*', '*', '*', '*', '*', '*', '*', '*', '2',
      '*', '*', '*', '6', '*', '0', '1', '*', '*', '*',
      '*', '%', '*', '&', '%', '*', '*', '.', '/', '*',
      '=', '*', '*', '*', '*', '*', '*', '*', '*', '*',
      '*', '-', '*', '*', '*', '\'', '*', '8', '7', '*',
      '*', '*', '*', '$', '*', '4', '3', '*', '*', ',',
      '%', '*', ' ', '*', '*', '*', '*', '*', '*', '+',
      '*', ')', '%', '*', '*', '#', ' ', '*', '%', '*',
      '*', '*', '*', '9', '?', '*', '5', '*', '*', '*',
      '\r', '*', '*', '*', '*', '*', '*', '*'
  };
  int m_sampleRate;
  int m_bitLength;
  boolean m_lastBit;
  int m_bitcount;
  int m_period;
  long m_oldGroup;
  long m_group;
  long m_shiftreg;
  boolean m_inPhase;
  int m_currentBit;
  boolean m_bGotPair;
  boolean m_bLTRS;
  int m_error_count;
  int m_errors;
  int m_chars;
  char group[];
  public static final int BIT_RATE = 100;
  BitConvolution m_bitConvolution;

  public NAVTEXDecoder(int sampleRate)
  {
    m_sampleRate = sampleRate;
    // Samples per bit, truncated by integer division. For example, 8000 Hz gives 80.
    m_bitLength = m_sampleRate/BIT_RATE;
    m_bitConvolution = new BitConvolution(BIT_RATE);
    m_lastBit = false;
    m_bitcount = 0;
    m_period = m_bitLength;
    m_inPhase = false;
    m_bGotPair =false;
    m_bLTRS = true;
    group = new char[6];
  }
  
  public String decode(double []data, int length)
  {
    String result = "";
    for(int n=0; n<length; n++)
    {
      double convolutionOutput = m_bitConvolution.Convolve(data[n]);
      // Positive output is a 1, which is the mark side, since BFSKDemodulator subtracts space from
      // mark.
      boolean new_bit = (convolutionOutput > 0.0);
      if(m_lastBit != new_bit)
      {
        m_lastBit = new_bit;
        // bit transition, see how far out we are
        int clockError = m_bitcount % m_period;
        // Turns the position within the period into a signed error. With m_period 80, a transition
        // at count 10 gives -10 and one at count 70 gives +10.
        if(clockError < m_period/2)
          clockError = -clockError;
        else
          clockError = m_period - clockError;
        // correct the clock by a fifth of the error
        int clockAdjust = clockError/5;
        // Errors smaller than 5 samples truncate to 0 and snap the count to 0, which aligns the
        // bit edge exactly. Larger errors move the clock by a fifth, so -10 gives -2.
        if(clockAdjust == 0)
          m_bitcount = 0;
        else
          m_bitcount += clockAdjust;
      }

      // Samples each bit once, at mid-period. With m_period 80 this happens at counts 40, 120 and
      // so on.
      if (m_bitcount % m_period == m_period/2)
      {
        result += GotBit(m_lastBit);
      }
      m_bitcount++;
    }
    return result;
  }
  
  protected String GotBit(boolean bit)
  {
    String decodedString = "";
    // The bit about to leave the low end of m_group enters m_oldGroup at bit 41.
    m_oldGroup >>= 1;
    if ((m_group & 1L) == 1L)
      m_oldGroup |= 0x20000000000L;
    else
      m_oldGroup |= 0L;
    // Each new bit enters at bit 41 and the older bits move down. group[0] (bits 35-41) therefore
    // holds the newest 7 bits, and group[5] (bits 0-6) the symbol from 35 bits earlier.
    m_group >>= 1;
    if (bit)
      m_group |= 0x20000000000L;
    else
      m_group |= 0L;
    m_shiftreg <<= 1;
    m_shiftreg |= bit?1:0;
    group[5] = (char)(m_group & 0x7f);
    group[4] = (char)(m_group >> 7 & 0x7f);
    group[3] = (char)(m_group >> 14 & 0x7f);
    group[2] = (char)(m_group >> 21 & 0x7f);
    group[1] = (char)(m_group >> 28 & 0x7f);
    group[0] = (char)(m_group >> 35 & 0x7f);
    boolean validChar = false;
    // Requires the newest symbol to equal the one 35 bits older, and that code to be a character
    // in the tables.
    if(group[0] == group[5] && IsValidChar(group[0])
    && IsValidChar(group[5]) && CCIR2ASCII(group[0]) != -1)
      validChar = true;
    // A valid matching pair while out of phase sets character framing. Framing counts 7 bits from
    // here, and this pair, a repeat, is decoded at once so that the pair toggle then picks each
    // later repeat.
    if (!m_inPhase && validChar)
    {
      m_currentBit = 0;
      m_inPhase = true;
      m_bGotPair = false;
      m_bLTRS = true;
      decodedString += GotChar(BETA);
    }
    else
    {
      // Counts bits within the 7-bit framing. A symbol is handed on only when the count wraps to
      // 0.
      m_currentBit++;
      m_currentBit %= 7;
      if (m_currentBit == 0)
      {
        String s = GotChar(group[0]);
        decodedString += s;
        if(s.length()> 0)
        {
          if(s.charAt(0) == '*')
          {
            m_error_count++;
            // One invalid pair is tolerated. A second one before the next valid pair drops pairing
            // so the toggle realigns.
            if(m_error_count>1)
            {
              // fall out of phase
              m_currentBit = 6;
              m_bGotPair = false;
              m_bLTRS = true;
            }
            m_errors++;
            // discard
            return("");
          }
        }
        // Only a valid pair found at a symbol boundary clears the run of errors.
        if (validChar)
          m_error_count = 0;
      }
    }
    return decodedString;
  }

  protected char CCIR2ASCII(char ccir)
  {
    // Masking keeps the index within the 128-entry tables.
    ccir &= 0x7F;
    if (m_bLTRS)
    {
      return CCIR_unshifted[ccir];
    }
    else
    {
      return CCIR_shifted[ccir];
    }
  }

  protected String GotChar(char ch)
  {
    // Toggles on every call, so only every second symbol boundary (14 bits apart) is decoded, and
    // the others return empty.
    m_bGotPair = !m_bGotPair;
    if (m_bGotPair)
    {
      if (group[0] == group[5] && IsValidChar(group[0]) && IsValidChar(group[5]))
      {
        char decoded = CCIR2ASCII(group[0]);
        if (decoded != -1)
        {
          // The shift state changes only after this code has been looked up, so it applies from
          // the next character on.
          if (group[0] == FIGS)
          {
            m_bLTRS = false;
          }
          if (group[0] == LTRS)
          {
            m_bLTRS = true;
          }
          if (decoded != '%')
          {
            String str = String.format("%c", decoded);
            if (decoded == '\r'){ // follow carriage return with a line feed
              str = str+'\n';
            }
            return str;
          }
        }
        return "";
      }
      // if second symbol isn't valid character then we may be out of phase
      // if we keep getting invalid characters then get back into phase
      if (group[0] == ALPHA || group[0] == BETA)
      {
        return "";
      }
      return "*";
    }
    return("");
  }

  protected boolean IsValidChar(char ch)
  {
    // Validity comes from the unshifted table, whatever the shift state.
    if (CCIR_unshifted[ch] != '*')
    {
      return true;
    }
    return false;
  }
}
