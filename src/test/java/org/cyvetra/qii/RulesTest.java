/*
 * Checks rules of the client that need no chat session: saving and loading Settings, the room
 * names and buddy spellings that GayUtils works out, the patterns of the ignore list, and the
 * age/sex/location label. Each test first calls prepare from QiiTestBase with a login. The tests
 * that need a window build one with open() and call QII's methods on it directly. Settings is
 * static, so every step leaves values in it and in the files under settings/ for the next step to
 * read.
 */
package org.cyvetra.qii;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.nio.file.Files;

import org.cyvetra.qii.lib.IRCUser;
import org.junit.jupiter.api.Test;

class RulesTest extends QiiTestBase {

	@Test
	void settingsRoundTrip() throws Exception {
		prepare("alice", "wonderland");
		Settings.setChanFont(new Font("Serif", Font.BOLD, 14));
		Settings.setOwnColor(new Color(10, 20, 30));
		Settings.setIgnoreJP(true);
		Settings.setMaxTextLength(1234);
		Settings.setCustomBrowser("/bin/true");
		Settings.setIgnoredUsers(new String[] { "a", "bio:b" });
		Settings.setChanfavs(new String[][] { { "#lounge=*", "true" }, { "#sf=*", "false" } });
		// These null and false calls come after the values meant to stay. The asserts after
		// loadSettings expect the earlier values, so these later calls are not what is read back.
		Settings.setChanFont(null);
		Settings.setIgnoreJP(false);
		Settings.setCustomBrowser(null);

		assertTrue(Settings.loadSettings());
		assertEquals(new Font("Serif", Font.BOLD, 14), Settings.getChanFont());
		assertEquals(new Color(10, 20, 30), Settings.getOwnColor());
		assertTrue(Settings.getIgnoreJP());
		assertEquals(1234, Settings.getMaxTextLength());
		assertEquals("/bin/true", Settings.getCustomBrowser());
		// Each ignore entry is followed by "@", so {"a", "bio:b"} reads back as "a@bio:b@".
		assertEquals("a@bio:b@", Settings.getIgnoredUsers());
		// Only favourites flagged "true" come back as autojoin rooms. "#sf=*" is flagged "false"
		// and leaves null at its index 1.
		assertEquals("#lounge=*", Settings.getAutojoin()[0]);
		assertNull(Settings.getAutojoin()[1]);
		assertEquals(chatPort, Settings.getPort());

		// A null browser is saved and then read back as the empty string.
		Settings.setCustomBrowser(null);
		Settings.saveSettings();
		assertTrue(Settings.loadSettings());
		assertEquals("", Settings.getCustomBrowser());

		// an older file without the ignore list and favourites is kept whole on the next save
		File f = new File("settings/qii-settings.conf");
		// Holds the file as it was just saved; the font-size case below starts again from this
		// text.
		String saved = new String(Files.readAllBytes(f.toPath()));
		// The "." in the pattern stops at a line end, so each ignoredusers= and chanfavs= line is
		// emptied and every other line stays.
		Files.write(f.toPath(), saved.replaceAll("(ignoredusers|chanfavs)=.*", "").getBytes());
		assertTrue(Settings.loadSettings());
		Settings.saveSettings();
		assertEquals("alice", readProperties("settings/qii-settings.conf").getProperty("username"));

		// a file without a font size falls back to every default, but the profile still loads
		Settings.saveProfileSettings("geek", "30", "F", "Berlin");
		// Clearing profileText in memory means the last assert can only pass if the profile comes
		// back from its own saved file.
		Settings.profileText = "";
		Files.write(f.toPath(), saved.replaceAll("fontSize=\\d+", "").getBytes());
		// Once fontSize is gone, loadSettings reports false, and the username and port take their
		// defaults even though the file still holds them.
		assertFalse(Settings.loadSettings());
		assertEquals("Your Username", Settings.getUsername());
		assertEquals(7514, Settings.getPort());
		assertEquals("geek", Settings.getProfileText());
	}

	@Test
	void channelNamesAndBuddyNames() throws Exception {
		prepare("alice", "wonderland");
		// Room names come from the configuration downloaded here, so this call must succeed before
		// getChannelName is asked.
		assertTrue(GayUtils.dlConfigFile(Settings.getPassword()));
		// A numbered room gets its name plus the number, and "*" gets the name alone. An unknown
		// id, or a name without "#", comes back unchanged.
		assertEquals("The Lounge 3", GayUtils.getChannelName("#lounge=3"));
		assertEquals("The Lounge", GayUtils.getChannelName("#lounge=*"));
		assertEquals("San Francisco 1", GayUtils.getChannelName("#sf=1"));
		assertEquals("#nope=1", GayUtils.getChannelName("#nope=1"));
		assertEquals("Community", GayUtils.getChannelName("Community"));

		// a list answer without members, as for a refused key, gives no list
		new File("cache").mkdirs();
		Files.write(new File("cache/buddylist.txt").toPath(), "status=badkey\n".getBytes());
		assertNull(GayUtils.getBuddyList(Settings.getPassword()));
		// With no list, getRealBuddy keeps the user's own spelling.
		assertEquals("bob", GayUtils.getRealBuddy(null, new IRCUser("bob")).getUsername());
		new File("cache/buddylist.txt").delete();

		String[] buddies = { "Alice", "Bobby" };
		// "bob" takes the listed spelling "Bobby", which begins with it when case is ignored.
		// "carol" matches nothing, and "Bobby" does not begin with "bobbyx", so both of those keep
		// their own names.
		assertEquals("Bobby", GayUtils.getRealBuddy(buddies, new IRCUser("bob")).getUsername());
		assertEquals("carol", GayUtils.getRealBuddy(buddies, new IRCUser("carol")).getUsername());
		assertEquals("bobbyx", GayUtils.getRealBuddy(buddies, new IRCUser("bobbyx")).getUsername());
	}

	/**
	 * Builds a user that has the given bio (description) and a profile without a photo, for
	 * testing the bio: rules.
	 */
	static IRCUser withBio(String name, String description) {
		return new IRCUser(name, name, "", "NoPhotoYesProfile", null, description, null, null, null);
	}

	@Test
	void ignoreRules() throws Exception {
		prepare("alice", "wonderland");
		QII q = open();
		// Each entry is a pattern matched against the whole name. "bob.*" takes bob and bobby but
		// not jimbob, where it would only match a part.
		q.ignoreUser(new IRCUser("bob.*"), true);
		assertTrue(q.isIgnored(new IRCUser("bob")));
		assertTrue(q.isIgnored(new IRCUser("bobby")));
		assertFalse(q.isIgnored(new IRCUser("jimbob")));

		q.ignoreUser(new IRCUser("bio:.*spam.*"), true);
		assertFalse(q.isIgnored(withBio("carol", "sings")));
		// "spammer" is not ignored until he is seen with a matching bio. After that the bare name
		// is ignored as well, so the match stays tied to the name.
		assertFalse(q.isIgnored(new IRCUser("spammer")));
		assertTrue(q.isIgnored(withBio("spammer", "I spam a lot")));
		assertTrue(q.isIgnored(new IRCUser("spammer")));

		// Removing the bio rule also lifts the mark it had set on spammer.
		q.ignoreUser(new IRCUser("bio:.*spam.*"), false);
		assertFalse(q.isIgnored(new IRCUser("spammer")));

		// a bad pattern is skipped; "[" sorts before every other entry
		q.ignoreUser(new IRCUser("["), true);
		// "bob.*" is still checked after the bad pattern is skipped, so bob stays ignored.
		assertTrue(q.isIgnored(new IRCUser("bob")));
	}

	@Test
	void ageSexLocation() throws Exception {
		prepare("alice", "wonderland");
		QII q = open();
		// Each null part is left out together with its slash. When all three are null the result
		// is null, not "()".
		assertEquals("(25/M/Paris)", q.parseASL("25", "M", "Paris"));
		assertEquals("(25/Paris)", q.parseASL("25", null, "Paris"));
		assertEquals("(M)", q.parseASL(null, "M", null));
		assertNull(q.parseASL(null, null, null));
	}
}
