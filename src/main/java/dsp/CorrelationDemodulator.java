/*
 * Measures signal energy at one frequency by multiplying each sample by the oscillator's complex
 * value, summing the real and imaginary products separately over the last 90 samples, and
 * outputting the squared magnitude of those sums. The oscillator and both moving sums keep their
 * state across demodulate calls.
 */
package dsp;

public class CorrelationDemodulator {

    double m_frequency;
    int m_sampleRate;
    Oscillator m_osc;
    BitConvolution m_Iconvolution;
    BitConvolution m_Qconvolution;

    public CorrelationDemodulator(int samplerate){
        m_sampleRate = samplerate;
        m_frequency = 0.0;

        m_osc = new Oscillator(m_sampleRate);
        m_Iconvolution = new BitConvolution(90); // moving sum over 90 samples
        m_Qconvolution = new BitConvolution(90); // moving sum over 90 samples
    }

    public void setFrequency(double f){
        m_frequency = f;
        m_osc.SetFrequency(m_frequency);
    }

    /**
     * Reads data[0..length-1], so length must not exceed data.length; result[n] corresponds to
     * sample n.
     */
    public double []demodulate(double []data, int length){
        double result[] = new double[length];

        for (int n = 0; n < length; n++){

            Complex localOsc = m_osc.GetValue();
            double I = localOsc.Re();
            double Q = localOsc.Im();

            
            I *= data[n];
            Q *= data[n];
            I = m_Iconvolution.Convolve(I);
            
            Q = m_Qconvolution.Convolve(Q);
            
            // Gives the squared magnitude, e.g. I=3 and Q=4 yield 25.
            I*=I;
            Q*=Q;
            result[n] = I + Q;
        }
        return result;
    }

}
