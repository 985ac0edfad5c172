/*
 * Drives real QII windows against a separate Java process started from GayStub.java, which serves
 * a chat port and a web port. startStub launches it, waits for its first output line, then routes
 * this JVM's HTTP and HTTPS through the web port and trusts the key store in the stubs folder.
 * Tests call prepare to write settings, then open or login to create windows, and member to add
 * other chat users on raw sockets. Every wait helper rests on waitFor, which polls every 50 ms for
 * up to 15 seconds. closeAll runs after each test: it closes the members, quits each connected
 * window and disposes every window.
 */
package org.cyvetra.qii;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.cyvetra.qii.lib.IRCConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs the stand-in from stubs/ as its own process on free ports, points this JVM's web calls at
 * it (the hosts file comes from the build's argLine), and drives real QII windows against it.
 */
abstract class QiiTestBase {
	/**
	 * Read from the stubs.dir system property; "stubs" is resolved against the working directory.
	 */
	static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));
	static Process stub;
	/**
	 * Shared with prepare, which saves it as the chat port, and with Member, which connects to it.
	 */
	static int chatPort;

	/**
	 * Filled by open and member during a test; closeAll reads both lists.
	 */
	List windows = new ArrayList();
	List members = new ArrayList();

	@BeforeAll
	static void startStub() throws Exception {
		startStub(new File(STUBS, "gaystub-data.txt"));
	}

	static void startStub(File data) throws Exception {
		// Stopping any running process first lets a test restart the server with another data
		// file.
		stopStub();
		chatPort = freePort();
		int webPort = freePort();
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				new File(STUBS, "GayStub.java").getPath(), "" + chatPort, "" + webPort, data.getAbsolutePath());
		// The process runs in the folder that holds the stubs folder.
		pb.directory(STUBS.getAbsoluteFile().getParentFile());
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		stub = pb.start();
		// Blocks until the process writes its first line, so no test connects before then.
		new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		// Both proxy settings point at the web port, so this JVM's web requests reach the local
		// process.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + webPort);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + webPort);
		System.setProperty("javax.net.ssl.trustStore", new File(STUBS, "gaystub.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "gaystub");
	}

	@AfterAll
	static void stopStub() throws Exception {
		if (stub != null) {
			stub.destroy();
			// Waiting for exit means the process is gone before the next class starts another.
			stub.waitFor();
		}
	}

	@AfterEach
	void closeAll() throws Exception {
		for (int i = 0; i < members.size(); i++)
			((Member) members.get(i)).close();
		for (int i = 0; i < windows.size(); i++) {
			final QII q = (QII) windows.get(i);
			IRCConnection conn = q.getIRCConnection();
			// Only a window still connected gets QUIT and a closed socket, and the wait ensures
			// its reader thread has reported the disconnect before the next test.
			if (conn != null && q.isConnected()) {
				conn.doQuit();
				conn.close();
				waitFor("disconnect", () -> !q.isConnected());
			}
		}
		// Window.getWindows also returns dialogs a test left open, so these are disposed too, on
		// the event thread.
		SwingUtilities.invokeAndWait(() -> {
			Window[] all = Window.getWindows();
			for (int i = 0; i < all.length; i++)
				all[i].dispose();
		});
	}

	static int freePort() throws Exception {
		// Port 0 makes the system choose a free port, which is read and then released.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** A member's login hash, as GayUtils' command line prints it. */
	static String hash(String name, String password) throws Exception {
		return runGayUtils(new String[] { name, password }).trim();
	}

	static String runGayUtils(String[] args) throws Exception {
		// GayUtils.main prints to System.out, so output is captured in a buffer; finally restores
		// the old stream even if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			GayUtils.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		// listFiles gives null for a plain or missing file, which ends the loop; children go first
		// because a directory must be empty to delete.
		for (int i = 0; children != null && i < children.length; i++)
			deleteTree(children[i]);
		f.delete();
	}

	/**
	 * Writes a settings file for a member, as the options dialog saves it, with no autoconnect and
	 * no update check. Tests change Settings and save again before opening the window.
	 */
	static void prepare(String name, String password) throws Exception {
		// Each test starts from no settings and no logs.
		deleteTree(new File("settings"));
		deleteTree(new File("logs"));
		new File("settings").mkdirs();
		Settings.loadSettings();
		Settings.setUsername(name);
		Settings.setPassword(hash(name, password));
		Settings.setPort(chatPort);
		Settings.setAutoConnect(false);
		Settings.setCheckUpdates(false);
		Settings.saveSettings();
	}

	QII open() {
		QII q = new QII();
		windows.add(q);
		return q;
	}

	/** alice, connected, with the Console selected. */
	QII login() throws Exception {
		prepare("alice", "wonderland");
		// login turns autoconnect back on, so the window connects as soon as it opens.
		Settings.setAutoConnect(true);
		Settings.saveSettings();
		roomNames();
		QII q = open();
		waitText(q, "Console ", "# Welcome, alice! You are connected.");
		return q;
	}

	/**
	 * Fetches the room names as a returning member has them: on a first connect QII.run writes them
	 * while the reader thread may already be naming a joined room's tab.
	 */
	static void roomNames() {
		GayUtils.dlConfigFile(Settings.getPassword());
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// fail throws, so a timeout ends the loop with the message built when waitFor was called.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	static AbstractPanel tab(QII q, String title) {
		// indexOfTab gives -1 when no tab has that title, which becomes null here.
		int index = q.tabs.indexOfTab(title);
		return index == -1 ? null : (AbstractPanel) q.getComponentAt(index);
	}

	static String text(QII q, String title) {
		AbstractPanel p = tab(q, title);
		return p == null ? "" : p.text.getText();
	}

	static AbstractPanel waitTab(QII q, String title) throws Exception {
		waitFor("tab " + title, () -> tab(q, title) != null);
		return tab(q, title);
	}

	static void waitText(QII q, String title, String part) throws Exception {
		// The message includes the tab's text as it was when the wait began.
		waitFor("\"" + part + "\" in " + title + ": " + text(q, title), () -> text(q, title).indexOf(part) != -1);
	}

	static String allText(QII q) {
		String all = "";
		for (int i = 0; i < q.getTabCount(); i++)
			all += ((AbstractPanel) q.getComponentAt(i)).text.getText();
		return all;
	}

	static void waitAnyText(QII q, String part) throws Exception {
		waitFor("\"" + part + "\" in a tab", () -> allText(q).indexOf(part) != -1);
	}

	/** Types a line into a tab's input and presses Enter. */
	static void type(QII q, String title, String line) throws Exception {
		AbstractPanel p = waitTab(q, title);
		SwingUtilities.invokeAndWait(() -> {
			p.input.setText(line);
			// postActionEvent fires the field's action listeners as pressing Enter would.
			p.input.postActionEvent();
		});
	}

	static void select(QII q, String title) throws Exception {
		AbstractPanel p = waitTab(q, title);
		SwingUtilities.invokeAndWait(() -> q.tabs.setSelectedComponent(p));
	}

	/** Clicks later on the event thread, so that a modal dialog it opens doesn't block the test. */
	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	static JMenuItem menuItem(QII q, String text) {
		JMenuBar bar = q.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu menu = bar.getMenu(i);
			// getMenu is null for a menu bar entry that is not a JMenu, and getItem is null for a
			// separator.
			for (int j = 0; menu != null && j < menu.getItemCount(); j++)
				if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText()))
					return menu.getItem(j);
		}
		return null;
	}

	/** All components of a type inside a container, in tree order. */
	static List find(Container c, Class type) {
		List found = new ArrayList();
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]))
				found.add(children[i]);
			// A matching container is still searched, so nested matches are found as well.
			if (children[i] instanceof Container)
				found.addAll(find((Container) children[i], type));
		}
		return found;
	}

	static AbstractButton button(Container c, String text) {
		List buttons = find(c, AbstractButton.class);
		for (int i = 0; i < buttons.size(); i++)
			if (text.equals(((AbstractButton) buttons.get(i)).getText()))
				return (AbstractButton) buttons.get(i);
		return null;
	}

	static Window waitWindow(Class type) throws Exception {
		// A one-element array lets the lambda hand back its result; the last showing match wins.
		Window[] found = new Window[1];
		waitFor(type.getName(), () -> {
			Window[] all = Window.getWindows();
			for (int i = 0; i < all.length; i++)
				if (type.isInstance(all[i]) && all[i].isShowing())
					found[0] = all[i];
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for a message dialog whose text holds part, answers it with value and returns its text. */
	static String answer(String part, Object value) throws Exception {
		JOptionPane[] pane = new JOptionPane[1];
		waitFor("dialog \"" + part + "\"", () -> {
			Window[] all = Window.getWindows();
			for (int i = 0; i < all.length; i++) {
				if (all[i] instanceof JDialog && all[i].isShowing()) {
					List panes = find((JDialog) all[i], JOptionPane.class);
					// Only the first option pane inside each showing dialog is checked.
					if (panes.size() > 0 && String.valueOf(((JOptionPane) panes.get(0)).getMessage()).indexOf(part) != -1)
						pane[0] = (JOptionPane) panes.get(0);
				}
			}
			return pane[0] != null;
		});
		SwingUtilities.invokeAndWait(() -> {
			// An input dialog gets value as its text and OK as its answer, so answer("name",
			// "bob") enters "bob"; a plain dialog takes value itself as the chosen option.
			if (pane[0].getWantsInput())
				pane[0].setInputValue(value);
			pane[0].setValue(pane[0].getWantsInput() ? Integer.valueOf(JOptionPane.OK_OPTION) : value);
		});
		return String.valueOf(pane[0].getMessage());
	}

	static Properties readProperties(String path) throws Exception {
		Properties p = new Properties();
		p.load(Files.newInputStream(new File(path).toPath()));
		return p;
	}

	Member member(String name, String password, String profile) throws Exception {
		Member m = new Member(name, password, profile);
		members.add(m);
		return m;
	}

	/** A second member on a plain socket; it answers PING and keeps every line it reads. */
	static class Member extends Thread {
		Socket socket;
		PrintWriter out;
		/**
		 * Synchronized because the reader thread adds lines while the test reads them.
		 */
		List lines = Collections.synchronizedList(new ArrayList());

		Member(String name, String password, String profile) throws Exception {
			socket = new Socket("127.0.0.1", chatPort);
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
			// The reader starts before the login is sent, so early lines such as PING are answered
			// and recorded.
			start();
			send("PASS " + hash(name, password));
			send("NICK " + name);
			send("USER " + name + " 0 * :" + profile);
			// Returns only once the server's 001 welcome has arrived.
			waitLine(" 001 ");
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					// The rest of the line is echoed back, so "PING :x" gets "PONG :x"; the PING
					// is still recorded.
					if (line.startsWith("PING "))
						send("PONG " + line.substring(5));
					lines.add(line);
				}
			} catch (Exception exc) {
			}
		}

		void send(String line) {
			out.print(line + "\r\n");
			out.flush();
		}

		void waitLine(String part) throws Exception {
			waitFor("\"" + part + "\" from the server in " + lines, () -> saw(part));
		}

		boolean saw(String part) {
			// Iterating a synchronized list needs its lock held, or the reader could add mid-loop.
			synchronized (lines) {
				for (int i = 0; i < lines.size(); i++)
					if (((String) lines.get(i)).indexOf(part) != -1)
						return true;
			}
			return false;
		}

		void close() throws Exception {
			send("QUIT");
			socket.close();
			// Waits up to five seconds for the reader thread to end after the socket closes.
			join(5000);
		}
	}
}
