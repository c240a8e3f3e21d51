/*
 * Receives blocks of demodulated samples together with how many are valid.
 */
package decoder;

public interface DataTarget
{
    public abstract void dataReady(double[] dataData, int length);
}
