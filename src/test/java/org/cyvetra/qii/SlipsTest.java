package org.cyvetra.qii;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SlipsTest extends QiiTestBase {
	static final String ROOM = RoomTest.ROOM;

	@Test
	void awayAndBackReachTheRoom() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "||");
		RoomTest.lounge(q, new Member[] { bob });
		click(menuItem(q, "Away.."));
		answer("Away Message?", "lunch");
		bob.waitLine("PRIVMSG #lounge=1 :\u0001ACTION is gone: lunch\u0001");
		waitText(q, ROOM, " * alice is gone: lunch");
		click(menuItem(q, "Back"));
		bob.waitLine("PRIVMSG #lounge=1 :\u0001ACTION has returned from being away.\u0001");
	}

	@Test
	void kickRemovesTheKickedMember() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "||");
		Member carol = member("carol", "singer", "||");
		ChanPanel p = RoomTest.lounge(q, new Member[] { bob, carol });
		carol.send("KICK #lounge=1 bob :behave");
		waitText(q, ROOM, "* Kick: bob was kicked by carol (behave)");
		waitFor("bob gone from the list", () -> RoomTest.list(p).equals("  alice,A carol,"));
	}

	@Test
	void kickedRoomListsNoOne() throws Exception {
		QII q = login();
		Member carol = member("carol", "singer", "||");
		ChanPanel p = RoomTest.lounge(q, new Member[] { carol });
		carol.send("KICK #lounge=1 alice :out");
		waitAnyText(q, "You have been kicked from #lounge=1");
		waitFor("empty list: " + RoomTest.list(p), () -> RoomTest.list(p).equals(""));
	}

	@Test
	void profileViewerAsksAgainAfterAnEmptyName() throws Exception {
		QII q = login();
		QII.profileViewer = null;
		click(menuItem(q, "Profile Viewer.."));
		answer("Member Name?", "");
		click(menuItem(q, "Profile Viewer.."));
		answer("Member Name?", "bob");
		waitFor("bob's profile", () -> QII.profileViewer != null && UsersTest.viewer().indexOf("User: bob") != -1);
	}

	@Test
	void forceCloseDropsTheRoomFromPrivateWindows() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "||");
		RoomTest.lounge(q, new Member[] { bob });
		type(q, "Console ", "/query bob");
		AbstractPanel query = waitTab(q, "bob");
		waitFor("shared room shown", () -> query.header.getText().equals(" Private Chat with bob (from The Lounge 1)"));
		select(q, ROOM);
		click(button(q.tabsPopup, "Force Close"));
		waitFor("shared room dropped", () -> query.header.getText().equals(" Private Chat with bob"));
	}

	@Test
	void privateHeaderFollowsSharedRoom() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "||");
		RoomTest.lounge(q, new Member[0]);
		type(q, "Console ", "/query bob");
		AbstractPanel query = waitTab(q, "bob");
		assertEquals(" Private Chat with bob", query.header.getText());
		bob.send("JOIN #lounge=*");
		waitFor("shared room shown", () -> query.header.getText().equals(" Private Chat with bob (from The Lounge 1)"));
		bob.send("PART #lounge=1");
		waitFor("shared room dropped", () -> query.header.getText().equals(" Private Chat with bob"));

		// room names are plain text, matched whole
		SwingUtilities.invokeAndWait(() -> {
			QueryPanel p = (QueryPanel) query;
			p.addSharedChan("Over 40 (Men) 1");
			p.addSharedChan("The Lounge 10");
			p.addSharedChan("The Lounge 1");
			p.removeSharedChan("Over 40 (Men) 1");
			p.removeSharedChan("The Lounge 1");
		});
		assertEquals(" Private Chat with bob (from The Lounge 10)", query.header.getText());
	}

	@Test
	void consoleFontAppliesAtOnce() throws Exception {
		prepare("alice", "wonderland");
		QII q = open();
		click(menuItem(q, "Options"));
		SetupDialog d = (SetupDialog) waitWindow(SetupDialog.class);
		List boxes = find(d, JComboBox.class);
		SwingUtilities.invokeAndWait(() -> ((JComboBox) boxes.get(0)).setSelectedItem("Monospaced"));
		click(button(d, "Highlight tabs on activity"));
		click(button(d, "OK"));
		waitFor("console font", () -> tab(q, "Console ").text.getFont().getName().equals("Monospaced"));
		assertFalse(Settings.getHighlightTabs());
		Settings.setHighlightTabs(true);
	}
}
