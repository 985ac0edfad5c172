/*
 * Builds a modal options dialog with Login, General and Appearance tabs and writes the user's
 * choices back to Settings and to the owning QII window. The controls live in fields that every
 * tab builder fills, so the OK button on any tab reads the values from all tabs. That handler
 * applies the fonts to the owner, stores the rest in Settings, changes the nick if connected,
 * saves and closes. The Login tab fetches a password hash on a background thread and keeps the
 * username field and the stored hash in step; setProgressBar swaps the hash button for a progress
 * bar while that runs. Color buttons write to Settings as soon as a color is picked.
 */
package org.cyvetra.qii;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * The constructor assembles and shows the dialog. Since the dialog is modal, the constructor
 * returns only after OK or Cancel disposes it.
 */
public class SetupDialog extends JDialog {
    private QII qii = null;
    private JPanel bottom = null;
    JTextField tfUsername, tfPassHash;
    JPasswordField tfPass;
    JButton getHashButton;
    private JProgressBar progress = new JProgressBar();
    /**
     * Holds the dialog itself for the hash thread. Inside that anonymous Thread, this would refer
     * to the thread rather than the dialog.
     */
    SetupDialog thisThing = this;
    private JTextField tfQuitMsg;
    private JCheckBox cbHighlightTabs;
    private JCheckBox cbQuerySoundHighlight;
    private JCheckBox cbUserSoundHighlight;
    private JCheckBox cbIgnoreJP;
    private JCheckBox cbAutoConnect;
    private JCheckBox cbCutChannelText;
    private JCheckBox cbLogging;
    private JTextField tfLoggingDir;
    private JCheckBox cbCheckUpdates;
    private JCheckBox cbSortUserlist;
    private JTextField tfCustomBrowser;
    private JCheckBox cbPrimaryRoomOnly;
    private JTextField tfMaxTextLength;
    private JComboBox cboxConsoleFont;
    private JComboBox cboxChanFont;
    private JTextField tfFontSize;
    public SetupDialog(QII owner) {
        // The true argument makes the dialog modal, so setVisible(true) at the end blocks the
        // caller until dispose() runs.
        super(owner, "Options", true);
        qii = owner;
        // Each tab builder below calls makeBottomPanel again. Every call replaces the bottom
        // field, and each tab gets its own OK/Cancel pair that runs the same handlers.
        bottom = makeBottomPanel();
        JTabbedPane tabs = new JTabbedPane();
        tabs.add("Login", makeLoginPanel());
        tabs.add("General", makeGeneralPanel());
        tabs.add("Appearance", makeAppearancePanel());
        getContentPane().add("Center", tabs);
        // The dialog is sized by pack() first, so the centering below works from the size the
        // layout actually needs.
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = getSize();
        // Clamping to the screen keeps the offsets below from going negative, so the top-left
        // corner stays on screen.
        if (mySize.height > screenSize.height) {
            mySize.height = screenSize.height;
        }
        if (mySize.width > screenSize.width) {
            mySize.width = screenSize.width;
        }
        // For example, on a 1280x800 screen a 400x500 dialog gets x = (1280-400)/2 = 440 and y =
        // (800-500)/2 = 150.
        int x = (screenSize.width - mySize.width) / 2;
        int y = (screenSize.height - mySize.height) / 2;
        setLocation(x, y);
        setResizable(false);
        setVisible(true);
    }
    /**
     * Creates a fresh OK/Cancel row on each call. The handlers capture no per-tab state; they read
     * the shared fields, which are all assigned by the time the dialog is shown.
     */
    private JPanel makeBottomPanel() {
        bottom = new JPanel();
        JButton okay = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        okay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Both fonts take their size from the one size field, trimmed first. For example,
                // " 12 " gives size 12. Non-numeric text throws NumberFormatException here, before
                // anything is applied, and the dialog stays open.
                Font consoleFont = new Font((String) cboxConsoleFont.getSelectedItem(), Font.PLAIN, (new Integer(tfFontSize.getText().trim())).intValue());
                Font chanFont = new Font((String) cboxChanFont.getSelectedItem(), Font.PLAIN, (new Integer(tfFontSize.getText().trim())).intValue());
                // The fonts go to the owner window before the Settings writes below. A
                // NumberFormatException from the unparsed max-length text on the next line stops
                // the handler after the fonts are applied but before the save and dispose.
                qii.setConsoleFont(consoleFont);
                qii.setChanFont(chanFont);
                Settings.setMaxTextLength(Integer.parseInt(tfMaxTextLength.getText()));
                Settings.setCutChannelText(cbCutChannelText.isSelected());
                Settings.setIgnoreJP(cbIgnoreJP.isSelected());
                Settings.setHighlightTabs(cbHighlightTabs.isSelected());
                Settings.setQuerySoundHighlight(cbQuerySoundHighlight.isSelected());
                Settings.setUserSoundHighlight(cbUserSoundHighlight.isSelected());
                Settings.setLogging(cbLogging.isSelected());
                Settings.setCheckUpdates(cbCheckUpdates.isSelected());
                Settings.setSortUsersByName(cbSortUserlist.isSelected());
                Settings.setCustomBrowser(tfCustomBrowser.getText().trim());
                Settings.setAutoConnect(cbAutoConnect.isSelected());
                Settings.setPrimaryRoomOnly(cbPrimaryRoomOnly.isSelected());
                // The nick comes from Settings rather than the text field. The username in
                // Settings changes only after a successful hash retrieval, so an edited but
                // unhashed name is not sent.
                if (qii.isConnected())
                    qii.getIRCConnection().doNick(Settings.getUsername());
                // Settings are saved only here. Cancel closes the dialog without saving, although
                // color picks and hash results already sit in Settings.
                Settings.saveSettings();
                dispose();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        bottom.add(okay);
        bottom.add(cancel);
        return bottom;
    }
    private JPanel makeLoginPanel() {
        // Column count shared by the username, password and hash fields so they line up.
        int fieldwidth = 14;
        JPanel login = new JPanel();
        login.setLayout(new BoxLayout(login, BoxLayout.Y_AXIS));
        // The help area is a local variable that the button listener and the hash thread both
        // capture. Its text is set later, depending on whether a hash already exists.
        JTextArea helpText = new JTextArea("", 3, 1);
        login.add(Box.createRigidArea(new Dimension(0, 5)));
        Box userPassHashBox = Box.createVerticalBox();
        userPassHashBox.setBorder(BorderFactory.createTitledBorder("Your Gay.com Login"));
        JLabel text;
        Box tmp = Box.createHorizontalBox();
        text = new JLabel(" Username: ");
        tmp.add(text);
        tfUsername = new JTextField(Settings.getUsername(), fieldwidth);
        Document userBoxChange = tfUsername.getDocument();
        // This listener reads getHashButton, tfPassHash and tfPass, which are created further
        // down. It works because it fires only on edits made after the panel is fully built.
        userBoxChange.addDocumentListener(new DocumentListener() {
            // Plain text fields report no attribute changes, so only inserts and removals matter.
            public void changedUpdate(DocumentEvent e) {
            }
            public void removeUpdate(DocumentEvent e) {
                // If the field differs from the saved username, the stored hash no longer applies,
                // so it is cleared and a new password can be typed. Typing the saved name back
                // restores the stored hash and locks the password field again.
                if (tfUsername.getText().compareTo(Settings.getUsername()) != 0) {
                    getHashButton.setEnabled(true);
                    getHashButton.setText("Retrieve Hash");
                    tfPassHash.setText("");
                    tfPass.setEditable(true);
                } else {
                    getHashButton.setEnabled(false);
                    getHashButton.setText("Hash Retrieved.");
                    tfPassHash.setText(Settings.getPassword());
                    tfPass.setEditable(false);
                    tfPass.setText("");
                }
            }
            // Same logic as removeUpdate, so typing and deleting give the same result for the same
            // final text.
            public void insertUpdate(DocumentEvent e) {
                if (tfUsername.getText().compareTo(Settings.getUsername()) != 0) {
                    getHashButton.setEnabled(true);
                    getHashButton.setText("Retrieve Hash");
                    tfPassHash.setText("");
                    tfPass.setEditable(true);
                } else {
                    getHashButton.setEnabled(false);
                    getHashButton.setText("Hash Retrieved.");
                    tfPassHash.setText(Settings.getPassword());
                    tfPass.setEditable(false);
                    tfPass.setText("");
                }
            }
        });
        tmp.add(tfUsername);
        text = new JLabel(" ");
        tmp.add(text);
        userPassHashBox.add(tmp);
        userPassHashBox.add(Box.createRigidArea(new Dimension(0, 4)));
        tmp = Box.createHorizontalBox();
        text = new JLabel(" Password: ");
        tmp.add(text);
        tfPass = new JPasswordField("", fieldwidth);
        tmp.add(tfPass);
        text = new JLabel(" ");
        tmp.add(text);
        userPassHashBox.add(tmp);
        userPassHashBox.add(Box.createRigidArea(new Dimension(0, 4)));
        getHashButton = new JButton("Generate Hash");
        getHashButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Needs both a non-empty username and a non-empty password; otherwise the help
                // text asks for them and no thread starts.
                if ((tfUsername.getText().length() > 0) && (tfPass.getPassword().length != 0)) {
                    // The retrieval runs on its own thread so the dialog stays responsive while it
                    // waits. The button is disabled first, so a second click starts no second one.
                    getHashButton.setEnabled(false);
                    new Thread() {
                        public void run() {
                            // Passes the dialog along with the credentials. The password char
                            // array is turned into a String only for this call.
                            String userHash = GayUtils.getGayHash(tfUsername.getText(), String.valueOf(tfPass.getPassword()), thisThing);
                            // A null result counts as a rejected login. The button is re-enabled
                            // so the user can correct the entry and try again.
                            if (userHash != null) {
                                getHashButton.setText("Hash Retrieved.");
                                tfPassHash.setText(userHash);
                                tfPass.setEditable(false);
                                tfPass.setText("");
                                helpText.setText(" You can now connect to Gay.com.\n You do not have to get another hash\n unless you switch to another username.");
                                // The password setting receives the hash, not the typed password,
                                // which has just been cleared from its field.
                                Settings.setUsername(tfUsername.getText());
                                Settings.setPassword(tfPassHash.getText());
                            } else {
                                getHashButton.setEnabled(true);
                                getHashButton.setText("Generate Hash");
                                tfPassHash.setText("");
                                helpText.setText("Gay.com says: Invalid User/Pass.\n" + "Reenter your account info and try again.\n");
                            }
                        }
                    }.start();
                } else {
                    helpText.setText(" Enter a username and password before\n clicking the button.");
                }
            }
        });
        // The bar starts hidden and sits in the same box as the hash button, so setProgressBar can
        // show one in place of the other.
        progress.setAlignmentX(0.5f);
        progress.setVisible(false);
        userPassHashBox.add(progress);
        getHashButton.setAlignmentX(0.5f);
        userPassHashBox.add(getHashButton);
        login.add(userPassHashBox);
        login.add(Box.createRigidArea(new Dimension(0, 8)));
        tmp = Box.createHorizontalBox();
        text = new JLabel("   Hash: ");
        tmp.add(text);
        // Starts out showing the stored hash. It is read-only, so it changes only through the
        // listener and the hash thread.
        tfPassHash = new JTextField(Settings.getPassword(), fieldwidth);
        tfPassHash.setEditable(false);
        tfPassHash.setHorizontalAlignment(JTextField.RIGHT);
        tmp.add(tfPassHash);
        text = new JLabel("   ");
        tmp.add(text);
        login.add(tmp);
        login.add(Box.createRigidArea(new Dimension(0, 8)));
        // A stored hash counts as present when the password setting is non-null and the username
        // is not the literal placeholder "Your Username". In that case the button and the password
        // field start out locked.
        if ((Settings.getPassword() != null) && !"Your Username".equals(Settings.getUsername())) {
            getHashButton.setEnabled(false);
            tfPass.setEditable(false);
            helpText.setText("You have already retrieved a hash for this\n" + "account. You don't need to create another\n" + "hash unless you change usernames.");
        } else {
            helpText.setText("Enter your login information, then click\n" + "Generate Hash to get a password hash using\n" + "that information. You need this to connect.");
        }
        login.add(helpText);
        login.add(Box.createRigidArea(new Dimension(0, 8)));
        tmp = Box.createHorizontalBox();
        // Glue before, between and after spreads the two link buttons evenly across the row.
        tmp.add(Box.createHorizontalGlue());
        tmp.add(Browser.getLinkButton("http://gay.com/members/join/", "New User"));
        tmp.add(Box.createHorizontalGlue());
        tmp.add(Browser.getLinkButton("http://gay.com/members/password/", "Lost Pass"));
        tmp.add(Box.createHorizontalGlue());
        login.add(tmp);
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        // Anchored at North so the login widgets keep their natural height instead of stretching
        // to fill the tab.
        p.add(login, "North");
        p.add(makeBottomPanel(), "South");
        return p;
    }
    private JPanel makeGeneralPanel() {
        int fieldLength = 14;
        cbAutoConnect = new JCheckBox("Connect on startup");
        cbAutoConnect.setSelected(Settings.getAutoConnect());
        cbPrimaryRoomOnly = new JCheckBox("Only join primary rooms");
        cbPrimaryRoomOnly.setSelected(Settings.getPrimaryRoomOnly());
        cbIgnoreJP = new JCheckBox("Hide joins/parts");
        cbIgnoreJP.setSelected(Settings.getIgnoreJP());
        cbHighlightTabs = new JCheckBox("Highlight tabs on activity");
        cbHighlightTabs.setSelected(Settings.getHighlightTabs());
        cbQuerySoundHighlight = new JCheckBox("Beep on new private window");
        cbQuerySoundHighlight.setSelected(Settings.getQuerySoundHighlight());
        cbUserSoundHighlight = new JCheckBox("Beep when my name is mentioned");
        cbUserSoundHighlight.setSelected(Settings.getUserSoundHighlight());
        cbCutChannelText = new JCheckBox("Clip text after ");
        cbCutChannelText.setSelected(Settings.getCutChannelText());
        // Created with 4 columns; the clip row later widens it to 6.
        tfMaxTextLength = new JTextField(String.valueOf(Settings.getMaxTextLength()), 4);
        cbLogging = new JCheckBox("Save logs to " + Settings.getLoggingPath());
        cbLogging.setSelected(Settings.getLogging());
        cbCheckUpdates = new JCheckBox("Check for updates automatically");
        cbCheckUpdates.setSelected(Settings.getCheckUpdates());
        cbSortUserlist = new JCheckBox("Sort channel users by names");
        cbSortUserlist.setSelected(Settings.getSortUsersByName());
        tfCustomBrowser = new JTextField(String.valueOf(Settings.getCustomBrowser()), 15);
        // Eleven rows: seven check boxes, the clip row, logging and updates make ten. The browser
        // row makes eleven and is added only outside Windows and Mac, where the last row otherwise
        // stays empty.
        JPanel list = new JPanel(new GridLayout(11, 1));
        list.add(cbAutoConnect);
        list.add(cbPrimaryRoomOnly);
        list.add(cbIgnoreJP);
        list.add(cbHighlightTabs);
        list.add(cbQuerySoundHighlight);
        list.add(cbUserSoundHighlight);
        list.add(cbSortUserlist);
        Box tmp = Box.createHorizontalBox();
        tmp.add(cbCutChannelText);
        tfMaxTextLength.setColumns(6);
        tmp.add(tfMaxTextLength);
        tmp.add(new JLabel(" Chars"));
        list.add(tmp);
        list.add(cbLogging);
        list.add(cbCheckUpdates);
        // The os.name check runs twice and needs both prefixes to fail. On Windows and Mac the
        // browser row is left out and the field is still saved by OK, unchanged.
        if (!System.getProperty("os.name").startsWith("Windows") && !System.getProperty("os.name").startsWith("Mac")) {
            tmp = Box.createHorizontalBox();
            tmp.add(new JLabel("Use this browser: "));
            tmp.add(tfCustomBrowser);
            list.add(tmp);
        }
        JPanel c = new JPanel(new BorderLayout());
        c.add(list, "Center");
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.add(c, "Center");
        p.add(makeBottomPanel(), "South");
        return p;
    }
    private JPanel makeAppearancePanel() {
        JButton bChooseBgColor = new JButton("Choose...");
        bChooseBgColor.setBackground(Settings.getBgColor());
        bChooseBgColor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser is parented to the owner window and opens on the current color.
                // Cancelling it returns null, which leaves both the setting and the button as they
                // were.
                Color c = JColorChooser.showDialog(qii, "Choose Background Color..", Settings.getBgColor());
                if (c != null) {
                    // The color is written to Settings at once, so Cancel on the dialog does not
                    // undo it. Only the save to disk waits for OK.
                    Settings.setBgColor(c);
                    bChooseBgColor.setBackground(c);
                }
            }
        });
        JButton bChooseOwnColor = new JButton("Choose...");
        bChooseOwnColor.setBackground(Settings.getOwnColor());
        bChooseOwnColor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color c = JColorChooser.showDialog(qii, "Choose Own Color..", Settings.getOwnColor());
                if (c != null) {
                    Settings.setOwnColor(c);
                    bChooseOwnColor.setBackground(c);
                }
            }
        });
        JButton bChooseOtherColor = new JButton("Choose...");
        bChooseOtherColor.setBackground(Settings.getOtherColor());
        bChooseOtherColor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color c = JColorChooser.showDialog(qii, "Choose Other Color..", Settings.getOtherColor());
                if (c != null) {
                    Settings.setOtherColor(c);
                    bChooseOtherColor.setBackground(c);
                }
            }
        });
        JButton bChooseServerColor = new JButton("Choose...");
        bChooseServerColor.setBackground(Settings.getServerColor());
        bChooseServerColor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color c = JColorChooser.showDialog(qii, "Choose Server Color..", Settings.getServerColor());
                if (c != null) {
                    Settings.setServerColor(c);
                    bChooseServerColor.setBackground(c);
                }
            }
        });
        cboxConsoleFont = new JComboBox();
        // Fixed preferred sizes stop long font family names from widening the grid column.
        cboxConsoleFont.setPreferredSize(new Dimension(125, 22));
        cboxChanFont = new JComboBox();
        cboxChanFont.setPreferredSize(new Dimension(125, 22));
        // The size field starts from the channel font's size only, and OK applies that one size to
        // both fonts.
        tfFontSize = new JTextField(String.valueOf(Settings.getChanFont().getSize()), 3);
        GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fonts = g.getAvailableFontFamilyNames();
        // Both combo boxes list the same installed family names in the order the graphics
        // environment returns them.
        for (int i = 0; i < fonts.length; i++) {
            cboxConsoleFont.addItem(fonts[i]);
            cboxChanFont.addItem(fonts[i]);
        }
        // Preselects the saved font names. On a non-editable combo box, a name that is not among
        // the families leaves the first family selected, and OK would then apply that family.
        cboxConsoleFont.setSelectedItem(Settings.getConsoleFont().getName());
        cboxChanFont.setSelectedItem(Settings.getChanFont().getName());
        // Eight rows for seven label/control pairs, so the bottom row stays empty.
        JPanel left = new JPanel(new GridLayout(8, 2));
        left.add(new JLabel(" Console Font: "));
        left.add(cboxConsoleFont);
        left.add(new JLabel(" Channel Font: "));
        left.add(cboxChanFont);
        left.add(new JLabel(" Font Size: "));
        left.add(tfFontSize);
        left.add(new JLabel(" Background: "));
        left.add(bChooseBgColor);
        left.add(new JLabel(" Own Text: "));
        left.add(bChooseOwnColor);
        left.add(new JLabel(" Other Text: "));
        left.add(bChooseOtherColor);
        left.add(new JLabel(" Server Text: "));
        left.add(bChooseServerColor);
        JPanel c = new JPanel(new BorderLayout());
        c.add(left, "Center");
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.add(c, "Center");
        p.add(makeBottomPanel(), "South");
        return p;
    }
    /**
     * The value 100 marks the end: the bar hides and the hash button comes back. Any other value
     * hides the button and shows the bar at that value; for example, 40 shows it at 40 percent on
     * the default 0..100 range.
     */
    public void setProgressBar(int p) {
        if (p == 100) {
            progress.setVisible(false);
            getHashButton.setVisible(true);
        } else {
            getHashButton.setVisible(false);
            progress.setVisible(true);
            progress.setValue(p);
        }
    }
}
