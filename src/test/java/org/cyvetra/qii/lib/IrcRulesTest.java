package org.cyvetra.qii.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class IrcRulesTest {

	@Test
	void parserSplitsLines() {
		IRCParser p = new IRCParser(":bob!bob@host PRIVMSG #lounge=1 :hi there", true);
		assertEquals("bob!bob@host", p.getPrefix());
		assertEquals("bob", p.getNick());
		assertEquals("host", p.getHost());
		assertEquals("PRIVMSG", p.getCommand());
		assertEquals("#lounge=1", p.getMiddle());
		assertEquals("hi there", p.getTrailing());
		assertEquals("hi there", p.getParameter(2));
		assertEquals("", p.getParameter(3));
		assertEquals("", p.getParameter(0));

		p = new IRCParser("join   #room=1 key", true);
		assertEquals("join", p.getCommand());
		assertEquals("#room=1", p.getParameter(1));
		assertEquals("key", p.getParametersFrom(2));
		assertEquals("", p.getParametersFrom(3));
		assertEquals("", p.getPrefix());

		p = new IRCParser(":chat.stub 311 me bob bob host * :8:#tagM|30|Rome", true);
		assertEquals("chat.stub", p.getNick());
		assertEquals("me bob bob host *", p.getMiddle());

		p = new IRCParser("query", true);
		assertEquals("", p.getParameter(1));

		p = new IRCParser(":a!a@h PRIVMSG #r :\u0001ACTION \u00034,12waves\u000f\u0001", false);
		assertEquals("ACTION waves", p.getParameter(2));
		p = new IRCParser(":a!a@h PRIVMSG #r :\u0002bold\u0002", true);
		assertEquals("\u0002bold\u0002", p.getTrailing());
	}

	@Test
	void gayDataAndColors() {
		String data = "18:/photos/a.jpg#Coffee loverFTM|29|San Francisco";
		assertEquals("YesCleanPhoto", IRCUtil.parseGayData(data, "status"));
		assertEquals("/photos/a.jpg", IRCUtil.parseGayData(data, "photo"));
		assertEquals("Coffee lover", IRCUtil.parseGayData(data, "description"));
		assertEquals("FTM", IRCUtil.parseGayData(data, "sex"));
		assertEquals("29", IRCUtil.parseGayData(data, "age"));
		assertEquals("San Francisco", IRCUtil.parseGayData(data, "location"));
		assertEquals("m", IRCUtil.parseGayData("8:#hikerm|34|", "sex").toLowerCase());
		assertNull(IRCUtil.parseGayData("8:#hikerm|34|", "location"));
		assertNull(IRCUtil.parseGayData("0:#||", "description"));
		assertNull(IRCUtil.parseGayData("0:#||", "photo"));
		assertEquals("NoPhotoNoProfile", IRCUtil.parseGayData("0:#||", "status"));
		assertEquals("UnknownStatus", IRCUtil.parseGayData("7:#||", "status"));
		assertEquals("29", IRCUtil.parseGayData(data, new StringBuffer("age").toString()));

		assertEquals("red on blue, 9", IRCUtil.parseColors("\u00034red\u0003 on \u000302,12blue\u000f, 9"));
	}

	@Test
	void statusCharacters() {
		IRCUser user = new IRCUser("bob", "bob", "h", "YesAdultPhoto", null, null, null, null, null);
		assertEquals("A bob", user.getUsernameWithStatusChar());
		user.setStatus("NoPhotoYesProfile");
		assertEquals('+', user.getStatusChar());
		user.setStatus("YesCleanPhoto");
		assertEquals('P', user.getStatusChar());
		user.setStatus("NoPhotoNoProfile");
		assertEquals('-', user.getStatusChar());
		user.setStatus("MyselfStatus");
		assertEquals("  bob", user.getUsernameWithStatusChar());
		user.setStatus("UnknownStatus");
		assertEquals('?', user.getStatusChar());
		assertEquals('?', new IRCUser("carol").getStatusChar());
		assertTrue(new java.util.HashSet(java.util.Arrays.asList(new IRCUser[] { user })).contains(new IRCUser("bob")));
	}

	@Test
	void connectionSendsLoginAndCommands() throws Exception {
		ServerSocket server = new ServerSocket(0);
		IRCConnection conn = new IRCConnection("localhost", server.getLocalPort(), "hash", "alice",
				"geek", "30", "none", "Berlin", false);
		conn.connect();
		Socket s = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		assertEquals("PASS hash", in.readLine());
		assertEquals("NICK alice", in.readLine());
		assertEquals("USER alice 0 * :geek|30|Berlin", in.readLine());
		conn.doProfile("geek", "", "ftm", null);
		assertEquals("USERINFO :geekFTM||", in.readLine());
		conn.doAction("#r=1", "waves");
		assertEquals("PRIVMSG #r=1 :\u0001ACTION waves\u0001", in.readLine());
		conn.doAway();
		assertEquals("AWAY", in.readLine());
		s.getOutputStream().write(":chat.stub 001 Alice :Welcome\r\n:Alice!a@h NICK :alicia\r\n".getBytes());
		s.getOutputStream().flush();
		conn.doPong("x");
		assertEquals("PONG :x", in.readLine());
		Thread.sleep(300);
		assertEquals("alicia", conn.getUsername());
		s.close();
		conn.join(5000);
		server.close();
	}
}
