/*
 * Swing component that draws an audio magnitude spectrum with a tuning cursor. Audio reaches
 * waveReady and is handed to a low-priority FFTThread only when that thread is waiting, so buffers
 * that arrive while it is busy are skipped. The thread delivers results to spectrumReady, which
 * stores them and triggers a repaint. Mouse points map linearly onto 0 to half the sample rate,
 * and this mapping sets the cursor frequency that the owner reads through getFrequency.
 */
package rallelix;

import pridabex.WaveTarget;

import decoder.FFTThread;
import decoder.SpectrumTarget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.JComponent;

public class SpectrumView extends JComponent implements WaveTarget, SpectrumTarget
{
    protected DecimalFormat tflz,tf;
    double[] m_spectrum;
    int m_dataLength;

    /**
     * Centre of the shift band drawn on the spectrum. The yellow lines sit at plus and minus half
     * of m_deviation from it.
     */
    double m_cursorFrequency;
    double m_deviation;

    /**
     * The component's width spans 0 Hz to half of this rate.
     */
    int m_sampleRate;

    protected boolean done=false;
    FFTThread m_spectrumThread;
    
    public SpectrumView() {
        m_spectrum=null;
        m_deviation=170;
        m_cursorFrequency=1000;
        m_sampleRate=11025;
        
        // Start the FFT thread
	    m_spectrumThread=new FFTThread(this);
		// The FFT thread starts here with this view as its result target, so spectrum data can
		// arrive before the view is shown.
		m_spectrumThread.setPriority(Thread.MIN_PRIORITY);
		m_spectrumThread.start();
    }

    public void setSampleRate(int rate) {
        m_sampleRate=rate;
        repaint();
    }
    
    public double getFrequency() {
        return m_cursorFrequency;
    }
    
    public void setFrequency(double f) {
        m_cursorFrequency=f;
        repaint();
    }
    
    public void stop() {
        done=true;
    }
    
    public void waveReady(double[] data, int length) {
        // If the FFT thread is waiting, give it some data
        if(m_spectrumThread.getState()==Thread.State.WAITING)
            m_spectrumThread.waveReady(data, length);
    }
    
    public void spectrumReady(double[] data, int length) {
        m_spectrum=data;
        m_dataLength=length;
        this.repaint();
    }
    
    public void onMouseClick(MouseEvent evt) {
        Point point=evt.getPoint();
        setFrequencyFromPoint(point);
        this.repaint();
    }

    private void setFrequencyFromPoint(Point p) {
        double f=screenToFrequency(p.x);
        // A point is accepted only if the whole shift band stays inside the display. With 11025 Hz
        // and a 170 Hz deviation, the limit uses the integer half 5512, so f must lie between 85
        // and 5427 Hz.
        if(f>m_deviation/2 && f<m_sampleRate/2-m_deviation/2)
            m_cursorFrequency=f;
    }

    protected double screenToFrequency(int x) {
    	double f;
    	Dimension size=getSize();
    	
    	// The integer division truncates before scaling. At 11025 Hz and a width of 400, each
    	// pixel is 5512/400 = 13.78 Hz, so x = 100 gives about 1378 Hz.
    	f=(double)(m_sampleRate/2)/size.width;
    	f*=x;
    	
    	return f;
    }
    
    protected int frequencyToScreen(double f) {
    	double x;
    	Dimension size=getSize();

        // This is the inverse of screenToFrequency, truncated to a whole pixel. At the same scale,
        // 1085 Hz lands on pixel 78.
        x=(double)size.width/(m_sampleRate/2);
    	x*=f;
    	
    	return (int)x;
    }

    protected void drawCursor(Graphics g) {
    	Dimension size=getSize();
        // Draw the cursor
        g.setColor(Color.white);

        String s=String.format("%dHz", (int)m_cursorFrequency);
        FontMetrics fm=getFontMetrics(getFont());

        int x=frequencyToScreen(m_cursorFrequency);
        // Centres the Hz label under the cursor on the bottom edge. The red and yellow lines stop
        // one font ascent above the bottom so they clear the label.
        x-=fm.stringWidth(s)/2;
        g.drawString(s, x, size.height-1);

        // Draw the cursor line
        g.setColor(Color.red);
        x=frequencyToScreen(m_cursorFrequency);
        g.drawLine(x, 1, x, size.height-fm.getAscent());

        // Draw the deviation lines
        g.setColor(Color.yellow);
        x=frequencyToScreen(m_cursorFrequency-m_deviation/2);
        g.drawLine(x,
                   size.height/3,
                   x,
                   size.height-fm.getAscent());
        x=frequencyToScreen(m_cursorFrequency+m_deviation/2);
        g.drawLine(x,
                   size.height/3,
                   x,
                   size.height-fm.getAscent());
    }
    
  public void paint(Graphics g)
  {
	double scale;
	Dimension size=getSize();

    g.setColor(Color.black);
    g.fillRect(0,0,size.width, size.height);

    g.setColor(Color.cyan);
    // Until the first spectrum arrives, only a baseline and the cursor are drawn.
    if(m_spectrum==null) {
        // Draw a line across the spectrum window so the user can see where it is
	    g.drawLine(0, size.height-1, size.width, size.height-1);
        drawCursor(g);
        return;
    }

    scale=size.height;
    int ptr,oldptr=0;
    // Pixel column n shows bin (int)(n * length / width). With 512 bins and a width of 400, column
    // 100 shows bin 128. Each value is multiplied by the height, so a value of 1 reaches the top
    // edge.
    double xScale=(double)m_dataLength/size.width;
    for (int n=1; n<size.width; n++) {
        ptr=(int)(xScale*n);
        g.drawLine(n-1, size.height-(int)(scale*m_spectrum[oldptr]), n, size.height-(int)(scale*m_spectrum[ptr]));
        oldptr=ptr;
    }

    drawCursor(g);
	}

	public Dimension getMinimumSize() { return new Dimension(50,10); }
}
