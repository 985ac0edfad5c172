/*
 * Turns IRC connection events into updates of the chat window's tabs and member lists, and into a
 * few commands sent back to the server. The IRC library calls one handler per event. Each handler
 * builds a prefixed text line and hands it to the owning QII, which picks the target tab either by
 * channel name or as the currently selected tab. Joins, parts, kicks and user info also update the
 * ChanPanel member list and the shared-room list of any QueryPanel whose title matches the nick.
 * Two flags carry state across calls: registration gates the nickname prompt, and the first
 * numeric reply fixes the stored username once.
 */
package org.cyvetra.qii;

import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.cyvetra.qii.lib.IRCConnection;
import org.cyvetra.qii.lib.IRCEventAdapter;
import org.cyvetra.qii.lib.IRCEventListener;
import org.cyvetra.qii.lib.IRCUser;
import org.cyvetra.qii.lib.IRCUtil;

public class Listener extends IRCEventAdapter implements IRCEventListener
{
	private QII qii;
	/**
	 * Taken from the owner once, at construction, so the owner must already hold its connection
	 * when this listener is created.
	 */
	private IRCConnection conn;
	/**
	 * Stays false until onRegistered runs; while it is false, nickname errors in onError open a
	 * prompt for a new nick.
	 */
	private boolean registered;
	// The server may hand us a different nick than the one we asked for. The first token
	// of the first reply is the nick the server knows us by; it is stored once.
	private boolean nickChecked;

	//	Constructor
	public Listener(QII owner) {
		registered = false;
		nickChecked = false;
		qii = owner;
		conn = owner.getIRCConnection();
	}

	//	Called when connection is up; join channels
	public void onRegistered() {
		qii.setChannelListButton("Select a Room", false);
		// Set before doAutojoin, so from this point onError no longer opens the nickname dialog.
		registered = true;
		qii.doAutojoin();
	}

	//	Called when disconnected from the GayChat server
	public void onDisconnected()
	{
		qii.setChannelListButton("Connect First!", false);
		qii.disconnect();
	}

	//	Called when an Error is received.
	public void onError(String msg)
	{
		String line = "* Error: "+msg;
		// Tab 0 is the console, as the cast of index 0 to ConsolePanel in onUserinfo shows;
		// connection-level errors go there rather than to the selected tab.
		qii.updateTab(0, line, Settings.getServerColor());
	}

	//	Called when an Error Reply is received.
	public void onError(int num, String msg)
	{
		String line = "# Error: #"+num+": "+msg;
		qii.updateTab(0, line, Settings.getServerColor());

		// Only before registration do these three numerics ask for a new nick; after registration
		// they are just printed above.
		if ((num == 433 || num == 432 || num == 431) && !registered)
		{
			String NickNew = JOptionPane.showInputDialog(null, "Nickname?");
			// Cancelling the dialog gives null and an empty entry gives length 0; both end the
			// session instead of retrying.
			if (NickNew == null || NickNew.length() == 0) {
				conn.doQuit();
			}
			else {
				conn.doNick(NickNew);
				// The chosen nick is also saved to Settings, though the nickChecked step in
				// onReply may later overwrite it with the nick the server reports.
				Settings.setUsername(NickNew);
			}
		}
	}

	//	Called when we receive information about a user who is in a channel with us from the server.
	public void onGayInfo(IRCUser user, String chan)
	{
		// Assumes the channel tab already exists; the user is added to its member list.
		int index = qii.indexOfTab(chan);
		((ChanPanel) qii.getComponentAt(index)).modifyUser(user, true);

		// Any tab titled with the user's nick, ignoring case, is treated as that user's QueryPanel
		// and told that the two of you share this room.
		for (int i=0; i<qii.getTabCount(); i++) {
			String windowName = qii.getTitleAt(i);
			if (windowName.compareToIgnoreCase(user.getUsername()) == 0) {
				((QueryPanel) qii.getComponentAt(i)).addSharedChan( GayUtils.getChannelName(chan) );
			}
		}
	}

	//	Called when "Someone" invites someone to a channel.
	public void onInvite(String chan, IRCUser user, String nickInvited)
	{
		String NickAct = user.getUsername();

		// Invites have no tab of their own, so the line goes to whichever tab is selected.
		int index = qii.getSelectedIndex();
		String line = "* Invite: "+nickInvited+" was invited by "+NickAct+" to "+chan;
		qii.updateTab(index, line, Settings.getServerColor());
	}

	//	Called when "Someone" joins a channel (which can be us)
	public void onJoin(String chan, IRCUser user, String msg)
	{
		String line = "";

		int index = qii.indexOfTab(chan);
		String nick = user.getUsername();

		// When join/part lines are turned off, line stays empty but updateTab below still runs
		// with the channel name.
		if (!Settings.getIgnoreJP()) {
			// Parse the ASL data
			String asl = qii.parseASL( IRCUtil.parseGayData(msg, "age"),
							IRCUtil.parseGayData(msg, "sex"),
							IRCUtil.parseGayData(msg, "location") );

			line = "* Join: "+nick;
			if (asl != null) { line += " "+asl; }
			if (qii.isIgnored(user)) {
				line += " (ignored user)";
			}
			line += " joined the room.";
		}
		qii.updateTab(index, chan, line, Settings.getServerColor());
		// Looked up again after the updateTab call above, which takes the channel name, so the
		// cast below uses an index that reflects any tab change that call made.
		index = qii.indexOfTab(chan);

		// On our own join, the room button is reset and any hammer open for this channel is
		// stopped, since the join went through.
		if (nick.equals(conn.getUsername()))
		{
			qii.setChannelListButton("Select a Room", false);
			if (qii.isHammerOpen(chan)) {
				qii.stopHammer(chan);
			}

		}

		// Add user to proper panel
		((ChanPanel) qii.getComponentAt(index)).modifyUser(user, true);

		// And add the channel to the user's QueryPanel to monitor
		for (int i=0; i<qii.getTabCount(); i++) {
			String windowName = qii.getTitleAt(i);
			if (windowName.compareToIgnoreCase(user.getUsername()) == 0) {
				((QueryPanel) qii.getComponentAt(i)).addSharedChan(GayUtils.getChannelName(chan));
			}
		}
	}

	//	Called when "Someone" gets kicked from a channel (which can be us)
	public void onKick(String chan, IRCUser user, String nickPass, String msg)
	{
		String NickAct = user.getUsername();

		String line = "* Kick: "+nickPass+" was kicked by "+NickAct;
		// An empty reason adds nothing; for example nickPass bob, kicker ann and reason spam give
		// "* Kick: bob was kicked by ann (spam)".
		if (msg.length() > 0) {
			line += " ("+msg+")";
		}
		qii.updateTab(chan, line, Settings.getServerColor());
		// The kicked nick arrives as a plain string, so a bare IRCUser is built from it for the
		// removal below.
		int index = qii.indexOfTab(chan);

		((ChanPanel) qii.getComponentAt(index)).modifyUser(new IRCUser(nickPass), false);

		// When we are the one kicked, the room tab stays open but its member list is emptied, and
		// the notice goes to the selected tab.
		if (nickPass.equals(conn.getUsername()))
		{
			qii.updateTab(qii.getSelectedIndex(), "You have been kicked from "+chan, Settings.getServerColor());
			((ChanPanel) qii.getComponentAt(index)).removeAllUsers();
		}
	}

	//	Called when a notice is received.
	public void onNotice(String target, IRCUser user, String msg)
	{
		if (!qii.isIgnored(user)) {
			String username = user.getUsername();
			int index = qii.getSelectedIndex();

			String line = "* Notice: "+username+" to "+target+": "+msg;
			qii.updateTab(index, line, Settings.getOtherColor());
		}
	}

	//	Called when a NOTIFY is received.
	public void onNotify(IRCUser buddy, boolean online, boolean edit)
	{
		// The notified buddy is swapped for the matching entry of the buddy list fetched with the
		// stored password, and that entry supplies the name shown.
		String[] buddylist = GayUtils.getBuddyList(Settings.getPassword());
		buddy = GayUtils.getRealBuddy(buddylist, buddy);


		String username = buddy.getUsername();
		int index = qii.getSelectedIndex();

		String line;

		// With edit set, online means added to or removed from the list; without it, online means
		// presence, and only that case updates the owner through setBuddy.
		if (edit)
		{
			line = "* Buddy ";
			line += username;
			line += " has been ";
			if (online)
				line += "added to your Buddy list!";
			else
				line += "removed from your Buddy list!";
		}
		else
		{
			line = "* Buddy ";
			line += username;
			line += " is now ";
			if (online)
				line += "online.";
			else
				line += "offline.";
			
			qii.setBuddy(buddy, online);
		}
		qii.updateTab(index, line, Settings.getOtherColor());
	}

	//	Called when "Someone" parts a channel (which can be us)
	public void onPart(String chan, IRCUser user, String msg)
	{
		int index = qii.indexOfTab(chan);

		String username = user.getUsername();

		// A room closed with Force Close has no tab any more when the server's PART arrives.
		if (!Settings.getIgnoreJP() && index != -1)
		{
			// A message such as bye becomes ' with message "bye"'; an empty one adds nothing,
			// giving "left the room.".
			if (msg.length() > 0) {
				msg = " with message \""+msg+"\"";
			}
			String line = "* Part: "+username+" left the room" + msg + ".";
			qii.updateTab(index, line, Settings.getServerColor());
		}

		if (index != -1)
			((ChanPanel) qii.getComponentAt(index)).modifyUser(user, false);

		// Our own part closes the room tab, then removes the room from every QueryPanel; the loop
		// starts at 1, skipping the console at tab 0.
		if ( username.equals(conn.getUsername()) )
		{
			qii.closePanel(chan);
			for (int i=1; i<qii.getTabCount(); i++) {
				if ( qii.getComponentAt(i) instanceof QueryPanel ) {
					((QueryPanel) qii.getComponentAt(i)).removeSharedChan(GayUtils.getChannelName(chan));
				}
			}
		}
		else
		{
			// Someone else's part only updates the tab titled with that nick.
			for (int i=0; i<qii.getTabCount(); i++) {
				String windowName = qii.getTitleAt(i);
				if (windowName.compareToIgnoreCase(user.getUsername()) == 0) {
					((QueryPanel) qii.getComponentAt(i)).removeSharedChan(GayUtils.getChannelName(chan));
				}
			}
		}
	}

	//	Called when a PING is received.
	public void onPing(String Ping) { conn.doPong(Ping); }

	//	Called when a PRIVMSG is received.
	public void onPrivmsg(String chan, IRCUser user, String msg)
	{
		if (!qii.isIgnored(user)) {
			String nick = user.getUsername();
			String line = "";
			String meCommand = "ACTION ";

			// A /me arrives as ACTION followed by text, and a length over 7 makes sure some text
			// follows the 7-character prefix. substring(6) keeps the space, so "ACTION waves" from
			// bob becomes " * bob waves".
			if ( msg.length() > 7 && meCommand.compareTo(msg.substring(0, 7)) == 0 )	// Is it a /me action?
			{
				line = " * "+nick+msg.substring(6);
			} else {
				line = "<"+nick+"> "+msg;
			}

			// Channel messages go to the room tab; private ones go to a tab named after the
			// sender.
			if (IRCUtil.isChan(chan)) {
				qii.updateTab(chan, line, Settings.getOtherColor());
				qii.doTabHighlight(chan);
			} else {
				qii.updateTab(nick, line, Settings.getOtherColor());
				qii.doTabHighlight(nick);
			}

			// Padding both sides with spaces matches our nick only as a whole word: for nick bob,
			// "hi bob there" matches but "hibob" does not. A line starting with "bob: " also
			// matches.
			if (Settings.getUserSoundHighlight() &&
				((" "+msg+" ").indexOf(" "+conn.getUsername()+" ") != -1 ||
				msg.startsWith(conn.getUsername()+": "))) {
				qii.doSoundHighlight();
			}
		}
	}

	//	Called when we receive information about a user from the server.
	public void onUserinfo(IRCUser user, String newinfo)
	{
		String desc = IRCUtil.parseGayData(newinfo, "description");
		String age = IRCUtil.parseGayData(newinfo, "age");
		String sex = IRCUtil.parseGayData(newinfo, "sex");
		String loc = IRCUtil.parseGayData(newinfo, "location");

		// For our own nick the console profile fields are refreshed, with sex shown uppercased, or
		// as none when it is absent.
		if ( user.getUsername().equals( conn.getUsername() ) )
		{
			int index = qii.getSelectedIndex();
			String line = "# Your chat profile has been updated on the server.";
			qii.updateTab(index, line, Settings.getOtherColor());

			if (sex == null) {
				sex = "none";
			} else {
				sex = sex.toUpperCase();
			}
			((ConsolePanel) qii.getComponentAt(0)).setProfileFields(desc, age, sex, loc);
		}

		// These setters run after that change, so for our own nick sex is stored uppercased or as
		// none, while other users keep the raw value, which may be null.
		user.setDescription(desc);
		user.setAge(age);
		user.setSex(sex);
		user.setLocation(loc);
	}

	//	Called when a Reply is received
	public void onReply(int num, String value, String msg)
	{
		// Reply 1 prints the greeting in the console; the buddy list it fetches is not kept here.
		if (num == 1) {
			GayUtils.getBuddyList(Settings.getPassword());
			String line = "# Welcome, "+qii.getIRCConnection().getUsername()+"! You are connected.";
			qii.updateTab(0, line, Settings.getServerColor());
		} else if (num == 668) {
			String line = "# Incorrect Password.";
			qii.updateTab(0, line, Settings.getServerColor());
			line = "# Go into Network->Options to create a new User Hash, then reconnect.";
			qii.updateTab(0, line, Settings.getServerColor());
			// After a wrong password the session is ended rather than retried.
			conn.doQuit();
		} else if (num == 431) {
			String line = "# No username given.";
			int index = qii.getSelectedIndex();
			qii.updateTab(index, line, Settings.getServerColor());
		} else if (num == 401) {
			// value holds space-separated tokens: the first is skipped and the second names the
			// subject, so at least two tokens are needed here and in the branches below.
			StringTokenizer stTokenValue = new StringTokenizer(value);
			stTokenValue.nextToken();

			String username = stTokenValue.nextToken();
			String line = "# "+username+": No such user/room.";
			int index = qii.getSelectedIndex();
			qii.updateTab(index, line, Settings.getServerColor());
		} else if (num == 311) {
			int index = qii.getSelectedIndex();
			final String PHOTO_PREFIX = "http://www.gay.com/images/spool/members";
			final String PROFILE_PREFIX = "http://www.gay.com/personals/profile/view.html?name=";
			String line, photo, description, age, sex, location;

			StringTokenizer stTokenValue = new StringTokenizer(value);
			stTokenValue.nextToken();
			String nick = stTokenValue.nextToken();
			String status = IRCUtil.parseGayData(msg, "status");

			qii.updateTab(index, "# Information for "+nick+":", Settings.getServerColor());

			// Looking up our own nick prints a pointer to the console and returns early, which
			// also skips the nickChecked step at the end of this method.
			if (conn.getUsername().equalsIgnoreCase(nick)) {
				qii.updateTab(index, "#   This is you!", Settings.getServerColor());
				qii.updateTab(index, "#   Your information can be set at the top of the Console Tab.", Settings.getServerColor());
				return;
			} else if ("YesCleanPhoto".equals(status)) {
				photo = IRCUtil.parseGayData(msg, "photo");
				line = "#   Photo: "+PHOTO_PREFIX+photo;
				qii.updateTab(index, line, Settings.getServerColor());
			} else if ("YesAdultPhoto".equals(status)) {
				photo = IRCUtil.parseGayData(msg, "photo");
				line = "#   Photo (Adult!): "+PHOTO_PREFIX+photo;
				qii.updateTab(index, line, Settings.getServerColor());
			}

			description = IRCUtil.parseGayData(msg, "description");
			if (description != null) {
				line = "#   Tag: "+description;
				qii.updateTab(index, line, Settings.getServerColor());
			}
			if ("NoPhotoYesProfile".equals(status) ||
				"YesCleanPhoto".equals(status) ||
				"YesAdultPhoto".equals(status)) {
				line = "#   Profile: "+PROFILE_PREFIX+nick;
					qii.updateTab(index, line, Settings.getServerColor());
			}

			age = IRCUtil.parseGayData(msg, "age");
			sex = IRCUtil.parseGayData(msg, "sex");
			location = IRCUtil.parseGayData(msg, "location");
			// One line carries whichever of age, sex and location are present, and it is skipped
			// when all three are missing.
			if (sex != null || age != null || location != null) {
				line = "#   ";
				if (age != null) { line += "Age: "+age+" "; }
				if (sex != null) { line += "Sex: "+sex+" "; }
				if (location != null) { line += "Location: "+location; }
				qii.updateTab(index, line, Settings.getServerColor());
			}
		} else if (num == 306 || num == 305) {
			int index = qii.getSelectedIndex();
			String line = msg;

			qii.updateTab(index, line, Settings.getServerColor());
		} else if (num == 471) {
			StringTokenizer stTokenValue = new StringTokenizer(value);
			stTokenValue.nextToken();
			String chan = stTokenValue.nextToken();
			String line = "# Unable to join "+ GayUtils.getChannelName(chan) +": Room is full.";
		// When the full room's name has a number after '=', the next number is tried: #room=3
		// gives curChanNum 3 and joins #room=4. The text after '=' must parse as an int.
		// Otherwise, or when primary room only is set, a hammer is started for the room instead.
		if ( !Settings.getPrimaryRoomOnly() && chan.indexOf('=') != -1 ) {
				String curChanNum = chan.substring(chan.indexOf('=')+1);
				int newChanNum = Integer.parseInt(curChanNum)+1;
				String newChan = chan.substring(0, chan.indexOf('=')+1)+newChanNum;
				line += " Attempting next room..";

				conn.doJoin(newChan);
			} else {
				qii.startHammer(chan);
			}

			int index = qii.getSelectedIndex();
			// The failure line appears only when a tab is selected and no hammer is open for the
			// room at this point.
			if (index != -1 && !qii.isHammerOpen(chan)) {
				qii.updateTab(index, line, Settings.getServerColor());
			}
		} else if (num == 695) {
			StringTokenizer stTokenValue = new StringTokenizer(value);
			stTokenValue.nextToken();
			String chan = stTokenValue.nextToken();
			String line = "# Unable to join "+ GayUtils.getChannelName(chan) +": You have reached your limit of concurrent rooms.";

			int index = qii.getSelectedIndex();
			if (index != -1) {
				qii.updateTab(index, line, Settings.getServerColor());
			}
			// The room button now shows that the limit of concurrent rooms was reached.
			qii.setChannelListButton("Max Rooms Joined", false);
		} else if (num == 696) {
			StringTokenizer stTokenValue = new StringTokenizer(value);
			stTokenValue.nextToken();
			String chan = stTokenValue.nextToken();
			String line = "# Unable to join "+ GayUtils.getChannelName(chan) +": This room is for paid members only. Elitists!";

			int index = qii.getSelectedIndex();
			if (index != -1) {
				qii.updateTab(index, line, Settings.getServerColor());
			}
		} else if (num == 698) {
			StringTokenizer stTokenValue = new StringTokenizer(value);
			stTokenValue.nextToken();
			String chan = stTokenValue.nextToken();
			// Unlike the other join failures, this line shows the raw channel name rather than the
			// result of getChannelName.
			String line = "# Unable to join "+ chan +": New rooms may only be created by paid members.";

			int index = qii.getSelectedIndex();
			if (index != -1) {
				qii.updateTab(index, line, Settings.getServerColor());
			}
		} else if (num == 421) {
			StringTokenizer stTokenValue = new StringTokenizer(value);
			stTokenValue.nextToken();
			String command = stTokenValue.nextToken();
			String line = "# The server does not understand \""+command+"\", sorry.";

			int index = qii.getSelectedIndex();

			qii.updateTab(index, line, Settings.getServerColor());
		} else if (num == 701) {
			StringTokenizer stTokenValue = new StringTokenizer(value);
			stTokenValue.nextToken();
			String name = stTokenValue.nextToken();
			String line = "# Unknown user or user offline: "+name;

			int index = qii.getSelectedIndex();

			qii.updateTab(index, line, Settings.getServerColor());
		}

		// Runs once, on the first numeric that does not return early above, whatever its number.
		if (!nickChecked)
		{
			String User = "";
			// The nick is the text before the first space of value, or all of value when it has no
			// space; for example "alice #room" gives alice.
			int spaceIndex = value.indexOf(' ');
			if (spaceIndex != -1)
				User = value.substring(0, spaceIndex);
			else
				User = value;
			if (!Settings.getUsername().equals(User))
				Settings.setUsername(User);

			nickChecked = true;
		}
	}

	/**
	 * Messages the library does not map to a handler are ignored.
	 */
	public void unknown(String prefix, String command, String middle, String trailing) { }
}
