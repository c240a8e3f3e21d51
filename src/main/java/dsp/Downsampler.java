package dsp;

/**
 *  This class is used to downsample an input signal by the specified factor.
 * 
 */
public class Downsampler {
    
    int m_factor;
    FIRFilter m_filter;
    
    /**
     *  Constructor
     * 
     *  @param factor The desired sub-sample factor
     */
    public Downsampler(int factor) {
        m_factor = factor;
        
        m_filter = new FIRFilter();
        m_filter.setFilter(32,0.0,1.0/factor);
    }
    
    /**
     *  This function is used to perform the downsampling. A minimum length of factor must
     *  be passed.
     * 
     *  @param data The source data
     *  @param length The length of the source data array
     *  @return The downsampled data, or null if less source data is passed in than
     *          specified by the factor.
     */
    public double[] resample(double []data,int length) {
        // Integer division drops the tail, e.g. length 10 with factor 4 gives 2 outputs from
        // indices 0 and 4. A factor of zero divides by zero here.
        int resample_length = length / m_factor;
        
        if(resample_length == 0)
            return null;

        double []result = new double[resample_length];

        // The whole block is filtered before every factor-th sample is picked.
        data = m_filter.filter(data,length);

        for(int n=0,i=0; n<resample_length; n++,i+=m_factor) {
            result[n] = data[i];
        }

        return result;
    }
    
    
}
