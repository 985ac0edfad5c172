/*
 * Keeps the chat client's settings in static fields and moves them to and from two properties
 * files under the settings directory: one for connection, display and behaviour options, and an
 * optional one for the user's profile. initSettings prepares the settings and cache directories,
 * loadSettings fills the fields from disk or falls back to built-in defaults, and saveSettings
 * writes them back. The accessors read and change the shared fields between those calls. Only
 * setChanfavs persists at once, and setCustomBrowser also passes its value on to Browser. Channel
 * favourites and ignored users are each held as one delimited string that is split or joined on
 * access.
 */
package org.cyvetra.qii;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Settings
 * Purpose: Loads/saves the application's settings.
 */

public class Settings {
	private static String SETTINGS_PATH = "settings/";
	/**
	 * initSettings replaces this with the current directory "." when preparing the cache directory
	 * throws.
	 */
	private static String CACHE_PATH = "cache/";
	private final static String SETTINGS_FILE = "qii-settings.conf";
	private final static String PROFILE_FILE = "qii-profile.conf";
	// room settings
	private static String host, password, username;
	private static int port;
	// profile
	public static String profileText = "";
	public static String profileAge = "";
	public static String profileSex = "";
	public static String profileLoc = "";
	// user highlighting
	private static Color highlightColor = Color.blue;
	private static boolean
	   highlightTabs = true,
	   querySoundHighlight = true,
	   userSoundHighlight = false;
	// program
	private static boolean 
	   cutChannelText = true, ignoreJP = false;
	/**
	 * null means no custom browser; saveSettings writes it as the string "NONE", which
	 * setCustomBrowser turns back into null on load.
	 */
	private static String customBrowser = null;
	// startup
	private static boolean
	   autoConnect = true,
	   primaryRoomOnly = false;
	// logging
	private static boolean logging = true;
	private static String loggingPath = "logs/";
	// updates
	private static boolean checkUpdates = true;
	// channel favorites
	private static String chanfavs = ""; // format: room name, "=* ", delimiter, "|".
	// text field
	private static int maxTextLength = 30000;
	// fonts
	private static Font chanFont, consoleFont;
	// colors
	private static Color 
	   serverColor = new Color(-13421773),
	   otherColor = Color.black,
	   ownColor = new Color(-16777165),
	   bgColor = Color.white;
	// ignore list
	private static String ignoredUsers = "";
	// misc
	private static boolean sortUsersByName;

	/**
	 * Creates the settings directory and empties the cache directory, deleting only the files
	 * directly inside it. Any exception, for example listFiles returning null when the cache path
	 * is not a directory, switches CACHE_PATH to ".".
	 */
	public static void initSettings() {
		try {
			(new File(SETTINGS_PATH)).mkdirs();
			
			// create cache path and delete all files within
			File cache = new File(CACHE_PATH);
			cache.mkdirs();
			File[] cacheFiles = cache.listFiles();
			for(int i=0; i<cacheFiles.length; i++) {
				cacheFiles[i].delete();
			}
		} catch(Exception exc) {
			CACHE_PATH = ".";
		}
	}
	
	/**
	 * Returns true only if the settings file was read and every key parsed. Keys without a default
	 * read as null: Integer.parseInt(null) throws, so a missing font, length or colour key sends
	 * control to the defaults below, while a missing boolean key just reads as false. The profile
	 * is read in its own try, so its failure never changes the result.
	 */
	public static boolean loadSettings() {
		boolean loaded = true;
		try {
			// default properties file
			Properties p = new Properties();
			
			// settings file
			File fSettings = new File(SETTINGS_PATH+"/"+SETTINGS_FILE); 
			FileInputStream in = new FileInputStream(fSettings);
			p.load(in);
			in.close();
			
			// room settings
			host = p.getProperty("host", "www.gay.com");
			port = Integer.parseInt(p.getProperty("port", "7514"));
			password = p.getProperty("pass", "");
			username = p.getProperty("username", "username");

			// fonts
			consoleFont = new Font(p.getProperty("consoleFontName"), Font.PLAIN, 12);
			// The style is the integer saveSettings wrote from getStyle, e.g. 1 for Font.BOLD.
			chanFont = new Font(p.getProperty("chanFontName"), Integer.parseInt(p.getProperty("fontStyle")), Integer.parseInt(p.getProperty("fontSize")));
			
			// program settings
			cutChannelText = (new Boolean(p.getProperty("cutChannelText"))).booleanValue();
			maxTextLength = Integer.parseInt(p.getProperty("maxTextLength"));
			ignoreJP = (new Boolean(p.getProperty("ignoreJP"))).booleanValue();
			// Goes through the setter so a missing, empty or "NONE" value clears the browser both
			// here and in Browser.
			setCustomBrowser(p.getProperty("customBrowser"));

			// qn highlighting
			querySoundHighlight = (new Boolean(p.getProperty("queryHighlight"))).booleanValue();
			userSoundHighlight = (new Boolean(p.getProperty("userHighlight"))).booleanValue();
			
			// logging
			logging = (new Boolean(p.getProperty("logging"))).booleanValue();

			// updates
			checkUpdates = (new Boolean(p.getProperty("checkUpdates"))).booleanValue();

			// startup
			autoConnect = (new Boolean(p.getProperty("autoConnect"))).booleanValue();
			primaryRoomOnly = (new Boolean(p.getProperty("primaryRoomOnly"))).booleanValue();

			// ignored users
			ignoredUsers = p.getProperty("ignoredusers", "");
			
			// fav chans
			chanfavs = p.getProperty("chanfavs", "");
			
			// colors
			ownColor = new Color(Integer.parseInt(p.getProperty("ownColor")));
			// Colours are stored as getRGB integers; new Color(int) keeps only the low 24 bits, so
			// every colour read back is opaque.
			bgColor = new Color(Integer.parseInt(p.getProperty("bgColor")));
			otherColor = new Color(Integer.parseInt(p.getProperty("otherColor")));
			serverColor = new Color(Integer.parseInt(p.getProperty("serverColor")));
			
			// sort users by name
			sortUsersByName = (new Boolean(p.getProperty("sortUsersByName"))).booleanValue();
		} catch(Exception e) {
			// Resets nearly every field, overwriting values assigned before the line that failed;
			// customBrowser, highlightColor, highlightTabs and loggingPath are left as they are.
			// The username "Your Username" and sortUsersByName true differ from the file-path
			// default and the field initialiser.
			host = "www.gay.com";
			port = 7514;
			password = "";
			username = "Your Username";
			consoleFont = new Font("Default", Font.PLAIN, 12);
			chanFont = new Font("Default", Font.PLAIN, 12);
			cutChannelText = true;
			maxTextLength = 30000;
			ignoreJP = false;
			querySoundHighlight = true;
			userSoundHighlight = false;
			logging = true;
			checkUpdates = true;
			autoConnect = true;
			primaryRoomOnly = false;
			ignoredUsers = "";
			chanfavs = "";
			otherColor = Color.black;
			serverColor = new Color(-13421773);
			ownColor = new Color(-16777165);
			bgColor = Color.white;
			sortUsersByName = true;
			
			loaded = false;
		}
		try {
			// profile file
			Properties pProfile = new Properties();
			File fProfile = new File(SETTINGS_PATH+"/"+PROFILE_FILE);
			// A missing profile file leaves the profile fields at their current values.
			if(fProfile.exists()) { // profile file is optional
				FileInputStream inProfile = new FileInputStream(fProfile);
				pProfile.load(inProfile);
				
				// profile info
				profileText = pProfile.getProperty("profileText");
				profileAge = pProfile.getProperty("profileAge");
				profileSex = pProfile.getProperty("profileSex");
				profileLoc = pProfile.getProperty("profileLoc");
				
				inProfile.close();
			}
		} catch(Exception exc) {
			// A broken profile file leaves the profile as it was and the settings loaded.
			exc.printStackTrace();
		}
		return loaded;
	}
	
	/**
	 * Stores the four arguments, not the static profile fields, which keep their values until the
	 * next loadSettings. A null argument makes Properties.setProperty throw NullPointerException,
	 * which is only printed.
	 */
	public static void saveProfileSettings(String profileText, String profileAge, String profileSex, String profileLoc) {
		try {
			Properties p = new Properties();

			File f = new File(SETTINGS_PATH+"/"+PROFILE_FILE);
			
			FileOutputStream out = new FileOutputStream(f); 
				
			p.setProperty("profileText", profileText);
			p.setProperty("profileAge", profileAge);
			p.setProperty("profileSex", profileSex);
			p.setProperty("profileLoc", profileLoc);

			// list writes a readable dump through a second writer on the same file; store then
			// writes the loadable key=value form with its header through the stream opened above.
			PrintWriter listing = new PrintWriter(new BufferedWriter(new FileWriter(f)));
			p.list(listing);
			listing.close();
			p.store(out, "Contains your chat profile, as set in the console window. " +
					"Delete this to reset it.");
			out.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * Needs consoleFont and chanFont to be set, which only loadSettings does; before that, getName
	 * throws and the exception is only printed.
	 */
	public static void saveSettings() {
		try {
			Properties p = new Properties();

			File f = new File(SETTINGS_PATH+"/"+SETTINGS_FILE);
			f.createNewFile();
			
			FileOutputStream out = new FileOutputStream(f); 
			
			p.setProperty("host", host);
			p.setProperty("port", String.valueOf(port));
			p.setProperty("pass", password);
			p.setProperty("username", username);
			
			// fonts
			p.setProperty("consoleFontName", consoleFont.getName());
			p.setProperty("chanFontName", chanFont.getName());
			p.setProperty("fontStyle", String.valueOf(chanFont.getStyle()));
			p.setProperty("fontSize", String.valueOf(chanFont.getSize()));
			
			// program
			p.setProperty("cutChannelText", String.valueOf(cutChannelText));
			p.setProperty("maxTextLength", String.valueOf(maxTextLength));
			p.setProperty("ignoreJP", String.valueOf(ignoreJP));
			// The "NONE" marker keeps the key present so loadSettings can tell an unset browser
			// apart.
			if(customBrowser != null) {
				p.setProperty("customBrowser", customBrowser);
			} else {
				p.setProperty("customBrowser", "NONE");
			}
			p.setProperty("queryHighlight", String.valueOf(querySoundHighlight));
			p.setProperty("userHighlight", String.valueOf(userSoundHighlight));
			
			// logging
			p.setProperty("logging", String.valueOf(logging));
			
			// update
			p.setProperty("checkUpdates", String.valueOf(checkUpdates));
			
			// startup
			p.setProperty("autoConnect", String.valueOf(autoConnect));
			p.setProperty("primaryRoomOnly", String.valueOf(primaryRoomOnly));
			
			// ignore list
			p.setProperty("ignoredusers", ignoredUsers);
			
			// fav chans
			p.setProperty("chanfavs", chanfavs);
		
			// colors
			p.setProperty("ownColor", String.valueOf(ownColor.getRGB()));
			p.setProperty("bgColor", String.valueOf(bgColor.getRGB()));
			p.setProperty("otherColor", String.valueOf(otherColor.getRGB()));
			p.setProperty("serverColor", String.valueOf(serverColor.getRGB()));
			
			// sort users by name
			p.setProperty("sortUsersByName", String.valueOf(sortUsersByName));
			
			PrintWriter listing = new PrintWriter(new BufferedWriter(new FileWriter(f)));
			p.list(listing);
			listing.close();
			p.store(out, "Settings file for qii. Edit with care. To clear your settings, delete this file.");
			out.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	
//	accessors and mutators
	
	public static String getHost() {
		return host;
	}
	public static void setHost(String address) {
		host = address;
	}

	public static int getPort() {
		return port;
	}
	public static void setPort(int portInput) {
		port = portInput;
	}
	
	public static String getPassword() {
		return password;
	}
	public static void setPassword(String pswd) {
		password = pswd;
	}
	
	public static String getUsername() {
		return username;
	}
	
	public static String getProfileText() {
		return profileText;
	}
	
	public static String getProfileAge() {
		return profileAge;
	}
	
	public static String getProfileSex() {
		return profileSex;
	}
	
	public static String getProfileLocation() {
		return profileLoc;
	}
	
	public static void setUsername(String user) {
		username = user;
	}
	
	public static boolean getIgnoreJP() {
		return ignoreJP;
	}
	
	public static void setIgnoreJP(boolean b) {
		ignoreJP = b;
	}
	
	/**
	 * Callers get an empty string instead of null when no browser is set.
	 */
	public static String getCustomBrowser() {
		if(customBrowser == null) {
			return "";
		} else {
			return customBrowser;
		}
	}
	
	public static void setCustomBrowser(String runme) {
		// Empty input, null and the saved "NONE" marker all mean no custom browser.
		if(runme == null || runme.length() <= 0 || runme.compareTo("NONE") == 0) {
			customBrowser = null;
			Browser.setCustomBrowser(null);
		} else {
			customBrowser = runme;
			Browser.setCustomBrowser(runme);
		}
	}
	
	public static boolean getAutoConnect() {
		return autoConnect;
	}
	
	public static void setAutoConnect(boolean b) {
		autoConnect = b;
	}
	
	public static boolean getPrimaryRoomOnly() {
		return primaryRoomOnly;
	}
	
	public static void setPrimaryRoomOnly(boolean b) {
		primaryRoomOnly = b;
	}
	
	public static boolean getLogging() {
		return logging;
	}
	
	public static void setLogging(boolean b) {
		logging = b;
	}

	public static boolean getCheckUpdates() {
		return checkUpdates;
	}

	public static void setCheckUpdates(boolean b) {
		checkUpdates = b;
	}
	
	/**
	 * Fixed at "logs/": there is no setter and the value is never saved or loaded.
	 */
	public static String getLoggingPath() {
		return loggingPath;
	}

	/**
	 * Splits chanfavs on "|" into [name, flag] pairs. For "|#room=* true", StringTokenizer skips
	 * the empty leading token, giving "#room=* true"; the separator sits at index 5, so the name
	 * is "#room=*" and the flag is "true". Any exception is printed and null returned.
	 */
	public static String[][] getChanfavs() {
		try {
			// count tokens and seperate the string
			StringTokenizer st = new StringTokenizer(chanfavs, "|");
			int count = st.countTokens();
			
			String[][] channels = new String[count][2];
			
			String sep = "=* ";
			int sepLength = sep.length();
			
			for(int i=0; i<count; i++) {
				String singleChan = st.nextToken();
				int sepIndex = singleChan.indexOf(sep);
				// The +2 keeps "=*" in the name, so setChanfavs writing name + " " + flag rebuilds
				// the "=* " separator.
				channels[i][0] = singleChan.substring(0,sepIndex+2);
				channels[i][1] = singleChan.substring(sepIndex+sepLength, singleChan.length()).trim();
			}
			
			return channels;
		} catch (Exception exc) {
			exc.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The array has one slot per favourite; slots whose flag is not exactly "true" stay null, so
	 * callers must skip nulls.
	 */
	public static String[] getAutojoin() {
		String[][] channels = getChanfavs();
		String[] autojoinChans = new String[channels.length];
		
		for(int i=0; i<channels.length; i++) {
			if(channels[i][1].compareTo("true") == 0) {
				autojoinChans[i] = channels[i][0];
			}
		}
		
		return autojoinChans;
	}
	
	/**
	 * Joins the entries as "|name flag" and saves the whole settings file at once, e.g.
	 * {{"#a=*","true"}} becomes "|#a=* true". A name must end with "=*" for getChanfavs to find
	 * the separator again.
	 */
	public static void setChanfavs(String[][] newFavs) {
		String saveFavs = "";
		for(int i=0; i<newFavs.length; i++) {
			saveFavs = (saveFavs+"|"+newFavs[i][0]+" "+newFavs[i][1]);
		}
		chanfavs = saveFavs;
		saveSettings();
	}
	
	
	/**
	 * Each name is followed by "@", e.g. {"x","y"} gives "x@y@" and an empty array gives "". The
	 * value reaches disk only at the next saveSettings.
	 */
	public static void setIgnoredUsers(String[] ignoredUsersArray) {
		String saveMe = "";
		for(int i=0; i<ignoredUsersArray.length; i++) {
			saveMe = (saveMe+ignoredUsersArray[i]+"@");
		}
		ignoredUsers = saveMe;
	}
	
	public static String getIgnoredUsers() {
		return ignoredUsers;
	}
	
	public static boolean getCutChannelText() {
		return cutChannelText;
	}
	
	public static void setCutChannelText(boolean b) {
		cutChannelText = b;
	}
	
	public static int getMaxTextLength() {
		return maxTextLength;
	}
	
	public static void setMaxTextLength(int limit) {
		maxTextLength = limit;
	}

	public static Font getChanFont() {
		return chanFont;
	}
	
	public static void setChanFont(Font f) {
		chanFont = f;
	}
	
	public static Font getConsoleFont() {
		return consoleFont;
	}
	
	public static void setConsoleFont(Font f) {
		consoleFont = f;
	}

	/**
	 * highlightColor and highlightTabs are never loaded or saved, so changes last only while the
	 * program runs.
	 */
	public static Color getHighlightColor() {
		return highlightColor;
	}

	public static void setHighlightColor(Color c) {
		highlightColor = c;
	}
	
	public static boolean getHighlightTabs() {
		return highlightTabs;
	}
	
	public static void setHighlightTabs(boolean b) {
		highlightTabs = b;
	}
	
	/**
	 * Persisted as "sortUsersByName"; a failed load sets it to true even though the field starts
	 * as false.
	 */
	public static boolean getSortUsersByName() {
		return sortUsersByName;
	}
	
	public static void setSortUsersByName(boolean b) {
		sortUsersByName = b;
	}
	
	public static boolean getQuerySoundHighlight() {
		return querySoundHighlight;
	}
	
	public static void setQuerySoundHighlight(boolean b) {
		querySoundHighlight = b;
	}
	
	public static boolean getUserSoundHighlight() {
		return userSoundHighlight;
	}
	
	public static void setUserSoundHighlight(boolean b) {
		userSoundHighlight = b;
	}
	
	public static Color getBgColor() {
		return bgColor;
	}
	
	/**
	 * saveSettings writes this as a single getRGB integer, so any alpha set here is lost on the
	 * next load.
	 */
	public static void setBgColor(Color c) {
		bgColor = c;
	}
	
	public static Color getOwnColor() {
		return ownColor;
	}
	
	public static void setOwnColor(Color c) {
		ownColor = c;
	}
	
	public static Color getServerColor() {
		return serverColor;
	}
	
	public static void setServerColor(Color c) {
		serverColor = c;
	}
	
	public static Color getOtherColor() {
		return otherColor;
	}
	
	public static void setOtherColor(Color c) {
		otherColor = c;
	}
}
