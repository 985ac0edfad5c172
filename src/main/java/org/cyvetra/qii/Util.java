package org.cyvetra.qii;

import java.text.SimpleDateFormat;

import javax.swing.JOptionPane;

/**
 * Small helpers shared by the windows of QII.
 */
public class Util {
	/** The stamp put before each chat line. */
	public static final SimpleDateFormat TIMESTAMP = new SimpleDateFormat("HH:mm:ss");

	private Util() {
	}

	/**
	 * Asks a yes/no question; true means yes.
	 */
	public static boolean confirmDialog(String message, String title) {
		int answer = JOptionPane.showConfirmDialog(null, message, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		return answer == JOptionPane.YES_OPTION;
	}
}
