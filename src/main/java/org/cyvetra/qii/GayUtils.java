package org.cyvetra.qii;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

import org.cyvetra.qii.lib.IRCUser;

/**
 * A collection of methods used by QII to communincate with Gay.com's servers.
 */

public final class GayUtils {

        private static final String encoding = "UTF-8";
        private static final String BIGHASH_PRELUDE = "password=";
        private static final String CONFIG_PATH = "settings/";
        private static final String CACHE_PATH = "cache/";
        private static final String CONFIG_FILE = "config.txt";
        private static final String CHANNAMES_FILE = "channelnames.txt";
        private static final String PROFILE_PATH = "http://gay.com/messenger/get-profile.txt?pw=$1&name=$0";
        private static final String BUDDY_LIST_PATH = "http://gay.com/messenger/lists.txt?list=buddy&op=$2&name=$1&key=$0";

    public static String getGayHash(String username, String password, SetupDialog setup) {
    	try {
    		setup.setProgressBar(20);
            String bigHash = GayUtils.getHash(username, password);
            setup.setProgressBar(100);
            return bigHash;
    	} catch (Exception e) {
    		return null;
    	}
    }

    public static void main(String args[]) {
        if (args.length < 2) {
            System.out.println("Please provide a username and password.");
            System.out.println("Syntax: $ java org.cyvetra.qii.GayUtils user pass");
        }
        else {
            try {
                String hash = GayUtils.getHash(args[0], args[1]);

                if (hash != null) {
                    System.out.println(hash);
                }
                else {
                    System.out.println("Invalid username/pass, or connection error.");
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Logs into gay.com, parse output, return the passhash.
     * @param username Gay.com username
     * @param password Gay.com password
     * @return The passHash. If it returns null, then your U/P was wrong, or there isn't a connection.
     */
    private static String getHash(String username, String password) throws Exception {
        String theReturn = null;

        try {
            String theRequest = "__login_haveForm=1&__login_member=" +
            URLEncoder.encode(username, encoding) + "&__login_password=" +
            URLEncoder.encode(password, encoding) + "&__login_source=messenger";

            URL theUrl = new URL("https://www.gay.com/messenger/get-chat-key.txt");
            HttpURLConnection theConn = (HttpURLConnection)theUrl.openConnection();
            theConn.setDoInput(true);
            theConn.setDoOutput(true);
            theConn.setUseCaches(false);
            theConn.setInstanceFollowRedirects(false);
            theConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            theConn.setRequestProperty("Content-length", Integer.toString(theRequest.getBytes().length));

            OutputStreamWriter out = new OutputStreamWriter(theConn.getOutputStream());
            out.write(theRequest);
            out.flush();
            out.close();

            Properties theProperties = new Properties();
            InputStream response = theConn.getInputStream();
            theProperties.load(response);
            response.close();

            if (!theProperties.getProperty("status").equals("ok")) throw new Exception("Gay.com returned non-OK status, no passhash found!");

            theReturn = theProperties.getProperty("password");

            if (theReturn == null) throw new Exception("No passhash found!");
            else return theReturn;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Downloads the HTTP file $path and saves it in $saveTo with name $saveAs
     * @return true if downloaded properly
     */
    private static boolean dlDataFile(String path, String saveTo, String saveAs) {
    	if (!isWithin(saveTo, saveAs)) return false;
    	InputStream stream = null;
    	FileOutputStream file = null;
    	try {

			new File(saveTo).mkdirs();

			URL addy = new URL(path);
			URLConnection conn = addy.openConnection();

			stream = conn.getInputStream();
			BufferedInputStream in = new BufferedInputStream(stream);
			file = new FileOutputStream(saveTo + "/" + saveAs);
			BufferedOutputStream out = new BufferedOutputStream(file);
			int i;

			while ((i = in.read()) != -1) {
				out.write(i);
			}

			out.flush();
			out.close();
			in.close();

    	} catch (Exception e) {
    		// A failed download leaves no partial file behind.
    		try { if (stream != null) stream.close(); if (file != null) file.close(); } catch (IOException exc) {}
    		if (file != null) new File(saveTo, saveAs).delete();
    		return false;
    	}

		return true;
    }

    private static String convertToUTF8(String in) {

    	try {
    		Charset from = Charset.forName("ISO-8859-1");
    		Charset to = Charset.forName("UTF-8");
    		CharsetEncoder e = from.newEncoder();
    		CharsetDecoder d = to.newDecoder();

    		if (in == null) return null;
    		ByteBuffer bbuf = e.encode(CharBuffer.wrap(in));
    		CharBuffer cbuf = d.decode(bbuf);

    		return cbuf.toString();
    	}
    	catch (Exception e) {
    		return in;
    	}
    }

    /**
     * @return property $property from $filename in path $path
     */
    private static String getDataFileValue(String path, String filename, String property) {
    	if (!isWithin(path, filename)) return null;
    	try {
    		Properties props = new Properties();
    		File file = new File(path + "/" + filename);
			FileInputStream fileStream = new FileInputStream(file);

	    	try { props.load(fileStream); } finally { fileStream.close(); }

	    	return props.getProperty(property);
    	} catch (Exception e) { return null; }
    }

    /**
     * @return true if $name resolves to a file inside the folder $base
     */
    private static boolean isWithin(String base, String name) {
    	try {
    		String basePath = new File(base).getCanonicalPath();
    		String filePath = new File(base, name).getCanonicalPath();
    		return filePath.startsWith(basePath + File.separator);
    	} catch (IOException e) { return false; }
    }

    /**
     * @return true if config file and channel names were properly downloaded and stored
     */
    public static boolean dlConfigFile(String pass) {
    	FileOutputStream fNamesStream = null;
    	try {
        	int sepLength;
        	int sepIndex;
        	String sep, longList, chan, path;
        	Properties chanNamesProp;
    		ProgressFrame progress = new ProgressFrame();
        	File fNames;

	    	progress.update(10);
	    	progress.update("Grabbing Gay.com Config File");

	    	path = "http://gay.com/messenger/config.txt?" + pass;

    		if (!GayUtils.dlDataFile(path, CONFIG_PATH, CONFIG_FILE)) return false;
	    	progress.update(40);
	    	progress.update("Processing Config File Contents");

	    	longList = GayUtils.getDataFileValue(CONFIG_PATH, CONFIG_FILE, "roomlist");

	    	if (longList == null) return false;

	    	StringTokenizer listTokens = new StringTokenizer(longList, "|");
	    	final int count = listTokens.countTokens();

	    	sep = "=* ";
	    	sepLength = sep.length(); // less method calls!
	    	progress.update(80);
	    	chanNamesProp = new Properties();

	    	fNames = new File(CONFIG_PATH + "/" + CHANNAMES_FILE);
	    	fNamesStream = new FileOutputStream(fNames);

			for (int i = 0; i < count; i++) {
				chan = listTokens.nextToken(); //  will look like "v=* Channel Name"
				sepIndex = chan.indexOf(sep);

				if (sepIndex != -1)
					// skip the category ones
					chanNamesProp.setProperty(chan.substring(1, sepIndex), chan.substring(sepIndex+sepLength).replace('+', ' ').trim());
			}

			progress.update("Done!");
			progress.update(100);

	    	PrintWriter listing = new PrintWriter(new BufferedWriter(new FileWriter(fNames)));
	    	chanNamesProp.list(listing);
	    	listing.close();

	    	/* Once its done its cataloging, then save its properties file. */
	    	chanNamesProp.store(fNamesStream, "Gay.com channels sorted by name (to easily retrieve their \"pretty titles\")");

			fNamesStream.close();

    	} catch (Exception e) {
    		try { if (fNamesStream != null) fNamesStream.close(); } catch (IOException exc) {}
    		return false;
    	}
    	return true;
    }

    /**
     * @return true if both config files exist
     */
    public static boolean checkConfigFiles() {
    	File fa = new File(CONFIG_PATH + CONFIG_FILE);
    	File fb = new File(CONFIG_PATH + CHANNAMES_FILE);

    	return (fa.exists() && fb.exists());
    }

    public static String getChannelName(String chan) {
    	String chanProcessed, chanNumber, chanCleanName;
    	char startChar;
    	int clipMe;

		clipMe = chan.indexOf("=");
    	chanProcessed = chan;
    	chanNumber = "";

    	// a category, not a channel ("=" isn't in category names)
    	if (clipMe == -1) return chan;

    	/* in 0=4, remove the 4 and turn the 0 into the chan name
    	 * but what about in case "0=*", where 0 is the chan name, and * the usercount.
    	 * we must NOT return an extra blank space here too */
    	chanProcessed = chan.substring(0, clipMe);
    	chanNumber = " " + chan.substring(clipMe+1);

    	if (chanNumber.compareTo(" *") == 0) chanNumber = "";

		startChar = chanProcessed.charAt(0);

		if (startChar == '#') {
			chanProcessed = chanProcessed.substring(1);
		}

		chanCleanName = GayUtils.getDataFileValue(CONFIG_PATH, CHANNAMES_FILE, chanProcessed);

		if (chanCleanName != null)
			return chanCleanName + chanNumber;
		else
			return chan;
    }

    /**
     * Reads and parses config file, querys it, returns all the channels (official only) in an array
     * @return the parsed channels and categories, or null on failure
     */
    public static Object[] getChannelList() {
    	String chanName, longList, sep;
    	int sepIndex, sepLength, i, treeDepth;
    	longList = GayUtils.getDataFileValue(CONFIG_PATH, CONFIG_FILE, "roomlist");
    	if (longList == null) return null;

    	try {
	    	StringTokenizer listTokens = new StringTokenizer(longList, "|");
	    	final int count = listTokens.countTokens();
	    	Object[] parsedList = new Object[count];

	    	sep = "=* ";
	    	sepLength = sep.length();
	    	for (i = 0; i < count; i++) {
	    		chanName = listTokens.nextToken();
				sepIndex = chanName.indexOf(sep);
				treeDepth = 0;
				if (sepIndex == -1) {
					treeDepth = getDepth(chanName);
					parsedList[i] = new ChannelList.OfficialChannel("CATEGORY", chanName.substring(treeDepth, chanName.length()).trim(), treeDepth, i);
				}
				else {
					treeDepth = getDepth(chanName.substring(sepIndex+sepLength));
					parsedList[i] = new ChannelList.OfficialChannel(chanName.substring(1, sepIndex), chanName.substring(sepIndex+sepLength+treeDepth, chanName.length()).trim(), treeDepth, i);
				}
			}
	    	return parsedList;

    	}
    	catch (Exception exc) {
    		exc.printStackTrace();
    		return null;
    	}
    }

    public static int getDepth(String chanName) {
		int count = 0;
		for (int i = 0; i < chanName.length(); i++) {
			if (chanName.charAt(i) != '+') break;
			else count++;
		}
		return count;
    }

    /**
     * Retrieves the given user's profile via get-profile.txt , saving the file in the cache/ dir with the name 'username.txt'
     * @param user The user to retrieve the profile of
     */
    public synchronized static boolean checkProfile(String pass, IRCUser user, ProfileViewer viewer) {
    	String path;
    	String username = user.getUsername();

    	File fcheck = new File(CACHE_PATH, username + ".txt");

    	if (!fcheck.exists()) {
    		viewer.setProgressBar(20);
    		path = PROFILE_PATH.replaceAll("\\$1", pass).replaceAll("\\$0", URLEncoder.encode(username, Charset.forName(encoding)));
    		if (!dlDataFile(path, CACHE_PATH, username + ".txt")) {
    			viewer.setProgressBar(100);
    			return false;
    		}
    		viewer.setProgressBar(60);
    		checkProfilePhoto(user);
    		viewer.setProgressBar(100);
    		return true;
    	} else { return true; }
    }

    private static boolean checkProfilePhoto(IRCUser user) {
		String photoURL = "";

    	photoURL = GayUtils.getDataFileValue(CACHE_PATH, user.getUsername() + ".txt", "pictures.0.url");

		if ( photoURL != null && photoURL.length() != 0) {
			if (!isWithin(CACHE_PATH, user + ".0.jpg")) return false;
			File photo = new File(CACHE_PATH + user + ".0.jpg");

			if (photo.exists()) return true;
			if (dlDataFile("http://gay.com/" + photoURL, CACHE_PATH, user + ".0.jpg")) return true;
			else return false;
		} else return false;

    }

    /**
     * Retrieves some part of $user's profile. This and checkProfile are the ideal
     * ways to work together to get the same profile field over and over (eg,
     * getProfileItem() on "profilestatus" multiple times, after the first time
     * the $path file will exist, and not get redownloaded)
     * @param user The user's profile to lookup
     * @param item The profile query key/label to return the result of (eg, a file field)
     * @see #checkProfile
	 * @return The result for the $item query, or null if it wasn't found.
     */
    public static String getProfileItem(IRCUser user, String item) {
    	String profileValue, username = user.getUsername();

    	profileValue = GayUtils.getDataFileValue(CACHE_PATH, username + ".txt", "status");

    	if ("unavailable".equals(profileValue)) return null;
    	return GayUtils.convertToUTF8(GayUtils.getDataFileValue(CACHE_PATH, username + ".txt", item));
    }

    /**
     * Fetches the first photo submitted (user.0.jpg), stores it in cache/, and returns it as an ImageIcon.
     * If a photo hasn't been submitted yet, return $noImage
     * @return An icon representing the user's already-stored photo
     */
    public static ImageIcon getFirstPhoto(IRCUser user, URL noImage) {
    	if (checkProfilePhoto(user)) return new ImageIcon(CACHE_PATH + user + ".0.jpg", user + "'s Photo");
    	else return new ImageIcon(noImage, "No Photo Submitted");
    }

    /**
     * Gets gay.com returned buddy list items: an array of users on the current user's buddy list
     * @return array of buddy names, or null if the list couldn't be downloaded or names no members
     */
    public static String[] getBuddyList(String pass) {
    	String  saveTo = "buddylist.txt";
    	String buddiesLong;
    	File buddyFile = new File(CACHE_PATH, saveTo);

    	if (!buddyFile.exists()) {
    		String url = BUDDY_LIST_PATH.replaceAll("\\$2", "get").replaceAll("\\$1", "").replaceAll("\\$0", pass);

    		if (!dlDataFile(url, CACHE_PATH, saveTo)) return null;
    	}

    	buddiesLong = GayUtils.getDataFileValue(CACHE_PATH, saveTo, "members");
    	if (buddiesLong == null) return null;

		StringTokenizer listTokens = new StringTokenizer(buddiesLong, ",");
    	final int count = listTokens.countTokens();
    	String[] buddies = new String[count];

    	for (int i = 0; i < count; i++) {
    		buddies[i] = listTokens.nextToken();
		}

    	return buddies;
    }

    /**
     * Adds $buddy to the buddy list of the session represented by $pass.
     * @param pass Some key representing a session.
     * @param buddy The username of the buddy to add
     * @return true if connected OK and no errors returned in the gay.com "status" field
     */
    public static boolean addBuddy(String pass, String buddy) {
    	String saveTo = "buddyadd.txt";
    	File addFile = new File(CACHE_PATH, saveTo);
    	String status, url;

    	if (addFile.exists()) addFile.delete();

    	url = BUDDY_LIST_PATH.replaceAll("\\$2", "add").replaceAll("\\$1", URLEncoder.encode(buddy, Charset.forName(encoding))).replaceAll("\\$0", pass);

    	if (!dlDataFile(url, CACHE_PATH, saveTo)) return false;

    	status = GayUtils.getDataFileValue(CACHE_PATH, saveTo, "status");

    	addFile.delete();

    	if ("ok".equalsIgnoreCase(status))
    		return true;
    	else
    		return false;
    }

    /**
     * Removes $buddy from the buddy list of the session represented by $pass.
     * @param pass Some key representing a session.
     * @param buddy The username of the buddy to remove
     * @return true if connected OK and no errors returned in the "status" field
     */
    public static boolean removeBuddy(String pass, String buddy) {
    	String saveTo = "buddyremove.txt";
    	File removeFile = new File(CACHE_PATH, saveTo);
    	String status, url;

    	if (removeFile.exists()) removeFile.delete();

    	url = BUDDY_LIST_PATH.replaceAll("\\$2", "remove").replaceAll("\\$1", URLEncoder.encode(buddy, Charset.forName(encoding))).replaceAll("\\$0", pass);

    	if (!dlDataFile(url, CACHE_PATH, saveTo)) return false;

    	status = GayUtils.getDataFileValue(CACHE_PATH, saveTo, "status");

    	removeFile.delete();

    	if ("ok".equalsIgnoreCase(status))
    		return true;
    	else
    		return false;
    }

    public static IRCUser getRealBuddy(String[] buddylist, IRCUser buddyFragment) {

    	/* If a buddy list entry starts with the fragment's name (ignoring case),
    	 * give the fragment that entry's full username. */

    	for (int i = 0; buddylist != null && i < buddylist.length; i++) {
    		if (buddyFragment.toString().length() <= buddylist[i].length()) {
	    		String trimmedRealBuddy = buddylist[i].substring(0, buddyFragment.toString().length());

	    		if (trimmedRealBuddy.compareToIgnoreCase(buddyFragment.toString()) == 0) {
	    			buddyFragment.setUsername(buddylist[i]);
	    			return buddyFragment;
	    		}
    		}
    	}

    	return buddyFragment;
    }
}
