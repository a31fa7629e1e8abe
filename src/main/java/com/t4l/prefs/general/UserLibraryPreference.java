/*
 * Builds a library settings page with one check box for each personal folder key the frame offers
 * and an editable list of extra folders, and moves both between the panel and the roaming
 * preferences. The constructor fills the parallel checkBoxes and keys vectors and lays out the
 * panel. load copies the stored state into the panel, isDirty compares the panel with what is
 * stored, and save writes the panel back. Folders are held as absolute path strings, so stored
 * entries and shown entries compare equal.
 */
package com.t4l.prefs.general;

import com.t4l.UserCancelledException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The user's own media in the library panel: the personal folders the frame offers (My Documents,
 * My Pictures, iPhoto, iTunes and so on), each stored under its library key, and the folders the
 * user adds, stored in the LibraryPanel.KEY_DIRECTORIES family that LibraryPanel reads.
 */
public class UserLibraryPreference extends Preference
{
	/**
	 * Shared by every instance, so updatePreferenceLocale switches the locale for all of them at
	 * once.
	 */
	static Strings strings = Strings.getDefaultStrings();

	/** The library keys this page can offer; the frame's key list picks among them. */
	static final String[] USER_KEYS = {
		LibraryPanel.KEY_MYDOCUMENTS, LibraryPanel.KEY_DESKTOP, LibraryPanel.KEY_MYPICTURES,
		LibraryPanel.KEY_MYVIDEOS, LibraryPanel.KEY_IPHOTO, LibraryPanel.KEY_ITUNES, LibraryPanel.KEY_RECENT
	};

	/**
	 * Supplies the offered keys and, through getStoredState, the default state of each key.
	 */
	ApplicationFrame frame;
	JPanel panel = new JPanel(new GridBagLayout());
	/**
	 * Parallel to keys: entry i is the check box for keys entry i, since the constructor adds both
	 * in the same step.
	 */
	Vector checkBoxes = new Vector();
	Vector keys = new Vector();
	LocalizedLabel addLibraryLabel = new LocalizedLabel(strings, "prefsAddLibrariesLabel");
	LocalizedButton addLibraryButton = new LocalizedButton(strings, "prefsAdd");
	LocalizedButton deleteLibraryButton = new LocalizedButton(strings, "prefsDelete");
	/**
	 * Holds absolute path strings with no duplicates; the add button and getStoredFolders both
	 * keep that rule.
	 */
	DefaultListModel libraryModel = new DefaultListModel();
	JList libraryList = new JList(libraryModel);

	public UserLibraryPreference(ApplicationFrame f)
	{
		super(strings.get("Preference.UserMedia"), PreferenceGroup.LIBRARY_GROUP);
		frame = f;

		// A null list from the frame means every key in USER_KEYS is offered. Otherwise only keys
		// found in both lists get a check box, in USER_KEYS order.
		String[] offered = f.getMediaLibraryKeys();
		for (int i = 0; i < USER_KEYS.length; i++)
		{
			if (offered == null || contains(offered, USER_KEYS[i]))
			{
				JCheckBox b = new JCheckBox(getLocalizedName(USER_KEYS[i]));
				b.setToolTipText(strings.get("prefsLibraryObjectLabelTooltip", getLocalizedName(USER_KEYS[i])));
				checkBoxes.add(b);
				keys.add(USER_KEYS[i]);
			}
		}

		libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		libraryList.setVisibleRowCount(5);
		addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
		deleteLibraryButton.setToolTipText(strings.get("prefsDeleteTooltip"));
		addLibraryButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A null file from the chooser is treated as a cancel and thrown as
				// UserCancelledException, leaving the list unchanged.
				File file = MiscFileDialog.openFolderDialog(null, (Frame) getHost(), null);
				if (file == null)
					throw new UserCancelledException();
				// Compared as an absolute path, the same form getStoredFolders produces, so a
				// folder already listed is not added twice.
				if (!libraryModel.contains(file.getAbsolutePath()))
					libraryModel.addElement(file.getAbsolutePath());
			}
		});
		deleteLibraryButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object obj = libraryList.getSelectedValue();
				if (obj != null)
					libraryModel.removeElement(obj);
			}
		});
		libraryList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Delete is enabled only while a row is selected.
				deleteLibraryButton.setEnabled(libraryList.getSelectedIndex() > -1);
			}
		});

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 6, 3, 6);
		c.gridx = 0;
		c.gridy = 0;
		for (int i = 0; i < checkBoxes.size(); i++)
		{
			// two columns of check boxes
			c.gridx = i % 2;
			// For example, with 5 check boxes, index 4 lands in column 0, row 2.
			c.gridy = i / 2;
			panel.add((JCheckBox) checkBoxes.get(i), c);
		}
		c.gridx = 0;
		// The label goes below the check box rows: for 5 boxes, (5 + 1) / 2 = 3 rows are used and
		// the label lands in row 4. With no boxes it lands in row 1.
		c.gridy = (checkBoxes.size() + 1) / 2 + 1;
		c.gridwidth = 2;
		panel.add(addLibraryLabel, c);
		c.gridy++;
		// The list alone gets fill and weight, so any extra space in the page goes to it.
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		JScrollPane scrollingList = new JScrollPane(libraryList);
		scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// A preferred width of 5 keeps long paths from widening the page; the width comes from the
		// fill instead, while the height keeps the five visible rows.
		scrollingList.setPreferredSize(new Dimension(5, scrollingList.getPreferredSize().height));
		panel.add(scrollingList, c);
		c.gridy++;
		// Resets fill and weights, so the buttons keep their natural size and sit centred.
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 0;
		c.weighty = 0;
		JPanel buttons = new JPanel(new GridLayout(1, 0, 3, 3));
		buttons.add(deleteLibraryButton);
		buttons.add(addLibraryButton);
		panel.add(buttons, c);
	}

	/**
	 * Entries of array must not be null, because each one is the receiver of equals.
	 */
	private static boolean contains(String[] array, String s)
	{
		for (int i = 0; i < array.length; i++)
		{
			if (array[i].equals(s))
				return true;
		}
		return false;
	}

	/**
	 * The first two keys return fixed text that is not looked up in strings; an unknown key is
	 * returned unchanged.
	 */
	public String getLocalizedName(String key)
	{
		if (key.equals(LibraryPanel.KEY_ITUNES)) return "iTunes";
		if (key.equals(LibraryPanel.KEY_IPHOTO)) return "iPhoto";
		if (key.equals(LibraryPanel.KEY_RECENT)) return strings.get("prefsRecentLabel");
		if (key.equals(LibraryPanel.KEY_MYDOCUMENTS)) return strings.get("prefsMyDocumentsLabel");
		if (key.equals(LibraryPanel.KEY_DESKTOP)) return strings.get("prefsDesktopLabel");
		if (key.equals(LibraryPanel.KEY_MYPICTURES)) return strings.get("prefsMyPicturesLabel");
		if (key.equals(LibraryPanel.KEY_MYVIDEOS)) return strings.get("prefsMyVideosLabel");
		return key;
	}

	/**
	 * The user folders as stored: the values of the KEY_DIRECTORIES family, as absolute paths,
	 * each once.
	 */
	Vector getStoredFolders()
	{
		Vector v = new Vector();
		Properties props = PreferenceManager.roaming.getFamily(LibraryPanel.KEY_DIRECTORIES);
		Enumeration e = props.keys();
		while (e.hasMoreElements())
		{
			String value = props.getProperty((String) e.nextElement());
			// Each value goes through BetterFile to an absolute path, so it matches the entries
			// the chooser adds.
			String path = new BetterFile(value).getAbsolutePath();
			// Several family keys may hold the same folder; it is listed once.
			if (!v.contains(path))
				v.add(path);
		}
		return v;
	}

	boolean getStoredState(String key)
	{
		// Falls back to the frame's default for the key when nothing is stored.
		return PreferenceManager.roaming.getBoolean(key, frame.getMediaLibraryDefaultState(key));
	}

	public void load() throws Exception
	{
		for (int i = 0; i < checkBoxes.size(); i++)
		{
			((JCheckBox) checkBoxes.get(i)).setSelected(getStoredState((String) keys.get(i)));
		}
		// Clearing first lets load run again without doubling the list.
		libraryModel.removeAllElements();
		Vector folders = getStoredFolders();
		for (int i = 0; i < folders.size(); i++)
		{
			libraryModel.addElement(folders.get(i));
		}
		// Delete starts disabled until the user selects a row.
		deleteLibraryButton.setEnabled(false);
	}

	public boolean isDirty()
	{
		for (int i = 0; i < checkBoxes.size(); i++)
		{
			if (((JCheckBox) checkBoxes.get(i)).isSelected() != getStoredState((String) keys.get(i)))
				return true;
		}
		Vector folders = getStoredFolders();
		// Neither side holds duplicates, so equal sizes plus every shown path being stored means
		// the two match, in any order.
		if (folders.size() != libraryModel.size())
			return true;
		for (int i = 0; i < libraryModel.size(); i++)
		{
			if (!folders.contains(libraryModel.get(i)))
				return true;
		}
		return false;
	}

	public boolean save() throws Exception
	{
		for (int i = 0; i < checkBoxes.size(); i++)
		{
			PreferenceManager.roaming.setBoolean((String) keys.get(i), ((JCheckBox) checkBoxes.get(i)).isSelected());
		}
		// The family is cleared first, so removed folders do not linger.
		PreferenceManager.roaming.deleteFamily(LibraryPanel.KEY_DIRECTORIES);
		for (int i = 0; i < libraryModel.size(); i++)
		{
			String path = (String) libraryModel.get(i);
			// Each folder is stored under the family name, a dot and the path, with the path as
			// its value. For example, /home/u/Music is stored under KEY_DIRECTORIES +
			// "./home/u/Music". getStoredFolders reads only the values.
			PreferenceManager.roaming.setString(LibraryPanel.KEY_DIRECTORIES + "." + path, path);
		}
		// Always reports success; a failing store call leaves through the declared exception
		// instead.
		return true;
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public void updatePreferenceLocale(Locale l)
	{
		strings.setLocale(l);
		// Resets the inherited page name so the title follows the new locale.
		this.name = strings.get("Preference.UserMedia");
		for (int i = 0; i < checkBoxes.size(); i++)
		{
			((JCheckBox) checkBoxes.get(i)).setText(getLocalizedName((String) keys.get(i)));
		}
		addLibraryLabel.setText(strings.get("prefsAddLibrariesLabel"));
		addLibraryButton.setText(strings.get("prefsAdd"));
		deleteLibraryButton.setText(strings.get("prefsDelete"));
		addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
		deleteLibraryButton.setToolTipText(strings.get("prefsDeleteTooltip"));
	}
}
