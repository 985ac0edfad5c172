package org.cyvetra.qii.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * A connection to a Gay.com chat server. connect() logs in and starts this
 * thread, which reads the server's lines and hands each to the registered
 * IRCEventListeners until the socket closes.
 */
public class IRCConnection extends Thread {
	private String host;
	private int port;
	private String pass;
	private String nick;
	private String profile;
	private boolean debug;
	private boolean colorsEnabled = true;
	private boolean pongAutomatic = true;
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;
	private Vector listeners = new Vector();

	/**
	 * pass is the login hash; description, age, sex and location make the
	 * chat profile sent with the login. A sex of "none" is sent as empty.
	 */
	public IRCConnection(String host, int port, String pass, String username,
			String description, String age, String sex, String location,
			boolean debug) {
		this.host = host;
		this.port = port;
		this.pass = pass;
		this.nick = username;
		this.profile = makeProfile(description, age, sex, location);
		this.debug = debug;
	}

	public void addIRCEventListener(IRCEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * With colors false, color and format codes (and the CTCP marks around
	 * an ACTION) are stripped from incoming lines.
	 */
	public void setColors(boolean colors) {
		colorsEnabled = colors;
	}

	/**
	 * With pong false, a PING is only handed to the listeners, which must
	 * answer it themselves.
	 */
	public void setPong(boolean pong) {
		pongAutomatic = pong;
	}

	/**
	 * Opens the socket, sends the login and starts reading.
	 */
	public void connect() throws IOException {
		socket = new Socket(host, port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		send("PASS " + pass);
		send("NICK " + nick);
		send("USER " + nick + " 0 * :" + profile);
		start();
	}

	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public void run() {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (debug)
					System.out.println("<< " + line);
				final String received = line;
				onEventThread(new Runnable() {
					public void run() {
						get(received);
					}
				});
			}
		} catch (IOException exc) {
			// the socket was closed
		}
		close();
		onEventThread(new Runnable() {
			public void run() {
				for (int i = 0; i < listeners.size(); i++)
					((IRCEventListener) listeners.elementAt(i)).onDisconnected();
			}
		});
	}

	/**
	 * The listeners change Swing components, so they run on the event
	 * thread; reading waits until each line is handled.
	 */
	private void onEventThread(Runnable handler) {
		try {
			SwingUtilities.invokeAndWait(handler);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Closes the socket; the reading thread then ends.
	 */
	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException exc) {
		}
	}

	/**
	 * Sends a raw line to the server.
	 */
	public synchronized void send(String line) {
		if (out == null)
			return;
		if (debug)
			System.out.println(">> " + line);
		out.print(line + "\r\n");
		out.flush();
	}

	public String getUsername() {
		return nick;
	}

	public String getNick() {
		return nick;
	}

	public void doPrivmsg(String target, String msg) {
		send("PRIVMSG " + target + " :" + msg);
	}

	public void doNotice(String target, String msg) {
		send("NOTICE " + target + " :" + msg);
	}

	public void doAction(String target, String msg) {
		send("PRIVMSG " + target + " :" + IRCUtil.actionIndicator + "ACTION " + msg
				+ IRCUtil.actionIndicator);
	}

	public void doJoin(String chan) {
		send("JOIN " + chan);
	}

	public void doJoin(String chan, String key) {
		send("JOIN " + chan + " " + key);
	}

	public void doPart(String chan) {
		send("PART " + chan);
	}

	public void doQuit() {
		send("QUIT");
	}

	public void doAway(String msg) {
		send("AWAY :" + msg);
	}

	public void doAway() {
		send("AWAY");
	}

	public void doMode(String target, String mode) {
		send("MODE " + target + " " + mode);
	}

	public void doNick(String newNick) {
		send("NICK " + newNick);
	}

	public void doPong(String ping) {
		send("PONG :" + ping);
	}

	/**
	 * Sets our chat profile on the server; sex is "", "m", "f", "ftm" or
	 * "mtf".
	 */
	public void doProfile(String description, String age, String sex,
			String location) {
		send("USERINFO :" + makeProfile(description, age, sex, location));
	}

	/**
	 * The profile as the server takes it: description, sex, "|", age, "|",
	 * location.
	 */
	private static String makeProfile(String description, String age,
			String sex, String location) {
		if (sex == null || sex.equalsIgnoreCase("none"))
			sex = "";
		return (description == null ? "" : description) + sex.toUpperCase()
				+ "|" + (age == null ? "" : age) + "|"
				+ (location == null ? "" : location);
	}

	/**
	 * Builds the user of an event; data is the member's gay data, or null.
	 */
	private static IRCUser makeUser(String nick, String host, String data) {
		if (data == null)
			return new IRCUser(nick, nick, host, null, null, null, null, null, null);
		return new IRCUser(nick, nick, host,
				IRCUtil.parseGayData(data, "status"),
				IRCUtil.parseGayData(data, "photo"),
				IRCUtil.parseGayData(data, "description"),
				IRCUtil.parseGayData(data, "sex"),
				IRCUtil.parseGayData(data, "age"),
				IRCUtil.parseGayData(data, "location"));
	}

	private void get(String line) {
		IRCParser p = new IRCParser(line, colorsEnabled);
		String command = p.getCommand().toUpperCase();
		// the server tells us our nick in its welcome and when it changes
		if (command.equals("001"))
			nick = p.getParameter(1);
		else if (command.equals("NICK") && p.getNick().equalsIgnoreCase(nick))
			nick = p.getParameter(1);
		else if (command.equals("PING") && pongAutomatic)
			doPong(p.getParameter(1));

		for (int i = 0; i < listeners.size(); i++)
			dispatch((IRCEventListener) listeners.elementAt(i), p, command);
	}

	private void dispatch(IRCEventListener l, IRCParser p, String command) {
		IRCUser user = makeUser(p.getNick(), p.getHost(), null);
		int num = IRCUtil.parseInt(command);
		if (num != -1) {
			l.onReply(num, p.getMiddle(), p.getTrailing());
			if (num >= 400 && num < 600)
				l.onError(num, p.getTrailing());
			if (num == 1)
				l.onRegistered();
			if (num == 352) {
				// the trailing part is the hop count, then the member's data
				String data = p.getTrailing();
				data = data.substring(data.indexOf(' ') + 1);
				l.onGayInfo(makeUser(p.getParameter(3), p.getParameter(4), data),
						p.getParameter(2));
			}
		} else if (command.equals("PING")) {
			l.onPing(p.getParameter(1));
		} else if (command.equals("ERROR")) {
			l.onError(p.getTrailing());
		} else if (command.equals("JOIN")) {
			String data = p.getParameter(2);
			l.onJoin(p.getParameter(1), makeUser(p.getNick(), p.getHost(), data), data);
		} else if (command.equals("PART")) {
			l.onPart(p.getParameter(1), user, p.getParameter(2));
		} else if (command.equals("KICK")) {
			l.onKick(p.getParameter(1), user, p.getParameter(2), p.getParameter(3));
		} else if (command.equals("INVITE")) {
			l.onInvite(p.getParameter(2), user, p.getParameter(1));
		} else if (command.equals("NOTICE")) {
			l.onNotice(p.getParameter(1), user, p.getParameter(2));
		} else if (command.equals("PRIVMSG")) {
			l.onPrivmsg(p.getParameter(1), user, p.getParameter(2));
		} else if (command.equals("NOTIFY")) {
			String state = p.getParameter(3);
			boolean edit = state.equals("added") || state.equals("removed");
			boolean online = state.equals("online") || state.equals("added");
			l.onNotify(new IRCUser(p.getParameter(2)), online, edit);
		} else if (command.equals("USERINFO")) {
			l.onUserinfo(user, p.getParameter(2));
		} else {
			l.unknown(p.getPrefix(), p.getCommand(), p.getMiddle(), p.getTrailing());
		}
	}
}
