/*
 * Shows a window that lists ignored user names, with Add and Remove buttons that pass each change
 * to the QII owner through ignoreUser, using true to ignore and false to stop ignoring. The
 * buttons do not change the list shown here, whose contents come only from setList, so the owner
 * has to call it to reflect any change. The window becomes visible at the end of the constructor,
 * and because it is not modal, the constructor returns at once.
 */
package org.cyvetra.qii;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.cyvetra.qii.lib.IRCUser;

public class IgnoreList extends JDialog {
	private JButton addButton, removeButton;
	private QII qii;
	private JList userlist;
	
	public IgnoreList(QII owner) {
		qii = owner;
		userlist = new JList();

		userlist.setFont(Settings.getChanFont());
		userlist.setBackground(Settings.getBgColor());
		userlist.setForeground(Settings.getServerColor());

		userlist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		userlist.setLayoutOrientation(JList.VERTICAL);
		userlist.setVisibleRowCount(-1);

		JScrollPane scroll = new JScrollPane(userlist);
		// Fixes the list's viewport at 160x200 pixels, so pack sizes the window around it.
		scroll.setPreferredSize(new Dimension(160, 200));

		getContentPane().add(scroll, BorderLayout.NORTH);

		removeButton = new JButton("Remove");
		removeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				String selectedNames[] = getSelectedNames();
				// An empty selection gives an empty array, so Remove then does nothing.
				if (selectedNames.length > 0) {
					for (int i = 0; i < selectedNames.length; i++) {
						qii.ignoreUser(new IRCUser(selectedNames[i]), false);						
					}						
				}
			}
		});

		addButton = new JButton("Add");
		addButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				String user = JOptionPane.showInputDialog(addButton, "Enter the name of the user to ignore:\n ", "Ignore User", JOptionPane.QUESTION_MESSAGE);

				// showInputDialog returns null on Cancel; both that and an empty entry are
				// skipped.
				if (user != null && user.length() > 0)
					qii.ignoreUser(new IRCUser(user), true);
			}
		});

		Box addRemoveBox = Box.createHorizontalBox();

		addRemoveBox.add(Box.createHorizontalGlue());
		addRemoveBox.add(addButton);
		addRemoveBox.add(removeButton);
		addRemoveBox.add(Box.createHorizontalGlue());

		getContentPane().add(addRemoveBox, BorderLayout.SOUTH);

		pack();

		// Figure out how to center the window.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension mySize = getSize();
		
		// Clamped so that a window larger than the screen is placed at offset 0 instead of a
		// negative one.
		if (mySize.height > screenSize.height)
			mySize.height = screenSize.height;
		
		if (mySize.width > screenSize.width)
			mySize.width = screenSize.width;
		
		int x = (screenSize.width - mySize.width) / 2;
		int y = (screenSize.height - mySize.height) / 2;
		
		setLocation(x, y);
		setResizable(false);
		setTitle("Ignore List");
		setVisible(true);
	}

	/**
	 * Fill this list with $listData
	 */
	public void setList(String[] listData) {
		userlist.setListData(listData);
	}

	/**
	 * Gets the names of the selected ignored users in the JList.
	 */
	private String[] getSelectedNames() {

		// Each selected entry is turned into its name with toString, in increasing index order.
		Object[] objects = userlist.getSelectedValues();
		String[] selectedNames = new String[objects.length];

		for (int i = 0; i < selectedNames.length; i++) {
			String user = objects[i].toString();
			selectedNames[i] = user;
		}

		return selectedNames;
	}
}
