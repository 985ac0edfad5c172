/*
 * Shows an undecorated, centered 250x50 progress window as soon as it is built. Callers change
 * only the percent and text fields through the two update methods, and a Swing timer copies them
 * into the bar every 250 ms. Calling update(100) stops the timer and disposes the window.
 */
package org.cyvetra.qii;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class ProgressFrame extends JFrame 
{

	private JProgressBar progressbar;
	private Timer timer;
	private static final int INTERVAL = 250;
	private String bartext = "Loading..";
	private int barpercent = 0;

	public ProgressFrame() 
	{
		this.setTitle(bartext);
		setSize(250, 50);

		// The window is clamped to the screen, then centered: on a 1280x800 screen, x =
		// (1280-250)/2 = 515 and y = (800-50)/2 = 375.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension mySize = this.getSize();
		if (mySize.height > screenSize.height) {
			mySize.height = screenSize.height;
		}
		if ( mySize.width > screenSize.width) {
			mySize.width = screenSize.width;
		}
		int x = (screenSize.width - mySize.width) / 2;
		int y = (screenSize.height - mySize.height) / 2;
		this.setLocation(x, y);

		JPanel panel = new JPanel( new BorderLayout( 1, 1 ) );

		progressbar = new JProgressBar();
		progressbar.setStringPainted(true);
		progressbar.setString("");
		panel.add(progressbar);
		
		getContentPane().add(panel);
		
		// Set up a timer that repeatedly performs the action of updating the
		// progress bar indicator every INTERVAL milliseconds
		timer = new Timer(INTERVAL, new ActionListener(){
			// INTENT: Visually update the progress bar indicator.
			public void actionPerformed(ActionEvent e){
				progressbar.setValue(barpercent);
				progressbar.setString(bartext);
			}
		});
		timer.start();
		
		// The user cannot close the window; it closes only through update(100).
		this.setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		this.setResizable( false );
		this.setUndecorated( true );
		this.setVisible( true );
	}

	public void update(int percent) 
	{
		barpercent = percent;
		
		// Only exactly 100 closes it; other values just wait for the next timer tick.
		if(percent == 100)
		{
			timer.stop();
			this.setCursor( null );
			this.dispose();
		}
	}
	
	public void update(String text)
	{
		bartext = text;
	}
}
