/*
 * Builds a checkbox for each media library the frame reports, leaving out seven keys that are
 * skipped by name, and leaving out the camera unless QTMiddleMan.isQTJavaWorking() is true. Each
 * choice is stored as a roaming boolean under the library key itself. Boxes sit in a TreeSet
 * sorted by localized label and are laid out in columns in that order. load takes its default for
 * an unset key from the frame's getMediaLibraryDefaultState, and save writes every box back.
 */
package com.t4l.prefs.general;

import com.t4l.Application;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ApplicationLibraryPreference extends Preference
{
	static Strings strings = Strings.getDefaultStrings();
	JPanel panel;
	ApplicationFrame frame;
	/**
	 * Sorted by visible label; a box whose label matches one already present is dropped by the
	 * set.
	 */
	TreeSet librarySet = new TreeSet();

	static class LibraryCheckBox extends JCheckBox implements Comparable
	{
		String key;
		final ApplicationLibraryPreference owner;

		public LibraryCheckBox(ApplicationLibraryPreference p, String k)
		{
			super(p.getLocalizedName(k));
			owner = p;
			key = k;
			setToolTipText(p.getLocalizedTooltip(k));
		}

		public String getKey()
		{
			return key;
		}

		public int compareTo(Object obj)
		{
			String s1 = this.getText();
			String s2 = ((LibraryCheckBox)obj).getText();
			return s1.compareTo(s2);
		}

	}

	/**
	 * Known keys map to localized labels, KEY_PICS4LEARNING gets a fixed name, and any other key
	 * becomes its own label.
	 */
	public String getLocalizedName(String key)
	{
		if (key.equals(LibraryPanel.KEY_ANIMATIONS)) return strings.get("prefsAnimLabel");
		if (key.equals(LibraryPanel.KEY_BUTTONS)) return strings.get("prefsButtonLabel");
		if (key.equals(LibraryPanel.KEY_CLIPART)) return strings.get("prefsClipArtLabel");
		if (key.equals(LibraryPanel.KEY_PHOTOS)) return strings.get("prefsPhotosLabel");
		if (key.equals(LibraryPanel.KEY_SOUNDS)) return strings.get("prefsSoundsLabel");
		if (key.equals(LibraryPanel.KEY_TUTORIALS)) return strings.get("prefsTutorialLabel");
		if (key.equals(LibraryPanel.KEY_CAMERA)) return strings.get("prefsCameraLabel");
		if (key.equals(LibraryPanel.KEY_PICS4LEARNING)) return "Pics4Learning"; // Not translated
		return key;
	}
	public String getLocalizedTooltip(String key)
	{
		return strings.get("prefsLibraryObjectLabelTooltip", getLocalizedName(key));
	}

	boolean showOnlineResources = false;

	public ApplicationLibraryPreference(ApplicationFrame f)
	{
		super(strings.get("Preference.ApplicationMedia", Application.getApplicationName()), PreferenceGroup.LIBRARY_GROUP);
		frame = f;
		panel = new JPanel(new GridBagLayout());

		String[] list = f.getMediaLibraryKeys();
		// A null key list leaves the set empty, so the panel holds only the trailing filler.
		if (list != null)
		{
			for (int i=0; i<list.length; i++)
			{
				// These libraries are never offered on this page, even when the frame lists them.
				if (
					list[i].equals(LibraryPanel.KEY_IPHOTO) ||
					list[i].equals(LibraryPanel.KEY_ITUNES) ||
					list[i].equals(LibraryPanel.KEY_MYDOCUMENTS) ||
					list[i].equals(LibraryPanel.KEY_MYPICTURES) ||
					list[i].equals(LibraryPanel.KEY_MYVIDEOS) ||
					list[i].equals(LibraryPanel.KEY_MEDIASERVER) ||
					list[i].equals(LibraryPanel.KEY_PICS4LEARNING))
				{
					continue;
				}
				// The box is built before the camera test, so a camera box is created and then
				// discarded when that check fails.
				LibraryCheckBox lcb = new LibraryCheckBox(this, list[i]);
				if (list[i].equals(LibraryPanel.KEY_CAMERA))
				{
					if (QTMiddleMan.isQTJavaWorking())
					{	
						librarySet.add(lcb);
					}
				}
				else
				{
					librarySet.add(lcb);
				}
			}
		}
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx=0;
		c.gridy=0;
		c.weightx=0.0;
		c.weighty=0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3, 6, 3, 6);

		// With seven boxes (int)(7 * .33) = 2, so the first two columns take three boxes each and
		// the third column takes one.
		int colSize = (int)(librarySet.size() * .33);
		Iterator iter = librarySet.iterator();
		int ctr = 0;
		while (iter.hasNext())
		{
			LibraryCheckBox b = (LibraryCheckBox)iter.next();
			panel.add(b, c);
			if (ctr++ == colSize)
			{
				c.gridx++;
				c.gridy=0;
				ctr = 0;
			}
			else
			{
				c.gridy++;
			}
		}
		c.gridx++;
		c.weightx=1.0;
		c.weighty=1.0;
		c.fill = GridBagConstraints.BOTH;
		panel.add(new JPanel(), c);
	}

	public void load() throws Exception
	{
		Iterator iter = librarySet.iterator();
		while (iter.hasNext())
		{
			LibraryCheckBox b = (LibraryCheckBox)iter.next();
			// Unset keys fall back to the frame's per-library default rather than a fixed value.
			b.setSelected(PreferenceManager.roaming.getBoolean(b.getKey(), frame.getMediaLibraryDefaultState(b.getKey())));
		}
	}

	public boolean save() throws Exception
	{
		Iterator iter = librarySet.iterator();
		while (iter.hasNext())
		{
			LibraryCheckBox b = (LibraryCheckBox)iter.next();
			PreferenceManager.roaming.setBoolean(b.getKey(), b.isSelected());
		}
		return true;
	}

	public boolean isDirty()
	{
		// Never reports pending changes, whatever the checkboxes show.
		return false;
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public void updatePreferenceLocale(Locale l)
	{
		// Changes only the shared Strings locale; existing checkbox labels and tooltips are not
		// rebuilt.
		strings.setLocale(l);
	}


}
