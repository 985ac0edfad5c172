package org.cyvetra.qii.lib;

/**
 * This class is a JGayIRC specific class encapsulating all the various user
 * attributes.
 * 
 */
public class IRCUser implements Comparable {
	// default unknown status character
	private static final char UNKNOWN_STATUS = '?';

	// make sure we can translate login status info
	private final static IRCStatusIndicator[] allIndicators = {
			new IRCStatusIndicator("NoPhotoNoProfile", '-'),
			new IRCStatusIndicator("NoPhotoYesProfile", '+'),
			new IRCStatusIndicator("YesCleanPhoto", 'P'),
			new IRCStatusIndicator("YesAdultPhoto", 'A'),
			new IRCStatusIndicator("MyselfStatus", ' ') };

	private String nick;
	private String username;
	private String host;
	private String photo;
	private String description;
	private String sex;
	private String age;
	private String location;
	private String status;
	private char statuschar;

	/**
	 * Constructs an IRCUser whose name is the provided string.
	 */
	public IRCUser(String username) {
		// Only the name is known here, so nick and username start equal, and status and every
		// profile field stay null. The status char is set directly because setStatus is not
		// called.
		nick = username;
		this.username = username;
		statuschar = UNKNOWN_STATUS;
	}

	/**
	 * Construct an IRCUser given all the relevant parameters.
	 */
	public IRCUser(final String nickname, final String username,
			final String hostname, final String status, final String photo,
			final String description, final String sex, final String age,
			final String location) {
		this.nick = nickname;
		this.username = username;
		this.host = hostname;
		// setStatus also derives statuschar, so a null or unmatched status leaves it '?'.
		setStatus(status);
		setPhoto(photo);
		setDescription(description);
		setSex(sex);
		setAge(age);
		setLocation(location);
	}

	/**
	 * @param obj
	 *            The Object to compare this IRCUser against.
	 * @return The result of the comparsion. Returns a positive number if this
	 *         IRCUser alphabetically follows the Object passed in. Returns 0 if
	 *         this IRCUser has the same name as the Object passed in. Returns a
	 *         negative number if this IRCUser alphabetically precedes the
	 *         Object passed in.
	 */
	public int compareTo(Object obj) {
		// Throws ClassCastException for anything but an IRCUser. Case is ignored here but not in
		// equals, so "Bob" and "bob" compare as 0 while equals returns false.
		IRCUser who = (IRCUser) obj;
		return this.username.compareToIgnoreCase(who.username);
	}

	/**
	 * Compares two IRCUsers for equality. Overrides the default equals method.
	 * 
	 * @param obj
	 *            The Object to compare this IRCUser against.
	 * @return Returns true if the Object is an IRCUser, and it has the same
	 *         name as this IRCUser. Returns false otherwise.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof IRCUser)) {
			return false;
		}
		IRCUser who = (IRCUser) obj;
		// Identity is the username alone; nick, host and status play no part.
		return this.username.equals(who.username);
	}

	/**
	 * Hashes the username alone, so users that are equal hash alike.
	 */
	public int hashCode() {
		return username.hashCode();
	}

	/**
	 * Retrieves this user's nick name.
	 */
	public String getNick() {
		return nick;
	}

	/**
	 * Retrieves this user's server name.
	 */

	public String getServername() {
		return getNick();
	}

	/**
	 * Sets this user's username to newusername.
	 */
	public void setUsername(String newusername) {
		this.username = newusername;
	}

	/**
	 * Retrieves this user's username.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Retrieves the username, prepended with the status character. The status
	 * character is stored as the first character in a string, and is followed
	 * by a space. Thus, an example return value would be "? testuser".
	 */

	public String getUsernameWithStatusChar() {
		return new StringBuffer().append(this.statuschar).append(" ").append(
				this.username).toString();
	}

	/**
	 * Retrieves this user's status.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets this user's status to newstatus.
	 */
	public void setStatus(String newstatus) {
		this.status = newstatus;
		// The status string and its character are always set together, so getStatusChar matches
		// the latest status.
		setStatusChar(newstatus);
	}

	/**
	 * Retrieves this user's status character.
	 */
	public char getStatusChar() {
		return this.statuschar;
	}

	/**
	 * Converts newstatus, a string retrieved from the server, into a character
	 * to show that user's photo status. should only be called by the setStatus
	 * method, to ensure that statuschar is always accurate.
	 */
	private void setStatusChar(String newstatus) {
		// Reset first so that a null or unlisted status, such as "UnknownStatus", ends as '?'
		// rather than keeping the previous character.
		this.statuschar = UNKNOWN_STATUS;
		if (newstatus == null) {
			return;
		}
		for (int i = 0; i < allIndicators.length; i++) {
			// Matching is exact and case-sensitive. "YesCleanPhoto" gives 'P', and "MyselfStatus"
			// gives a space, so getUsernameWithStatusChar returns two leading spaces.
			if (newstatus.equals(allIndicators[i].getInputString())) {
				this.statuschar = allIndicators[i].getStatusChar();
				return;
			}
		}
	}

	/**
	 * Retrieves this user's photo filename.
	 */
	public String getPhoto() {
		return photo;
	}

	/**
	 * Sets newphoto as this user's photo filename.
	 */
	public void setPhoto(String newphoto) {
		photo = newphoto;
	}

	/**
	 * Retrieves this user's profile description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets newdesc as this user's description.
	 */
	public void setDescription(String newdesc) {
		description = newdesc;
	}

	/**
	 * Retrieves this user's sex.
	 */
	public String getSex() {
		return sex;
	}

	/**
	 * Sets newsex as this user's sex.
	 */
	public void setSex(String newsex) {
		sex = newsex;
	}

	/**
	 * Retrieves this user's age.
	 */
	public String getAge() {
		return age;
	}

	/**
	 * Sets newage as this user's age.
	 */
	public void setAge(String newage) {
		age = newage;
	}

	/**
	 * Retrieves this user's location.
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Sets newloc as this user's location.
	 */
	public void setLocation(String newloc) {
		location = newloc;
	}

	/**
	 * Retrieves this user's host address.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * returns a string representation of this object; the IRC Jargon nick. 
	 */
	public String toString() {
		// Shows the nick, not the username that equals and compareTo use.
		return getNick();
	}

}
