package org.cyvetra.qii.lib;

/**
 * Splits one IRC line into prefix, command and parameters. A line looks
 * like ":prefix COMMAND middle1 middle2 :trailing text", where the prefix
 * and the trailing part are optional. Parameters are counted from 1 over
 * the middle parameters and then the trailing one; one that isn't there
 * is "".
 */
public class IRCParser {
	private String prefix = "";
	private String command = "";
	private String middle = "";
	private String trailing = "";
	private String[] parameters;

	/**
	 * With colorsEnabled false the line's color and format codes are
	 * stripped first.
	 */
	public IRCParser(String line, boolean colorsEnabled) {
		if (!colorsEnabled)
			line = IRCUtil.parseColors(line);
		String rest = line;
		int space;
		if (rest.startsWith(":")) {
			space = rest.indexOf(' ');
			if (space == -1)
				space = rest.length();
			prefix = rest.substring(1, space);
			rest = skipSpaces(rest.substring(space));
		}
		space = rest.indexOf(' ');
		if (space == -1) {
			command = rest;
			rest = "";
		} else {
			command = rest.substring(0, space);
			rest = skipSpaces(rest.substring(space + 1));
		}
		if (rest.startsWith(":")) {
			trailing = rest.substring(1);
		} else {
			int colon = rest.indexOf(" :");
			if (colon == -1) {
				middle = rest;
			} else {
				middle = rest.substring(0, colon);
				trailing = rest.substring(colon + 2);
			}
		}
		parameters = IRCUtil.split(middle, ' ', trailing);
	}

	/**
	 * s without its leading spaces.
	 */
	private static String skipSpaces(String s) {
		int i = 0;
		while (i < s.length() && s.charAt(i) == ' ')
			i++;
		return s.substring(i);
	}

	public String getCommand() {
		return command;
	}

	/**
	 * The i-th parameter, counting from 1, or "".
	 */
	public String getParameter(int i) {
		if (i < 1 || i > parameters.length)
			return "";
		return parameters[i - 1];
	}

	/**
	 * Parameters i and after, joined by single spaces, or "".
	 */
	public String getParametersFrom(int i) {
		StringBuffer buf = new StringBuffer();
		for (int j = Math.max(i, 1); j <= parameters.length; j++) {
			if (buf.length() > 0)
				buf.append(' ');
			buf.append(parameters[j - 1]);
		}
		return buf.toString();
	}

	/**
	 * The prefix without its colon: "nick!user@host" or a server name.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * The nick of the prefix; a server name is returned whole.
	 */
	public String getNick() {
		int end = prefix.indexOf('!');
		if (end == -1)
			end = prefix.indexOf('@');
		return (end == -1) ? prefix : prefix.substring(0, end);
	}

	/**
	 * The host of the prefix, or "".
	 */
	public String getHost() {
		int at = prefix.indexOf('@');
		return (at == -1) ? "" : prefix.substring(at + 1);
	}

	public String getMiddle() {
		return middle;
	}

	public String getTrailing() {
		return trailing;
	}
}
