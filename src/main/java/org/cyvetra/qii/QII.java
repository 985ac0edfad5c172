/*
 * Builds and runs the main window of a chat client that talks to an IRC server through an
 * IRCConnection. Its tabbed pane keeps the console at tab 0, channel tabs right after it, and
 * private-message tabs appended at the end. Typed lines go through parseCmd, which turns known
 * commands into connection calls and local echoes and sends anything else raw. Text reaches the
 * tabs through updateTab, which creates a missing channel or query tab on demand; lookups by
 * channel id or nick go through indexOfTab, which depends on joinedChans mapping each key to its
 * tab title, while lastChanIndex marks where the channel tabs end. connect first disconnects and
 * then runs the actual connection in run on a daemon thread, while ignore entries, online buddies
 * and open timer dialogs are kept here and pushed into their dialogs when those are open.
 */
package org.cyvetra.qii;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cyvetra.qii.lib.IRCConnection;
import org.cyvetra.qii.lib.IRCParser;
import org.cyvetra.qii.lib.IRCUser;
import org.cyvetra.qii.lib.IRCUtil;

/**
 * Implements Runnable so that run can serve as the body of the connection thread started by
 * connect, keeping the blocking connect off the caller's thread.
 */
public class QII extends JFrame implements Runnable
{
    // IRC Connection
	private IRCConnection conn;
	/**
	 * Maps a channel id or nick to the title shown on its tab; indexOfTab resolves keys through
	 * it, so a tab added without an entry here cannot be found by key, and an entry is removed
	 * together with its tab in closePanel.
	 */
	private Map joinedChans = new HashMap();
	/**
	 * Maps a channel id to a two-element array holding a Timer and its JDialog, registered by
	 * addHammer and torn down by stopHammer.
	 */
	private Map hammerChans = new HashMap();
	
	// Misc Object Variables
	private Image icon;
    /**
     * Looked up on the classpath; the dialogs that show the icon check it for null first, so the
     * frame still works when loading it fails.
     */
    private URL iconPath = getClass().getResource( "/images/qii-logo.png" );
	/**
	 * Set from the connection after a connect attempt in run and cleared by disconnect or a failed
	 * attempt; parseCmd, quit and several menu actions test it before using conn.
	 */
	private boolean isConnected = false;
    private boolean isInvisible = false;
	
	// Dialogs
	static ProfileViewer profileViewer;
	/**
	 * Static and created on first use by openChannelList, so one room list is reused across opens;
	 * profileViewer above is likewise held once and kept only after it became visible.
	 */
	private static ChannelList channelList;
	
    // Buddy List
    private BuddyList buddylist;
    /**
     * Synchronized sorted set of online buddies; compound steps such as copying it to an array
     * still lock on the set itself, as orderBuddyList does.
     */
    private SortedSet buddylistUsers = Collections.synchronizedSortedSet( new TreeSet() );
    
    // Ignore List
    private static IgnoreList ignorelist;
    private SortedSet ignorelistUsers = Collections.synchronizedSortedSet( new TreeSet() );
    /**
     * Cache of users matched by a "bio:" ignore pattern, guarded by the ignorelistUsers lock;
     * isIgnored consults it first and ignoreUser rebuilds it when an entry is removed.
     */
    private SortedSet matchedIgnorelistUsers = Collections.synchronizedSortedSet( new TreeSet() );
    
	// Tabs Stuff
	JTabbedPane tabs;
	/**
	 * Built during field initialization, before the constructor body creates tabs; that works
	 * because its actions only read tabs when they run.
	 */
	JPopupMenu tabsPopup = getTabsPopupMenu();
	
	// Menu Stuff
	private JMenuItem menuItemConnect;
	/**
	 * Kept as fields so enableConnectMenuItem can flip them: one of Connect and Disconnect is
	 * enabled while the other is disabled.
	 */
	private JMenuItem menuItemDisconnect;

	// JFrame Stuff
	private int lastChanIndex = 0;
	/**
	 * Initial frame size in pixels, used when centering the window in the constructor.
	 */
	private int appWidth = 600;
	private int appHeight = 450;
    private int appX = Integer.MIN_VALUE;
    private int appY = Integer.MIN_VALUE;
    
    // Debugging
    private boolean debug = false;
    
    // Constants
    public static final String VERSION = "1.02";

	/**
	 * All setup happens in the constructor; once main returns, the program keeps running through
	 * the visible frame and the Swing event thread.
	 */
	public static void main(String[] args)
	{
		new QII();
	}
	
    /**
     * Builds the frame in a fixed order: look and feel, settings, ignore list, menus, tabs,
     * placement, logs folder, then visibility and optional auto-connect, reporting progress along
     * the way.
     */
    public QII()
    {
        // Change This JVM's UI To System's
        try
        {
            // Set before any component is created so every Swing component built later takes the
            // system look; a failure only leaves the default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception exc)
        {
            System.out.println("Unable to set UI theme.");
            exc.printStackTrace();
        }
        
        // Create Progress Bar While GUI Loads
        ProgressFrame progress = new ProgressFrame();
        progress.setTitle("qii");
        
        // Set Icon Image
        try
        {
            icon = new ImageIcon( iconPath ).getImage();
            setIconImage( icon );
        }
        catch (Exception exc)
        {
            System.out.println( "Unable to set icon image: " + iconPath );
            exc.printStackTrace();
        }
        
        progress.update( 10 );
        progress.update( "Loading Settings" );
        
        // Load Browser Settings & Program Settings
        Browser.init();
        // Settings are initialized and loaded before anything below reads them, including the
        // ignore list, the favorites in the menu and the logging path.
        Settings.initSettings();
        // A false result from loadSettings leads to the welcome prompt and the setup dialog before
        // the main window is built.
        if ( !Settings.loadSettings())
        {
            String msg = "Welcome to QII!\n" +
            "You need to enter a Gay.com login before you can start chatting.\n" +
            "Click OK to enter the Options window.\n" +
            "Click \"Visit Help\" to view a short introduction to using QII.";
            
            Object[] options = { "OK", "Visit Help" };
            
            String url = "";
            String message = "";
            
            int n = -1;
            // The dialog repeats until OK (option 0) is chosen: "Visit Help" returns 1, opens the
            // help page and shows the dialog again, and closing the dialog returns -1, which
            // neither opens a browser nor ends the loop.
            while ( n != 0 )
            {
                n = JOptionPane.showOptionDialog( null, msg, "Welcome!",
                    JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                    ( icon != null ? new ImageIcon( icon ) : null ), options, options[0] );
                
                if ( n == 1 )
                {
                    url = "http://qii.example/go/help";
                    message = "If you'd like to visit help manually, go to " + url;
                }
                
                // Only option 1 sets url, so this branch runs just for "Visit Help".
                if ( n > 0 )
                {
                    try
                    {
                        Browser.openURL( url );
                    }
                    catch ( IOException exc )
                    {
                        JOptionPane.showMessageDialog( null,
                            "There was an error loading your web browser.\n" + message,
                            "Error loading Browser", JOptionPane.WARNING_MESSAGE );
                    }
                }
            }
            
            // Opened before tabs exists, so code reached from the setup dialog has to cope with a
            // null tabs field, as setChanFont and setConsoleFont do.
            openSetupDialog();
        }
        
        // Load Ignored Users
        StringTokenizer st = new StringTokenizer( Settings.getIgnoredUsers(), "@" );
        // Ignored users are stored as one string separated by "@"; for example "bob@bio:.*spam.*"
        // gives two entries. The token count is taken once so the loop reads each token exactly
        // once.
        int count = st.countTokens();
        synchronized (ignorelistUsers)
        {
            for ( int i = 0; i < count; i++ )
                ignorelistUsers.add( st.nextToken() );
        }

        /* GUI STUFF */
        progress.update( 30 );
        progress.update( "Preparing GUI" );
        // Closing is routed to quit, which asks for confirmation while connected; with
        // DO_NOTHING_ON_CLOSE the window stays open if the user declines.
        setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
        addWindowListener( new WindowAdapter()
        {
            public void windowClosing( WindowEvent e )
            {
                quit();
            }
        });

        progress.update( 40 );

        // Create Menu
        setTitle( "qii" );
        setJMenuBar( createMenuBar() );

        progress.update( 50 );

        // Create Tab Pane
        tabs = new JTabbedPane();

        progress.update( 60 );

        // Console Tab
        joinedChans.put( "Console", "Console" );
        // The console is inserted at index 0; disconnect, setChanFont, setConsoleFont and the away
        // loops all treat index 0 as the console.
        tabs.add( new ConsolePanel( this ), "Console ", 0 );
        // Each selection change clears the tab's highlight, retitles the frame and moves focus to
        // the new panel.
        tabs.addChangeListener( new ChangeListener()
        {
            public void stateChanged( ChangeEvent e )
            {
                setSelectedTab();
            }
        });

        progress.update( 65 );

        // popup menu
        tabs.addMouseListener( new MouseAdapter()
        {
            public void mousePressed( MouseEvent e )
            {
                evaluateClick( e );
            }

            public void mouseReleased( MouseEvent e )
            {
                evaluateClick( e );
            }
            
            public void evaluateClick( MouseEvent e )
            {
                // Checked on both press and release because platforms differ on which event is the
                // popup trigger; the popup's items then act on the selected tab, not necessarily
                // the one under the pointer.
                if ( e.getClickCount() == 1 && e.isPopupTrigger() )
                    tabsPopup.show( tabs, e.getX(), e.getY() );
            }
        });

        progress.update( 75 );

        // Add Tab Pane
        getContentPane().add( "Center", tabs );

        progress.update( 90 );

        // Position JFrame in Center
        setSize( appWidth, appHeight );
        // Size is clamped to the screen and the window centred; for 600x450 on a 1024x768 screen,
        // x = (1024-600)/2 = 212 and y = (768-450)/2 = 159.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = getSize();
        if ( mySize.height > screenSize.height )
            mySize.height = screenSize.height;
        if ( mySize.width > screenSize.width )
            mySize.width = screenSize.width;
        int x = ( screenSize.width - mySize.width ) / 2;
        int y = ( screenSize.height - mySize.height ) / 2;
        setLocation( x, y );
        
        // Make Sure Log Dir First Exists
        if ( Settings.getLogging() )
        {
            progress.update( "Making Logs Folder" );
            try
            {
                // If the folder can't be made, or making it throws, logging is switched off.
                File logs = new File( Settings.getLoggingPath() );
                if ( !logs.mkdirs() && !logs.isDirectory() )
                    Settings.setLogging( false );
            }
            catch (Exception exc)
            {
                Settings.setLogging( false );
            }
        }

        progress.update( 95 );
        progress.update( "Making Visible" );
        setVisible( true );
        progress.update( 100 );
        
        // AutoConnect?
        if( Settings.getAutoConnect() ) connect();
        
        progress = null;
    }
    
    /**
     * Does nothing unless connected. The leading slash is optional, and a dot after it sends the
     * command without a local echo; for example "/.msg bob hi" privately messages bob and prints
     * nothing.
     */
    public void parseCmd( String line )
    {
        if ( isConnected() )
        {            
            boolean show = true;

            line = line.trim();
            if (line.startsWith("/"))
                line = line.substring( 1 );
            if (line.startsWith("."))
            {
                line = line.substring( 1 );
                show = false;
            }
            
            // Commands are compared ignoring case; anything not recognised below falls through to
            // being sent raw.
            IRCParser parser = new IRCParser( line, true );
            String cmd = parser.getCommand();
            // PRIVMSG
            if ( cmd.equalsIgnoreCase( "MSG" ) )
            {
                String chan = parser.getParameter( 1 );
                // The message is everything after the first parameter and one space. For "MSG bob
                // hi there", bob starts at 4, so the text starts at 4+3+1 = 8, giving "hi there";
                // for "MSG bob", Math.min clamps 8 to the length 7, giving "" and the no-message
                // notice.
                String msg = line.substring( Math.min( line.length(),
                    line.indexOf( parser.getParameter( 1 ) ) +
                    parser.getParameter( 1 ).length() + 1 ) );
                if ( msg.length() == 0 )
                    updateTab( getSelectedIndex(), "# " + "No message provided!",
                        Settings.getServerColor() );
                else if ( show )
                    parsePrivmsg( chan, msg );
                else conn.doPrivmsg( chan, msg );
            }
            // SAY
            else if ( cmd.equalsIgnoreCase( "SAY" ) )
            {
            	// SAY and ME need a selected tab other than the console, whose window name becomes
            	// the target; on the console they do nothing.
            	if( getSelectedIndex() != 0 )
            	{
                    String chan = ( (AbstractPanel)getSelectedComponent() ).getWindowName();
    				// Drops the four characters of "SAY " so "SAY hello" yields "hello"; a bare
    				// "SAY" yields "" and the no-message notice.
    				String msg = line.substring( Math.min( 4, line.length() ) );
    				if ( msg.length() == 0 )
    					updateTab( getSelectedIndex(), "# " + "No message provided!",
    						Settings.getServerColor() );
    				else if ( show )
    				{
    					parsePrivmsg( chan, msg );
    				}
    				else conn.doPrivmsg( chan, msg );
    			}
            }
            
            // ME
            else if( cmd.equalsIgnoreCase( "ME" ) )
            {
            	if( getSelectedIndex() != 0 )
            	{
            		String chan = ( (AbstractPanel)getSelectedComponent() ).getWindowName();
                    // Same scheme with the three characters of "ME ": "ME waves" yields "waves".
                    // When echoing, the own-colored " * nick text" line is printed before the
                    // action is sent.
                    String msg = line.substring( Math.min( 3, line.length() ) );
                    if ( msg.length() == 0 )
                    	updateTab( getSelectedIndex(), "# " + "No message provided!",
                    		Settings.getServerColor() );
                    else if ( show )
                    {
                    	updateTab(indexOfTab( chan ), " * " + conn.getUsername() + " "
                                + line.substring( 3 ), Settings.getOwnColor());
                    	conn.doAction( chan, msg );
                    }
                    else conn.doAction( chan, msg );
            	}
            }
            
            // NOTICE
            else if( cmd.equalsIgnoreCase( "NOT" ) || cmd.equalsIgnoreCase("NOTICE") )
            {
                // Same extraction as MSG; "NOT" is accepted as a short form of NOTICE.
                String chan = parser.getParameter( 1 );
                String msg = line.substring( Math.min( line.length(),
                    line.indexOf( parser.getParameter( 1 ) ) +
                    parser.getParameter( 1 ).length() + 1 ) );
                if ( msg.length() == 0 )
                    updateTab( getSelectedIndex(), "# " + "No message provided!",
                        Settings.getServerColor() );
                else if ( show )
                    parseNotice( chan, msg );
                else conn.doNotice( chan, msg );
            }
            // QUERY
            else if ( cmd.equalsIgnoreCase( "QUERY" ) )
            {
            	String chan = parser.getParameter(1);
                String msg = "";
                
                // With an empty second parameter indexOf returns 0 and the message stays empty.
                // The query tab is opened and selected before sending, so parsePrivmsg finds it
                // and echoes the message there rather than in the previously selected tab.
                if( line.indexOf(parser.getParameter(2)) != 0 )
                {
                	msg = line.substring( 
                        line.indexOf( parser.getParameter( 1 ) ) +
                        parser.getParameter( 1 ).length() + 1 );
                }
                if( msg.length() > 0 )
                {
                	addQuery( chan, true);
                	parsePrivmsg( chan, msg );
                }
                else addQuery( chan, true);
            }
            // JOIN
            else if ( cmd.equalsIgnoreCase( "J" ) || cmd.equalsIgnoreCase( "JOIN" ) )
            {
                String chan = parser.getParameter( 1 );
                // Everything after the channel is taken as the password; a non-empty one selects
                // the two-argument doJoin.
                String pass = parser.getParametersFrom( 2 );
                // A bare "#" is refused locally with a notice instead of being sent.
                if (chan.trim().equals( "#" ) )
                    updateTab( getSelectedIndex(), "# QII does not support joining \"#\". Sorry!",
                        Settings.getServerColor() );
                else if ( pass.length() > 0 )
                    doJoin( chan, pass );
                else doJoin( chan );
            }
            // IGNORE
            else if ( cmd.equalsIgnoreCase( "IGNORE" ) )
            {
                String user = parser.getParameter( 1 );
                if( user.length() > 0 )
                {
                    ignoreUser( new IRCUser( user ), true );
                }
                else updateTab( getSelectedIndex(), "# " + "No user provided!",
                        Settings.getServerColor() );
            }
            // UNIGNORE
            else if ( cmd.equalsIgnoreCase( "UNIGNORE" ) )
            {
                String user = parser.getParameter( 1 );
                if( user.length() > 0 )
                {
                    ignoreUser( new IRCUser( user ), false );
                }
                else updateTab( getSelectedIndex(), "# " + "No user provided!",
                        Settings.getServerColor() );
            }
            // Browser
            else if ( cmd.equalsIgnoreCase( "BROWSER" ) )
            {
                String url = parser.getParameter( 1 );
                
                if ( url.length() > 0 )
                {
                    try
                    {
                        Browser.openURL( url );
                    }
                    catch ( IOException e )
                    {
                        updateTab( getSelectedIndex(),
                            "# " + "Error loading page: " + e.getMessage(),
                            Settings.getServerColor() );
                    }
                }
            }
            // Profile
            else if ( cmd.equalsIgnoreCase( "PROFILE" ) )
            {
                String username = parser.getParameter( 1 );
                // The IRCUser is built from the typed name only, to carry it into the profile
                // viewer.
                IRCUser fakeuser = new IRCUser( username );
                openProfileViewer( fakeuser );
            }
            // Disconnect
            else if ( cmd.equalsIgnoreCase( "QUIT" ) || cmd.equalsIgnoreCase( "EXIT" ) )
            {
                // Sends the quit and closes the connection before quit() decides whether to ask
                // and exit.
                conn.doQuit();
                conn.close();
                quit();
            }
            else if ( line.length() > 0 )
            {
                // Unknown commands go to the server as typed, minus the stripped prefix; "/whois
                // bob" sends "whois bob" and echoes "Executed: whois bob" unless the dot prefix
                // was used.
                conn.send( line );
                if ( show )
                    updateTab( getSelectedIndex(), "# " + "Executed: " + line,
                        Settings.getServerColor() );
            }
        }
    }
    
    /**
     * Sends first, then echoes: into the target's own tab as "<nick> msg" when one is open,
     * otherwise as a "Message sent to" note in the selected tab, so sending opens no new tab.
     */
    public void parsePrivmsg( String chan, String msg )
    {
    	conn.doPrivmsg( chan, msg );
        
        int index = indexOfTab(chan);
    	if( index != -1 )
    	{
            updateTab( index,
                "<" + conn.getUsername() + "> " + msg, Settings.getOwnColor() );
    	}
        else
        {
            updateTab( getSelectedIndex(),
                "* " + "Message sent to " + chan + ": " + msg,
                Settings.getOwnColor() );
        }
    }
    
    /**
     * Notices are echoed in the selected tab, even when the target has a tab of its own.
     */
    public void parseNotice( String chan, String msg )
    {
    	conn.doNotice( chan, msg );
        
        int index = getSelectedIndex();
        updateTab( index,
            "* " + "Notice: To " + chan + ": " + msg, Settings.getOwnColor() );
    }
    
    /**
     * Joins the non-null parts with "/" inside parentheses, or returns null when all three are
     * null; age "25" and location "Paris" with no sex give "(25/Paris)". An empty age string
     * counts as present but, having length 0, lets the next part start without a leading slash.
     */
    public String parseASL( String age, String sex, String location )
    {
        if ( age == null && sex == null && location == null )
            return null;
        
        String asl = "";
        if ( age != null )
            asl = age;
        if ( sex != null )
        {
            if ( asl.length() == 0 )
                asl = sex;
            else asl += "/" + sex;
        }
        if ( location != null )
        {
            if ( asl.length() == 0 )
                asl = location;
            else asl += "/" + location;
        }
        
        return "(" + asl + ")";
    }
    
    /**
     * Disconnecting first clears old tabs and state, so calling connect while connected
     * reconnects. The connection itself runs in run on a daemon thread, so this returns at once
     * and that thread does not keep the JVM alive.
     */
    public void connect()
    {
        // Disconnect First if We Need To
        disconnect();
        
        // Start Thread
        Thread threadConn = new Thread( this );
        threadConn.setDaemon( true );
        threadConn.start();
        
		// The update check runs on its own thread and shows a dialog only when there is something
		// to report, a different version string or a failure; being up to date stays silent here,
		// unlike the Help menu check.
		if ( Settings.getCheckUpdates() )
		{
            new Thread()
            {
                public void run()
                {
                    String msg = "";
					try
					{
						String latestv = checkUpdates();
						if ( latestv != null )
							msg = "You're using an old version: " + VERSION + "\n" +
									"You can download " + latestv + " from http://qii.example.";
					}
					catch ( Exception exc )
					{
						msg = "There was an error when attempting to check for a new QII release.\n" +
								"Visit the site if you want to check manually.\n" +
								"Automatic update checking can be disabled in the options under General.";
					}

                    if ( msg.length() > 0 )
                    {
                        Object[] options = { "Close", "Visit Site" };

                        int n = JOptionPane.showOptionDialog( null, msg, "Version: " + VERSION,
                            JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                            null, options, options[1] );
                        if ( n == 1 )
                        {
                            try
                            {
                                Browser.openURL( "http://qii.example" );
                            }
                            catch ( IOException exc )
                            {
                                updateTab( getSelectedIndex(),
                                        "# " + "Error loading page: " + exc.getMessage(),
                                        Settings.getServerColor() );
                            }
                        }
                    }
                }
            }.start();
		}
    }
    
    /**
     * Stores host and port into Settings because run reads them from there rather than from
     * arguments.
     */
    public void connect( String host, int port )
    {
        Settings.setHost(host);
        Settings.setPort(port);

        connect();
    }
    
    /**
     * Connects the application to the server specified in settings.
     */
    public void run()
    {
		// Body of the thread started by connect. A username still equal to the literal "Your
		// Username" text stops the attempt before any connection object is made.
		updateTab( 0, "# " + "Connecting to " + Settings.getHost()
		        + "..", Settings.getServerColor() );
		
		if ( Settings.getUsername().equals( "Your Username" ) )
        {
            updateTab( 0, "# " + "Connection halted: " + "Invalid username!",
                Settings.getServerColor() );
            updateTab( 0, "# " + "You need to go into Network->Options, " +
                "enter your Gay.com username and password, then click " +
                "\"Generate Hash\".", Settings.getServerColor() );
			return;
		}
		
		// Connect is disabled for the duration of the attempt and re-enabled only if it fails; on
		// success it stays disabled until disconnect.
		enableConnectMenuItem(false);
		String username = Settings.getUsername().toLowerCase();
		String password = Settings.getPassword();
		
        // Built fresh on every attempt with the lower-cased username and the profile fields from
        // Settings; the daemon flag keeps the connection thread from holding the JVM open.
        conn = new IRCConnection( Settings.getHost(), Settings.getPort(),
				password, username, Settings.getProfileText(), Settings.getProfileAge(),
				Settings.getProfileSex(), Settings.getProfileLocation(), debug );
        // The listener is registered before connect so server events from the start of the session
        // reach it; it is the path by which incoming traffic reaches this frame.
        conn.addIRCEventListener( new Listener( this ) );
        conn.setColors( false );
        conn.setPong( false );
        conn.setDaemon(true);
        try
        {
            conn.connect();
            // isConnected mirrors the connection's own state right after connecting rather than
            // being set to true unconditionally.
            isConnected = conn.isConnected();
            
			// After connecting, missing config files are downloaded with the stored password; an
			// exception from here or from connect lands in the catch below.
			if ( !GayUtils.checkConfigFiles() )
				GayUtils.dlConfigFile( Settings.getPassword() );
        }
        catch ( Exception exc )
        {
            updateTab( 0, "# " + "Couldn't connect! " +
                "Are you currently online?", Settings.getServerColor() );
            updateTab( 0, "# " + "Error returned by Java was: " + exc,
                    Settings.getServerColor() );
			// On failure the error is reported on the console, Connect is re-enabled and the flag
			// cleared so later commands are ignored.
			enableConnectMenuItem(true);
			exc.printStackTrace();
            isConnected = false;
        }
    }
    
    /**
     * Joins the autojoin rooms from the settings.
     */
    protected void doAutojoin()
    {
		String[] aAutojoin = Settings.getAutojoin();
		for ( int i = 0; i < aAutojoin.length; i++ )
        {
			// Null slots in the autojoin array are skipped.
			if ( aAutojoin[i] != null )
            {
                String channel;
                // With primary-room-only set, the last character of the id is replaced by "1"; for
                // example "abc7" becomes "abc1". doJoin only sends the join and creates no tab
                // here.
                if ( Settings.getPrimaryRoomOnly() )
                    channel = aAutojoin[i].substring(0, aAutojoin[i].length()-1) + "1";
                else channel = aAutojoin[i];
				
				doJoin( channel );
			}
        }
    }
    
    /**
     * Disconnects the application from the server.
     */
    public void disconnect()
    {
        if ( isConnected() )
        {
            // Counts down to 1 so removals do not shift the indexes still to be removed, and the
            // console at 0 is kept.
            for ( int i = tabs.getTabCount() - 1; i > 0; i-- )
                tabs.remove( i );
            
            updateTab( 0, "# " + "Disconnected", Settings.getServerColor() );
            
            enableConnectMenuItem( true );
        }
        // Reset even when not connected; lastChanIndex 0 means no channel tabs, so the next
        // channel goes right after the console.
        isConnected = false;
        lastChanIndex = 0;
    }
    
    /**
     * Asks the User if he want to quit.
     */
    final void quit()
    {
        // The confirmation is asked only while connected, and declining leaves everything running.
        // Before exit the server gets a quit and the profile viewer is hidden.
        if ( !isConnected() || Util.confirmDialog("Do you really want to quit?", 
            "Still Connected"))
        {
            if ( isConnected() )
            {
                conn.doQuit();
                conn.close();
            }
			closeProfileViewer();
            System.exit( 0 );
        }
    }
    
    /**
     * Creates the menu bar.
     */
    private JMenuBar createMenuBar()
    {
        // Initialize Stuff
        JMenuBar mbMenu = new JMenuBar();
        JMenu menuNetwork;
        JMenu menuRooms;
        JMenu menuUsers;
        JMenu menuHelp;
        
        // Network Menu
        menuNetwork = new JMenu( "Network" );
        menuNetwork.setMnemonic( 'N' );
        
        // Alt+C connects; the enabled states of this item and Disconnect are set at the end of
        // createMenuBar.
        menuItemConnect = new JMenuItem( "Connect" );
        menuItemConnect.setMnemonic( 'C' );
        menuItemConnect.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_C,
                ActionEvent.ALT_MASK ) );
        menuItemConnect.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                connect();
            }
        });
        menuNetwork.add( menuItemConnect );
        
        menuItemDisconnect = new JMenuItem( "Disconnect" );
        menuItemDisconnect.setMnemonic('D');
        menuItemDisconnect.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_D,
                ActionEvent.ALT_MASK ) );
        menuItemDisconnect.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // The quit is sent only when connected, but close is called in either case.
                if ( isConnected() )
                    conn.doQuit();
                conn.close();
            }
        });
        menuNetwork.add( menuItemDisconnect);
        
        menuNetwork.addSeparator();
        
        JMenuItem menuItemAway = new JMenuItem( "Away.." );
        menuItemAway.setMnemonic('A');
        menuItemAway.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_A,
                ActionEvent.CTRL_MASK ) );
        menuItemAway.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A cancelled prompt returns null and sends nothing; an empty answer is still sent
                // as an away message.
                String input = JOptionPane.showInputDialog( null, "Away Message?");
                if ( isConnected() && input != null)
                    doAway(input);
            }
        } );
        menuNetwork.add( menuItemAway );
        
        JMenuItem menuItemBack = new JMenuItem( "Back" );
        menuItemBack.setMnemonic( 'B' );
        menuItemBack.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_B,
                ActionEvent.CTRL_MASK ) );
        menuItemBack.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                if ( isConnected() )
                    doAway();
            }
        });
        menuNetwork.add( menuItemBack );
        
        menuNetwork.addSeparator();
        
        JMenuItem menuItemOptions = new JMenuItem( "Options" );
        menuItemOptions.setMnemonic( 'O' );
        menuItemOptions.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_O,
                ActionEvent.ALT_MASK ) );
        menuItemOptions.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                openSetupDialog();
            }
        });
        menuNetwork.add( menuItemOptions );
        
        menuNetwork.addSeparator();
        
        JMenuItem menuItemExit = new JMenuItem( "Quit" );
        menuItemExit.setMnemonic( 'Q' );
        menuItemExit.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_Q,
                ActionEvent.ALT_MASK ) );
        menuItemExit.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                quit();
            }
        } );
        menuNetwork.add( menuItemExit );
        
        // Rooms Menu
        menuRooms = new JMenu( "Rooms" );
        menuRooms.setMnemonic( 'R' );
        
        JMenuItem menuItemRoomsList = new JMenuItem( "Room List.." );
        menuItemRoomsList.setMnemonic( 'L' );
        menuItemRoomsList.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_L,
                ActionEvent.ALT_MASK ) );
        menuItemRoomsList.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                new Thread() {
                    public void run() {
                        openChannelList();
                    }
                }.start();
            }
        });
        menuRooms.add( menuItemRoomsList);
        
        menuRooms.addSeparator();
        
		// Do quick favorites menu items
        final String[][] chanfavs = Settings.getChanfavs();
        // Shared by all favorite items. The favorites are read once when the menu is built, so
        // changes show up only after a restart, as the hint items below tell the user.
        ActionListener favAction = new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				// Takes the text between "cmd=" and ",when=" in the event's parameter string,
				// which is the item's action command; for a JMenuItem without an explicit command
				// that is its label, the channel's display name.
				String info = e.paramString();
				info = info.substring( info.indexOf( "cmd=" ) + 4,
                    info.indexOf( ",when=" ) );
				for ( int i = 0; i < chanfavs.length; i++ )
				{
                    String name = GayUtils.getChannelName( chanfavs[i][0] );

					// Every favorite whose display name equals the label, ignoring case, is
					// joined, so two favorites with the same display name are both joined.
					if ( name.compareToIgnoreCase( info ) == 0 )
					{
                        // Primary-room-only swaps the id's last character for "1", as doAutojoin
                        // does.
                        if ( !Settings.getPrimaryRoomOnly() )
                            doJoin( chanfavs[i][0] );
                        else
                        {
                            String clippedChan =
                                chanfavs[i][0].substring( 0, chanfavs[i][0].length() - 1 );
                            doJoin( clippedChan + "1" );
                        }
					}
				}
			}
		};
        int favsNum = 0;
        for (; favsNum < chanfavs.length; favsNum++) {			
			JMenuItem menuItemRoomsFav = new JMenuItem(
                GayUtils.getChannelName( chanfavs[favsNum][0] ) );
			// Accelerators run Alt+1, Alt+2 and so on in favorite order: favorite 0 gets VK_1,
			// favorite 1 gets VK_1 + 1.
			menuItemRoomsFav.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_1 + favsNum,
                ActionEvent.ALT_MASK));
			menuItemRoomsFav.addActionListener(favAction);
			menuRooms.add(menuItemRoomsFav);
		}
        
        // With no favorites, three disabled items explain how to add some.
        if (favsNum == 0)
        {
            JMenuItem menuItemRoomsFavNote1 = new JMenuItem("Quick Favorites List:");
            menuItemRoomsFavNote1.setEnabled(false);
            menuRooms.add(menuItemRoomsFavNote1);
            
            JMenuItem menuItemRoomsFavNote2 = new JMenuItem("Add through Room List");
            menuItemRoomsFavNote2.setEnabled(false);
            menuRooms.add(menuItemRoomsFavNote2);
			
            JMenuItem menuItemRoomsFavNote3 = new JMenuItem("then reload QII.");
            menuItemRoomsFavNote3.setEnabled(false);
            menuRooms.add(menuItemRoomsFavNote3);
        }
		
        menuRooms.addSeparator();
        
        JMenuItem menuItemRoomsPasteDialog = new JMenuItem( "Paste Text To Room" );
        menuItemRoomsPasteDialog.setMnemonic( 'P' );
        menuItemRoomsPasteDialog.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_T,
            ActionEvent.CTRL_MASK ) );
        menuItemRoomsPasteDialog.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Only channel and query tabs have a target to paste into; on the console the item
                // does nothing.
                Component component = getSelectedComponent();
                if ( component instanceof ChanPanel ||
                     component instanceof QueryPanel )
                {
                    String chan = ( (AbstractPanel)component ).getWindowName();
                    openPasteDialog( chan );
                }
            }
        });
        menuRooms.add(menuItemRoomsPasteDialog);
        
        // User menu
        menuUsers = new JMenu( "Users" );
        menuUsers.setMnemonic( 'U' );
        
		JMenuItem menuItemUsersProfileViewer = new JMenuItem( "Profile Viewer.." );
        menuItemUsersProfileViewer.setMnemonic('P');
        menuItemUsersProfileViewer.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_P,
            ActionEvent.ALT_MASK ) );
		menuItemUsersProfileViewer.addActionListener( new ActionListener()
        {
			public void actionPerformed( ActionEvent e )
			{
                // Opened on a separate thread so the menu action returns while the viewer loads.
                new Thread() {
                    public void run() {
                        openProfileViewer( null );
                    }
                }.start();
            }
		});
		menuUsers.add( menuItemUsersProfileViewer );
        
        JMenuItem menuItemUsersPrivateWindow = new JMenuItem( "Private Window.." );
        menuItemUsersPrivateWindow.setMnemonic('R');
        menuItemUsersPrivateWindow.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_R,
            ActionEvent.ALT_MASK ) );
        menuItemUsersPrivateWindow.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // A cancelled or blank name opens nothing; otherwise a query tab for it is opened
                // and selected.
                String username = JOptionPane.showInputDialog( null, "Member Name?" );
                if (username != null && username.trim().length() > 0)
                    addQuery( username, true );
            }
        });
        menuUsers.add( menuItemUsersPrivateWindow);
		
        JMenuItem menuItemUsersBuddyList = new JMenuItem( "Buddy List.." );
        menuItemUsersBuddyList.setMnemonic( 'F' );
        menuItemUsersBuddyList.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_B,
            ActionEvent.ALT_MASK ) );
        menuItemUsersBuddyList.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                openBuddyList();
            }
        });
        menuUsers.add( menuItemUsersBuddyList);
        
        JMenuItem menuItemUsersIgnoreList = new JMenuItem( "Ignore List.." );
        menuItemUsersIgnoreList.setMnemonic( 'I' );
        menuItemUsersIgnoreList.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_I,
            ActionEvent.ALT_MASK ) );
        menuItemUsersIgnoreList.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                openIgnoreList();
            }
        });
        menuUsers.add( menuItemUsersIgnoreList);
        
        // Help Menu
        menuHelp = new JMenu("Help");
        menuHelp.setMnemonic('H');
        
        JMenuItem menuItemHelp = new JMenuItem( "QII Help (site)" );
        menuItemHelp.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            Browser.openURL( "http://qii.example/go/help" );
                        }
                        catch ( IOException exc )
                        {
                            JOptionPane.showMessageDialog( null,
                                "There was an error loading your web browser.\n" +
                                "If you'd like to visit help manually, go to " +
                                "http://qii.example/go/help",
                                "Error loading Browser", JOptionPane.WARNING_MESSAGE );
                        }
                    }
                }.start();
            }
        });
        menuHelp.add( menuItemHelp );
        
		JMenuItem menuItemCheckVersion = new JMenuItem( "Updates?" );
        menuItemCheckVersion.setMnemonic( 'U' );
		menuItemCheckVersion.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				new Thread()
				{
					public void run()
                    {
                        String msg;
						try
						{
							String latestv = checkUpdates();
							if ( latestv != null )
								msg = "You're using an old version: " + VERSION + "\n" +
										"You can download " + latestv + " from http://qii.example.";
							else
								msg = " You're up to date! :D ";
						}
						catch ( Exception exc )
						{
							msg = "Sorry, there was a problem getting version information.\n" +
									"Please visit the site to manually check for a new version.";
						}
						
						Object[] options = { "Close", "Visit Site" };
						
						int n = JOptionPane.showOptionDialog( null, msg, "Version: " + VERSION,
								JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                                null, options, options[1] );
						if ( n == 1 )
						{
							try
							{
								Browser.openURL( "http://qii.example" );
							}
							catch ( IOException exc )
							{
                                updateTab( getSelectedIndex(),
                                        "# " + "Error loading page: " + exc.getMessage(),
                                        Settings.getServerColor() );
							}
						}
					}
				}.start();
			}
		});
		menuHelp.add(menuItemCheckVersion);
        
        JMenuItem menuItemHelpAdvertise = new JMenuItem("Advertise QII");
        menuItemHelpAdvertise.setMnemonic('Q');
        menuItemHelpAdvertise.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Works on the selected tab and returns early on the console or while
                // disconnected; the line is sent as an action and echoed in the panel.
                AbstractPanel panel = (AbstractPanel) getSelectedComponent();
                String target = panel.getWindowName().trim();

                if (target.compareToIgnoreCase("Console") == 0 || !isConnected())
                    return;
                
                String line = "is using QII as his Gay.com chat client: http://qii.example";
                
				conn.doAction(target, line);
                panel.updateText(line, Settings.getOwnColor(), true, true );
            }
        });
        menuHelp.add(menuItemHelpAdvertise);
        
        JMenuItem menuItemLicense = new JMenuItem("License");
        menuItemLicense.setMnemonic('L');
        menuItemLicense.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String copyright = "Copyright 2004 Alex Morgan\nBased off of moepII/IRClib by Robin Keller" +
                    "\n\nThis program is free software; you can redistribute it and/or" +
                    "\nmodify it under the terms of the GNU General Public License as" +
                    "\npublished by the Free Software Foundation. " +
                    "\n\nThis program is distributed in the hope that it will be useful," +
                    "\nbut WITHOUT ANY WARRANTY; without even the implied warranty of" +
                    "\nMERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE. See the " +
                    "\nGNU General Public License for more details." +
                    "\n\nYou should have received a copy of the GNU General Public License" +
                    "\nalong with this program; if not, write to the Free Software Foundation," +
                    "\nInc., 59 Temple Place, Suite 330, Boston, MA 02111-1307, USA.";

                JOptionPane.showMessageDialog( null, copyright,
                    "License", JOptionPane.INFORMATION_MESSAGE );
            }
        });
        menuHelp.add(menuItemLicense);
        
        JMenuItem menuItemHelpAbout = new JMenuItem("About");
        menuItemHelpAbout.setMnemonic('A');
        menuItemHelpAbout.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String msg =
                  "\nQueer IRC Interface by Alex Morgan: http://qii.example/    " +
                  "\n\nBased off of moepII/IRClib by Robin Keller\n\n";

                Object[] options = { "Close", "Visit Site" };

                int n = JOptionPane.showOptionDialog( null, msg, "qii - " + VERSION,
                    JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                    ( icon != null ? new ImageIcon(icon) : null ),
                    options, options[0] );
                if ( n == 1 )
                {
                    try
                    {
                        Browser.openURL( "http://qii.example" );
                    }
                    catch ( IOException exc )
                    {
                        updateTab( getSelectedIndex(),
                                "# " + "Error loading page: " + exc.getMessage(),
                                Settings.getServerColor() );
                    }
                }
            }
        } );
        menuHelp.add( menuItemHelpAbout );
        
        // Boot Up Frame So All Menu Items Are Set In Proper
        // Enabled State Based On Connection Status
        mbMenu.add( menuNetwork );
        mbMenu.add( menuRooms);
		mbMenu.add( menuUsers);
        mbMenu.add( Box.createHorizontalGlue());
        mbMenu.add( menuHelp);
        // Runs after both Connect and Disconnect exist; it leaves Connect enabled and Disconnect
        // disabled for the unconnected start.
        enableConnectMenuItem(true);
        
        return mbMenu;
    }
    
    /**
     * Create the Tabs Popup Menu
     *
     */
    private JPopupMenu getTabsPopupMenu()
    {
        // Both items act on the selected tab and skip the console.
        JPopupMenu popup = new JPopupMenu("Tabs");
        
        JMenuItem menuItemPart = new JMenuItem("Leave");
        menuItemPart.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Component component = getSelectedComponent();
                if ( !( component instanceof ConsolePanel ) )
                {
                    String chan = ((AbstractPanel) component).getWindowName();
                    // Leave parts a channel while connected and closes a query tab at once; a
                    // channel tab is not closed by this item.
                    if ( isConnected() && component instanceof ChanPanel)
                        conn.doPart(chan);
                    else if ( component instanceof QueryPanel )
                        closePanel(chan);
                }
            }
        });
        popup.add(menuItemPart);
        
        JMenuItem menuItemClose = new JMenuItem( "Force Close" );
        menuItemClose.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                Component component = getSelectedComponent();
                if ( !( component instanceof ConsolePanel ) )
                {
                    String chan = ( (AbstractPanel)component ).getWindowName();
                    // Force Close parts the channel when connected and removes the tab whatever
                    // the connection state.
                    if ( isConnected() && component instanceof ChanPanel)
                        conn.doPart(chan);
                    closePanel(chan);
                }
            }
        });
        popup.add(menuItemClose);
        
        return popup;
    }
	
	/**
	 * This method handles the enabled state of connect and disconnect
	 * menu items.
	 */
	private void enableConnectMenuItem(boolean enableConnect)
	{
		// One switch sets both items, keeping them opposite.
		menuItemConnect.setEnabled(enableConnect);
		menuItemDisconnect.setEnabled(!enableConnect);
	}
    
    /**
     * Returns the selected text of the current Component
     */
    public String getSelection()
    {
        // Reads the selection of the selected panel and then clears it there.
        String s = "";
        Component component = getSelectedComponent();
        AbstractPanel panel = (AbstractPanel) component;
        s = panel.getSelection();
        panel.removeSelection();
        return s;
    }
    
    public Component getSelectedComponent()
    {
        int index = getSelectedIndex();
        return tabs.getComponentAt( index );
    }
    
    public int getSelectedIndex()
    {
        return tabs.getSelectedIndex();
    }
    
    public int indexOfTab( String chanNum )
    {
        // Keys unknown to joinedChans give -1 at once; known keys are resolved through the stored
        // title, so a title that no tab carries also gives -1.
        if ( joinedChans.get( chanNum ) == null )
            return -1;
        return tabs.indexOfTab( joinedChans.get( chanNum ).toString() );
    }
    
    public Component getComponentAt( int index )
    {
        return tabs.getComponentAt( index );
    }
    
    public String getTitleAt( int index )
    {
        return tabs.getTitleAt( index );
    }
    
    public void setTitleAt( int index, String title )
    {
        tabs.setTitleAt( index, title );
    }
    
    public int getTabCount()
    {
        return tabs.getTabCount();
    }
    
    public void setSelectedTab()
    {
        // Runs only when the tab model has a selection; clears the highlight set by doTabHighlight
        // and puts the tab's title after the fixed prefix of the frame title.
        if (tabs.getModel().isSelected())
        {
            int index = getSelectedIndex();
            String title = tabs.getTitleAt( index );
            tabs.setBackgroundAt(index, null);
            tabs.revalidate();
            setTitle( "qii - " + title );
            ((AbstractPanel)tabs.getComponentAt(index)).requestFocus();
        }
    }
    
    public void doSoundHighlight()
    {
        // Beeps only when the query sound setting is on.
        if (Settings.getQuerySoundHighlight())
            Toolkit.getDefaultToolkit().beep();
    }
    
    public void doTabHighlight( String title )
    {
        if ( Settings.getHighlightTabs() )
        {
            // The string is a joinedChans key, translated to an index before highlighting.
            int index = indexOfTab(title);
            doTabHighlight( index );
        }
    }
    
    private void doTabHighlight( int index )
    {
        // The tab being viewed is not highlighted; the highlight is cleared again when a tab gets
        // selected.
        if ( Settings.getHighlightTabs() && getSelectedIndex() != index )
        {
            tabs.setBackgroundAt( index, Settings.getHighlightColor() );
            tabs.revalidate();
        }
    }
    
    public int updateTab( String title, String line, Color c )
    {
        // Looks the key up and delegates, so a key with no tab gets one created.
        int index = indexOfTab( title );
        return updateTab( index, title, line, c );
    }
    
    public String updateTab( int index, String line, Color c )
    {
        // Uses the tab's current title as the key for the main method; the index comes from an
        // existing tab, so no tab is created through this path.
        String title = tabs.getTitleAt( index );
        updateTab( index, title, line, c );
        return title;
    }
    
    public int updateTab( int index, String title, String line, Color c )
    {   
        // Index -1 means no tab yet: names IRCUtil treats as channels get a channel tab, others an
        // unselected query tab, and the index is looked up again once it exists.
        if ( index == -1 )
        {
            if ( IRCUtil.isChan( title ) )
                addChan( title );
            else addQuery( title, false );

            index = indexOfTab( title );
        }
        
        Component component = tabs.getComponentAt( index );
        
        // An empty line only ensures the tab exists, so callers can open a tab without printing
        // anything.
        if ( line.length() > 0 )
            ( (AbstractPanel)component ).updateText( line, c );
        
        return index;
    }
    
    public QueryPanel addQuery( String nick, boolean select )
    {
        // Returns the existing query tab when one is open, otherwise appends a new one at the end,
        // after all channel tabs.
        int index = indexOfTab( nick );
        if ( index == -1 )
        {
            QueryPanel queryPanel = new QueryPanel( this, nick );
            // The nick serves as both key and title.
            joinedChans.put( nick, nick );
            tabs.add(queryPanel, nick);
            
            if (select)
                tabs.setSelectedComponent(queryPanel);
            tabs.revalidate();
            
            // A tab opened in the background plays the query sound instead of taking focus.
            if (!select)
                doSoundHighlight();
            
            return queryPanel;
        }
        
        Component component = tabs.getComponentAt( index );
        return (QueryPanel) component;
    }
    
    public void doAway( String msg )
    {
        // The away message is also announced as an action to every open tab after the console,
        // channels and queries alike, and echoed in each.
        conn.doAway( msg );
        
        String act = "is gone: " + msg;
        // Starts at 1 to skip the Console. Each open tab gets the away action addressed to its
        // window name.
        for ( int i = 1; i < getTabCount(); i++ )
        {
			conn.doAction( ( (AbstractPanel) getComponentAt( i ) ).getWindowName(), act );
			updateTab( i, " * " + conn.getUsername() + " " + act, Settings.getOwnColor() );
        }
    }
    
    public void doAway()
    {
        // Clears away status and announces the return the same way.
        conn.doAway();
        
        String act = "has returned from being away.";
        for ( int i = 1; i < getTabCount(); i++ )
        {
			conn.doAction( ( (AbstractPanel) getComponentAt( i ) ).getWindowName(), act );
			updateTab( i, " * " + conn.getUsername() + " " + act, Settings.getOwnColor() );
        }
    }
    
    public void doJoin( String chan )
    {
        // Only sends the join; no tab is created here.
        conn.doJoin( chan );
    }
    
    public void doJoin( String chan, String pass )
    {
        conn.doJoin( chan, pass );
    }
    
    public ChanPanel addChan( String chan )
    {
        // Returns the existing channel tab if present; otherwise builds one titled with the
        // channel's display name.
        int index = indexOfTab( chan );
        if ( index == -1 )
        {
            ChanPanel chanPanel = new ChanPanel( this, chan );
            
            // The display-name lookup below relies on the config files, so they are fetched first
            // when missing.
            if ( !GayUtils.checkConfigFiles() )
				GayUtils.dlConfigFile(Settings.getPassword());
			
			String chanName = GayUtils.getChannelName( chan );
            joinedChans.put( chan, chanName );
            
            // Inserted at lastChanIndex + 1 so channels stay together after the console and before
            // query tabs; with the console, two channels and one query open, lastChanIndex is 2
            // and the new channel goes to index 3, pushing the query to 4.
            tabs.add( chanPanel, chanName, lastChanIndex + 1);
            tabs.setSelectedComponent(chanPanel);
            tabs.revalidate();

            // Incremented after the insert so it stays the index of the last channel tab.
            lastChanIndex++;
            
            return chanPanel;
        }
        
        Component component = getComponentAt(index);
        return (ChanPanel) component;
    }
    
    public void closePanel( String chan )
    {
        // Unknown keys skip the removal but still refresh the selection below.
        int index = indexOfTab( chan );
        if ( index != -1 )
        {
            // The panel's close step runs only when logging is enabled.
            if ( Settings.getLogging() )
            {
                Component component = tabs.getComponentAt( index );
                ( (AbstractPanel)component ).close();
            }

            // Key and tab are removed together so indexOfTab stays consistent.
            joinedChans.remove( chan );
            tabs.removeTabAt( index );
            
            // Removing a tab at or before the channel boundary moves the boundary left by one;
            // with lastChanIndex 2, closing index 1 gives 1, while closing a query at index 3
            // leaves it at 2.
            if ( index <= lastChanIndex )
                lastChanIndex--;
        }
        
        // Refreshes frame title, highlight and focus for whichever tab is now selected.
        setSelectedTab();

        tabs.revalidate();
    }
        
    public void setChanFont(Font f)
    {        
        Settings.setChanFont(f);
        
        // tabs is null until the constructor creates it, which is after the setup dialog may
        // already have been opened on first start.
        if (tabs != null)
        {
            for(int i = 0; i < tabs.getTabCount(); i++)
            {
                // Skips index 0, the console, which gets its font from setConsoleFont.
                if(i != 0)
                {
                    ((AbstractPanel)getComponentAt(i)).setTextFont(f);
                }
            }
        }
    }
    
    public void setConsoleFont(Font f)
    {
        Settings.setConsoleFont(f);
        
        // Only the console at index 0 gets this font.
        if (tabs != null)
            ((AbstractPanel)getComponentAt(0)).setTextFont(f);
    }
    
    public void openSetupDialog()
    {
        new SetupDialog( this );
    }
    
    public void openChannelList()
    {
        // Created once; later opens reuse it and reset its join button.
        if ( channelList == null )
            channelList = new ChannelList( this );
        else channelList.setJoinButtonText( "Select a Room", false );
        
        channelList.setVisible( true );
    }
    
    public void closeChannelList()
    {
        channelList.setVisible( false );
    }
    
    public void setChannelListButton( String message, boolean active )
    {
        // Ignored unless the room list exists and is showing.
        if ( channelList != null &&
             channelList.isVisible() )
            channelList.setJoinButtonText( message, active );
    }
    
	public void openProfileViewer( IRCUser user )
    {
		// The first viewer is kept only if it became visible; later calls reuse it and just show
		// it again.
		if ( profileViewer == null )
        {
			ProfileViewer viewer = new ProfileViewer( this, user );
			// A viewer whose name prompt was left empty is never built or shown, and is not kept.
			if ( !viewer.isVisible() )
				return;
			profileViewer = viewer;
		}
		
		profileViewer.setVisible( true );
		
		if ( user != null )
            updateProfileViewer( user );
	}
	
	public void closeProfileViewer()
    {
		if ( profileViewer != null )
			profileViewer.setVisible(false);
	}
	
	public void updateProfileViewer( final IRCUser user )
    {
        // Updates only a viewer that is showing; the profile load runs on its own thread so the
        // caller does not wait.
        if ( profileViewer != null &&
             profileViewer.isVisible() )
        {            
            // Load the profile off the calling thread
            new Thread()
            {
                public void run()
                {
                    profileViewer.updateProfile( user );
                }
            }.start();
        }
	}
    
    public void openIgnoreList()
    {
        // A new dialog is built on every open and filled with the current entries.
        ignorelist = new IgnoreList( this );
        orderIgnoreList();
    }
    
    public void openBuddyList()
    {
        // A new dialog is built on every open and filled with the online buddies.
        buddylist = new BuddyList( this );
        orderBuddyList();
    }
    
    public void openPasteDialog( String chan )
    {
        new PasteDialog( this, chan );
    }
    
	/**
	 * This method checks if a new qii version is availble.
	 * @return The latest version or null if there is no new version.
	 * @throws Exception
	 */
	public String checkUpdates() throws Exception
	{
		String updateURL = "http://qii.example/version.txt";
		try
		{
			BufferedReader in = new BufferedReader( new InputStreamReader(
					(new URL(updateURL)).openStream() ));
			// Only the first line is read; any string that differs ignoring case counts as an
			// update and is returned. An empty response makes readLine return null, which is
			// returned as if no update exists.
			String latestv = in.readLine();
			in.close();
			if ( !VERSION.equalsIgnoreCase( latestv ) )
				return latestv;
			else
				return null;
		}
		catch ( Exception exc )
		{
			// Any failure is rethrown as a bare Exception, which both callers turn into a message
			// for the user.
			throw new Exception();
		}
	}
    
    public boolean isConnected()
    {
        return isConnected;
    }
    
    public IRCConnection getIRCConnection()
    {
        return conn;
    }
    
    public void setBuddy( IRCUser buddy, boolean online )
    {
        // The buddy list is fetched with the stored password on each call, and the given user is
        // replaced by its match from that list before the set is changed, so adds and removes
        // compare against the resolved user.
        String[] currentBuddies = GayUtils.getBuddyList( Settings.getPassword() );
        if ( online )
        {
            buddy = GayUtils.getRealBuddy( currentBuddies, buddy );
            
            synchronized (buddylistUsers)
            {
                buddylistUsers.add( buddy );
            }
        }
        else
        {
            buddy = GayUtils.getRealBuddy( currentBuddies, buddy );
            
            synchronized (buddylistUsers)
            {
                buddylistUsers.remove( buddy );
            }
        }
        
        // The dialog is refreshed only once it has been opened.
        if ( buddylist != null )
            orderBuddyList();
    }
    
    private void orderBuddyList()
    {
        synchronized (buddylistUsers)
        {
            // Copied under the set's lock so the display strings come from one snapshot, in the
            // set's sorted order.
            IRCUser[] usersOriginal = (IRCUser[]) buddylistUsers.toArray( new IRCUser[0] );
            String[] usersData = new String[usersOriginal.length];
            
            for( int i = 0; i < usersData.length; i++ )
                usersData[i] = usersOriginal[i].getUsernameWithStatusChar();
            
            buddylist.setList( usersData );
        }
    }
    
    public void setInvisible( boolean invis )
    {
        int index = getSelectedIndex();
        String line;
        
        if ( invis )
        {
            // Sends mode +i or -i for the own username; the flag is updated locally without
            // waiting for the server.
            conn.doMode( Settings.getUsername(), "+i" );
            line = "# " + "You are now hidden from users in your Buddy List.";
            isInvisible = true;
        }
        else
        {
            conn.doMode( Settings.getUsername(), "-i" );
            line = "# " + "You are now visible to users in your Buddy List.";
            isInvisible = false;
        }
        
        // The notice goes to the selected tab when there is one.
        if ( index >= 0 )
            updateTab( index, line, Settings.getServerColor() );
    }
    
    public boolean isInvisible()
    {
        return isInvisible;
    }
    
    private void orderIgnoreList()
    {
        synchronized (ignorelistUsers)
        {
            // Snapshot taken under the lock before handing the array to the dialog.
            String[] usersData = (String[]) ignorelistUsers.toArray( new String[0] );
            ignorelist.setList( usersData );
        }
    }
    
    public void ignoreUser( IRCUser user, boolean ignore )
    {
        String line = "";
        // Entries are stored by username only.
        String name = user.getUsername();
        
        if ( ignore )
        {
            synchronized (ignorelistUsers)
            {
                ignorelistUsers.add( name );
            }
            
            line = "* " + name + " has been added to your ignore list. " +
                "You will not see anything from them until they are removed.";
        }
        else
        {
            synchronized (ignorelistUsers)
            {
                ignorelistUsers.remove( name );
                
                // Checks the cached bio matches again against the remaining entries, so removing a
                // bio pattern also releases users already seen.
                IRCUser[] matched = (IRCUser[]) matchedIgnorelistUsers.toArray( new IRCUser[0] );
                // The cache is emptied and each cached user run through isIgnored again, which
                // re-adds only those still matched by a remaining "bio:" entry; the lock is
                // reentrant, so isIgnored can take it again here.
                matchedIgnorelistUsers.clear();
                for ( int i = 0; i < matched.length; i++ )
                    isIgnored( matched[i] );
            }
            
            line = "* " + name + " has been removed from your ignore list. " +
                "Now you can see the shit they're talking about you ;)";
        }
        
        if ( ignorelist != null )
            orderIgnoreList();
        
        synchronized (ignorelistUsers)
        {
            // The whole list is written back to Settings and saved on each change, so the
            // constructor reloads it at the next start.
            Settings.setIgnoredUsers( (String[]) ignorelistUsers.toArray( new String[0] ) );
        }
        Settings.saveSettings();
        
        if ( line.length() > 0 )
            updateTab( getSelectedIndex(), line, Settings.getOtherColor() );
    }
    
    public boolean isIgnored( IRCUser user )
    {
        synchronized (ignorelistUsers)
        {
            // Checks the cache first, then each entry in sorted order as a regular expression that
            // has to match the whole string.
            String[] usersData = (String[]) ignorelistUsers.toArray( new String[0] );
            String userName = user.getUsername();
            String nick = user.getNick();
            String description = user.getDescription();
            
            // A user cached by a bio match stays ignored without the description being tested
            // again.
            if ( matchedIgnorelistUsers.contains( user ) )
                return true;
            
            // An entry that is not a valid pattern is skipped, and the entries after it are still
            // checked.
            for ( int i = 0; i < usersData.length; i++ )
            {
                try
                {
                    // "bio:" entries match the text after the prefix against the description and
                    // cache the user; other entries match the username or nick. With entry
                    // "bob.*", "bobby" is ignored but "xbob" is not, since matches needs the whole
                    // string. A user with no description is not matched by bio entries.
                    if ( usersData[i].startsWith( "bio:" ) )
                    {
                        String pattern = usersData[i].substring( 4 );
                        if ( description != null && description.matches( pattern ) )
                        {
                            matchedIgnorelistUsers.add( user );
                            return true;
                        }
                    }
                    else if ( userName.matches( usersData[i] ) ||
                              nick.matches( usersData[i] ) )
                        return true;
                }
                catch (PatternSyntaxException e) {}
            }
            
            return false;
        }
    }
    
    public boolean isHammerOpen( String chanid )
    {
        // True while a timer and dialog pair is registered for the channel.
        if ( hammerChans.get( chanid ) == null )
            return false;
        return true;
    }
    
    public void stopHammer( String chanid )
    {
        // Stops the timer, disposes the dialog and forgets the pair; an unregistered id does
        // nothing.
        Object[] contents = (Object[]) hammerChans.get( chanid );
        if ( contents != null )
        {
            ( (Timer) contents[0] ).stop();
            ( (JDialog) contents[1] ).dispose();
            hammerChans.remove( chanid );
        }
    }
    
    public void startHammer( String chanid )
    {
        // Only constructs the dialog; isHammerOpen and stopHammer see a pair once addHammer has
        // been called for this id.
        new HammerDialog( this, chanid );
    }
    
    public void addHammer( String chanid, Timer timer, JDialog dialog )
    {
        // Stores the pair in the order timer then dialog, which stopHammer relies on when it casts
        // the elements.
        hammerChans.put( chanid, new Object[] { timer, dialog } );
    }

}
