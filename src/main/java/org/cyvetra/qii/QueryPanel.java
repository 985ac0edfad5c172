package org.cyvetra.qii;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;

import org.cyvetra.qii.lib.IRCUser;

/**
 * Tab for a private chat with the user called name.
 */
public class QueryPanel extends AbstractPanel implements ActionListener {

    public QueryPanel(QII owner, String name) {
	super(owner, name);
	makePanel();
    }

    /**
     * Make the query panel. Called by the constructor to construct the GUI,
     * i.e. put the variously GUI components into the query panel. INTENT:
     * Create the query panel GUI
     */
    private void makePanel() {
	header.setText(" Private Chat with " + name);
	IRCUser user = new IRCUser(name);
	// Index 0 is skipped; only later tabs that are ChanPanels are checked for this user.
	for (int index = 1; index < qii.getTabCount(); index++) {
	    Component chan = qii.getComponentAt(index);
	    if (chan instanceof ChanPanel) {
		if (((ChanPanel) chan).containsUser(user)) {
		    addSharedChan(qii.getTitleAt(index));
		}
	    }
	}
	text.setFont(Settings.getChanFont());
	input.setFont(Settings.getChanFont());
	input.addActionListener(this);
	part.setForeground(Color.blue);
	part.addActionListener(this);
	add(scrollpane, BorderLayout.CENTER);
	if (Settings.getLogging()) {
	    // The log opens only when the file's canonical parent is the log directory itself. A name
	    // such as "../x" resolves elsewhere and gets no logger.
	    String logDir = Settings.getLoggingPath() + "/";
	    File f = new File(logDir + name + ".log");
	    try {
		File parent = f.getCanonicalFile().getParentFile();
		if (parent != null
			&& parent.equals(new File(logDir).getCanonicalFile())) {
		    f.createNewFile();
		    // Append mode keeps earlier sessions' lines.
		    logger = new FileWriter(f, true);
		}
	    } catch (Exception exc) {
		// On failure logger stays unset and the chat goes on without a log.
		exc.printStackTrace();
	    }
	}
    }

    /**
     * An action has been performed.
     * 
     * @param e
     *            The event description
     */
    public void actionPerformed(ActionEvent e) {
	Object source = e.getSource();
	if (source.equals(input)) {
	    String line = input.getText().trim();
	    if (line.length() > 0) {
		// Lines starting with '/' go to parseCmd instead of being sent to the user.
		if (line.charAt(0) == '/') {
		    qii.parseCmd(line);
		    resetLine();
		    addCmdToHistory(line);
		} else {
		    conn.doPrivmsg(name, line);
		    updateText(line, Settings.getOwnColor(), true, false);
		    resetLine();
		    addCmdToHistory(line);
		}
	    }
	} else if (source.equals(part)) {
	    if (qii.isConnected()) {
		qii.closePanel(name);
	    }
	}
    }

    /**
     * A channel has opened with this person. Add it to our title.
     * 
     * @param chanTitle
     *            The channel title.
     */
    public void addSharedChan(String chanTitle) {
	String currentTitle = header.getText();
	// Only a whole listed channel counts, so "#a" is still added beside "#ab" or a nick "#a".
	String listed = currentTitle.indexOf(" (from ") == -1 ? "" : currentTitle.substring(
		currentTitle.indexOf(" (from ") + 7, currentTitle.length() - 1);
	if ((" and " + listed + " and ").indexOf(" and " + chanTitle + " and ") == -1) {
	    String sharedChans;
	    String currentTitleStart;
	    if (currentTitle.indexOf(" (from ") != -1) {
		// 7 is the length of " (from ". For example, " Private Chat with bob (from #a)" yields
		// "#a", and adding "#b" gives "(from #a and #b)".
		sharedChans = currentTitle.substring(currentTitle
			.indexOf(" (from ") + 7, currentTitle.length() - 1);
		sharedChans = sharedChans + " and " + chanTitle;
		currentTitleStart = currentTitle.substring(0, currentTitle
			.indexOf(" (from ") + 7);
	    } else {
		sharedChans = chanTitle;
		currentTitleStart = currentTitle + " (from ";
	    }
	    header.setText(currentTitleStart + sharedChans + ")");
	}
    }

    /**
     * A channel has closed, which is shared with this user. Remove it from our
     * title.
     * 
     * @param chanTitle
     *            The channel title.
     */
    public void removeSharedChan(String chanTitle) {
	String currentTitle = header.getText();
	String currentTitleStart = currentTitle.substring(0, currentTitle
		.indexOf(" (from ") + 7);
	String sharedChans = currentTitle.substring(currentTitleStart.length(),
		currentTitle.length() - 1);
	// Channels are matched whole and as plain text, so "#a" leaves "#ab" alone.
	if ((" and " + sharedChans + " and ").indexOf(" and " + chanTitle + " and ") != -1) {
	    if ((" and " + sharedChans).indexOf(" and " + chanTitle + " and ") != -1) {
		sharedChans = (" and " + sharedChans).replace(" and " + chanTitle + " and ", " and ").substring(5);
		header.setText(currentTitleStart + sharedChans + ")");
	    } else if (sharedChans.endsWith(" and " + chanTitle)) {
		sharedChans = sharedChans.substring(0, sharedChans.length() - chanTitle.length() - 5);
		header.setText(currentTitleStart + sharedChans + ")");
	    } else {
		// The last shared channel is gone, so the whole " (from ...)" suffix is dropped.
		header.setText(currentTitle.substring(0, currentTitle
			.indexOf(" (from ")));
	    }
	}
    }
}
