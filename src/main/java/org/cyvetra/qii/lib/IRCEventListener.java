package org.cyvetra.qii.lib;

/**
 * Receives the events an IRCConnection reads from the server, one call per
 * line. The user of an event is built from the line's prefix, with the
 * member's gay data filled in where the line carries it.
 */
public interface IRCEventListener {

	/** The server accepted our login (numeric 001). */
	public void onRegistered();

	/** The connection is closed; fired once. */
	public void onDisconnected();

	/** An ERROR line from the server. */
	public void onError(String msg);

	/** A numeric error reply, 400 to 599. */
	public void onError(int num, String msg);

	/** One member of a room we joined (numeric 352). */
	public void onGayInfo(IRCUser user, String chan);

	public void onInvite(String chan, IRCUser user, String nickInvited);

	public void onJoin(String chan, IRCUser user, String msg);

	public void onKick(String chan, IRCUser user, String nickPass, String msg);

	public void onNotice(String target, IRCUser user, String msg);

	/**
	 * A buddy signed on or off, or (edit true) our buddy list was changed,
	 * with online true for an added buddy.
	 */
	public void onNotify(IRCUser buddy, boolean online, boolean edit);

	public void onPart(String chan, IRCUser user, String msg);

	public void onPing(String ping);

	public void onPrivmsg(String target, IRCUser user, String msg);

	/** A member's new chat profile, as gay data. */
	public void onUserinfo(IRCUser user, String newinfo);

	/**
	 * Any numeric reply. value holds the middle parameters, our own nick
	 * first; msg is the trailing text.
	 */
	public void onReply(int num, String value, String msg);

	/** Every other line. */
	public void unknown(String prefix, String command, String middle,
			String trailing);
}
