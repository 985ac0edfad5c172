package org.cyvetra.qii;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialog that sends a pasted block of text to a room or private window, one
 * line at a time, as if each line had been typed.
 */
public class PasteDialog extends JDialog {
	private QII qii;
	private String chan;
	JTextArea pasteText = new JTextArea(10, 40);
	JButton sendButton, cancelButton;

	public PasteDialog(QII owner, String chan) {
		qii = owner;
		this.chan = chan;

		pasteText.setFont(Settings.getChanFont());
		JScrollPane scroll = new JScrollPane(pasteText);
		getContentPane().add(scroll, BorderLayout.CENTER);

		sendButton = new JButton("Send");
		sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// StringTokenizer skips the empty lines.
				StringTokenizer st = new StringTokenizer(pasteText.getText(), "\r\n");
				while (st.hasMoreTokens()) {
					String line = st.nextToken();
					if (line.trim().length() > 0)
						qii.parsePrivmsg(PasteDialog.this.chan, line);
				}
				dispose();
			}
		});

		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		Box buttons = Box.createHorizontalBox();
		buttons.add(Box.createHorizontalGlue());
		buttons.add(sendButton);
		buttons.add(cancelButton);
		buttons.add(Box.createHorizontalGlue());
		getContentPane().add(buttons, BorderLayout.SOUTH);

		pack();
		// center on screen
		setLocationRelativeTo(null);

		setTitle("Paste Text To " + GayUtils.getChannelName(chan));
		setVisible(true);
	}
}
