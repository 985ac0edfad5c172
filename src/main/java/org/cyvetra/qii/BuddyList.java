/*
 * Modeless dialog that lists buddies; it is built and shown entirely in its constructor, and the
 * list contents arrive later through setList. A double-click or the popup menu opens private query
 * windows or a profile for the selected names, after getSelectedNames strips each entry's
 * two-character prefix. The checkbox toggles invisibility on the owner. Remove and Request Add
 * send buddy changes with the stored password, update the owner and report the outcome in message
 * boxes. The dialog is sized by pack, clamped to the screen and centered before it is shown.
 */
package org.cyvetra.qii;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.cyvetra.qii.lib.IRCUser;

/**
 * The implicit no-argument JDialog constructor gives an unowned modeless dialog, so the
 * constructor returns as soon as the dialog is shown.
 */
public class BuddyList extends JDialog { 
    
	QII qii;
	private JCheckBox cbInvisible;
	private JButton addButton, removeButton;
    
    JList userlist = new JList();
    /**
     * Built during field initialization; its listeners read qii only when an item is chosen, by
     * which time the constructor has set it.
     */
    JPopupMenu userlistPopup = getUserlistPopupMenu();
    
    public BuddyList( QII owner ) {
    	qii = owner;
    	
    	userlist.setFont(Settings.getChanFont());
    	userlist.setBackground(Settings.getBgColor());
    	userlist.setForeground(Settings.getServerColor());
    	userlist.add(userlistPopup);
    	// Multiple selection lets a double-click and the popup act on several names at once; the
    	// profile item uses only the first.
    	userlist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		userlist.setLayoutOrientation(JList.VERTICAL);
		userlist.setVisibleRowCount(-1);
		userlist.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				evaluateClick(e);
			}

			public void mouseReleased(MouseEvent e) {
				evaluateClick(e);
			}

			// The popup trigger is checked on both press and release since platforms report it on
			// different events. A double-click opens a query for every selected name.
			public void evaluateClick(MouseEvent e) {
				if (e.isPopupTrigger())
					userlistPopup.show(userlist, e.getX(), e.getY());
				else if (e.getClickCount() == 2) {
					String[] selectedNames = getSelectedNames();
					if( selectedNames.length > 0) {
						for( int i=0;i<selectedNames.length;i++) {
							qii.addQuery(selectedNames[i], true);
						}
					}
				}
			}
		});
    	JScrollPane scroll = new JScrollPane(userlist);
    	scroll.setPreferredSize( new Dimension(170,220));
    	getContentPane().add(scroll, BorderLayout.NORTH);
    	
    	cbInvisible = new JCheckBox("Go Invisible");
    	// Enabled and checked state are read once from the owner here and are not refreshed while
    	// the dialog is open.
    	cbInvisible.setEnabled(qii.isConnected());
    	cbInvisible.setSelected(qii.isInvisible());
    	cbInvisible.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				qii.setInvisible(cbInvisible.isSelected());
			}
    	});
    	
    	Box invisibleCenter = Box.createHorizontalBox();
    	invisibleCenter.add(Box.createHorizontalGlue());
    	invisibleCenter.add(cbInvisible);
    	invisibleCenter.add(Box.createHorizontalGlue());
    	getContentPane().add(invisibleCenter, BorderLayout.CENTER);
    	
    	removeButton = new JButton("Remove");
    	removeButton.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent ae) {
                String[] selectionStrs = getSelectedNames();
                if (selectionStrs.length > 0) {
                    // Each selected name gets its own confirmation, and answering no skips only
                    // that name.
                    for (int i = 0; i < selectionStrs.length; i++) {
                        int confirm = JOptionPane.showConfirmDialog(
                        		removeButton,
                                "Are you sure you want to remove "
                                        + selectionStrs[i] + "?",
                                "Confirm Removal",
                                JOptionPane.YES_NO_OPTION);
                        if (confirm == JOptionPane.YES_OPTION) {
                            // Removal sends the change, clears the buddy flag on the owner through
                            // a user object built from the name, then requests the buddy list
                            // again.
                            GayUtils.removeBuddy(Settings.getPassword(),                                    selectionStrs[i]);
                            
                            IRCUser fakeuser = new IRCUser(selectionStrs[i]);  
                            qii.setBuddy(fakeuser, false);
                            
                            // Update buddies
                            GayUtils.getBuddyList(Settings.getPassword());

                            JOptionPane.showMessageDialog(
                                    addButton,
                                    new StringBuffer()
                                            .append(selectionStrs[i])
                                            .append(" has been removed.")
                                            .toString());
                        }
                    }
                }
            }
        });    	
    	addButton = new JButton("Request Add");
        addButton.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent ae) {
                String user = JOptionPane
                        .showInputDialog(
                                addButton,
                                "To submit a buddy request, enter their name.\nThey will have to confirm your request\nbefore they can appear on your buddy list.\n ",
                                "Submit Buddy Request",
                                JOptionPane.QUESTION_MESSAGE);
                // Cancel returns null and an empty entry is rejected; both end in "No request was
                // sent." Each '|' becomes '.' before sending, though the confirmation shows the
                // name as typed.
                if (user != null && user.length() > 0) {
                    GayUtils.addBuddy(Settings.getPassword(),
                            user.replace('|', '.'));
                    JOptionPane
                            .showMessageDialog(
                                    addButton,
                                    new StringBuffer()
                                            .append(
                                                    "Your request to add ")
                                            .append(user)
                                            .append(" was sent.\n")
                                            .append(user)
                                            .append(
                                                    " will need to visit http://my.gay.com/")
                                            .append(Settings.getUsername())
                                            .append("\n")
                                            .append("and confirm your request before you will be added.")
                                            .toString());
                } else {
                    JOptionPane.showMessageDialog(addButton,
                            "No request was sent.");
                }
            }
        });
        
        Box addRemoveBox = Box.createHorizontalBox();
        addRemoveBox.add(addButton);
        addRemoveBox.add(removeButton);
        getContentPane().add(addRemoveBox, BorderLayout.SOUTH);
        
        // pack sizes the dialog to the 170x220 list plus the checkbox and button rows before
        // centering reads getSize.
        pack();
        
        // center on screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension mySize = getSize();
		// Clamping first keeps the computed origin from going negative. A 1024x768 screen and a
		// 300x200 dialog give x = 362 and y = 284.
		if( mySize.height > screenSize.height )
			mySize.height = screenSize.height;
		if( mySize.width > screenSize.width )
			mySize.width = screenSize.width;
		int x = (screenSize.width - mySize.width)/2;
		int y = (screenSize.height - mySize.height)/2;
		setLocation(x, y);
		
		setResizable(false);
    	setTitle("Buddy List");
    	// The dialog is shown last, once layout and position are final.
    	setVisible(true);
    }
    
    private JPopupMenu getUserlistPopupMenu() {
		JPopupMenu popup = new JPopupMenu("Buddy List");
		
		JMenuItem menuItemProfileUserlist = new JMenuItem("User Profile");
		menuItemProfileUserlist.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String[] selectedNames = getSelectedNames();
				if (selectedNames.length > 0)
					qii.openProfileViewer(new IRCUser( selectedNames[0] ));
			}
		});
		popup.add(menuItemProfileUserlist);

		JMenuItem menuItemOpenQueryNicklist = new JMenuItem(
				"Private Window");
		menuItemOpenQueryNicklist.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String[] sendNames = getSelectedNames();
				for (int i = 0; i < sendNames.length; i++) {
					qii.addQuery(sendNames[i], true);
				}
			}
		});
		popup.add(menuItemOpenQueryNicklist);

		return popup;
	}

    /**
     * Replaces the whole list; each entry must start with the two-character prefix that
     * getSelectedNames removes.
     */
    public void setList( String[] listData ) {
    	userlist.setListData(listData);
    }
    
    /**
     * Strips the first two characters of each selected entry's text, so an entry "xyalice" yields
     * "alice". An entry shorter than two characters makes substring throw, and an empty selection
     * gives an empty array.
     */
    final String[] getSelectedNames() {
		Object[] objects = userlist.getSelectedValues();
		String[] selectedNames = new String[objects.length];
		for (int i = 0; i < selectedNames.length; i++) {
			String user = objects[i].toString();
			user = user.substring(2); // strip the two-character prefix
			selectedNames[i] = user;
		}
		return selectedNames;
	}
}
