package org.cyvetra.qii.lib;

import java.util.StringTokenizer;

/**
 * This class is constructed with static methods that don't really fit in a
 * single IRC class. This class cannot be constructed; its sole
 * purpose is to contain the static methods.
 * 
 */
public class IRCUtil {
	public static char colorIndicator = '\u0003';
	public static char boldIndicator = '\u0002';
	public static char underlinedIndicator = '\u001f';
	public static char colorEndIndicator = '\u000f';
	public static char colorReverseIndicator = '\u0016';
	public static char actionIndicator = '\u0001';

	private IRCUtil() {
	}

	/**
	 * Checks if the provided String object has an IRC channel-style name. A
	 * channel's name must be at least two characters long and begin with
	 * either #, &, !, or +. Otherwise this method returns false.
	 */
	public static boolean isChan(String str) {
		int c;
		return str.length() >= 2
				&& ((c = str.charAt(0)) == '#' || c == '&' || c == '!' || c == '+');
	}

	/**
	 * Parses an integer from a string. If the integer is invalid, -1 is
	 * returned.
	 */
	public static int parseInt(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException exc) {
			return -1;
		}
	}

	/**
	 * Returns a string without any IRC color control sequences. Does not modify
	 * the string it is passed.
	 */
	public static String parseColors(String str) {
		return parseColors(new StringBuffer(str)).toString();
	}

	/**
	 * Parses a StringBuffer for IRC color control sequences, and removes them.
	 */
	public static StringBuffer parseColors(StringBuffer buf) {
		int len = buf.length();
		int c;
		for (int i = 0, j = 0; i < len; i++, j = i) {
			c = buf.charAt(i);
			try {
				if (c == colorIndicator) {
					// Okay, we found a color change, now we need to grab
					// the correct colors.
					j++;
					c = buf.charAt(j);
					// Check for up to two numbers in the text color.
					if ('0' <= c && c <= '9') {
						j++;
						c = buf.charAt(j);
						if ('0' <= c && c <= '9') {
							j++;
							c = buf.charAt(j);
						}
					}
					// Now check for a comma to indicate a background color.
					if (c == ',') {
						j++;
						c = buf.charAt(j);
					}
					// Check for up to two numbers in the background color.
					if ('0' <= c && c <= '9') {
						j++;
						c = buf.charAt(j);
						if ('0' <= c && c <= '9') {
							j++;
							c = buf.charAt(j);
						}
					}
				} else if (c == actionIndicator || c == boldIndicator
						|| c == underlinedIndicator || c == colorEndIndicator
						|| c == colorReverseIndicator) {
					j++;
				}
			} catch (StringIndexOutOfBoundsException exc) {
				// won't bother with min sizes for these
			}
			if (j > i) {
				buf = buf.delete(i, j);
				len -= (j - i);
				// re-examine the character that moved into position i
				i--;
			}
		}
		return buf;
	}

	/**
	 * Server responses for user info come in a slightly odd format. You can't
	 * just call split() to tear it up conveniently, because the delimiters are
	 * inteeresting. This parses and returns a single pieece of any user's info.
	 * (photo, status, age, location, description, sex).
	 */
	public static String parseGayData(String data, String getme) {
		String[] itemsInHalf = data.split("\\#");
		String[] itemsLeftSide;
		String[] itemsRightSide;

		if ((getme.equals("photo")) || (getme.equals("status"))) {
			itemsLeftSide = itemsInHalf[0].split("\\:");
			if (getme.equals("photo")) { // Photo
				if (itemsLeftSide.length > 1) {
					return itemsLeftSide[1];
				} else {
					return null;
				}

			} else if (getme.equals("status")) { // Status
				String status = itemsLeftSide[0];
				if (status.compareTo("0") == 0) {
					return "NoPhotoNoProfile";
				} else if (status.compareTo("8") == 0) {
					return "NoPhotoYesProfile";
				} else if (status.compareTo("18") == 0) {
					return "YesCleanPhoto";
				} else if (status.compareTo("19") == 0) {
					return "YesAdultPhoto";
				} else {// Unknown status code
					return "UnknownStatus";
				}
			}

		} else {

			// Check for an incomplete response.
			if (itemsInHalf.length < 2
					|| itemsInHalf[1].equalsIgnoreCase("||")) {
				return null;
			}

			itemsRightSide = new String[3];
			if (itemsInHalf[1].indexOf("|") != -1) {
				itemsRightSide = itemsInHalf[1].split("\\|");
			} else {
				itemsRightSide[0] = itemsInHalf[1];
			}

			if (getme.equals("age")) {
				if (itemsRightSide.length >= 2) {
					return itemsRightSide[1];
				}
			} else if (getme.equals("location")) {
				if (itemsRightSide.length >= 3) {
					return itemsRightSide[2];			
				}
			} else if ((getme.equals("description")) || (getme.equals("sex"))) {
				if (itemsRightSide[0] == null){
					return null;
				}
				
				int descAndSexLen = itemsRightSide[0].length();
				String sexLastThree = "";
				String sexLastOne = "";

				if (descAndSexLen > 2) {
					sexLastThree = itemsRightSide[0]
							.substring(descAndSexLen - 3);
				}
				if (descAndSexLen > 0) {
					sexLastOne = itemsRightSide[0].substring(descAndSexLen - 1);
				}

				String sex = "";

				// Check for FTM or MTF sex indication
				if ((sexLastThree.compareToIgnoreCase("ftm") == 0)
						|| (sexLastThree.compareToIgnoreCase("mtf") == 0)) {
					sex = sexLastThree;
				} else {
					// ...else, check for M or F
					if ((sexLastOne.compareToIgnoreCase("m") == 0)
							|| (sexLastOne.compareToIgnoreCase("f") == 0)) {
						sex = sexLastOne;
					}
				}

				int descriptionLength = itemsRightSide[0].length()
						- sex.length();
				itemsRightSide[0] = itemsRightSide[0].substring(0,
						descriptionLength);

				if ((getme.equals("description")) && itemsRightSide.length > 0
						&& itemsRightSide[0].length() > 0) {
					return itemsRightSide[0];
				} else if ((getme.equals("sex")) && (sex.length() > 0)) {
					return sex.toUpperCase();
				}

			}

		}
		return null;
	}

	/**
	 * Splits str at each delim character; a non-empty trailing string is
	 * appended as the last item.
	 */
	public static String[] split(String str, int delim, String trailing) {
		final String sdelim = String.valueOf((char) delim);
		final StringTokenizer stInput = new StringTokenizer(str, sdelim);
		String[] items;
		if (trailing != null && trailing.length() != 0) {
			items = new String[stInput.countTokens() + 1];
			items[items.length - 1] = trailing;
		} else {
			items = new String[stInput.countTokens()];
		}
		int i = 0;
		while (stInput.hasMoreTokens()) {
			items[i] = stInput.nextToken();
			i++;
		}
		return items;
	}
	
	/**
	 * Splits str at each delim character.
	 */
	public static String[] split(String str, int delim) {
		return split(str, delim, null);
	}

}
