package dsp;

public class FFT {

    /**
     * Discrete Fourier transform by recursive radix-2 decimation in time. The length of x must be
     * a power of two.
     */
    public static Complex[] fft(Complex[] x){
        int n = x.length;
        if(n == 1)
            return new Complex[] { x[0] };

        Complex even[] = new Complex[n/2];
        Complex odd[] = new Complex[n/2];
        for(int k = 0; k < n/2; k++){
            even[k] = x[2*k];
            odd[k] = x[2*k+1];
        }
        even = fft(even);
        odd = fft(odd);

        Complex result[] = new Complex[n];
        for(int k = 0; k < n/2; k++){
            // twiddle factor e^(-2*pi*i*k/n) times the odd half
            double c = Math.cos(-2*Math.PI*k/n);
            double s = Math.sin(-2*Math.PI*k/n);
            double re = c*odd[k].Re() - s*odd[k].Im();
            double im = c*odd[k].Im() + s*odd[k].Re();
            result[k] = new Complex(even[k].Re() + re, even[k].Im() + im);
            result[k + n/2] = new Complex(even[k].Re() - re, even[k].Im() - im);
        }
        return result;
    }
}
