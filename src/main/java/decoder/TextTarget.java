/*
 * Receives decoded text. DecoderThread calls it only with non-empty strings.
 */
package decoder;

public interface TextTarget
{
  public abstract void textReady(String text);
}
