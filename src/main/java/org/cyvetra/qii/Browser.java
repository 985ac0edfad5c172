package org.cyvetra.qii;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Opens web pages, with the browser command set in the options or else with the desktop's
 * default browser.
 */
public class Browser {
	private static String customBrowser = null;

	private Browser() {
	}

	public static void init() {
		customBrowser = null;
	}

	/**
	 * A null command means the desktop's default browser is used.
	 */
	public static void setCustomBrowser(String command) {
		customBrowser = command;
	}

	public static void openURL(String url) throws IOException {
		if (customBrowser != null) {
			Runtime.getRuntime().exec(new String[] { customBrowser, url });
			return;
		}
		if (!Desktop.isDesktopSupported()
				|| !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			throw new IOException("No web browser found. Set one in the options.");
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (URISyntaxException exc) {
			throw new IOException("Bad address: " + url);
		}
	}

	/**
	 * A button that opens url when clicked.
	 */
	public static JButton getLinkButton(final String url, String label) {
		JButton button = new JButton(label);
		button.setToolTipText(url);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					openURL(url);
				} catch (IOException exc) {
					JOptionPane.showMessageDialog(null,
							"There was an error loading your web browser.\n"
									+ "Attempted to load " + url,
							"Error loading Browser", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		return button;
	}
}
