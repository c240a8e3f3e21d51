package dsp;

/**
 * Complex local oscillator. Its phase runs on across calls and across a change of frequency.
 */
public class Oscillator {

    int m_sampleRate;
    double m_phase;
    double m_phaseStep;

    public Oscillator(int samplerate){
        m_sampleRate = samplerate;
        m_phase = 0.0;
        m_phaseStep = 0.0;
    }

    public void SetFrequency(double f){
        m_phaseStep = 2*Math.PI*f/m_sampleRate;
    }

    /**
     * Returns (cos, sin) of the current phase, then advances it by one sample.
     */
    public Complex GetValue(){
        Complex value = new Complex(Math.cos(m_phase), Math.sin(m_phase));
        m_phase += m_phaseStep;
        m_phase %= 2*Math.PI;
        return value;
    }
}
