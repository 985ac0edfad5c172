/*
 * Checks what the signed-in client does with other members over the chat and web stubs: private
 * windows, the profile viewer, /whois, the buddy list and its copy on the server, the ignore list
 * in a room, and setting one's own chat profile. Each test signs in as alice with login() and adds
 * members through QiiTestBase's member(); the send and waitLine methods of each member let the
 * test drive and watch the server side. The helpers viewer, labels and buddies read the profile
 * window's text and labels and the buddy list held by the web stub; SlipsTest also uses viewer.
 */
package org.cyvetra.qii;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class UsersTest extends QiiTestBase {

	@Test
	void privateWindows() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "||");
		Member carol = member("carol", "singer", "||");
		// An incoming private message opens a tab named after the sender.
		bob.send("PRIVMSG alice :psst");
		waitText(q, "bob", "<bob> psst");
		// /query with text sends the text at once, then opens and selects a tab for carol. Later
		// lines typed in that tab also go to carol.
		type(q, "Console ", "/query carol hi carol");
		carol.waitLine("PRIVMSG carol :hi carol");
		waitText(q, "carol", "<alice> hi carol");
		assertEquals("carol", q.getTitleAt(q.getSelectedIndex()));
		type(q, "carol", "second line");
		carol.waitLine("PRIVMSG carol :second line");
	}

	/**
	 * Returns the text of the first text area in the open profile viewer, so callers must wait
	 * until profileViewer is set.
	 */
	static String viewer() {
		List areas = find(QII.profileViewer, JTextArea.class);
		return ((JTextArea) areas.get(0)).getText();
	}

	/**
	 * Joins each label's text and, where the label has an icon, the icon's description, each part
	 * followed by "|". This lets asserts look for neighbouring parts, such as a photo label
	 * followed by its caption.
	 */
	static String labels() {
		String s = "";
		List labels = find(QII.profileViewer, JLabel.class);
		for (int i = 0; i < labels.size(); i++) {
			JLabel label = (JLabel) labels.get(i);
			s += label.getText() + "|";
			if (label.getIcon() != null)
				s += ((ImageIcon) label.getIcon()).getDescription() + "|";
		}
		return s;
	}

	@Test
	void profileViewer() throws Exception {
		QII q = login();
		// Cleared so that the wait below only sees the window this test opens.
		QII.profileViewer = null;
		type(q, "Console ", "/profile alice");
		waitFor("profile", () -> QII.profileViewer != null && viewer().indexOf("User: alice") != -1);
		assertEquals(" User: alice \n Age: 29 \n Location: San Francisco, CA \n Headline: Coffee first, then code ",
				viewer());
		waitFor("photo and caption", () -> labels().indexOf("alice's Photo|\"On the bay\"|") != -1);
		assertTrue(labels().indexOf(" Modified: 2006-05-14 ") != -1);

		// zed has no profile, so every field shows (None) and the photo label reads "No Photo
		// Submitted".
		type(q, "Console ", "/profile zed");
		waitFor("unknown profile", () -> viewer().indexOf("User: zed") != -1);
		assertEquals(" User: zed \n Age: (None) \n Location: (None) \n Headline: (None) ", viewer());
		waitFor("placeholders", () -> labels().indexOf("No Photo Submitted| |") != -1);

		// a profile that can't be downloaded shows placeholders too
		String webPort = System.getProperty("http.proxyPort");
		// Pointing the proxy at a port with nothing listening makes the profile download fail. The
		// old port is put back in finally so that later tests reach the web stub.
		System.setProperty("http.proxyPort", "" + freePort());
		try {
			type(q, "Console ", "/profile bob");
			waitFor("undownloaded profile", () -> viewer().indexOf("User: bob") != -1);
			assertEquals(" User: bob \n Age: (None) \n Location: (None) \n Headline: (None) ", viewer());
		} finally {
			System.setProperty("http.proxyPort", webPort);
		}
	}

	@Test
	void whois() throws Exception {
		QII q = login();
		// The third argument is bob's chat profile: his tag, then sex, age and location. /whois
		// shows these on separate lines.
		member("bob", "builder", "outdoorsM|34|Chicago");
		type(q, "Console ", "/whois bob");
		waitText(q, "Console ", "# Information for bob:");
		waitText(q, "Console ", "#   Tag: outdoors");
		waitText(q, "Console ", "#   Profile: http://www.gay.com/personals/profile/view.html?name=bob");
		waitText(q, "Console ", "#   Age: 34 Sex: M Location: Chicago");
		// carol is a known name without a session here, while zed is no member at all, and each
		// gets its own message.
		type(q, "Console ", "/whois carol");
		waitText(q, "Console ", "# Unknown user or user offline: carol");
		type(q, "Console ", "/whois zed");
		waitText(q, "Console ", "# zed: No such user/room.");
	}

	/**
	 * Asks the web list directly with the user's key, without going through the client, and
	 * returns its members field, such as "bob,carol".
	 */
	static String buddies(String name, String password) throws Exception {
		Properties p = new Properties();
		p.load(new URL("http://gay.com/messenger/lists.txt?list=buddy&op=get&name=&key="
				+ hash(name, password)).openStream());
		return p.getProperty("members");
	}

	@Test
	void buddyList() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "||");
		waitText(q, "Console ", "* Buddy bob is now online.");
		click(menuItem(q, "Buddy List.."));
		BuddyList list = (BuddyList) waitWindow(BuddyList.class);
		waitFor("bob listed", () -> list.userlist.getModel().getSize() == 1);
		// The "?" in front of the name is the status character the client shows for bob.
		assertEquals("? bob", list.userlist.getModel().getElementAt(0));

		// The button toggles: the first click makes bob hear that alice went offline, and the
		// second that she is online again.
		click(button(list, "Go Invisible"));
		bob.waitLine("NOTIFY bob alice :offline");
		click(button(list, "Go Invisible"));
		bob.waitLine("NOTIFY bob alice :online");

		bob.close();
		waitText(q, "Console ", "* Buddy bob is now offline.");
		// bob drops from the window once he signs off, even though the server copy below still
		// lists him as a buddy.
		waitFor("list empty", () -> list.userlist.getModel().getSize() == 0);

		click(button(list, "Request Add"));
		answer("submit a buddy request", "carol");
		answer("Your request to add carol was sent.", Integer.valueOf(JOptionPane.OK_OPTION));
		waitText(q, "Console ", "* Buddy carol has been added to your Buddy list!");
		// The server copy now holds both names, in the order they were added.
		assertEquals("bob,carol", buddies("alice", "wonderland"));

		member("bob", "builder", "||");
		waitFor("bob listed again", () -> list.userlist.getModel().getSize() == 1);
		SwingUtilities.invokeAndWait(() -> list.userlist.setSelectedIndex(0));
		click(button(list, "Remove"));
		// Removal asks for confirmation and then reports the result, and both dialogs must be
		// answered before the test goes on.
		answer("Are you sure you want to remove bob?", Integer.valueOf(JOptionPane.YES_OPTION));
		answer("bob has been removed.", Integer.valueOf(JOptionPane.OK_OPTION));
		waitText(q, "Console ", "* Buddy bob has been removed from your Buddy list!");
		assertEquals("carol", buddies("alice", "wonderland"));
	}

	@Test
	void ignoreList() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "outdoorsM|34|Chicago");
		Member carol = member("carol", "singer", "||");
		ChanPanel p = RoomTest.lounge(q, new Member[] { bob });
		String room = RoomTest.ROOM;

		type(q, room, "/ignore bo.*");
		waitAnyText(q, "* bo.* has been added to your ignore list.");
		// carol joins so the test can see bob's line reach the room. Once carol's later line shows
		// in alice's window, bob's earlier line would have shown too if it were not ignored.
		carol.send("JOIN #lounge=*");
		carol.waitLine("JOIN");
		bob.send("PRIVMSG #lounge=1 :hidden one");
		carol.waitLine("hidden one");
		carol.send("PRIVMSG #lounge=1 :after one");
		waitText(q, room, "<carol> after one");
		assertEquals(-1, text(q, room).indexOf("hidden one"));
		// Ignored members stay in the list, marked with "x".
		assertTrue(RoomTest.list(p).indexOf("x bob") != -1);
		// The ignore list is saved with each pattern followed by "@".
		assertEquals("bo.*@", readProperties("settings/qii-settings.conf").getProperty("ignoredusers"));

		type(q, room, "/unignore bo.*");
		bob.send("PRIVMSG #lounge=1 :shown now");
		waitText(q, room, "<bob> shown now");

		// The bio: rule matches bob's profile text, which begins with "outdoors".
		type(q, room, "/ignore bio:out.*");
		member("dave", "diver", "||").send("JOIN #lounge=*");
		// Waiting until dave shows in the list gives a point by which bob's mark under the bio
		// rule must already be set.
		waitFor("bob marked with dave in", () -> RoomTest.list(p).matches(".*x bob,.*dave,.*"));
		bob.send("PRIVMSG #lounge=1 :hidden two");
		carol.waitLine("hidden two");
		carol.send("PRIVMSG #lounge=1 :after two");
		waitText(q, room, "<carol> after two");
		assertEquals(-1, text(q, room).indexOf("hidden two"));
		// Only the bio rule is saved, because bo.* was removed earlier in this test.
		assertEquals("bio:out.*@", readProperties("settings/qii-settings.conf").getProperty("ignoredusers"));
	}

	@Test
	void setProfile() throws Exception {
		QII q = login();
		Member bob = member("bob", "builder", "||");
		// The profile fields are static members of ConsolePanel, and they are set on the event
		// thread.
		SwingUtilities.invokeAndWait(() -> {
			ConsolePanel.profield.setText("geek");
			ConsolePanel.agefield.setText("30");
			ConsolePanel.sexfield.setSelectedItem("F");
			ConsolePanel.locfield.setText("Berlin");
			ConsolePanel.setProfileButton.doClick();
		});
		waitText(q, "Console ", "# Your chat profile has been updated on the server.");
		bob.send("WHOIS alice");
		// bob waits for the profile text, sex, age and location joined as geekF|30|Berlin.
		bob.waitLine("#geekF|30|Berlin");
		// The profile is kept in its own file next to the settings file.
		Properties saved = readProperties("settings/qii-profile.conf");
		assertEquals("geek", saved.getProperty("profileText"));
		assertEquals("F", saved.getProperty("profileSex"));
		assertEquals("Berlin", saved.getProperty("profileLoc"));
	}
}
