package org.cyvetra.qii;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.cyvetra.qii.lib.IRCUser;

/**
 * Dialog showing one user's profile. The constructor lays out the components, fills them through
 * updateProfile and only then shows the dialog.
 */
public class ProfileViewer extends JDialog {

    // This is 'dis window's parent java class
    QII qii;

    // All the stuff diz window needs and uses
    private JTextArea infoText = new JTextArea("\n Loading... \n", 1, 1);

    private JCheckBox cbHideText;

    private JLabel profileImage = new JLabel("");

    private JLabel captionField = new JLabel("");

    private JLabel modifiedField = new JLabel("");

    JButton viewProfile = new JButton("Full Profile");

    private Box bottomCentered;

    private JProgressBar progress = new JProgressBar();

    Box progressBox = Box.createHorizontalBox();

    private URL noImagePath = getClass().getResource(
	    "/images/profile-nophoto.png");

    public ProfileViewer(QII owner, IRCUser userToView) {
	// Setup parent variable and other stuff we need

	qii = owner;

	// If QII can't find who to get data for (which should only happen if
	// the user didn't specify) then ask them who to get data for
	if (userToView == null) {
	    // showInputDialog gives null on cancel and "" on an empty entry. Both lead to the else
	    // branch.
	    String username = JOptionPane
		    .showInputDialog(null, "Member Name?");
	    // if the string isn't empty, then set username, else, ewww,
	    // return, all is not right
	    if (username != null && username.length() > 0) {
		userToView = new IRCUser(username);
	    } else {
		// This returns before any layout is built and before the dialog is shown, so
		// QII.openProfileViewer drops it.
		qii.closeProfileViewer();
		return;
	    }
	}
	// Make it 'fully compatible'
	userToView.setUsername(userToView.getUsername().replace('|', '.'));

	// Setup a listener for when people close the window
	this.addWindowListener(new WindowAdapter() {
	    // The owner is told through closeProfileViewer whether the user closes the window or the
	    // constructor bails out above.
	    public void windowClosing(WindowEvent e) {
		qii.closeProfileViewer();
	    }
	});

	// Display the little opener bar, also stops people freaking out that
	// it's not working when they just can't see it

	ProgressFrame openerBar = new ProgressFrame();
	// ProgressFrame only stores these values. Its own timer paints them, so they can appear up to
	// 250 ms late.
	openerBar.update(20);
	openerBar.update("Retrieving Profile..");

	// Now for the mom of the window; where the photo lives and
	// everything else is stuffed in a shoebox

	// This box lives in the topmost section of the window pane and holds
	// both the actual image of the user and their caption

	Box imageAndCaption = Box.createVerticalBox();
	// They'll both be aligned horizontally
	Box alignStuff = Box.createHorizontalBox();
	// Just using glue to pad it
	alignStuff.add(Box.createHorizontalGlue());
	// Adding the image
	alignStuff.add(profileImage);
	alignStuff.add(Box.createHorizontalGlue());
	// Finally adding all that to the vert box
	imageAndCaption.add(alignStuff);

	// Just repeating the same thing for the caption, you can move these
	// around too
	alignStuff = Box.createHorizontalBox();
	alignStuff.add(Box.createHorizontalGlue());
	alignStuff.add(captionField);
	alignStuff.add(Box.createHorizontalGlue());
	imageAndCaption.add(alignStuff);

	// This little ol' box will have added the hide text button surprise
	// it!
	alignStuff = Box.createHorizontalBox();
	alignStuff.add(Box.createHorizontalGlue());

	cbHideText = new JCheckBox("Hide Text");
	cbHideText.setSelected(false);
	cbHideText.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		boolean setStuffVisible = !cbHideText.isSelected();

		infoText.setVisible(setStuffVisible);
		// bottomCentered is assigned further down the constructor. This runs only on a click,
		// after construction, so it is set by then.
		bottomCentered.setVisible(setStuffVisible);
		// When you hide/show these labels, window size is going to
		// change, so just repack the window painlessly
		pack();
	    }
	});

	alignStuff.add(cbHideText);

	// Adding progress bar
	progressBox.add(progress);
	progressBox.add(Box.createHorizontalGlue());

	// Add that hideText AND progressbar to the box
	alignStuff.add(progressBox);

	// This row holds both the checkbox and progressBox. setProgressBar shows exactly one of them
	// at a time.
	imageAndCaption.add(alignStuff);

	// Putting it all together

	getContentPane().add(imageAndCaption, BorderLayout.NORTH);

	// This is just the little text window that holds the basics of the
	// profile like Name, Age, Location and Headline
	infoText.setEditable(false);
	getContentPane().add(infoText, BorderLayout.CENTER);

	// Last but least with teh Date of last update box and the view profile
	// button
	bottomCentered = Box.createHorizontalBox();
	bottomCentered.add(Box.createHorizontalGlue());
	bottomCentered.add(modifiedField);
	bottomCentered.add(Box.createHorizontalGlue());
	bottomCentered.add(viewProfile);
	bottomCentered.add(Box.createHorizontalGlue());

	getContentPane().add(bottomCentered, BorderLayout.SOUTH);

	// The opener frame stays up while updateProfile runs.
	openerBar.update(35);

	// Show them how much window dressing there is ;)
	updateProfile(userToView);

	// update(100) stops the opener's timer and disposes it. It must come after updateProfile, or
	// the bar vanishes before loading ends.
	openerBar.update(100);

	// If you make changes to any of the alignment stuff above, you need
	// this to reorder the components
	pack();

	// center the window
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	// The size is clamped to the screen so x and y never go negative. For example, a 1024x768
	// screen and a 400x300 dialog give x = 312 and y = 234.
	Dimension mySize = this.getSize();
	if (mySize.height > screenSize.height) {
	    mySize.height = screenSize.height;
	}
	if (mySize.width > screenSize.width) {
	    mySize.width = screenSize.width;
	}
	int x = (screenSize.width - mySize.width) / 2;
	int y = (screenSize.height - mySize.height) / 2;
	setLocation(x, y);

	// Setup some window basics
	setResizable(false);
	// This replaces the "Profile: ..." title that updateProfile set above. Later updateProfile
	// calls set it again.
	setTitle("Profile Viewer");
	// We have to call this at the END so that we have control over
	// information being loaded or displayed
	setVisible(true);
    }

    /**
     * Fills every field even when checkProfile returns false; missing items show placeholders. A
     * null user gives false and blank fields.
     */
    public boolean updateProfile(IRCUser user) {
	// If it can't find the data file, maybe they just don't have profile,
	// so we need to know false or true
	boolean fileisgood = false;

	    if (user != null) {
		fileisgood = GayUtils.checkProfile(Settings.getPassword(), user, this);
	    }

	    // Get the first photo of the profile, or the no-photo image
	    profileImage.setIcon(GayUtils.getFirstPhoto(user, noImagePath));

	    // Set the caption (uses the local getProfileItem to fill in
	    // placeholders for missing captions)
	    captionField.setText(getProfileItem(user, "caption"));

	    // Set the big box of other goodies like age and name
	    infoText.setText(" User: " + getProfileItem(user, "name") + " \n"
		    + " Age: " + getProfileItem(user, "age") + " \n"
		    + " Location: " + getProfileItem(user, "location") + " \n"
		    + " Headline: " + getProfileItem(user, "headline") + " ");

	    // Sets the text for when it was modified (Pretty much the same thing
	    // as the caption, if not copy/pasted :)
	    String modifiedDate = getProfileItem(user, "modified");
	    // getProfileItem turns null or "" into "(None)". So this branch is taken only for
	    // whitespace-only values, such as the " " returned for a null user.
	    if (modifiedDate.trim().equals("")) {
		modifiedField.setText(" (No profile) ");
	    } else {
		// This fetches the same item again, so it equals modifiedDate.
		modifiedField.setText(" Modified: "
			+ getProfileItem(user, "modified") + " ");
	    }

	    // Set the title
	    this.setTitle("Profile: " + getProfileItem(user, "name"));

	    // Setup the View Profile button

	    // Create a variable that multiple places can access
	    final String url = getProfileItem(user, "profileurl");

	    // Set the tooltip (that little yellow box that says what the button
	    // does when you mouse over it) here
	    viewProfile
		    .setToolTipText("Opens " + user + "'s profile on Gay.com");
	    // This is important, it will remove any previously added listeners,
	    // so that the button will contain a fresh link
	    MouseListener[] oldURL = viewProfile.getMouseListeners();
	    // Every link listener added here is dropped, so a click opens only the latest url, not
	    // those of users shown earlier. The button's own and the tooltip's listeners stay.
	    for (int i = 0; i < oldURL.length; i++) {
		if (oldURL[i].getClass().getEnclosingClass() == ProfileViewer.class)
		    viewProfile.removeMouseListener(oldURL[i]);
	    }
	    // Adds a new link, for the proper user
	    viewProfile.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    if (url != null) {
			try {
			    Browser.openURL(url);
			} catch (IOException exc) {
			    String message = "Attempted to load " + url;
			    JOptionPane
				    .showMessageDialog(
					    null,
					    "There was an error loading your web browser.\n"
						    + message,
					    "Error loading Browser",
					    JOptionPane.WARNING_MESSAGE);
			    viewProfile.setText("Browser Error :(");
			}
		    }

		}
	    });

	    // Once more, rebuild the window to accomodate stuff that may have
	    // changed
	    Timer timer = new Timer(10, new ActionListener() {
		// pack runs once, 10 ms later on the event thread, so the layout follows the new icon and
		// text sizes.
		public void actionPerformed(ActionEvent e) {
		    pack();
		}
	    });
	    timer.setRepeats(false);
	    timer.start();
	    // Finally, return the boolean
	    return fileisgood;

    }

    // Maps a display item to its profile field via GayUtils and fills in
    // placeholders for missing data

    private String getProfileItem(IRCUser user, String itemToGet) {

	// A null user yields " " for every item. This skips the "(None)" placeholder, so callers can
	// test for blank.
	if (user == null) {
	    return " ";
	}

	String result = "";

	// If it says name, then it means they're looking for this persons
	// NICK?!?
	if (itemToGet.equals("name")) {
	    // This is the nickname, not a profile field.
	    result = user.getUsername();
	} else if (itemToGet.equals("age")) {
	    result = GayUtils.getProfileItem(user, "age");
	    // Where does this person live (or where do they LIE about living if
	    // they're really not)
	} else if (itemToGet.equals("location")) {
	    result = GayUtils.getProfileItem(user, "loc_visible");
	    // Get the URL to the persons profile
	} else if (itemToGet.equals("profileurl")) {
	    // The constructor has already replaced '|' with '.', so for that path this replace changes
	    // nothing.
	    result = "http://www.gay.com/personals/profile/view.html?name="
		    + user.getUsername().replace('|', '.');
	    // Get the caption for the first photo
	} else if (itemToGet.equals("caption")) {
	    // Caption rules: null or " " becomes blank, "" becomes "(No Caption)", anything else is
	    // quoted. A blank caption is " ", not "", so the check below leaves it alone.
	    result = GayUtils.getProfileItem(user, "pictures.0.caption");
	    // Wrap the caption in quotes for a prettier look
	    if (result == null || result.equals(" ")) {
		result = " ";
	    } else if (result.equals("")) {
		result = "(No Caption)";
	    } else {
		result = "\"" + result + "\"";
	    }
	} else if (itemToGet.equals("headline")) {
	    result = GayUtils.getProfileItem(user, "headline");
	} else if (itemToGet.equals("modified")) {
	    result = GayUtils.getProfileItem(user, "modified_date");
	}

	// An unknown itemToGet stays "" and ends here, so this method never returns null or "".
	if (result == null || result.equals("")) {
	    result = "(None)";
	}

	return result;
    }

    // Takes in # between 0-100 and gives back visual progress indicator
    public void setProgressBar(int percent) {
	// Only exactly 100 swaps the bar back to the checkbox. Other values show the bar, and its
	// default model keeps the value within 0..100.
	if (percent == 100) {
	    progressBox.setVisible(false);
	    cbHideText.setVisible(true);
	} else {
	    cbHideText.setVisible(false);
	    progressBox.setVisible(true);
	    progress.setValue(percent);

	}

    }
}
