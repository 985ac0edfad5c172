package org.cyvetra.qii.lib;

/**
 * Pairs a status word sent by the server with the character shown before
 * the user's name in user lists.
 */
public class IRCStatusIndicator {
	private String inputString;
	private char statusChar;

	public IRCStatusIndicator(String inputString, char statusChar) {
		this.inputString = inputString;
		this.statusChar = statusChar;
	}

	public String getInputString() {
		return inputString;
	}

	public char getStatusChar() {
		return statusChar;
	}
}
