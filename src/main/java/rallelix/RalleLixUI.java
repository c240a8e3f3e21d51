/*
 * Main window that captures audio from a chosen sound device, shows its spectrum and derived data,
 * and prints decoded text in a styled log. The constructor builds the components, creates the
 * named text styles, logs system properties and a banner, then fills the Sound device menu.
 * Picking a menu item reaches actionPerformed, which opens the device at the first sample rate
 * that works and creates the DecoderThread the first time a device opens. Audio then arrives in
 * waveReady and goes to the spectrum view and the decoder, which report back through dataReady and
 * textReady. Clicking or dragging the spectrum retunes the decoder.
 */
package rallelix;

import pridabex.AudioUtils;
import pridabex.WaveTarget;

import decoder.DataTarget;
import decoder.DecoderThread;
import decoder.TextTarget;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class RalleLixUI extends JFrame implements ActionListener,WaveTarget, DataTarget, TextTarget {
    DecoderThread m_decoder;
    private DataView dataView1;
    private JMenuBar jMenuBar1;
    private JTextArea jMessageArea;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane3;
    private JMenu jSoundDeviceMenu;
    private JSplitPane jSplitPane1;
    private JTextPane jTextPane1;
    private SpectrumView spectrumView1;
    AudioUtils m_audioUtils;

    /**
     * Every preferred capture rate is a whole multiple of this base, and the spectrum and decoder
     * are set to run at it.
     */
    private static final int BASE_SAMPLE_RATE=11025;
    /**
     * Capture rate of the last attempt in actionPerformed, which is the open rate after a success.
     */
    private int m_sampleRate;
    /**
     * Tried in order: 11025, 22050, then 44100 Hz. The -1 entry ends the list, and actionPerformed
     * checks it to detect that every rate failed.
     */
    private static final int m_preferredSampleRates[]={ BASE_SAMPLE_RATE, BASE_SAMPLE_RATE * 2,
                                                        BASE_SAMPLE_RATE * 4, -1 };
    private static final String VERSION="0.2 BETA";

    /** Creates new form RalleLixUI */
    public RalleLixUI() {
        initComponents();
        m_decoder=null;
        // Starts the tuning cursor at 1085 Hz. A new decoder is later created at whatever
        // frequency the cursor holds.
        spectrumView1.setFrequency(1000.0 + 85.0);
        jTextPane1.setEditable(false);
        
        // Has to run before the first write, because writeFormattedText looks each style up by
        // name.
        addStylesToDocument(jTextPane1.getStyledDocument());

        // Each line is logged as "name = value". A property the JVM does not define is printed as
        // null.
        writeSystemProperty("java.version");
        writeSystemProperty("java.vendor");
        writeSystemProperty("java.vm.vendor");
        writeSystemProperty("java.vm.name");
        writeSystemProperty("java.vm.version");
        writeSystemProperty("java.vm.info");
        writeSystemProperty("java.vm.specification.vendor");
        writeSystemProperty("java.vm.specification.name");
        writeSystemProperty("java.vm.specification.version");
        writeSystemProperty("java.specification.vendor");
        writeSystemProperty("java.specification.name");
        writeSystemProperty("java.specification.version");
        writeSystemProperty("java.runtime.name");
        writeSystemProperty("java.runtime.version");
        writeSystemProperty("user.country");
        writeSystemProperty("user.variant");
        writeSystemProperty("user.language");
        writeSystemProperty("sun.java.launcher");
        writeSystemProperty("sun.jnu.encoding");
        writeSystemProperty("os.name");
        writeSystemProperty("os.version");
        writeSystemProperty("sun.os.patch.level");
        writeSystemProperty("sun.desktop");
        writeSystemProperty("sun.cpu.endian");
        writeSystemProperty("sun.cpu.isalist");
        writeSystemProperty("sun.io.unicode.encoding");


        writeSystemMessage("\n");


        writeFriendlyMessage(getAboutString());
        
        writeSystemMessage("\n"+
                            "***********************************************************************\n"+
                            "* See http://tide.example/navtex/ for updates and more information    *\n"+
                            "* Please email bug (and success!) reports to bugreports@tide.example  *\n"+
                            "* Include ALL the contents of this window in any reports. Thanks!     *\n"+
                            "***********************************************************************\n");
        writeErrorMessage("Select a sound device from the menu to begin decoding.\n\n");

        // Lists devices by rising index for as long as getDeviceName returns a positive value,
        // taking each name from names[0]. Each item's text is also its action command, which
        // actionPerformed passes on as the device name.
        int index=0;
        String[] names=new String[1];
        names[0]="";

        while(AudioUtils.getDeviceName(index, names)>0) {
        	JMenuItem item = new JMenuItem();
        	item.setText(names[0]);
        	item.addActionListener(this);
        	jSoundDeviceMenu.add(item);
        	index++;
        }
    }

    private void writeSystemProperty( String prop ) {
        writeSystemMessage(prop+" = "+System.getProperty(prop)+"\n");
    }

    /**
     * Builds the greeting and version banner shown in the larger friendly style.
     */
    private String getAboutString() {
        return "Ahoy there!\n\n"+
                            "NAVTEX Decoder Java Edition version "+VERSION+"\n"+
                            "(C)2007 Sam Example\n\n";
    }

    /**
     * A length of -1 marks a buffer that did not arrive in time. Only a warning is written, and
     * nothing is forwarded.
     */
    public void waveReady(double[] data, int length) {
    	
    	if(length==-1) {
    		writeErrorMessage("\n[CPU LOW]");
    		return;
    	}
        spectrumView1.waveReady(data, length);
        // The decoder takes a buffer only while its thread is parked in WAITING, so this call
        // spins until it is. Each buffer therefore reaches the decoder, and the caller is held up
        // while the decoder is busy.
        if(m_decoder!=null) {
            while(m_decoder.getState()!=Thread.State.WAITING)
            	;

            if(m_decoder.getState()==Thread.State.WAITING)
            	m_decoder.waveReady(data, length);
        }
    }

    /**
     * Forwards the decoder's intermediate data to the data view for display.
     */
    public void dataReady(double[] data, int length) {
        dataView1.dataReady(data, length);
    }

    /**
     * Appends text at the end of the pane with the named style. If the insert fails, the error
     * goes to stderr and the text is dropped.
     */
    private void writeFormattedText(String text, String style) {
        StyledDocument doc = jTextPane1.getStyledDocument();
        try { doc.insertString(doc.getLength(), text, doc.getStyle(style)); }
        catch (BadLocationException ble) {
            System.err.println("Couldn't insert initial text into text pane.");
        }
    }
    
    /**
     * The Monospaced family is set on the shared default style after "normal" is derived from it.
     * Attributes resolve through the parent, so "normal" and every style built on it inherit
     * Monospaced unless they set their own. Data is blue, system messages are green, errors are
     * bold red, and "friendly" overrides to 16-point bold italic grey SansSerif.
     */
    protected void addStylesToDocument(StyledDocument doc) {
        Style   def=StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE),
                regular=doc.addStyle("normal", def),
                s;
        StyleConstants.setFontFamily(def, "Monospaced");
        s=doc.addStyle("italic", regular);
        StyleConstants.setItalic(s, true);
        s=doc.addStyle("message", regular);
        StyleConstants.setFontSize(s, 12);
        StyleConstants.setBold(s, false);
        StyleConstants.setForeground(s, new Color(0, 196, 0, 255));
        s=doc.addStyle("data", regular);
        StyleConstants.setFontSize(s, 12);
        StyleConstants.setBold(s, false);
        StyleConstants.setForeground(s, new Color(0, 0, 196, 255));
        s=doc.addStyle("error", regular);
        StyleConstants.setFontSize(s, 12);
        StyleConstants.setBold(s, true);
        StyleConstants.setForeground(s, new Color(196, 0, 0, 255));
        s=doc.addStyle("friendly", regular);
        StyleConstants.setFontSize(s, 16);
        StyleConstants.setBold(s, true);
        StyleConstants.setItalic(s, true);
        StyleConstants.setForeground(s, new Color(96, 96, 96, 255));
        StyleConstants.setFontFamily(s, "SansSerif");
    }

    /**
     * Writes decoded text in the "data" style and follows it only if the view was already at the
     * bottom.
     */
    public void textReady(String text) {
        boolean locked=false;
        // If the jTextPane is at the bottom, then we want it to scroll automatically
        JScrollBar scrollBar=jScrollPane3.getVerticalScrollBar();
        int pos=scrollBar.getValue(),
            maxpos=scrollBar.getMaximum(),
            amount=scrollBar.getVisibleAmount();

        // The view counts as at the bottom when it is within 10 pixels of the end. With maximum
        // 1000 and visible amount 300, a value of 692 gives 1002 >= 1000 and the view follows. A
        // value of 600 gives 910, so the view stays where the user scrolled it.
        if(amount+pos+10>=maxpos)
            locked=true;

        writeFormattedText(text, "data");

        // Scroll to the end if we need to
        if(locked)
            jTextPane1.setCaretPosition(jTextPane1.getDocument().getLength());
    }


    private void writeSystemMessage(String text) {
        writeFormattedText(text, "message");
    }
    
    private void writeFriendlyMessage(String text) {
        writeFormattedText(text, "friendly");
    }
    
    private void writeErrorMessage(String text) {
        writeFormattedText(text, "error");
    }
    
    /**
     * Reached from the device menu items, which are the only components that register this window
     * as an ActionListener. The event's action command is the chosen device name.
     */
    public void actionPerformed(ActionEvent evt) {
        // Stop the current device, if any
    	if(m_audioUtils!=null) {
            // Capture from any previous device is stopped before a new AudioUtils replaces it.
            writeSystemMessage("\nStopping sound input device\n");
        	m_audioUtils.StopAudio();
    	}
        
    	int n=0;
    	
    	// Try each preferred sample rate in turn until the device opens
    	while(m_preferredSampleRates[n]>0) {
            int oversample_rate;

    		m_sampleRate=m_preferredSampleRates[n];
    		// The oversampling factor is the capture rate divided by the base rate. For 44100 Hz
    		// this gives 4, so AudioUtils receives 11025 and 4. A rate below the base would give
    		// 0, which is raised to 1.
    		oversample_rate=m_sampleRate/BASE_SAMPLE_RATE;
            if(oversample_rate<1)
                oversample_rate=1;
    	
    		m_audioUtils=new AudioUtils(m_sampleRate/oversample_rate, oversample_rate);
    		writeSystemMessage("Trying sound capture at "+m_sampleRate+"Hz...");
    		// On failure n moves to the next rate. If n reaches the -1 entry, the loop ends with
    		// nothing opened.
    		if(!m_audioUtils.StartAudio(evt.getActionCommand(), this)) {
        		writeErrorMessage("Failed\n");
        		n++;
    		}
    		else {
                writeSystemMessage("Success!\n");
                writeSystemMessage("Starting decoder using "+evt.getActionCommand()+" at "+
        				m_sampleRate+"Hz ("+
        				oversample_rate+"x oversampling)\n\n");
            
                // The spectrum axis uses the rate after oversampling is removed, which is 11025 Hz
                // for each entry in the list.
                spectrumView1.setSampleRate(m_sampleRate/oversample_rate);
                // Run audio capture and decoding at the highest thread priority
                m_audioUtils.setPriority(Thread.MAX_PRIORITY);
            	// The decoder is created only once, with the current cursor frequency and a 170 Hz
            	// shift. Later device changes keep the existing decoder as it is.
            	if(m_decoder==null) {
                    m_decoder=new DecoderThread(m_sampleRate/oversample_rate, spectrumView1.getFrequency(), 170.0,
                                                 this, this);
                    m_decoder.setPriority(Thread.MAX_PRIORITY);
            	}
           	    break;
    		}
    	}

    	// n points at the -1 entry only when every rate failed. A success breaks out while n still
    	// indexes a positive rate.
    	if(m_preferredSampleRates[n]<0) {
    		writeErrorMessage("ERROR: Can't open sound device '"+evt.getActionCommand()+"'\n");
    		MessageBox message=new MessageBox(new Frame(""), "Error",
    								  "Can't open sound device '"+evt.getActionCommand()+"'", false);
    		requestFocus();
    		message.dispose();
    	}
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Lays the window out with the spectrum on the left and the data view on the right of a
        // split pane. The scrolling text pane sits below them. Mouse clicks and drags on the
        // spectrum are routed to the retuning handlers.
        jScrollPane1 = new JScrollPane();
        jMessageArea = new JTextArea();
        jSplitPane1 = new JSplitPane();
        spectrumView1 = new SpectrumView();
        dataView1 = new DataView();
        jScrollPane3 = new JScrollPane();
        jTextPane1 = new JTextPane();
        jMenuBar1 = new JMenuBar();
        jSoundDeviceMenu = new JMenu();

        jMessageArea.setColumns(20);
        jMessageArea.setRows(5);
        jScrollPane1.setViewportView(jMessageArea);

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Tide NAVTEX Decoder Java Edition");
        // Puts the split-pane divider 400 pixels from the left, which matches the spectrum's
        // 399-pixel preferred width.
        jSplitPane1.setDividerLocation(400);
        spectrumView1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                spectrumView1MouseClicked(evt);
            }
        });

        spectrumView1.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                spectrumView1MouseDragged(evt);
            }
        });

        GroupLayout spectrumView1Layout = new GroupLayout(spectrumView1);
        spectrumView1.setLayout(spectrumView1Layout);
        spectrumView1Layout.setHorizontalGroup(
            spectrumView1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 399, Short.MAX_VALUE)
        );
        spectrumView1Layout.setVerticalGroup(
            spectrumView1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 74, Short.MAX_VALUE)
        );
        jSplitPane1.setLeftComponent(spectrumView1);

        GroupLayout dataView1Layout = new GroupLayout(dataView1);
        dataView1.setLayout(dataView1Layout);
        dataView1Layout.setHorizontalGroup(
            dataView1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 251, Short.MAX_VALUE)
        );
        dataView1Layout.setVerticalGroup(
            dataView1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 74, Short.MAX_VALUE)
        );
        jSplitPane1.setRightComponent(dataView1);

        jScrollPane3.setViewportView(jTextPane1);

        jMenuBar1.setFont(new Font("Arial", 0, 11));
        jSoundDeviceMenu.setText("Sound device");
        jSoundDeviceMenu.setToolTipText("Select an alternative sound input device");
        jSoundDeviceMenu.setFont(new Font("Arial", 0, 11));
        jSoundDeviceMenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent evt) {
            }
            public void menuDeselected(MenuEvent evt) {
            }
            public void menuSelected(MenuEvent evt) {
                jSoundDeviceMenuMenuSelected(evt);
            }
        });
        jSoundDeviceMenu.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jSoundDeviceMenuItemStateChanged(evt);
            }
        });
        jSoundDeviceMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jSoundDeviceMenuActionPerformed(evt);
            }
        });

        jMenuBar1.add(jSoundDeviceMenu);

        setJMenuBar(jMenuBar1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, jScrollPane3, GroupLayout.DEFAULT_SIZE, 657, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, jSplitPane1, GroupLayout.DEFAULT_SIZE, 657, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The split pane keeps a fixed 76-pixel height, and the text pane takes all remaining
        // vertical space when the window is resized.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jSplitPane1, GroupLayout.PREFERRED_SIZE, 76, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPane3, GroupLayout.DEFAULT_SIZE, 269, Short.MAX_VALUE)
                .addContainerGap())
        );
        pack();
    }

    /**
     * Dragging behaves like repeated clicks. The cursor moves, and the decoder is retuned to its
     * frequency with the fixed 170 Hz shift.
     */
    private void spectrumView1MouseDragged(MouseEvent evt) {
    	spectrumView1.onMouseClick(evt);
        if(m_decoder!=null)
        	m_decoder.setFrequency(spectrumView1.getFrequency(), 170.0);
    }

    /**
     * SpectrumView ignores a point whose shift band would leave the displayed range. The decoder
     * is then sent the unchanged frequency.
     */
    private void spectrumView1MouseClicked(MouseEvent evt) {
    	spectrumView1.onMouseClick(evt);
        if(m_decoder!=null)
        	m_decoder.setFrequency(spectrumView1.getFrequency(), 170.0);
    }

    private void jSoundDeviceMenuMenuSelected(MenuEvent evt) {
    }

    private void jSoundDeviceMenuItemStateChanged(ItemEvent evt) {
    }

    private void jSoundDeviceMenuActionPerformed(ActionEvent evt) {
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The window is created and shown on the Swing event thread, as Swing requires.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new RalleLixUI().setVisible(true);
            }
        });
    }
}
