package org.cyvetra.qii;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * A derived class of AbstractPanel that is used for the console window.
 * Only displays the main in/out window and provides another means of
 * entering commands.  Also holds the profile information fields.
 *
 * @see AbstractPanel
 */
public class ConsolePanel extends AbstractPanel implements ActionListener
{
	// GUI Elements
	/** Text Boxes used for the profile information **/
	protected static JTextField profield = new JTextField(), agefield = new JTextField(),
		locfield = new JTextField();
	/** A JComboBox to hold the sex list **/
  private static final String[] SEXES = {"none", "M", "F", "FTM", "MTF"};
	/**
	 * These fields are static, so every ConsolePanel shares the same profile fields and button.
	 */
	protected static JComboBox sexfield = new JComboBox(SEXES);
	/** The profile button **/
	protected static JButton setProfileButton = new JButton("Set Profile");

	/**
	 * Just calls its parent, AbstractPanel, and then fills the panel.
	 * Also sets the profile information, after AbstractPanel is done.
	 *
	 * @param owner The calling QII class
	 */
	public ConsolePanel(QII owner)
	{
		super(owner, "Console ");
		makePanel();
		setProfileFields(Settings.getProfileText(), Settings.getProfileAge(),
			Settings.getProfileSex(), Settings.getProfileLocation());
	}

	/**
	 * This builds the panel.  It sets the fonts, hooks the "Set Profile"
	 * button and the input line, disables the "Part Channel" button because
	 * there aren't channels in the Console window, and adds the main window.
	 */
	private void makePanel()
	{
		text.setFont(Settings.getConsoleFont());
		profield.setFont(Settings.getChanFont());
		agefield.setFont(Settings.getChanFont());
		sexfield.setFont(Settings.getChanFont());		
		locfield.setFont(Settings.getChanFont());
		setProfileButton.addActionListener(this);
		input.addActionListener(this);
		input.setFont(Settings.getConsoleFont());		
		// The console has no channel to part.
		part.setEnabled(false);
		
		// Add the scroll pane
		add(scrollpane, BorderLayout.CENTER);
	}

  /**
	 * This handles the profile button or the incoming commands.
	 * @param e  The ActionEvent object
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source.equals(input))
		{
		  String line = input.getText().trim();
			// Blank or whitespace-only lines are ignored; the history gets the trimmed line.
			if (line.length() > 0)
			{
				qii.parseCmd(line);
				resetLine();
				addCmdToHistory(line);
			}
		}

		else if (source.equals(setProfileButton) && qii.isConnected())
		{
			String sex = (String)sexfield.getSelectedItem();
			if (sex == "none"){sex = "";}
			else{sex = sex.toLowerCase();}

			// Settings store the combo item as shown ("none", "M", ...), not the form sent to the
			// server.
			Settings.saveProfileSettings(getProfileText(), getProfileAge(),
				getProfileSex(), getProfileLoc());

			// The connection is fetched on each press and may be null, in which case nothing is
			// sent.
			conn = qii.getIRCConnection();
			if (conn != null)
			{
				conn.doProfile(profield.getText(), agefield.getText(), sex,
					locfield.getText());
			}
		} 
	}

	/**
	 * Moves the profile info loaded by the client into the QII profile boxes.
	 * Sets the profile text, age, sex and location, all as Strings.
	 *
	 * @param proText String instance of the profile text
	 * @param ageText String instance of the age
	 * @param sexText String instance of the reported sex
	 * @param locText String instance of the location
	 */
	public void setProfileFields(String proText, String ageText, String sexText,
		String locText)
	{
		profield.setText(proText);
		agefield.setText(ageText);
		// The combo box is not editable, so a value not in SEXES leaves the selection unchanged.
		sexfield.setSelectedItem(sexText);
		locfield.setText(locText);
	}

	/**
	 * Grabs the profile text.
	 * @return Profile text, or an empty String if there is none
	 */
	public String getProfileText()
	{
		if (profield.getText() == null){return "";}
		else{return profield.getText();}
	}

	/**
	 * Matches getProfileText, but handles the age.
	 * @return The profile age of the user
	 */
	public String getProfileAge()
	{
		if (agefield.getText() == null){return "";}
		else{return agefield.getText();}
	}
	
	/**
	 * Matches getProfileText, but handles the sex
	 * @return sexfield.getSelectedItem() (the sex of the user)
	 */
	public String getProfileSex()
	{
		return (String)sexfield.getSelectedItem();
	}

	/**
	 * Matches getProfileAge, but handles the location
	 * @return The profile location of the user
	 */
	public String getProfileLoc()
	{
		if (locfield.getText() == null){return "";}
		else{return locfield.getText();}
	}
}
