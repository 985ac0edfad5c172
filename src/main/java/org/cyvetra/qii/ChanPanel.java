/*
 * Builds a chat tab for a channel or private query: a scrolling text area beside a nickname list,
 * an input line with Tab nickname completion, and an optional append-mode log file. Users are kept
 * in the synchronized users list, while the JList holds only display strings that refreshUserList
 * derives from it, so each change to users is followed by a refresh. Typed lines go either to
 * qii.parseCmd or out through conn as messages. Selecting a row feeds the header and the profile
 * viewer by matching the row text, minus its first two characters, back to a stored user.
 */
package org.cyvetra.qii;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import org.cyvetra.qii.lib.IRCUser;

/**
 * Stores the Chan/Query Panel and related functions
 */
public class ChanPanel extends AbstractPanel implements ActionListener {
    // List for display JList
    // Keep separate to preserve order and add easily
    // Access thru calls to this class only
    JList userlist = new JList();

    // List for user storage
    private List users = Collections.synchronizedList(new ArrayList());

    // Userlist popupmenu
    JPopupMenu userlistPopup = getUserlistPopupMenu();
    
    // For remembering previous tab-completion results
    private String lastSearchMade = "";
    /**
     * Tab-completion state kept across key presses: lastSearchMade is the lowercased prefix being
     * completed, and firstResultsOfThisSearch is the lowercased first name it matched, returned
     * when cycling runs past the last match.
     */
    private String firstResultsOfThisSearch = "";

    /**
     * makePanel uses the inherited header, text, input, part, scrollpane and qii fields, so it
     * runs right after the superclass constructor.
     */
    public ChanPanel(QII owner, String name) {
        super(owner, name);
        makePanel();
    }

    private void makePanel() {
        // Set up header with user info
        header.setText(" User Info: No User Selected ");

        // Text area output settings
        text.setFont(Settings.getChanFont());
        
        // Userinput settings and keylistener
        input.addActionListener(this); // set input actionlistener to this method
        
        // Listener for tab completion and command completion
        input.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {}
            public void keyReleased(KeyEvent e) {}
            public void keyPressed(KeyEvent e) {
                int key = e.getKeyCode();
                
                // Tab completes one word: the first word, or the second word when the first is a
                // slash command. Later words are rejoined with single spaces. Example: "jo" with
                // user "John" becomes "John: ", and "/msg jo hi" becomes "/msg John hi". A plain
                // completion gets a trailing colon, which getUserByPrefix reads on the next Tab as
                // a request to cycle to the next match.
                if(key == KeyEvent.VK_TAB) {
                    StringTokenizer stInput = new StringTokenizer(input.getText(), " ");
                    if(!stInput.hasMoreTokens())
                        return;
                    String completeMe = stInput.nextToken();
                    boolean doSecondWord = false;
                    String firstWord = completeMe;
                    // A token from StringTokenizer always has at least one character, so charAt(0)
                    // exists.
                    if(completeMe.charAt(0) == '/') {
                        if(!stInput.hasMoreTokens())
                            return;
                        doSecondWord = true;
                        completeMe = stInput.nextToken();
                    }
                    
                    String restOfWords = "";
                    while(stInput.hasMoreTokens())
                        restOfWords = restOfWords + " " + stInput.nextToken();
                    
                    String result = getUserByPrefix(completeMe);
                    if(result != null) {
                        if(doSecondWord)
                            input.setText(firstWord + " " + result + restOfWords);
                        else if(restOfWords.equals(""))
                            input.setText(result + ": ");
                        else
                            input.setText(result + ":" + restOfWords);
                    }
                }
            }
        });

        input.setFont(Settings.getChanFont());
        // Without this, Swing would use Tab to move focus, and keyPressed would never see VK_TAB.
        input.setFocusTraversalKeysEnabled(false);
        part.setForeground(Color.RED);
        part.addActionListener(this);

        // Userlist settings
        userlist.setFont(Settings.getChanFont());
        userlist.setBackground(Settings.getBgColor());
        userlist.setForeground(Settings.getServerColor());
        userlist.add(userlistPopup);
        userlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userlist.setLayoutOrientation(JList.VERTICAL);
        userlist.setVisibleRowCount(-1);
        userlist.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                evaluateClick(e);
            }

            public void mouseReleased(MouseEvent e) {
                evaluateClick(e);
            }

            public void evaluateClick(MouseEvent e) {
                if(e.isPopupTrigger()) // If user right-clicks
                    userlistPopup.show(userlist, e.getX(), e.getY());   
                else if(e.getClickCount() == 2) { // If user double-clicks
                    Component component = qii.getSelectedComponent();
                    if(component instanceof ChanPanel) {
                        String selectedName = ((ChanPanel)component).getSelectedName();
                        if(selectedName != null)
                            qii.addQuery(selectedName, true);
                    }
                } else
                    updateProfileFields();
            }
        });

        userlist.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {}

            public void keyReleased(KeyEvent e) {}

            public void keyPressed(KeyEvent e) {
                int key = e.getKeyCode();
                
                // Each arrow briefly selects the row it is about to move to, updates the profile
                // from that row, then restores the selection. The list's own arrow-key binding,
                // which runs after key listeners, then makes the real move, so the header keeps
                // pace with keyboard navigation. The bounds checks skip the top and bottom rows,
                // where no move would happen.
                if(key == KeyEvent.VK_UP) {
                    if(userlist.getSelectedIndex() > 0) {
                        userlist.setSelectedIndex(userlist.getSelectedIndex() - 1);
                        updateProfileFields();
                        userlist.setSelectedIndex(userlist.getSelectedIndex() + 1);
                    }
                } else if(key == KeyEvent.VK_DOWN) {
                    if(userlist.getSelectedIndex() + 1 < users.size()) {
                        userlist.setSelectedIndex(userlist.getSelectedIndex() + 1);
                        updateProfileFields();
                        userlist.setSelectedIndex(userlist.getSelectedIndex() - 1);
                    }
                }
            }
        });

        JScrollPane scrolllist = new JScrollPane(userlist,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Splitpane between chat and userlist
        JSplitPane splitPane = new JSplitPane(
                JSplitPane.HORIZONTAL_SPLIT,
                scrollpane, scrolllist);
        splitPane.setOneTouchExpandable(true);
        // Leaves about 165 pixels of the owner's width for the nickname list; with a resize weight
        // of 1, extra width goes to the chat side, so the list keeps its size.
        splitPane.setDividerLocation(qii.getWidth() - 165);
        splitPane.setResizeWeight(1); // All extra space goes to chat area ONLY
        add(splitPane, BorderLayout.CENTER);

        // Initialize text logging
        if(Settings.getLogging()) {
            // Replace '=' and everything after with '=*'
            // This stops it from writing log files with codes in filename
            int clipMe = this.name.indexOf("=");
            // Example: "#room=abc" is logged under a name built from "#room=*", so names that
            // differ only after '=' share one log file.
            String nameProcessed = name;
            if(clipMe != -1)
                nameProcessed = name.substring(0, clipMe) + "=*";

            // Make a filename for the channel's logfile,
            // with the IDs stripped off the end.
            String prettyName = GayUtils.getChannelName(nameProcessed);
            // The path is the logging directory, a '/', the GayUtils.getChannelName result, then
            // ".log". createNewFile leaves an existing file alone, and the FileWriter opens in
            // append mode, so each session's banner lands at the end of the file.
            File f = new File(Settings.getLoggingPath() + "/" + prettyName + ".log");
            try {
                f.createNewFile();
                logger = new FileWriter(f, true);
                logger.write("----------------------------------------------------------\n" +
                        "Session on " + GayUtils.getChannelName(name) + " started (" +
                        new Date() + ") \n" +
                        "----------------------------------------------------------\n");
            } catch(Exception exc) {
                // An I/O failure is only printed; the panel is still built.
                exc.printStackTrace();
            }
        }
    } // makePanel()
    
    /**
     * Handles Enter in the input line and the part button. Lines starting with '/' go to
     * qii.parseCmd. Any other line is sent as a message to this window's name and echoed locally
     * in the own-text color. Either way the field is cleared and the line is stored in history.
     * Input that is blank after trimming is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if(source.equals(input)) { // If input TextField has been touched
            String line = input.getText().trim();
            if(line.length() > 0) {
                if(line.charAt(0) == '/') { // A cmd has been entered
                    // Send cmd off to QII
                    qii.parseCmd(line);
                    resetLine();
                    addCmdToHistory(line);
                } else { // The line is regular text
                    conn.doPrivmsg(name, line);
                    updateText(line, Settings.getOwnColor(), true, false);
                    resetLine(); // Clear inputfield
                    addCmdToHistory(line);
                }
            }
        } else if(source.equals(part)) { // User wants to close window/chan
            // Writes a notice to the tab that qii currently has selected, then asks the server to
            // leave; the panel itself is not closed here.
            String line = "# Attempting to leave room..";
            int index = qii.getSelectedIndex();
            qii.updateTab(index, line, Settings.getServerColor());
            conn.doPart(name);
        }
    }

    /**
     * Nothing changes when no row is selected or when the row matches no stored user.
     */
    public void updateProfileFields() {
        IRCUser selectedUser = getSelectedUser();
        if(selectedUser != null) {
            // Update header with name, description and ASL
            String userName = selectedUser.toString();
            String userText = selectedUser.getDescription();
            String userASL = qii.parseASL(selectedUser.getAge(),
                                          selectedUser.getSex(),
                                          selectedUser.getLocation());
            setProfileFields(userName, userText, userASL);

            // Send entire IRCUser to the profileviewer
            qii.updateProfileViewer(selectedUser);
        }
    }

    /**
     * Example: ("bob", null, "20/m") gives " bob 20/m: (No Info Found)"; with a null ASL the
     * result is " bob: " followed by the info.
     */
    public void setProfileFields(String nameText, String infoText, String aslText) {
        if(aslText != null)
            aslText = " " + aslText + ": ";
        else
            aslText = ": ";
        if(infoText == null)
            infoText = "(No Info Found)";

        header.setText(" " + nameText + aslText + infoText);
    }

    /**
     * Uses the list's contains, so matching follows IRCUser.equals rather than identity.
     */
    public boolean containsUser(IRCUser user) {
        if(users.contains(user))
            return true;
        else
            return false;
    }

    /**
     * Returns the stored instance that equals who, not who itself, or null when absent.
     */
    public IRCUser getUser(IRCUser who) {
        int position = users.indexOf(who);

        if(position != -1)
            return (IRCUser)users.get(position);
        else
            return null;
    }

    /**
     * Returns the first user, in stored order, whose name starts with the prefix when case is
     * ignored, or null. The users list is copied to an array so the scan does not race concurrent
     * changes; this local array hides the JList field of the same name.
     */
    public String getUserByPrefix(String prefix) {
        prefix = prefix.toLowerCase();

        IRCUser[] userlist = (IRCUser[])users.toArray(new IRCUser[0]);
        // index to start searching from, just past the previous match
        int skip = 0;

        // If ends with a colon, compare users minus the last char
        if(prefix.endsWith(":") && !lastSearchMade.equals("")
            && prefix.startsWith(lastSearchMade)) { // Make sure it's about the same search
            // A prefix such as "john:" that extends the previous search "jo" is a repeated Tab.
            // The code finds the user named exactly "john", starts the next scan just after that
            // user, and searches again for "jo". If no exact name is found, skip stays 0 and the
            // search restarts from the top.
            String lastResult = prefix.substring(0, prefix.length()-1);
            for(int i = 0; i < userlist.length; i++) {
                String matchAgainst = userlist[i].getUsername().toLowerCase();
                if(matchAgainst.equals(lastResult)) {
                    skip = i + 1;
                    break;
                }
            }
            prefix = lastSearchMade;
        }
        String[] matchingUsers = new String[userlist.length];

        int next = 0;

        // Remove prefix useless tchars to simplify search
        if(prefix.endsWith(":"))
            prefix = prefix.substring(0, prefix.length()-1);

        // Search name, matching first user with startsWith
        for(int i = skip; i < userlist.length; i++) {
            String matchAgainstWithCaps = userlist[i].getUsername();
            String matchAgainst = matchAgainstWithCaps.toLowerCase();
            if((prefix != null) && matchAgainst.startsWith(prefix)) {
                // Only a fresh search records its first hit, so cycling always wraps back to the
                // same starting name.
                if(skip == 0)
                    firstResultsOfThisSearch = matchAgainst;
                lastSearchMade = prefix;
                return matchAgainstWithCaps;
            }
        }

        // A cycling search with no match after the previous one wraps to the first match stored
        // for this prefix. A fresh search with no match returns null and leaves the stored state
        // unchanged.
        if(skip > 0)
            return firstResultsOfThisSearch;

        return null;
    }

    /**
    * helper method used to add or remove a user
    */
    public synchronized boolean modifyUser(IRCUser user, boolean add) {
        // The selected row text is saved before the change, because refreshUserList replaces the
        // list data and the saved text is needed to reselect the row.
        Object selected = userlist.getSelectedValue();

        if(add) {
            // The connection's own nick gets the status "MyselfStatus" before it is stored.
            if(user.getUsername().equals(conn.getUsername()))
                user.setStatus("MyselfStatus");
            // Removing before inserting keeps at most one entry per equal user and moves a
            // re-added user to the front, so in unsorted mode the newest arrivals are listed
            // first.
            users.remove(user); // Remove if already in list
            users.add(0, user); // Add it to the beginning of list
        } else {
            users.remove(user);
        }

        return refreshUserList(selected);
    }

    /**
     * Rebuilds the displayed rows from users and reselects the saved row text; the method always
     * returns true.
     */
    public boolean refreshUserList(Object selected) {
        IRCUser[] usersOriginal = null;

        // Sorting works on a copy, using IRCUser's natural ordering, so users keeps its arrival
        // order.
        if(Settings.getSortUsersByName()) {
            List sortedList = new ArrayList(users);
            Collections.sort(sortedList);
            usersOriginal = (IRCUser[])sortedList.toArray(new IRCUser[0]);
        } else
            usersOriginal = (IRCUser[])users.toArray(new IRCUser[0]);

        String[] usersData = new String[ usersOriginal.length ];

        // Add status info to every user for display
        for(int i = 0; i < usersData.length; i++) {
            usersData[i] = usersOriginal[i].getUsernameWithStatusChar();
            // For an ignored user, the first character of the row is replaced with "x", which
            // changes the row text.
            if(qii.isIgnored(usersOriginal[i]))
                usersData[i] = "x" + usersData[i].substring(1);
        }

        userlist.setListData(usersData);
        // Only a row whose text equals the saved value is reselected, so a user whose status or
        // ignore mark changed loses the selection.
        userlist.setSelectedValue(selected, false);

        return true;
    }

    /**
     * Clears both the displayed rows and the stored users, so the two stay in step.
     */
    public void removeAllUsers() {
        userlist.setListData(new Object[0]);
        users.clear();
    }

    /**
     * Assumes each row starts with two characters before the name and cuts them off.
     */
    public String getSelectedName() {
        Object object = userlist.getSelectedValue();
        if(object != null) {
            String user = object.toString();
            user = user.substring(2);
            return user;
        } else
            return null;
    }

    /**
     * Maps the selected row back to a stored user by comparing the row text, minus its first two
     * characters, with each user's toString; the first match wins. The scan runs over a snapshot
     * array taken from the synchronized list.
     */
    public IRCUser getSelectedUser() {
        Object listSelectedObj = userlist.getSelectedValue();
        if(listSelectedObj != null) {
            String listSelected = listSelectedObj.toString().substring(2);

            IRCUser[] allUsers = (IRCUser[])users.toArray(new IRCUser[0]);

            for(int i = 0; i < allUsers.length; i++) {
                if(allUsers[i].toString().compareTo(listSelected) == 0)
                    return allUsers[i];
            }
        }
        return null; // failed to find user
    }

    /**
     * Keeps the nickname list's font in step with the chat text.
     */
    public void setTextFont(Font f) {
        super.setTextFont(f);
        userlist.setFont(f);
    }

    public int getUserCount() {
        return users.size();
    }
    
    /**
     * Each menu action works on qii's currently selected tab rather than on this panel, and does
     * nothing when that tab is not a ChanPanel.
     */
    private JPopupMenu getUserlistPopupMenu() {
        JPopupMenu popup = new JPopupMenu("Nicklist");
        
        JMenuItem menuItemProfileUserlist = new JMenuItem("User Profile");
        menuItemProfileUserlist.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Component component = qii.getSelectedComponent();
                if(component instanceof ChanPanel) {
                    final IRCUser selectedUser = ((ChanPanel)component).getSelectedUser();
                    if(selectedUser != null) {
                        // Opening profile in a separate thread
                        new Thread() {
                            public void run() {
                                qii.openProfileViewer(selectedUser);
                            }
                        }.start();
                    }
                }
            }
        });
        popup.add(menuItemProfileUserlist);
        
        JMenuItem menuItemOpenQueryNicklist = new JMenuItem("Private Window");
        menuItemOpenQueryNicklist.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Component component = qii.getSelectedComponent();
                if(component instanceof ChanPanel) {
                    String sendName = ((ChanPanel)component).getSelectedName();
                    if(sendName != null)
                        qii.addQuery(sendName, true);
                }
            }
        });
        popup.add(menuItemOpenQueryNicklist);

        JMenuItem menuItemIgnoreUser = new JMenuItem("Ignore User");
        menuItemIgnoreUser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Component component = qii.getSelectedComponent();
                if(component instanceof ChanPanel) {
                    String sendName = ((ChanPanel)component).getSelectedName();
                    if (sendName != null)
                        qii.ignoreUser(new IRCUser(sendName), true);

                    // Refreshes this panel's rows so the ignore mark added by refreshUserList
                    // shows, keeping the current selection.
                    refreshUserList(userlist.getSelectedValue());
                }
            }
        });
        popup.add(menuItemIgnoreUser);
        
        JMenuItem menuItemSlapUserlist = new JMenuItem("Slap!");
        menuItemSlapUserlist.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Component component = qii.getSelectedComponent();
                if(component instanceof ChanPanel) {
                    ChanPanel chanPanel = (ChanPanel)component;
                    String chan = chanPanel.getWindowName();
                    String line = "slaps " + chanPanel.getSelectedName() + " with a ";
                    // A cancelled dialog sends nothing, and an empty answer becomes "wet noodle".
                    // Example: the answer "trout" gives "slaps bob with a trout.", which is sent
                    // as an action to the tab's window name and echoed there.
                    String slapWith = JOptionPane.showInputDialog(null, "Slap with a..");
                    if(slapWith == null) // Dialog was cancelled
                        return;
                    if(!slapWith.equals(""))
                        line = line + slapWith + ".";
                    else
                        line = line + "wet noodle.";
                    conn.doAction(chan, line);
                    chanPanel.updateText(line, Settings.getOwnColor(), true, true);
                }
            }
        });
        popup.add(menuItemSlapUserlist);
        
        return popup;	
    }
}
