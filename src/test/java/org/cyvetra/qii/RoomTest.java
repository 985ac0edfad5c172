package org.cyvetra.qii;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

class RoomTest extends QiiTestBase {
	static final String ROOM = "The Lounge 1";

	/** Joins alice to the lounge, then each member after her; returns the room's panel. */
	static ChanPanel lounge(QII q, Member[] others) throws Exception {
		type(q, "Console ", "/join #lounge=*");
		ChanPanel p = (ChanPanel) waitTab(q, ROOM);
		for (int i = 0; i < others.length; i++)
			others[i].send("JOIN #lounge=*");
		waitFor("members in the room", () -> p.getUserCount() == others.length + 1);
		return p;
	}

	static String list(ChanPanel p) {
		String s = "";
		for (int i = 0; i < p.userlist.getModel().getSize(); i++)
			s += p.userlist.getModel().getElementAt(i) + ",";
		return s;
	}

	static String walk(TreeModel m, Object node) {
		String s = node + ",";
		for (int i = 0; i < m.getChildCount(node); i++)
			s += walk(m, m.getChild(node, i));
		return s;
	}

	@Test
	void roomListTreeAndFavourite() throws Exception {
		prepare("alice", "wonderland");
		QII q = open();
		click(menuItem(q, "Room List.."));
		ChannelList list = (ChannelList) waitWindow(ChannelList.class);
		JTree tree = (JTree) find(list, JTree.class).get(0);
		JTable favs = (JTable) find(list, JTable.class).get(0);
		assertEquals("Official Channels,Community,The Lounge,Newbies,Regional,San Francisco,Chicago,"
				+ "Members Only,VIP Lounge,", walk(tree.getModel(), tree.getModel().getRoot()));
		TreeModel m = tree.getModel();
		Object community = m.getChild(m.getRoot(), 0);
		assertEquals(0, m.getIndexOfChild(m.getRoot(), community));
		assertEquals(2, m.getIndexOfChild(community, m.getChild(community, 2)));

		SwingUtilities.invokeAndWait(() -> {
			tree.expandRow(1);
			tree.setSelectionRow(2);
			button(list, "Add Favorite").doClick();
			favs.setValueAt(Boolean.TRUE, 0, 1);
		});
		assertEquals("|#lounge=* true", readProperties("settings/qii-settings.conf").getProperty("chanfavs"));

		// a favourite chosen with the keys, which sends no adjusting selection, counts too
		SwingUtilities.invokeAndWait(() -> {
			tree.setSelectionRow(1);
			favs.setRowSelectionInterval(0, 0);
		});
		assertNotNull(button(list, "Remove Favorite"));
		QII again = open();
		assertEquals("#lounge=*", Settings.getAutojoin()[0]);
		assertNotNull(menuItem(again, "The Lounge"));
	}

	@Test
	void joinListsMembersAndMovesOnWhenFull() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "outdoorsM|34|Chicago");
		Member carol = member("carol", "singer", "hostF|41|Austin");
		bob.send("JOIN #newbies=*");
		carol.send("JOIN #newbies=*");
		carol.waitLine(" 315 carol #newbies=1");
		ChanPanel p = lounge(q, new Member[] { bob });
		waitFor("status characters", () -> list(p).equals("  alice,+ bob,"));

		type(q, "Console ", "/join #newbies=1");
		waitAnyText(q, "# Unable to join Newbies 1: Room is full. Attempting next room..");
		waitTab(q, "Newbies 2");
		type(q, "Console ", "/join #chi=*");
		waitTab(q, "Chicago 1");
		type(q, "Console ", "/join #sf=*");
		waitAnyText(q, "# Unable to join San Francisco: You have reached your limit of concurrent rooms.");
		type(q, "Console ", "/join #vip=*");
		waitAnyText(q, "# Unable to join VIP Lounge: This room is for paid members only.");
		type(q, "Console ", "/join #nope=*");
		waitAnyText(q, "# Unable to join #nope=*: New rooms may only be created by paid members.");
	}

	@Test
	void roomChat() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "outdoorsM|34|Chicago");
		lounge(q, new Member[] { bob });
		waitText(q, ROOM, "* Join: bob (34/M/Chicago) joined the room.");

		type(q, ROOM, "hello bob");
		bob.waitLine("PRIVMSG #lounge=1 :hello bob");
		assertTrue(text(q, ROOM).matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d\\] <alice> hello bob\n.*"));
		bob.send("PRIVMSG #lounge=1 :hi alice");
		bob.send("PRIVMSG #lounge=1 :\u0001ACTION waves\u0001");
		waitText(q, ROOM, "<bob> hi alice");
		waitText(q, ROOM, " * bob waves");

		Settings.setIgnoreJP(true);
		Member carol = member("carol", "singer", "||");
		carol.send("JOIN #lounge=*");
		ChanPanel p = (ChanPanel) tab(q, ROOM);
		waitFor("carol listed", () -> p.getUserCount() == 3);
		assertEquals(-1, text(q, ROOM).indexOf("Join: carol"));
	}

	@Test
	void typedCommands() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "|34|");
		lounge(q, new Member[] { bob });
		type(q, ROOM, "/msg bob one");
		bob.waitLine("PRIVMSG bob :one");
		waitText(q, ROOM, "* Message sent to bob: one");
		type(q, ROOM, "/notice bob two");
		bob.waitLine("NOTICE bob :two");
		waitText(q, ROOM, "* Notice: To bob: two");
		type(q, ROOM, "/say three");
		bob.waitLine("PRIVMSG #lounge=1 :three");
		waitText(q, ROOM, "<alice> three");
		type(q, ROOM, "/me dances");
		bob.waitLine("PRIVMSG #lounge=1 :\u0001ACTION dances\u0001");
		waitText(q, ROOM, " * alice dances");
		type(q, ROOM, "/.msg bob four");
		bob.waitLine("PRIVMSG bob :four");
		type(q, ROOM, "/invite bob #lounge=1");
		bob.waitLine("INVITE bob :#lounge=1");
		waitText(q, ROOM, "# Executed: invite bob #lounge=1");
		type(q, ROOM, "/join #");
		waitText(q, ROOM, "# QII does not support joining \"#\". Sorry!");
		assertEquals(-1, allText(q).indexOf("four"));
	}

	static String complete(ChanPanel p, String line) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			p.input.setText(line);
			KeyEvent tab = new KeyEvent(p.input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					KeyEvent.VK_TAB, KeyEvent.CHAR_UNDEFINED);
			KeyListener[] listeners = p.input.getKeyListeners();
			for (int i = 0; i < listeners.length; i++)
				listeners[i].keyPressed(tab);
		});
		return p.input.getText();
	}

	@Test
	void tabCompletion() throws Exception {
		QII q = login();
		ChanPanel p = lounge(q, new Member[] { member("bob", "builder", "||"), member("dave", "diver", "||") });
		assertEquals("dave: ", complete(p, "da"));
		assertEquals("bob: there", complete(p, "BO   there"));
		assertEquals("/msg bob hello", complete(p, "/msg b hello"));
		assertEquals("zz", complete(p, "zz"));
		assertEquals("/msg", complete(p, "/msg"));
	}

	@Test
	void pasteTextToRoom() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "||");
		lounge(q, new Member[] { bob });
		select(q, ROOM);
		SwingUtilities.invokeAndWait(() -> menuItem(q, "Paste Text To Room").doClick());
		PasteDialog d = (PasteDialog) waitWindow(PasteDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			d.pasteText.setText("line one\n\n  \nline two\n");
			d.sendButton.doClick();
		});
		bob.waitLine("PRIVMSG #lounge=1 :line one");
		bob.waitLine("PRIVMSG #lounge=1 :line two");
		waitText(q, ROOM, "<alice> line two");
		assertTrue(!bob.saw("PRIVMSG #lounge=1 :  "));
	}

	@Test
	void logsRoomAndPrivateLines() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "||");
		lounge(q, new Member[] { bob });
		bob.send("PRIVMSG #lounge=1 :for the log");
		bob.send("PRIVMSG alice :private log");
		waitText(q, "bob", "<bob> private log");
		waitText(q, ROOM, "<bob> for the log");
		// each line is written to the log just after it shows in the tab
		waitFor("room log", () -> logged("The Lounge", "Session on The Lounge 1 started")
				&& logged("The Lounge", "<bob> for the log"));
		waitFor("private log", () -> logged("bob", "<bob> private log"));
	}

	static boolean logged(String name, String part) {
		try {
			return new String(Files.readAllBytes(new File("logs/" + name + ".log").toPath())).indexOf(part) != -1;
		} catch (Exception exc) {
			return false;
		}
	}

	@Test
	void leaveAndForceClose() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "||");
		lounge(q, new Member[] { bob });
		select(q, ROOM);
		SwingUtilities.invokeAndWait(() -> button(q.tabsPopup, "Leave").doClick());
		bob.waitLine("alice!alice@127.0.0.1 PART #lounge=1");
		waitFor("room tab closed", () -> tab(q, ROOM) == null);

		bob.send("PRIVMSG alice :hey");
		select(q, "bob");
		SwingUtilities.invokeAndWait(() -> button(q.tabsPopup, "Force Close").doClick());
		waitFor("private tab closed", () -> tab(q, "bob") == null);
		assertEquals(1, q.getTabCount());
	}
}
