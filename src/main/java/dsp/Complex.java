/*
 * Holds a real and an imaginary part, set by the constructor and read through Re and Im.
 */
package dsp;

/**
 * An immutable complex number.
 */
public class Complex {

    double m_re;
    double m_im;

    public Complex(double re, double im){
        m_re = re;
        m_im = im;
    }

    public double Re(){
        return m_re;
    }

    public double Im(){
        return m_im;
    }
}
