/*
 * Checks how QII starts, connects and uses the web from a fresh window. Settings saved before
 * open() must reach the new window, the options dialog must make and save a login hash,
 * autoconnect must join a favourite room, and the Help menu must check the version and start the
 * custom browser. Two tests save settings and then change the values in memory, so their asserts
 * pass only if the file was read back. The chat and web stubs come from QiiTestBase; one test
 * restarts the web stub with other data and then restarts it again with its defaults.
 */
package org.cyvetra.qii;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.cyvetra.qii.lib.IRCUser;
import org.junit.jupiter.api.Test;

class StartTest extends QiiTestBase {

	@Test
	void startReadsSavedSettings() throws Exception {
		prepare("alice", "wonderland");
		Settings.setConsoleFont(new Font("Monospaced", Font.PLAIN, 12));
		Settings.setIgnoredUsers(new String[] { "spammer" });
		Settings.saveSettings();
		// These in-memory values differ from what was saved, so the asserts below pass only if
		// open() reads the file.
		Settings.setConsoleFont(new Font("Dialog", Font.PLAIN, 12));
		Settings.setIgnoredUsers(new String[0]);

		QII q = open();
		assertEquals("Console ", q.getTitleAt(0));
		assertNotNull(menuItem(q, "Connect"));
		String menus = "";
		// getMenu gives null for a menu bar item that is not a JMenu, and those are skipped. Each
		// menu name is followed by a space, including the last.
		for (int i = 0; i < q.getJMenuBar().getMenuCount(); i++)
			if (q.getJMenuBar().getMenu(i) != null)
				menus += q.getJMenuBar().getMenu(i).getText() + " ";
		assertEquals("Network Rooms Users Help ", menus);
		assertEquals("Monospaced", tab(q, "Console ").text.getFont().getName());
		assertTrue(q.isIgnored(new IRCUser("spammer")));
	}

	@Test
	void generateHashSavesIt() throws Exception {
		prepare("alice", "wonderland");
		QII q = open();
		click(menuItem(q, "Options"));
		SetupDialog d = (SetupDialog) waitWindow(SetupDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			d.tfUsername.setText("bob");
			// A wrong password for bob must be refused and leave the hash field empty.
			d.tfPass.setText("wrong");
		});
		click(d.getHashButton);
		List areas = find(d, JTextArea.class);
		waitFor("refusal", () -> ((JTextArea) areas.get(0)).getText().indexOf("Invalid User/Pass") != -1);
		assertEquals("", d.tfPassHash.getText());

		SwingUtilities.invokeAndWait(() -> d.tfPass.setText("builder"));
		click(d.getHashButton);
		waitFor("hash", () -> d.tfPassHash.getText().length() > 0);
		String hash = d.tfPassHash.getText();
		click(button(d, "OK"));
		// The save follows the OK click, so the file is polled. A read that fails, while the file
		// is missing or half written, counts as not yet saved.
		waitFor("saved hash", () -> {
			try {
				return hash.equals(readProperties("settings/qii-settings.conf").getProperty("pass"));
			} catch (Exception exc) {
				return false;
			}
		});
		assertEquals("bob", readProperties("settings/qii-settings.conf").getProperty("username"));
		// Forty lowercase hex digits, which is the length of a SHA-1 digest written in hex.
		assertTrue(hash.matches("[0-9a-f]{40}"));
	}

	@Test
	void connectAutojoinAndDisconnect() throws Exception {
		prepare("alice", "wonderland");
		Settings.setChanfavs(new String[][] { { "#lounge=*", "true" } });
		Settings.setAutoConnect(true);
		Settings.saveSettings();
		roomNames();
		QII q = open();
		waitText(q, "Console ", "# Welcome, alice! You are connected.");
		// The favourite "#lounge=*" is flagged true, so it is joined at connect, and "*" gives the
		// first numbered room, "The Lounge 1".
		waitTab(q, "The Lounge 1");

		// The click runs on the event thread. Afterwards only the console tab is left open.
		SwingUtilities.invokeAndWait(() -> menuItem(q, "Disconnect").doClick());
		waitText(q, "Console ", "# Disconnected");
		assertEquals(1, q.getTabCount());

		// A key the server refuses gives the password message and enables Connect again for
		// another try.
		Settings.setPassword("0000");
		q.connect();
		waitText(q, "Console ", "# Incorrect Password.");
		waitFor("connect enabled", () -> menuItem(q, "Connect").isEnabled());

		// Nothing listens on a free port, so the connection itself fails.
		Settings.setPort(freePort());
		q.connect();
		waitText(q, "Console ", "# Couldn't connect!");
	}

	@Test
	void helpChecksUpdatesAndOpensBrowser() throws Exception {
		File script = new File("browser.sh");
		File opened = new File("browser.out");
		opened.delete();
		// The script acts as the browser: it writes its first argument, the address to open, to
		// browser.out.
		Files.write(script.toPath(), "#!/bin/sh\necho \"$1\" > browser.out\n".getBytes());
		script.setExecutable(true);
		prepare("alice", "wonderland");
		Settings.setCustomBrowser(script.getAbsolutePath());
		Settings.saveSettings();
		// Cleared in memory, so the browser can only come from the saved file.
		Settings.setCustomBrowser(null);
		QII q = open();

		click(menuItem(q, "Updates?"));
		assertTrue(answer("up to date", "Close").indexOf("You're up to date!") != -1);

		File data = new File("newer-data.txt");
		String lines = new String(Files.readAllBytes(new File(STUBS, "gaystub-data.txt").toPath()));
		// The same data with a higher version, so the check must report a newer release.
		Files.write(data.toPath(), lines.replace("version|1.02", "version|1.03").getBytes());
		startStub(data);
		click(menuItem(q, "Updates?"));
		assertTrue(answer("old version", "Close").indexOf("You can download 1.03") != -1);

		click(menuItem(q, "QII Help (site)"));
		waitFor("browser", () -> opened.exists() && opened.length() > 0);
		assertEquals("http://qii.example/go/help", new String(Files.readAllBytes(opened.toPath())).trim());
		// Restarts the stub with its default data for the tests that follow.
		startStub();
	}

	@Test
	void gayUtilsCommandLine() throws Exception {
		// With a good login the command prints the 40-digit hex hash. A bad login and a call
		// without arguments each print a message instead.
		assertTrue(runGayUtils(new String[] { "alice", "wonderland" }).trim().matches("[0-9a-f]{40}"));
		assertTrue(runGayUtils(new String[] { "alice", "nope" }).indexOf("Invalid username/pass") != -1);
		assertTrue(runGayUtils(new String[0]).indexOf("Please provide a username and password.") != -1);
	}
}
