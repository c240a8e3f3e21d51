/*
 * A Swing component that plots received data: dataReady copies 50 evenly spaced samples from each
 * block into a 100-entry circular buffer and repaints, and paint draws the whole buffer, starting
 * at index 0, as a red line stretched across the width.
 */
package rallelix;

import decoder.DataTarget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.text.DecimalFormat;

import javax.swing.JComponent;

public class DataView extends JComponent implements DataTarget {

    protected DecimalFormat tflz;
    protected DecimalFormat tf;

  double []m_waveData;
  int m_dataLength;
  int m_ptr;

    public DataView(){

        
        m_ptr = 0;
        m_dataLength = 100;
        m_waveData = new double[m_dataLength];
    }

    public void dataReady(double data[], int length) {

        for(int n=0;n<50; n++){
            // The stride is length/50, so a 1000-sample block uses indices 0, 20, …, 980; a length
            // below 50 gives a stride of 0, so data[0] is copied 50 times.
            m_waveData[m_ptr] = data[n*(length/50)];
            m_ptr++;
            m_ptr %= m_dataLength;
        }

        repaint();
    }

    public void paint(Graphics g) {
        Dimension size = getSize();
               
        g.setColor(Color.black);
        g.fillRect(0, 0, size.width, size.height);

        if(m_waveData == null)
            return;

        // A value of 12.5 reaches the top edge, since 12.5*height/25 equals the height/2 offset.
        double scale = size.height/25.0;
        int offset = size.height/2;

        int oldptr = 0;
        double xScale = (double)m_dataLength/size.width;
        g.setColor(Color.red);
        for(int n=1; n<size.width; n++) {
            int ptr = (int)(xScale*n);
            g.drawLine(n-1, offset-(int)(scale*m_waveData[oldptr]),n,offset-(int)(scale*m_waveData[ptr]));
            oldptr = ptr;
        }
    }

    public Dimension getMinimumSize() {
        return new Dimension(50,10);
    }


}
