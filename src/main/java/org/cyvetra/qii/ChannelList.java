package org.cyvetra.qii;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This panel displays a JTree of Official Channels and autojoin favorites.
 * The QII class handles interaction with this panel.
 *
 * @see     QII
 */
public class ChannelList extends JDialog {
	/** The QII class that called this panel */
	QII qii;
	
	// GUI Elements
	/** Add/Remove Favorite buttons */
	private JButton addRemoveButton;
	/** The Join Channel and Close buttons */
	private JButton joinButton, closeButton;
	/** Panel to hold the Join/Close buttons */
	private JPanel bottom;
	/** Tree of channels */
	private JTree chanTree;
	/** Table of favorite channels */
	private JTable favsTable;

	// Data Holders
	/** Ordered set of favorites */
	private SortedSet favChannels = new TreeSet();
	/** Channel selected in chanTree */
	private OfficialChannel selectedFavorite, selectedChannel;

	// Other Items
	/** A progress bar frame used during loadtime */
	private ProgressFrame progress;
	
	/**
	 * Builds our GUI.  Builds the tree by calling OfficialChannelTree and then
	 * grouping autojoins by calling FavoriteChannelTable.  Also hooks the join
	 * button and favorite button.
	 *
	 * @param owner The calling QII class
	 */
	public ChannelList(QII owner) {
		qii = owner;

		// Create a new progress bar and register our loading status
		progress = new ProgressFrame();
		// The progress frame must exist before either panel is built, since both models'
		// constructors report to it. The stages go 10, 20, 30, 60, 80, 100.
		progress.update(10);
		progress.update("Loading Channel List");

		// Let the QII class handle closing of the list
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					qii.closeChannelList();
				}
			}
		);
		
		// Create our split panel, and add it to the frame
		JSplitPane splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
			makeOfficialPanel(),
			makeFavsPanel());	
		getContentPane().add(splitpane, BorderLayout.CENTER);
		
		progress.update(80);
		progress.update("Building List Window");

		// Build our join/close buttons
		bottom = new JPanel();	

		addRemoveButton = new JButton("Add/Remove Favorite");
		addRemoveButton.addActionListener(
			new ActionListener() {
				// Depending on what's selected, add or remove a favorite
				public void actionPerformed(ActionEvent e) {
					if (chanTree.getSelectionCount() > 0) {
						// When the value is an OfficialChannel the row is ignored; a column other
						// than -1 means add, and the channel is only added if it is not already
						// present.
						favsTable.setValueAt(selectedChannel, -1, 1);
					} else if (favsTable.getSelectedRow() != -1) {
						// Column -1 tells setValueAt to remove the channel.
						favsTable.setValueAt(selectedFavorite, -1, -1);
					} 
				} 
			}
		); 

		// Hook our join button to the chantree object
		joinButton = new JButton();
		setJoinButtonText("Select a Room", false);
		// If the QII class isn't connected, reset the join button to connect
		if (!qii.isConnected()) {
			// While disconnected, the join button starts a connection instead of joining a room.
			setJoinButtonText("Connect First!", true);
			// Each place that hooks the join button removes listener 0 before adding its own,
			// which keeps at most one join action at a time.
			ActionListener[] joinButtonActions = joinButton.getActionListeners();
			if (joinButtonActions.length > 0) {	
				joinButton.removeActionListener(joinButtonActions[0]);
			}	
			// Reset the join button to connect
			joinButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setJoinButtonText("Connecting..", false);
						qii.connect();
					}
				}
			);
		}

		// The close button
		closeButton = new JButton("Close");
		closeButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// dispose() does not fire windowClosing, so qii.closeChannelList is not called
					// on this path.
					dispose();
				}
			}
		);
		bottom.add(addRemoveButton);
		bottom.add(joinButton);
		bottom.add(closeButton);
		getContentPane().add(bottom, BorderLayout.SOUTH);
		
		// pack() sets the size that the centring below reads.
		pack();

		// Centre us on the screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension mySize = getSize();
	  
	  		// The size is capped at the screen so that x and y never go negative.
	  		if (mySize.height > screenSize.height) {
			mySize.height = screenSize.height;
		}
		if (mySize.width > screenSize.width) {
			mySize.width = screenSize.width;
		}

		// For a 1024-wide screen and a 600-wide dialog, x = (1024 - 600) / 2 = 212.
		int x = (screenSize.width - mySize.width) / 2;
		int y = (screenSize.height - mySize.height) / 2;
		setLocation(x, y);

		setResizable(false);
		setTitle("Room List");
		setVisible(true);
		progress.update(100);
	}
	
	/**
	 * Makes the right side of the window; the list of favorites.
	 *
	 * @return The JPanel containing the Favorites Table
	 */
	private JPanel makeFavsPanel() {
		JPanel tab = new JPanel();

		// Make the table
		favsTable = new JTable(new FavoriteChannelTable(this));
		// With single selection, getSelectedRow is the only selected row.
		favsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		favsTable.setShowVerticalLines(false);
	
		// Catch & handle favsTable selections
		ListSelectionModel favsSM = favsTable.getSelectionModel();
		favsSM.addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					int index = favsTable.getSelectedRow();
					if (!e.getValueIsAdjusting() && index != -1) {
						Object[] favData = favChannels.toArray();
						selectedFavorite = (OfficialChannel) favData[index];
						// Clearing the tree selection fires the tree listener. That listener
						// empties selectedChannel and clears this table's selection, so the row is
						// re-selected next and the button text is set after it.
						chanTree.removeSelectionRows(chanTree.getSelectionRows());
						// The tree listener has just cleared this row's selection.
						favsTable.addRowSelectionInterval(index, index);
						// Set/reset the add/remove button
						addRemoveButton.setText("Remove Favorite");
						addRemoveButton.setEnabled(true);
						// Flush out join button text
						if (qii.isConnected()) {
							// While disconnected, the join button keeps its connect action.
							setJoinButtonText("Join " + selectedFavorite, true);
							// Reset action listeners for join button
							ActionListener[] joinButtonActions = joinButton.getActionListeners();
							if (joinButtonActions.length > 0) {
								joinButton.removeActionListener(joinButtonActions[0]);
							}
							joinButton.addActionListener(
								 new ActionListener() {
									 public void actionPerformed(ActionEvent e) {
										 if (Settings.getPrimaryRoomOnly()) {
											 qii.doJoin("#" + selectedFavorite.getID() + "=1");
										 } else {
											 qii.doJoin("#" + selectedFavorite.getID() + "=*");
										 }
										 setJoinButtonText("Joining " + selectedFavorite + "..", false);
									 }
								 }
							 );
						}
					}
				}
			}
		);

		// Adjust column widths
		favsTable.getColumnModel().getColumn(0).setPreferredWidth(800);
		favsTable.getColumnModel().getColumn(1).setPreferredWidth(200);

		// Assemble the panel
		JScrollPane scroll = new JScrollPane(favsTable);
		scroll.setPreferredSize( new Dimension(200, 400));
		tab.add(scroll);

		return tab;
	}

	/**
	 * This class handles the creation of the favorites table and all of its
	 * attributes.  There are two columns: favorite and autojoin.  The favorites
	 * are held in an ordered set of OfficialChannels.
	 *
	 * @see ChannelList
 	 */	
	private static class FavoriteChannelTable extends AbstractTableModel {

		/** Titles of the two columns */
		private String[] columnNames;
		/** The base class of the table */
		private final ChannelList channelList;
			
		/**
		 * Construct the table.  This includes getting the favorites from
		 * Settings.  This is also a part of the progress bar.
		 *
		 * @param list The ChannelList object that is calling this class
		 */
		private FavoriteChannelTable(ChannelList list) {
			super();
	
			channelList = list;

			// Column titles
			columnNames = new String[2];
			columnNames[0] = "Room";
			columnNames[1] = "Autojoin";
			channelList.progress.update(60);
			channelList.progress.update("Inserting Favorites List");

			// Set the favorites from Settings
			Object[][] qiiChannels = Settings.getChanfavs();
			for (int i = 0; i < qiiChannels.length; i++) {
				// Anything but "true" (in any case), including null, reads as false.
				boolean auto = (new Boolean((String)qiiChannels[i][1])).booleanValue();
				String chanID = qiiChannels[i][0].toString();
				// The name is looked up from the full saved string, before the ID is stripped.
				String chanName = GayUtils.getChannelName(chanID);
				// Save this channel as a favorite
				chanID = chanID.substring(1, chanID.length() - 2);
				// Favorites are not tree nodes, so their depth and index are unused placeholders.
				OfficialChannel chan = new OfficialChannel(chanID, chanName, 0, 0);
				chan.setAuto(auto);	
				// favChannels is a TreeSet ordered by compareTo, i.e. by name ignoring case. A
				// second channel whose name differs only in case is dropped.
				channelList.favChannels.add(chan);
			}
		} 

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return channelList.favChannels.size();
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) {
			// Row numbers are positions in favChannels' sorted order. The selection listener
			// relies on the same mapping.
			Object[] favData = channelList.favChannels.toArray();
			if (col == 0) {
				return favData[row];
			} else {
				return ((OfficialChannel)favData[row]).getAuto();
			}
		}

		public Class getColumnClass(int col) {
			if (col == 0) {
				return String.class;
			} else {
				// Reporting Boolean for column 1 makes JTable show and edit it as a check box.
				return Boolean.class;
			}
		} 

		public boolean isCellEditable(int row, int col) {
			if (col == 0) {
				return false;
			} else {
				return true;   
			}
		}

		/**
		 * On each value change, notify the table of the change and save the
		 * favorites to Settings.
		 *
		 * @param value The object that is changed
		 * @param row The row number that was changed
		 * @param col The column number that was changed, with -1 equalling remove
		 */
		public void setValueAt(Object value, int row, int col) {
			// Is the value being just an OfficialChannel class?
			if (value instanceof OfficialChannel) {
				if (col == -1) {
					channelList.favChannels.remove(value);
				} else if (!channelList.favChannels.contains(value)) {
					channelList.favChannels.add(value);
				}
			// If the value is a boolean then they're changing autojoin status
			} else {
				Object[] favData = channelList.favChannels.toArray();
				OfficialChannel chan = (OfficialChannel)favData[row];
				channelList.favChannels.remove(chan);
	
				// The incoming value is ignored; each edit flips the stored autojoin flag.
				if (chan.getAuto()) {
					chan.setAuto(false);
				} else {
					chan.setAuto(true);
				}
	
				channelList.favChannels.add(chan);
			}
	
			// Reset the table by faking an update for each row
			for (int i = 0; i < channelList.favChannels.size() + 1; i++) {
				fireTableDataChanged();
			}
	
			Object[] favData = channelList.favChannels.toArray();
			// Every favorite is saved with the "=*" suffix, whatever the primary-room setting. The
			// whole list is rewritten on each change.
			String[][] qiiChannels = new String[favData.length][2];
			for (int i = 0; i < favData.length; i++) {
				qiiChannels[i][0] = "#" + ((OfficialChannel)favData[i]).getID() +
					"=*";
				qiiChannels[i][1] = String.valueOf(((OfficialChannel)favData[i]).getAuto());
			}
			Settings.setChanfavs(qiiChannels);
		} 
	} 

	/**
	 * Makes the left side of the window; the tree of OfficialChannels.
	 *
	 * @return The JPanel containing the Channel Tree
	 */
	private JPanel makeOfficialPanel() {
		JPanel tab = new JPanel();

		// Create the ChannelTree model
		chanTree = new JTree(new OfficialChannelTree());

		// Set tree in single selection mode
		chanTree.getSelectionModel().setSelectionMode(TreeSelectionModel.
			SINGLE_TREE_SELECTION);

		// If the user selects a room, hook the join button to it, otherwise tone down join button
		chanTree.addTreeSelectionListener(
			new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					// This is null when the selection is cleared.
					selectedChannel = (OfficialChannel)chanTree.
						getLastSelectedPathComponent();			
					addRemoveButton.setText("Add Favorite");
					// Clear the favs selection when a channel is chosen
					favsTable.clearSelection();
					// Show the channel selected
					if ((qii.isConnected()) && (selectedChannel != null)) {
						if (selectedChannel.getID() != "CATEGORY") {
							setJoinButtonText("Join " + selectedChannel, true);
							addRemoveButton.setEnabled(true);
							ActionListener[] joinButtonActions = joinButton.getActionListeners();
							if (joinButtonActions.length > 0) {
								joinButton.removeActionListener(joinButtonActions[0]);
							}
							joinButton.addActionListener(
								new ActionListener() {
									public void actionPerformed(ActionEvent e) {
										if (Settings.getPrimaryRoomOnly()) {
											qii.doJoin("#" + selectedChannel.getID() + "=1");
										} else {
											qii.doJoin("#" + selectedChannel.getID() + "=*");
										}
										setJoinButtonText("Joining " + selectedChannel + "..", false);
									}
								}
							);
						} else {
							setJoinButtonText("Select a Room", false);
							addRemoveButton.setEnabled(false);
						}
					} else if ((selectedChannel != null) && (selectedChannel.getID() == "CATEGORY")) {
						addRemoveButton.setEnabled(false);
					} else if (selectedChannel != null) {
						addRemoveButton.setEnabled(true);
					}
				}
			}
		);
		
		// Assemble the panel
		JScrollPane scroll = new JScrollPane(chanTree);
		scroll.setPreferredSize(new Dimension(250, 400));
		tab.add(scroll);
		return tab;
	}

	/**
	 * This class handles the creation of the Tree itself and handles the various
	 * ways to access it.  It requires the channel array from GayUtils to
	 * function properly.  The class is a private inner class to ChannelList.
	 *
	 * @see ChannelList
	 */
	private class OfficialChannelTree implements TreeModel {

		/** Array of our channels */
		Object[] treeData;
		/** The children of a specific node */
		int[][] childrenFound;

		/**
		 * This takes the array of OfficialChannels from GayUtils and presents
		 * it via getChildCount, getIndexOfChild, getChild, getRoot and isLeaf.
		 */
		public OfficialChannelTree() {
			ChannelList.this.progress.update(20);
			
			if (!GayUtils.checkConfigFiles()) {
				ChannelList.this.progress.update("Retrieving Gay.com Config");
				GayUtils.dlConfigFile(Settings.getPassword());
				ChannelList.this.progress.update(30);
			}
			
			ChannelList.this.progress.update("Building Room Tree");
			treeData = GayUtils.getChannelList();
			// Rows are indexed by a node's index plus one, so the root's index of -1 maps to row
			// 0. Entries hold a child's index plus one, so 0 stays free for an unused slot; a
			// child at index 4 is stored as 5 and read back as treeData[4].
			childrenFound  = new int[treeData.length + 1][treeData.length + 1];			
		}

		/**
		 * Returns the number of children for the given node.  This is from the
		 * original Tree Data, by node -> depth.
		 *
		 * @param parent The object that acts as the parent node
		 * @return The number of children
		 */
		public int getChildCount(Object parent) {
			int count = 0, nodeIndex = 0;
			// The scan relies on treeData being in depth-first order, with each node's getIndex()
			// equal to its array position. It starts just after the parent, and for the root
			// (index -1) it starts at 0.
			int parentIndex = ((OfficialChannel)parent).getIndex() + 1;
			int parentDepth = ((OfficialChannel)parent).getDepth();

			for (int i = parentIndex; i < treeData.length; i++) {
				// Cycle through each node, starting at the parent
				int nodeDepth = ((OfficialChannel)treeData[i]).getDepth();
				// If this node is a direct child of the parent
				if (nodeDepth - parentDepth == 1) {
					// Get node's index
					nodeIndex = ((OfficialChannel)treeData[i]).getIndex() + 1;
					// Add to the array of children
					childrenFound[parentIndex][count] = nodeIndex;
					count++;
				// Else if this node is in the wrong direction
				} else if (nodeDepth <= parentDepth) {
					// A node at or above the parent's depth ends the parent's subtree, so nothing
					// after it can be a child.
					return count;									
				}
			}
			return count;
		}

		/**
		 * Returns the child of the given parent, at index.
		 *
		 * @param parent The parent object
		 * @param treeIndex Which child you want to retrieve
		 * @return The child node object
		 */
		public Object getChild(Object parent, int treeIndex) {
			int parentArrayIndex = ((OfficialChannel)parent).getIndex() + 1;
			// This reads the row that getChildCount filled for this parent. It only returns the
			// right child once getChildCount has run for that parent.
			return treeData[childrenFound[parentArrayIndex][treeIndex] - 1];
		}

		/**
		 * 
		 * Returns the index in the children array.
		 *
		 * @param parent The parent object
		 * @param child The child of that object
		 * @return The actual position in the index
		 */
		public int getIndexOfChild(Object parent, Object child) {
			int parentIndex = ((OfficialChannel)parent).getIndex();
			int childIndex = ((OfficialChannel)child).getIndex();
			// childrenFound holds array positions plus one, in child order.
			for (int i = 0; i < getChildCount(parent); i++) {
				if (childrenFound[parentIndex + 1][i] == childIndex + 1) return i;
			}
			return -1;
		}

		public Object getRoot() {
			// A new root is built on every call. Its depth of -1 makes every depth-0 node one of
			// its children.
			return new OfficialChannel("CATEGORY", "Official Channels", -1, -1);
		}

		/**
		 * Returns whether or not the node is a child, or a parent.
		 *
		 * @param node The object to check for child/parent status
		 * @return Whether it is a child of not
		 */
		public boolean isLeaf(Object node) {
			String theID = ((OfficialChannel)node).getID();
			// Only nodes with the ID "CATEGORY" have children; every other node is a leaf.
			if (theID.compareTo("CATEGORY") == 0) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * The tree data is loaded once and never changes, so registered listeners are never told
		 * of updates.
		 */
		public void addTreeModelListener(TreeModelListener l) {}
		public void removeTreeModelListener(TreeModelListener l) {}
		public void valueForPathChanged(TreePath path, Object newvalue) {}
	}

	// A special channel object
	/**
	 * This class outlines the channel objects.  It can be called and asked for
	 * its attributes by the Tree Table.
	 */
	public static class OfficialChannel implements Comparable {
		private String chanID;
		private String chanName;
		private int treeDepth;
		private int myIndex;
		private boolean autoJoin;

		public OfficialChannel(String id, String name, int depth, int index) {
			super();
			chanID = id;
			chanName = name;
			treeDepth = depth;
			myIndex = index;
		}

		public String getID() {
			return chanID;
		}

		public String toString() {
			return chanName;
		}

		public int getDepth() {
			return treeDepth;
		}

		public int getIndex() {
			return myIndex;
		}	

		public void setAuto(boolean auto) {
			autoJoin = auto;
		}

		public boolean getAuto() {
			return autoJoin;
		}

		public boolean equals(Object o) {
			if (o instanceof OfficialChannel) {
				String channel1id = getID();
				String channel2id = ((OfficialChannel)o).getID();
				// Equality compares IDs ignoring case, while ordering compares names. Any other
				// type, null included, throws ClassCastException.
				if (channel1id.compareToIgnoreCase(channel2id) == 0) {
					return true;
				} else {
					return false;
				}
			} else {
				throw new ClassCastException("That is not an OfficialChannel.");
			}
		}

		public int compareTo(Object o) {
			if (o instanceof OfficialChannel) {
				String channel1name = this.toString();
				String channel2name = ((OfficialChannel)o).toString();
				// This ordering sets the row order of the favorites table.
				return channel1name.compareToIgnoreCase(channel2name);
			} else {
				throw new ClassCastException("That is not an OfficialChannel.");
			}
		}
	}

	/**
	 * This sets the text and turns on and off the button.
	 *
	 * @param message What to put on the button
	 * @param active Whether the button should be turned on or off
	 */
	public void setJoinButtonText(String message, boolean active) {
		joinButton.setText(message);
		joinButton.setEnabled(active);
	}
}
