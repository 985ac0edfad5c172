/*
 * Asks once whether to keep trying to join a full channel, then shows a small status window and
 * retries the join every three seconds. The shared QII object holds the retry state: isHammerOpen
 * stops a second hammer from starting for the same channel, addHammer receives the timer and the
 * status window, and the Stop button hands the channel back through stopHammer. The HammerDialog
 * itself is never shown; it only serves as owner of the prompt and the status window.
 */
package org.cyvetra.qii;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Asks whether to keep trying to join a full channel and, if so,
 * retries the join periodically until stopped.
 */
public class HammerDialog extends JDialog {
	/**
	 * Starts at 1 because the label shows the first attempt before the timer fires, so the first
	 * tick, three seconds later, shows #2.
	 */
	private int attemptCount = 1;
	private JLabel attemptlabel;
	private QII qii;
	
	public HammerDialog(QII qii, String chanid) {
		this.qii = qii;
		
		// Returning here leaves the object built but skips the prompt, so a channel that is
		// already being hammered is not asked about again.
		if (qii.isHammerOpen(chanid)) return;
		
		String channame = GayUtils.getChannelName(chanid);
		
		String msg = channame + " is currently full.\n"; 
		msg += "Should I continue attempting to join?";
		int confirm = JOptionPane.showConfirmDialog(this, msg, "Hammer " + channame + "?", JOptionPane.YES_NO_OPTION);
		
		if (confirm == JOptionPane.YES_OPTION) createHammerDialog(chanid);
	}

	private void createHammerDialog(final String chanid) {
		if (qii.isHammerOpen(chanid)) return;
		
		String channame = GayUtils.getChannelName(chanid);
		
		JDialog dialog = new JDialog(this, "Hammer");
		JPanel contents = new JPanel();
        contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));
        
        Box tmp = Box.createHorizontalBox();
        tmp.add(Box.createHorizontalGlue());
        tmp.add(new JLabel(" Hammering " + channame + ".. "));
        tmp.add(Box.createHorizontalGlue());
        
        contents.add(tmp);
        contents.add(new JLabel(" "));
        
		tmp = Box.createHorizontalBox();
		tmp.add(Box.createHorizontalGlue());
		attemptlabel = new JLabel(" Attempt #" + attemptCount + " "); 
		tmp.add(attemptlabel);
		tmp.add(Box.createHorizontalGlue());
		
		contents.add(tmp);
		contents.add(new JLabel(" "));
		
		tmp = Box.createHorizontalBox();
		tmp.add(Box.createHorizontalGlue());
		JButton cancelButton = new JButton("Stop");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				qii.stopHammer(chanid);
			}
		});
		tmp.add(cancelButton);
		tmp.add(Box.createHorizontalGlue());
		
		contents.add(tmp);
		
		dialog.getContentPane().add(contents);
        
        dialog.pack();

        // Figure out how to center the window.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = dialog.getSize();

        // Clamping to the screen keeps x and y from going negative; for example, a 200x100 window
        // on a 1280x800 screen is placed at (540, 350).
        if (mySize.height > screenSize.height)
               mySize.height = screenSize.height;

        if (mySize.width > screenSize.width)
               mySize.width = screenSize.width;

        int x = (screenSize.width - mySize.width)/2;
        int y = (screenSize.height - mySize.height)/2;

        dialog.setLocation(x, y);
        dialog.setResizable(false);
        dialog.setVisible(true);

        Timer timer = new Timer(3000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				attemptCount++;
				attemptlabel.setText(" Attempt #" + attemptCount + " ");
				qii.doJoin(chanid);
			}
        });
 
        // Registered before start, so QII already holds the timer and window when the first retry
        // fires.
        qii.addHammer(chanid, timer, dialog);
        
        timer.setRepeats(true);
        timer.start();		        
	}
}
