package dsp;

/**
 * Windowed-sinc FIR filter. Its history is kept across calls, so the blocks of one stream can be
 * filtered one after another.
 */
public class FIRFilter {

    double m_coefficients[];
    double m_history[];
    int m_pointer;

    /**
     * low and high are the band edges as fractions of Nyquist; a low of 0 gives a low-pass. The
     * gain is one in the middle of the pass band.
     */
    public void setFilter(int taps, double low, double high){
        double coefficients[] = new double[taps];
        double centre = Math.PI*(low + high)/2;
        double re = 0, im = 0;
        for(int n = 0; n < taps; n++){
            double m = n - (taps - 1)/2.0;
            // ideal band-pass as the difference of two low-passes, with a Hamming window
            double h = (m == 0) ? high - low
                                : (Math.sin(Math.PI*high*m) - Math.sin(Math.PI*low*m))/(Math.PI*m);
            h *= 0.54 - 0.46*Math.cos(2*Math.PI*n/(taps - 1));
            coefficients[n] = h;
            re += h*Math.cos(centre*n);
            im += h*Math.sin(centre*n);
        }
        double gain = Math.sqrt(re*re + im*im);
        for(int n = 0; n < taps; n++){
            coefficients[n] /= gain;
        }
        m_history = new double[taps];
        m_pointer = 0;
        m_coefficients = coefficients;
    }

    public double[] filter(double []data, int length){
        double result[] = new double[length];
        int taps = m_coefficients.length;

        for(int n = 0; n < length; n++){
            m_history[m_pointer] = data[n];
            double sum = 0;
            for(int k = 0; k < taps; k++){
                sum += m_coefficients[k]*m_history[(m_pointer - k + taps) % taps];
            }
            m_pointer = (m_pointer + 1) % taps;
            result[n] = sum;
        }
        return result;
    }
}
