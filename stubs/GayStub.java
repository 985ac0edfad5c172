/*
 * GayStub: a stand-in for Gay.com's servers, so that QII can be tried and tested on this machine.
 * It is not Gay.com's code: a small chat server that speaks the lines QII's org.cyvetra.qii.lib
 * reads and sends, and the web endpoints that GayUtils and QII call, both working from the
 * members and rooms of a plain text data file (stubs/gaystub-data.txt).
 *
 * Start it from the project's root:
 *     java stubs/GayStub.java [chatPort] [webPort] [dataFile]
 * (defaults 7514, 8080 and stubs/gaystub-data.txt), and start QII with
 *     -Djdk.net.hosts.file=stubs/hosts -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<webPort>
 *     -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<webPort>
 *     -Djavax.net.ssl.trustStore=stubs/gaystub.p12 -Djavax.net.ssl.trustStorePassword=gaystub
 * so that www.gay.com reaches the chat port here and the web calls go through the web port, which
 * is an HTTP proxy that also tunnels HTTPS (CONNECT). The login is answered over HTTPS only, with
 * the stand-in's own self-signed key for www.gay.com in stubs/gaystub.p12 (a test key, nothing
 * else).
 */

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

/**
 * Loads members, rooms and room-list tokens from a pipe-separated data file, then serves both a
 * line-based chat server (one Session thread per connection) and a web front on the given ports,
 * all bound to 127.0.0.1. Each chat line and each web request is handled while holding the lock on
 * the GayStub instance, so the shared members, sessions and occupants structures change one step
 * at a time. A chat login completes only after USER has drawn a random PING token and a matching
 * PONG has come back, whichever of that PONG and NICK comes last. The PASS must equal the SHA-1
 * hash of the lower-cased name and the password, and the HTTPS get-chat-key answer hands out that
 * same hash. The web front reads each request head up to its blank line. It tunnels CONNECT to an
 * internal HTTPS server and replays any other request to an internal plain server, and both use
 * answer(). Buddy-list changes made through lists.txt are pushed as NOTIFY lines to the owner's
 * signed-on chat session.
 */
@SuppressWarnings("unchecked")
public class GayStub {
	static final String SERVER = "chat.stub";
	static final int MAX_ROOMS = 3;

	String version = "";
	List members = new ArrayList();
	List rooms = new ArrayList();
	/** The room list's tokens, as config.txt sends them. */
	List roomlist = new ArrayList();
	List sessions = new ArrayList();
	/** Maps a numbered room such as "#lounge=1" to the sessions in it. */
	Map occupants = new HashMap();
	Random random = new Random();

	static class Member {
		String name, password, status, photo, age, location, headline, caption, modified;
		boolean host;
		List buddies = new ArrayList();
	}

	static class Room {
		String id, name;
		int capacity;
		boolean paid;
	}

	public static void main(String[] args) throws Exception {
		int chatPort = args.length > 0 ? Integer.parseInt(args[0]) : 7514;
		int webPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		String dataFile = args.length > 2 ? args[2] : "stubs/gaystub-data.txt";
		GayStub stub = new GayStub();
		stub.load(dataFile);
		stub.startWeb(webPort);
		System.out.println("GayStub: chat on port " + chatPort + ", web on port " + webPort);
		ServerSocket server = new ServerSocket(chatPort, 50, InetAddress.getByName("127.0.0.1"));
		while (true)
			stub.new Session(server.accept()).start();
	}

	void load(String dataFile) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.startsWith("#") || line.trim().length() == 0)
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("version")) {
				version = f[1];
			} else if (f[0].equals("member")) {
				Member m = new Member();
				m.name = f[1];
				m.password = f[2];
				m.status = f[3];
				m.photo = f[4];
				m.host = f[5].equals("yes");
				StringTokenizer st = new StringTokenizer(f[6], ",");
				while (st.hasMoreTokens())
					m.buddies.add(st.nextToken().trim());
				m.age = f[7];
				m.location = f[8];
				m.headline = f[9];
				m.caption = f[10];
				m.modified = f[11];
				members.add(m);
			} else if (f[0].equals("category")) {
				roomlist.add(pluses(Integer.parseInt(f[1])) + f[2]);
			} else if (f[0].equals("room")) {
				Room r = new Room();
				r.id = f[2];
				r.name = f[3];
				r.capacity = Integer.parseInt(f[4]);
				r.paid = f[5].equals("paid");
				rooms.add(r);
				roomlist.add("#" + r.id + "=* " + pluses(Integer.parseInt(f[1])) + r.name);
			}
		}
		in.close();
	}

	static String pluses(int depth) {
		String s = "";
		for (int i = 0; i < depth; i++)
			s += "+";
		return s;
	}

	/** The login hash of a member: the chat server takes it as the PASS. */
	static String hash(Member m) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] d = md.digest((m.name.toLowerCase() + ":" + m.password).getBytes("UTF-8"));
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < d.length; i++)
				hex.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
			return hex.toString();
		} catch (Exception exc) {
			throw new RuntimeException(exc);
		}
	}

	Member findMember(String name) {
		for (int i = 0; i < members.size(); i++) {
			Member m = (Member) members.get(i);
			if (m.name.equalsIgnoreCase(name))
				return m;
		}
		return null;
	}

	Member memberByHash(String key) {
		for (int i = 0; i < members.size(); i++) {
			Member m = (Member) members.get(i);
			if (hash(m).equals(key))
				return m;
		}
		return null;
	}

	Room findRoom(String id) {
		for (int i = 0; i < rooms.size(); i++) {
			Room r = (Room) rooms.get(i);
			if (r.id.equalsIgnoreCase(id))
				return r;
		}
		return null;
	}

	/** The signed-on session of a member, or null. */
	Session online(Member m) {
		for (int i = 0; i < sessions.size(); i++) {
			Session s = (Session) sessions.get(i);
			if (s.registered && s.member == m)
				return s;
		}
		return null;
	}

	Session byNick(String nick) {
		for (int i = 0; i < sessions.size(); i++) {
			Session s = (Session) sessions.get(i);
			if (s.registered && s.nick.equalsIgnoreCase(nick))
				return s;
		}
		return null;
	}

	List occupants(String room) {
		List in = (List) occupants.get(room.toLowerCase());
		if (in == null) {
			in = new ArrayList();
			occupants.put(room.toLowerCase(), in);
		}
		return in;
	}

	static int indexOfIgnoreCase(List names, String name) {
		for (int i = 0; i < names.size(); i++)
			if (((String) names.get(i)).equalsIgnoreCase(name))
				return i;
		return -1;
	}

	static String join(List items, String sep) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0)
				buf.append(sep);
			buf.append(items.get(i));
		}
		return buf.toString();
	}

	/** Tells the member's signed-on session, if any, of a change of its buddy list. */
	void notifyOwner(Member m, String buddy, String state) {
		Session s = online(m);
		if (s != null)
			s.sendNotify(buddy, state);
	}

	/** One client of the chat server. */
	class Session extends Thread {
		Socket socket;
		PrintWriter out;
		String nick = "", pass = "", profile = "||", host, token;
		boolean userSent, ponged, registered, invisible;
		Member member;
		List joined = new ArrayList();

		Session(Socket socket) throws IOException {
			this.socket = socket;
			host = socket.getInetAddress().getHostAddress();
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					synchronized (GayStub.this) {
						handle(line);
					}
				}
			} catch (IOException exc) {
				// the client went away
			}
			synchronized (GayStub.this) {
				signOff();
			}
		}

		synchronized void send(String line) {
			out.print(line + "\r\n");
			out.flush();
		}

		/** A numeric reply; it names this client first, by the nick it asked for. */
		void reply(String num, String rest) {
			send(":" + SERVER + " " + num + " " + nick + " " + rest);
		}

		String prefix() {
			return nick + "!" + nick + "@" + host;
		}

		/** The member's gay data: status, photo, then the chat profile. */
		String data() {
			String photo = (member.status.equals("18") || member.status.equals("19")) ? "/" + member.photo : "";
			return member.status + ":" + photo + "#" + profile;
		}

		void close() {
			try {
				socket.close();
			} catch (IOException exc) {
			}
		}

		/** Tells this client that a buddy is online, offline, added or removed. */
		void sendNotify(String buddy, String state) {
			send(":" + SERVER + " NOTIFY " + nick + " " + buddy + " :" + state);
		}

		/** Tells every signed-on member who has this one as a buddy. */
		void notifyBuddies(String state) {
			for (int i = 0; i < sessions.size(); i++) {
				Session s = (Session) sessions.get(i);
				if (s != this && s.registered && indexOfIgnoreCase(s.member.buddies, member.name) != -1)
					s.sendNotify(member.name, state);
			}
		}

		void handle(String line) {
			// split into command, middle parameters and the trailing one
			String trailing = null;
			int colon = line.indexOf(" :");
			if (colon != -1) {
				trailing = line.substring(colon + 2);
				line = line.substring(0, colon);
			}
			StringTokenizer st = new StringTokenizer(line, " ");
			if (!st.hasMoreTokens())
				return;
			String command = st.nextToken().toUpperCase();
			List params = new ArrayList();
			while (st.hasMoreTokens())
				params.add(st.nextToken());
			if (trailing != null)
				params.add(trailing);
			String p1 = params.size() > 0 ? (String) params.get(0) : "";
			String p2 = params.size() > 1 ? (String) params.get(1) : "";

			if (command.equals("PASS")) {
				pass = p1;
			} else if (command.equals("NICK")) {
				if (registered)
					rename(p1);
				else {
					nick = p1;
					if (ponged)
						register();
				}
			} else if (command.equals("USER")) {
				profile = params.size() > 3 ? (String) params.get(3) : "||";
				if (!userSent) {
					userSent = true;
					token = Long.toHexString(random.nextLong());
					send("PING :" + token);
				}
			} else if (command.equals("PONG")) {
				if (!ponged && p1.equals(token)) {
					ponged = true;
					register();
				}
			} else if (command.equals("QUIT")) {
				send("ERROR :Closing link");
				close();
			} else if (!registered) {
				// nothing else before the login
			} else if (command.equals("JOIN") && p1.length() == 0) {
				reply("461", "JOIN :Not enough parameters");
			} else if (command.equals("JOIN")) {
				joinRoom(p1);
			} else if (command.equals("PART")) {
				if (joined.contains(p1.toLowerCase())) {
					String msg = p2.length() > 0 ? " :" + p2 : "";
					List in = occupants(p1);
					for (int i = 0; i < in.size(); i++)
						((Session) in.get(i)).send(":" + prefix() + " PART " + p1 + msg);
					in.remove(this);
					joined.remove(p1.toLowerCase());
				}
			} else if (command.equals("PRIVMSG") || command.equals("NOTICE")) {
				String text = ":" + prefix() + " " + command + " " + p1 + " :" + p2;
				List in = occupants(p1);
				Session target = byNick(p1);
				if (p1.startsWith("#") && in.size() > 0) {
					for (int i = 0; i < in.size(); i++)
						if (in.get(i) != this)
							((Session) in.get(i)).send(text);
				} else if (!p1.startsWith("#") && target != null) {
					target.send(text);
				} else {
					reply("401", p1 + " :No such nick/channel");
				}
			} else if (command.equals("KICK")) {
				Session kicked = null;
				List in = occupants(p1);
				for (int i = 0; i < in.size(); i++)
					if (((Session) in.get(i)).nick.equalsIgnoreCase(p2))
						kicked = (Session) in.get(i);
				if (!member.host) {
					reply("482", p1 + " :You're not a room host");
				} else if (kicked == null) {
					reply("401", p2 + " :No such nick/channel");
				} else {
					String reason = params.size() > 2 ? (String) params.get(2) : "";
					for (int i = 0; i < in.size(); i++)
						((Session) in.get(i)).send(":" + prefix() + " KICK " + p1 + " " + kicked.nick + " :" + reason);
					in.remove(kicked);
					kicked.joined.remove(p1.toLowerCase());
				}
			} else if (command.equals("INVITE")) {
				Session invitee = byNick(p1);
				if (invitee != null)
					invitee.send(":" + prefix() + " INVITE " + invitee.nick + " :" + p2);
				else
					reply("401", p1 + " :No such nick/channel");
			} else if (command.equals("WHOIS") && p1.length() == 0) {
				reply("431", ":No nickname given");
			} else if (command.equals("WHOIS")) {
				Session s = byNick(p1);
				if (s != null && !s.invisible) {
					reply("311", s.nick + " " + s.nick + " " + s.host + " * :" + s.data());
					reply("318", s.nick + " :End of /WHOIS list");
				} else if (findMember(p1) != null) {
					reply("701", p1 + " :User is offline");
				} else {
					reply("401", p1 + " :No such nick/channel");
				}
			} else if (command.equals("AWAY")) {
				if (p1.length() > 0)
					reply("306", ":You have been marked as being away");
				else
					reply("305", ":You are no longer marked as being away");
			} else if (command.equals("MODE")) {
				if (p1.equalsIgnoreCase(nick) && p2.equals("+i") && !invisible) {
					invisible = true;
					notifyBuddies("offline");
				} else if (p1.equalsIgnoreCase(nick) && p2.equals("-i") && invisible) {
					invisible = false;
					notifyBuddies("online");
				}
			} else if (command.equals("USERINFO")) {
				profile = p1;
				send(":" + prefix() + " USERINFO " + nick + " :" + data());
			} else {
				reply("421", command + " :Unknown command");
			}
		}

		void register() {
			Member m = findMember(nick);
			if (nick.length() == 0) {
				reply("431", ":No nickname given");
			} else if (m == null || !hash(m).equals(pass)) {
				reply("668", ":Incorrect password");
				send("ERROR :Closing link");
				close();
			} else if (online(m) != null) {
				reply("433", nick + " :Nickname is already in use");
			} else {
				member = m;
				registered = true;
				sessions.add(this);
				reply("001", ":Welcome to the Gay.com chat, " + nick);
				notifyBuddies("online");
				for (int i = 0; i < m.buddies.size(); i++) {
					Session s = online(findMember((String) m.buddies.get(i)));
					if (s != null && !s.invisible)
						sendNotify(s.member.name, "online");
				}
			}
		}

		void rename(String newNick) {
			Session other = byNick(newNick);
			if (newNick.length() == 0) {
				reply("431", ":No nickname given");
			} else if (other != null && other != this) {
				reply("433", newNick + " :Nickname is already in use");
			} else {
				List told = new ArrayList();
				told.add(this);
				for (int i = 0; i < joined.size(); i++) {
					List in = occupants((String) joined.get(i));
					for (int j = 0; j < in.size(); j++)
						if (!told.contains(in.get(j)))
							told.add(in.get(j));
				}
				for (int i = 0; i < told.size(); i++)
					((Session) told.get(i)).send(":" + prefix() + " NICK :" + newNick);
				nick = newNick;
			}
		}

		void joinRoom(String chan) {
			int eq = chan.indexOf('=');
			Room room = (chan.startsWith("#") && eq > 1) ? findRoom(chan.substring(1, eq)) : null;
			int number = (room == null) ? -1 : parseNumber(chan.substring(eq + 1));
			if (room == null || number == -1) {
				reply("698", chan + " :Only paid members may create new rooms");
			} else if (room.paid) {
				reply("696", chan + " :This room is for paid members only");
			} else if (joined.size() >= MAX_ROOMS) {
				reply("695", chan + " :You have reached your limit of concurrent rooms");
			} else {
				// "*" takes the lowest-numbered room with a free place
				String name = "#" + room.id + "=" + number;
				if (number == 0) {
					number = 1;
					while (occupants("#" + room.id + "=" + number).size() >= room.capacity)
						number++;
					name = "#" + room.id + "=" + number;
				}
				List in = occupants(name);
				if (in.contains(this))
					return;
				if (in.size() >= room.capacity) {
					reply("471", name + " :Room is full");
					return;
				}
				in.add(this);
				joined.add(name.toLowerCase());
				for (int i = 0; i < in.size(); i++)
					((Session) in.get(i)).send(":" + prefix() + " JOIN " + name + " :" + data());
				for (int i = 0; i < in.size(); i++) {
					Session s = (Session) in.get(i);
					reply("352", name + " " + s.nick + " " + s.host + " " + SERVER + " " + s.nick + " H :0 " + s.data());
				}
				reply("315", name + " :End of /WHO list");
			}
		}

		/** A room number: 0 for "*", -1 for anything but a number from 1 up. */
		int parseNumber(String number) {
			if (number.equals("*"))
				return 0;
			try {
				int n = Integer.parseInt(number);
				return n > 0 ? n : -1;
			} catch (NumberFormatException exc) {
				return -1;
			}
		}

		/** The link is gone: leave the rooms and tell the buddies. */
		void signOff() {
			for (int i = 0; i < joined.size(); i++) {
				String room = (String) joined.get(i);
				List in = occupants(room);
				in.remove(this);
				for (int j = 0; j < in.size(); j++)
					((Session) in.get(j)).send(":" + prefix() + " PART " + room);
			}
			joined.clear();
			if (registered && !invisible)
				notifyBuddies("offline");
			registered = false;
			sessions.remove(this);
		}
	}

	/**
	 * The web port reads each connection's request head: CONNECT is answered and then tunnelled
	 * to an HTTPS server here, anything else goes on as it came to a plain HTTP server here.
	 */
	void startWeb(int webPort) throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		HttpServer web = HttpServer.create(new InetSocketAddress(local, 0), 0);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress(local, 0), 0);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("stubs/gaystub.p12"), "gaystub".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "gaystub".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body;
				synchronized (GayStub.this) {
					body = answer(ex);
				}
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
				} else {
					ex.sendResponseHeaders(200, body.length);
					OutputStream out = ex.getResponseBody();
					out.write(body);
					out.close();
				}
				ex.close();
			}
		};
		web.createContext("/", handler);
		secure.createContext("/", handler);
		web.start();
		secure.start();
		final int plainPort = web.getAddress().getPort();
		final int securePort = secure.getAddress().getPort();
		final ServerSocket front = new ServerSocket(webPort, 50, local);
		new Thread() {
			public void run() {
				while (true) {
					try {
						final Socket client = front.accept();
						new Thread() {
							public void run() {
								try {
									forward(client, plainPort, securePort);
								} catch (IOException exc) {
									close(client);
								}
							}
						}.start();
					} catch (IOException exc) {
						return;
					}
				}
			}
		}.start();
	}

	static void forward(Socket client, int plainPort, int securePort) throws IOException {
		InputStream in = client.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int last = 0, b;
		while (last != 0x0d0a0d0a) {
			if ((b = in.read()) == -1)
				throw new IOException("no request");
			head.write(b);
			last = (last << 8) | b;
		}
		Socket server;
		if (head.toString("ISO-8859-1").startsWith("CONNECT ")) {
			server = new Socket("127.0.0.1", securePort);
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
		} else {
			server = new Socket("127.0.0.1", plainPort);
			server.getOutputStream().write(head.toByteArray());
		}
		final Socket target = server;
		final Socket source = client;
		new Thread() {
			public void run() {
				pipe(target, source);
			}
		}.start();
		pipe(client, server);
	}

	/** Copies from one socket to the other until either ends, then closes both. */
	static void pipe(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException exc) {
		}
		close(from);
		close(to);
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (IOException exc) {
		}
	}

	static Map parseQuery(String query) throws IOException {
		Map q = new HashMap();
		if (query == null)
			return q;
		StringTokenizer st = new StringTokenizer(query, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int eq = pair.indexOf('=');
			if (eq == -1)
				q.put(URLDecoder.decode(pair, "UTF-8"), "");
			else
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	/** The body of a web answer, or null for "not found". */
	byte[] answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		Map q = parseQuery(query);
		String text = null;
		if (path.equals("/messenger/get-chat-key.txt") && ex instanceof HttpsExchange) {
			Map f = parseQuery(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			Member m = findMember((String) f.get("__login_member"));
			if (m != null && m.password.equals(f.get("__login_password")))
				text = "status=ok\npassword=" + hash(m) + "\n";
			else
				text = "status=badlogin\n";
		} else if (path.equals("/messenger/config.txt")) {
			text = "roomlist=" + join(roomlist, "|") + "\n";
		} else if (path.equals("/messenger/get-profile.txt")) {
			Member m = findMember((String) q.get("name"));
			if (m == null)
				text = "status=unavailable\n";
			else
				text = "status=ok\nage=" + m.age + "\nloc_visible=" + m.location + "\nheadline=" + m.headline
						+ "\nmodified_date=" + m.modified + "\npictures.0.url=" + m.photo
						+ "\npictures.0.caption=" + m.caption + "\n";
		} else if (path.equals("/messenger/lists.txt")) {
			Member m = memberByHash((String) q.get("key"));
			String op = (String) q.get("op");
			String name = (String) q.get("name");
			Member buddy = findMember(name);
			if (m == null) {
				text = "status=badkey\n";
			} else if ("add".equals(op) && buddy == null) {
				text = "status=nomember\n";
			} else {
				int index = indexOfIgnoreCase(m.buddies, name);
				if ("add".equals(op) && index == -1) {
					m.buddies.add(buddy.name);
					notifyOwner(m, buddy.name, "added");
				} else if ("remove".equals(op) && index != -1) {
					notifyOwner(m, (String) m.buddies.remove(index), "removed");
				}
				text = "status=ok\nmembers=" + join(m.buddies, ",") + "\n";
			}
		} else if (path.equals("/version.txt")) {
			text = version + "\n";
		} else {
			for (int i = 0; i < members.size(); i++) {
				Member m = (Member) members.get(i);
				if (m.photo.length() > 0 && path.equals("/" + m.photo))
					return photo();
			}
			return null;
		}
		return text.getBytes("UTF-8");
	}

	/** A blank placeholder photo. */
	static byte[] photo() throws IOException {
		BufferedImage image = new BufferedImage(80, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, 80, 100);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
