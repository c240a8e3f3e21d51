/*
 * Computes a moving sum of the most recent length inputs, kept in a circular buffer.
 */
package dsp;

public class BitConvolution {

    int m_length;
    int m_pointer;
    double m_data[];

    public BitConvolution(int length){
        m_length = length;
        m_data = new double[length];
        m_pointer = 0;
    }

    public double Convolve(double _value ) {
        m_data[m_pointer] = _value;

        m_pointer++;
        m_pointer %= m_length;

        double sum = 0;
        // The whole buffer is summed on each call; slots not yet written still hold zero.
        for(int n = 0; n < m_length; n++){
            sum += m_data[n];
        }

        return sum;
    }
}
