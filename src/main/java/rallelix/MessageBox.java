/*
 * Builds a modal dialog from a message label and an OK button panel. Clicking OK and closing the
 * window both only hide the dialog, and hiding it ends the modal wait.
 */
package rallelix;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A modal box with a message and an OK button. The constructor shows it and returns once the user
 * has dismissed it.
 */
public class MessageBox extends Dialog implements ActionListener {

    public MessageBox(Frame parent, String title, String message, boolean resizable) {
        super(parent, title, true);
        setResizable(resizable);
        add(new Label(message), BorderLayout.CENTER);
        Button ok=new Button("OK");
        ok.addActionListener(this);
        Panel buttons=new Panel();
        buttons.add(ok);
        add(buttons, BorderLayout.SOUTH);
        // An AWT dialog does nothing on its close box by default, so without this the close box
        // would leave the constructor blocked.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                setVisible(false);
            }
        });
        // pack sizes the dialog before it is centred on the parent, and showing comes last because
        // it blocks.
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    public void actionPerformed(ActionEvent evt) {
        setVisible(false);
    }
}
