/*
 * Base Swing panel for one chat window: a read-only styled transcript above an input line, with a
 * top strip chosen by the runtime subclass (console profile fields, a header plus close button for
 * channels and queries, or a close button alone). Output goes through updateText and updateAction,
 * which add the nick and a timestamp, append at the tracked length, trim the older half once the
 * configured limit is passed, and copy the line to the logger when logging is on. The input line
 * keeps a ten-entry command history browsed with the arrow keys. Both areas carry right-click
 * menus for clipboard, profile, browser and paste actions.
 */
package org.cyvetra.qii;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.cyvetra.qii.lib.IRCConnection;
import org.cyvetra.qii.lib.IRCUser;

/**
 * The subclass type is checked in the constructor and the popup builder, so ConsolePanel,
 * ChanPanel and QueryPanel each get a different top strip and menu.
 */
abstract public class AbstractPanel extends JPanel {
	
	protected QII qii; // parent
	protected IRCConnection conn; // parent connection
	protected String name;
	/**
	 * Transcript view; it is made read-only in the constructor and backed by doc, so all output
	 * reaches it through updateText.
	 */
	protected JTextPane text = new JTextPane();
	/**
	 * This class places the header on screen only for channel and query panels, in
	 * makeChannelNorth.
	 */
	protected JTextArea header = new JTextArea();
	protected JTextField input = new JTextField();
	protected JButton part = new JButton("X");
	protected JScrollPane scrollpane;
	/**
	 * The same document the transcript pane shows; inserts and trims act on it directly, with
	 * length as the append offset.
	 */
	private DefaultStyledDocument doc;
	
	/**
	 * One attribute set is reused for every insert, and updateText changes only its foreground,
	 * once per line.
	 */
	private SimpleAttributeSet attrset;
	/**
	 * Built in the constructor rather than here because its QueryPanel items read name, which is
	 * still null while field initializers run.
	 */
	JPopupMenu selectionPopup; // not initialized yet
	/**
	 * Built during field initialization since it only touches input, which is initialized on an
	 * earlier line.
	 */
	JPopupMenu inputLinePopup = getInputLinePopupMenu();
	/**
	 * Not assigned in this class; updateText writes to it only when it is non-null and logging is
	 * enabled, and close closes it.
	 */
	protected FileWriter logger;
	
	/**
	 * The most recent command is at index 0; addCmdToHistory shifts older entries down and drops
	 * the tenth. Starting with empty strings means browsing never shows null.
	 */
	private String[] cmdHistory = { "", "", "", "", "", "", "", "", "", "" };
	/**
	 * -1 means no browsing; 0 to 9 is the entry shown in the input line. It is reset by the
	 * arrow-key wrap and by every updateText call.
	 */
	private int currentCmdHistoryIndex = -1;

	/**
	 * Character count of doc as this class tracks it; it is the insertion offset and caret
	 * position, and is resynced from doc after trimming.
	 */
	int length = 0;
	
	/**
	 * The connection is fetched from owner once here and reused for every nick lookup in
	 * updateText.
	 */
	public AbstractPanel(QII owner, String name) {
		setLayout(new BorderLayout());

		// setting fields
		qii = owner;
		this.name = name;
		selectionPopup = getSelectionPopupMenu();
		conn = owner.getIRCConnection();

		// styled text document
		doc = new DefaultStyledDocument();
		attrset = new SimpleAttributeSet();
		text.setDocument(doc);
		text.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		text.setEditable(false);
		text.setBackground(Settings.getBgColor());
		text.add(selectionPopup);

		input.setBackground(Settings.getBgColor());
		input.setForeground(Settings.getOwnColor());
		input.setCaretColor(Settings.getOwnColor());
		input.add(inputLinePopup);

		scrollpane = new JScrollPane(text,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// The popup trigger is tested on both press and release because platforms differ in which
		// event reports it. Any other click calls the panel's requestFocus, which moves focus to
		// the input line.
		text.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				evaluateClick(e);
			}

			public void mouseReleased(MouseEvent e) {
				evaluateClick(e);
			}

			public void evaluateClick(MouseEvent e) {
				if (e.isPopupTrigger())
					selectionPopup.show(text, e.getX(), e.getY());
				else
					requestFocus(); // focus on text field
			}
		});
		// Same press and release check as above, but a plain click is left to the field itself.
		input.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				evaluateClick(e);
			}

			public void mouseReleased(MouseEvent e) {
				evaluateClick(e);
			}

			public void evaluateClick(MouseEvent e) {
				if (e.isPopupTrigger())
					inputLinePopup.show(input, e.getX(), e.getY());
			}
		});

		input.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			// Up steps to older entries and down to newer ones. With history [b, a, "", ...]: up
			// shows b (index 0), up shows a (1), down shows b (0), down clears the line (-1). Up
			// from index 9 also clears and returns to -1.
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				if (key == KeyEvent.VK_UP) { // up
					if (currentCmdHistoryIndex < cmdHistory.length-1)
						input.setText(cmdHistory[++currentCmdHistoryIndex]);
					else {
						resetLine();
						currentCmdHistoryIndex = -1;
					}
				} else if (key == KeyEvent.VK_DOWN) { // down
					if (currentCmdHistoryIndex > 0)
						input.setText(cmdHistory[--currentCmdHistoryIndex]);
					else {
						resetLine();
						currentCmdHistoryIndex = -1;
					}
				}

			}

			public void keyReleased(KeyEvent e) {
			}
		});
		
		// instanceof on this runs in the superclass constructor, before subclass fields are
		// initialized. The strip chosen here is not rebuilt later.
		if( this instanceof ConsolePanel ) {
			this.add( makeConsoleNorth(), BorderLayout.NORTH );
		} else if ( this instanceof ChanPanel || this instanceof QueryPanel ) {
			this.add( makeChannelNorth(), BorderLayout.NORTH );
		} else
			this.add( makeNorth(), BorderLayout.NORTH);
		this.add(input, BorderLayout.SOUTH);
	}

	/**
	 * The filler has a 9999-pixel maximum width, so it takes the spare horizontal space and the
	 * close button sits at the right edge.
	 */
	private Box makeNorth() {
		Box boxNorth = Box.createHorizontalBox();
		Box.Filler filler = new Box.Filler(new Dimension(), new Dimension(9999,10), new Dimension(9999, 10));
		boxNorth.add(filler, BorderLayout.WEST);
		boxNorth.add(part, BorderLayout.EAST);
		return boxNorth;
	}

	/**
	 * These components are ConsolePanel's static fields. A Swing component has only one parent, so
	 * adding them here moves them out of any earlier container.
	 */
	private Box makeConsoleNorth() {
		Box boxNorth = Box.createHorizontalBox();
		boxNorth.add(new JLabel(" Info: "));
		boxNorth.add(ConsolePanel.profield);
		boxNorth.add(new JLabel(" Age: "));
		boxNorth.add(ConsolePanel.agefield);
		boxNorth.add(new JLabel(" Sex: "));
		boxNorth.add(ConsolePanel.sexfield);
		boxNorth.add(new JLabel(" Location: "));
		boxNorth.add(ConsolePanel.locfield);
		boxNorth.add(ConsolePanel.setProfileButton);
		return boxNorth;
	}
	
	/**
	 * The 1x1 preferred size keeps long header text from widening the window; the box stretches
	 * the area instead, and word wrap fits the text to the width it gets.
	 */
	private Box makeChannelNorth() {
		Box boxNorth = Box.createHorizontalBox();
		header.setLineWrap(true);
		header.setWrapStyleWord(true);
		header.setEditable(false);
		header.setBackground(Settings.getBgColor());
		header.setAlignmentX(JTextArea.CENTER_ALIGNMENT);
		header.setPreferredSize( new Dimension(1,1) );
		boxNorth.add(header);
		boxNorth.add(part);
		return boxNorth;
	}
	
	/**
	 * Sets the font that is used for the text. Font changes are applied during runtime.
	 */

	public void setTextFont(Font f) {
		text.setFont(f);
		input.setFont(f);
	}

	/**
	 * Renames the window.
	 */
	public void setWindowName(String name) {
		this.name = name;
	}

	/**
	 * Returns the name used in the window (name used in window is
	 * nick/support/channel name)
	 */
	public String getWindowName() {
		return name;
	}

	/**
	 * Focuses on the input line
	 */
	public void requestFocus() {
		input.requestFocus();
	}

	protected void resetLine() {
		input.setText("");
	}

	/**
	 * printNick is false, so no nick and no " * " marker are added; the line only gets the
	 * timestamp.
	 */
	protected void updateAction(String line, Color c) {
		updateText(line, c, false, true);
	}
	
	protected void updateText(String line, Color c) {
		updateText(line, c, false, false);
	}
	
	/**
	 * With printNick and isAction the line becomes " * nick text", and with printNick alone
	 * "<nick> text"; otherwise the text is kept. Every line then becomes "[time] ..." plus a
	 * newline, so the display and the log get the same string.
	 */
	protected void updateText(String line, Color c, boolean printNick, boolean isAction ) {
		
		// add nickname, if necessary
		if (isAction && printNick ) {
			line = new StringBuffer().append(" * ").append( conn.getNick() ).append(" ").append(line).toString();
		} else if (printNick)
			line = new StringBuffer().append("<").append(conn.getNick()).append("> ").append(line).toString();
				
		// add timestamp
		line = new StringBuffer().append("[").append(Util.TIMESTAMP.format(new Date()))
				.append("] ").append(line).append('\n').toString();
		
		// The colour covers the whole inserted line, timestamp and nick included.
		StyleConstants.setForeground(attrset, c);
		try {
			// Insertion failures are printed and otherwise ignored.
			doc.insertString(length, line, attrset);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		length += line.length();
		// Moving the caret to the end makes the scroll pane follow new output.
		text.setCaretPosition(length);
		// Trims from the front once the limit is passed. With a limit of 1000 and length 1200 the
		// newline search starts at 600. If that newline is at 640, characters 0 to 639 are
		// removed, leaving 560 characters that begin with it.
		if (Settings.getCutChannelText() && length > Settings.getMaxTextLength()) {
			int cutIndex = length/2;
			try {
				cutIndex = doc.getText(0, doc.getLength()).indexOf('\n',
						cutIndex);
				doc.remove(0, cutIndex);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			length = doc.getLength(); // new length
			text.setCaretPosition(length);
		}

		// Any output, including incoming lines, ends history browsing, so the next up arrow starts
		// again from the newest entry.
		currentCmdHistoryIndex = -1; // reset scroll in history

		// Each line is flushed at once, so the log stays current even if the program exits without
		// close.
		if (Settings.getLogging() && logger != null) {
			try {
				logger.write(line);
				logger.flush();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Retrieves the selection text.
	 */
	public String getSelection() {
		// Reading the selection also clears it, because removeSelection moves the caret to the
		// end; with no selection an empty string is returned.
		String selection = text.getSelectedText();
		removeSelection();
		return (selection != null) ? selection : "";
	}

	/**
	 * Removes the selection text.
	 */
	public void removeSelection() {
		// Setting the caret collapses any selection and scrolls to the last line.
		text.setCaretPosition(length);
	}

	/**
	 * Copies the selection text.
	 */
	public void copySelection() {
		text.copy();
	}

	/**
	 * Ports clipboard contents to input box.
	 */
	public void pasteLine() {
		input.paste();
	}

	/**
	 * Closes the window and disposes it.
	 */
	public void close() {
		// Any exception from closing is ignored, including the one thrown when no logger was ever
		// assigned.
		try {
			logger.close();
		} catch (Exception exc) {
		}
		try {
			finalize();
		} catch (Throwable thr) {
			thr.printStackTrace();
		}
	}

	/**
	 * Builds a shifted copy: entry i moves to i+1 for the first nine, the tenth is dropped and cmd
	 * goes to index 0. Duplicates are not merged, so a repeated command is stored twice.
	 */
	protected void addCmdToHistory(String cmd) {
		String[] cmdHistoryTemp = new String[cmdHistory.length];
		for (int i = 0; i < cmdHistory.length-1; i++) {
			cmdHistoryTemp[i+1] = cmdHistory[i];
		}
		cmdHistoryTemp[0] = cmd;
		cmdHistory = cmdHistoryTemp;
	}

	private JPopupMenu getSelectionPopupMenu() {
		JPopupMenu popup = new JPopupMenu("Selection");
		// These items are bound to the name present when the menu is built; a later setWindowName
		// changes neither their label nor their target.
		if ( this instanceof QueryPanel ) {
			JMenuItem menuItemQueryProfile = new JMenuItem(
					new StringBuffer().append("View ").append(name).append("'s Profile").toString());
			final IRCUser fakeuser = new IRCUser( name );
			menuItemQueryProfile.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The profile viewer and the ignore call run on new threads, off the Swing
					// event thread.
					new Thread() {
						public void run() {
							qii.openProfileViewer( fakeuser);
						}
					}.start();
				}
			});
			popup.add(menuItemQueryProfile);
			
			JMenuItem menuItemIgnoreUser = new JMenuItem(
				new StringBuffer().append("Ignore ").append( name ).toString());
			menuItemIgnoreUser.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					new Thread() {
						public void run() {
							qii.ignoreUser(fakeuser, true);
						}
					}.start();
				}	
			});
			popup.add(menuItemIgnoreUser);
			popup.addSeparator();
		} 
		
		JMenuItem menuItemSelectedText = new JMenuItem("Selected Text:");
		menuItemSelectedText.setEnabled(false);
		popup.add(menuItemSelectedText);

		JMenuItem menuItemCopy = new JMenuItem("Copy");
		menuItemCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copySelection();
			}
		});
		popup.add(menuItemCopy);

		JMenuItem menuItemPaste = new JMenuItem("Paste");
		menuItemPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pasteLine();
			}
		});
		popup.add(menuItemPaste);

		JMenuItem menuItemBrowser = new JMenuItem("Open in Browser");
		menuItemBrowser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// getSelection clears the selection as a side effect. An IOException from the
					// browser launch is reported in whichever tab is selected, not necessarily
					// this one.
					Browser.openURL(getSelection());
				} catch (IOException exc) {
					qii.updateTab(qii.getSelectedIndex(), "# Error loading browser: "+exc.getMessage(), Settings.getServerColor());
				}
			}

		});
		popup.add(menuItemBrowser);

		JMenuItem menuItemWhoisUser = new JMenuItem("View Profile (User)");
		menuItemWhoisUser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The trimmed selection is used as the nick; a blank selection does nothing.
				final String selectedName = getSelection().trim();
				if (!selectedName.equals("")) {
					final IRCUser fakeuser = new IRCUser( selectedName );
					new Thread() {
						public void run() {							
							qii.openProfileViewer(fakeuser);							
						}
					}.start();							
				}
			}
		});
		popup.add(menuItemWhoisUser);
		popup.addSeparator();

		JMenuItem menuItemPasteDialog = new JMenuItem("Paste Text..");
		menuItemPasteDialog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Targets the owner's selected tab, and only when it is a channel or query; that
				// tab's window name becomes the paste target.
				Component component = qii.getSelectedComponent();
				if (component instanceof ChanPanel
						|| component instanceof QueryPanel) {
					String chan = ((AbstractPanel) component).getWindowName();
					new PasteDialog(qii, chan);
				}
			}
		});
		popup.add(menuItemPasteDialog);

		return popup;
	}

	/**
	 * Every item acts on the input field; Paste goes through pasteLine, which also targets input.
	 */
	private JPopupMenu getInputLinePopupMenu() {
		JPopupMenu popup = new JPopupMenu("Input");

		JMenuItem menuItemCopy = new JMenuItem("Copy");
		menuItemCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				input.copy();
			}
		});
		popup.add(menuItemCopy);

		JMenuItem menuItemCut = new JMenuItem("Cut");
		menuItemCut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				input.cut();
			}
		});
		popup.add(menuItemCut);

		JMenuItem menuItemPaste = new JMenuItem("Paste");
		menuItemPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pasteLine();
			}
		});
		popup.add(menuItemPaste);
		popup.addSeparator();

		JMenuItem menuItemSelectAll = new JMenuItem("Select All");
		menuItemSelectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				input.selectAll();
			}
		});
		popup.add(menuItemSelectAll);
		return popup;
	}
}
