/*
 * Receives audio blocks and their sample count. AudioUtils also sends null with length -1.
 */
package pridabex;

public interface WaveTarget
{
    public abstract void waveReady(double[] waveData, int length);
}
