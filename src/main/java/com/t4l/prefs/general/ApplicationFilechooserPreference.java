/*
 * Presents a fixed set of media-library switches as checkboxes (backgrounds, photos and
 * activities, plus the camera when QTMiddleMan.isQTJavaWorking() is true) and stores each as a
 * roaming boolean. The constructor fills a TreeSet ordered by the localized checkbox label, then
 * lays the boxes out column by column. load and save walk that same set, reading and writing each
 * box under the key NovelLibraryPanel.getNovelKey derives from its library key.
 */
package com.t4l.prefs.general;

import com.t4l.Application;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.novel.NovelLibraryPanel;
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

public class ApplicationFilechooserPreference extends Preference
{
	static Strings strings = Strings.getDefaultStrings();
	JPanel panel;
	ApplicationFrame frame;
	/**
	 * Ordered by LibraryCheckBox.compareTo, that is by visible label, so two keys that localize to
	 * the same text keep only the first box added.
	 */
	TreeSet librarySet = new TreeSet();

	/**
	 * Checkbox that remembers which library key it stands for; its label and tooltip are fixed
	 * from the localized strings when it is constructed.
	 */
	static class LibraryCheckBox extends JCheckBox implements Comparable
	{
		String key;
		final ApplicationFilechooserPreference owner;

		public LibraryCheckBox(ApplicationFilechooserPreference p, String k)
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

		/**
		 * Orders by displayed text, not by key; the argument must be another LibraryCheckBox or
		 * the cast throws ClassCastException.
		 */
		public int compareTo(Object obj)
		{
			String s1 = this.getText();
			String s2 = ((LibraryCheckBox)obj).getText();
			return s1.compareTo(s2);
		}

	}

	/**
	 * Maps the known library keys to localized labels; any other key is returned unchanged as its
	 * own label.
	 */
	public String getLocalizedName(String key)
	{
		if (key.equals(LibraryPanel.KEY_ANIMATIONS)) return strings.get("prefsAnimLabel");
		if (key.equals(LibraryPanel.KEY_PHOTOS)) return strings.get("prefsPhotosLabel");
		if (key.equals(LibraryPanel.KEY_TUTORIALS)) return strings.get("prefsTutorialLabel");
		if (key.equals(LibraryPanel.KEY_BACKGROUNDS)) return strings.get("prefsBackgroundLabel");
		if (key.equals(LibraryPanel.KEY_CAMERA)) return strings.get("prefsCameraLabel");
		if (key.equals(LibraryPanel.KEY_TEMPLATES)) return strings.get("prefsTemplatesLabel");

		if (key.equals(LibraryPanel.KEY_ACTIVITIES)) return strings.get("prefsActivitiesLabel");
		
		return key;
	}
	public String getLocalizedTooltip(String key)
	{
		return strings.get("prefsLibraryObjectLabelTooltip", getLocalizedName(key));
	}

	boolean showOnlineResources = false;

	public ApplicationFilechooserPreference(ApplicationFrame f)
	{
		super(strings.get("Preference.ApplicationMedia", Application.getApplicationName()), PreferenceGroup.FILECHOOSER_GROUP);
		frame = f;
		panel = new JPanel(new GridBagLayout());

		f.getMediaLibraryKeys();
		librarySet.add(new LibraryCheckBox(this, LibraryPanel.KEY_BACKGROUNDS));
		if (QTMiddleMan.isQTJavaWorking())
		{	
			librarySet.add(new LibraryCheckBox(this, LibraryPanel.KEY_CAMERA));
		}
		librarySet.add(new LibraryCheckBox(this, LibraryPanel.KEY_PHOTOS));
		librarySet.add(new LibraryCheckBox(this, LibraryPanel.KEY_ACTIVITIES));

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx=0;
		c.gridy=0;
		c.weightx=0.0;
		c.weighty=0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3, 6, 3, 6);

		// Boxes per column minus one: with four boxes (int)(4 * .33) = 1, so each column takes two
		// boxes; with three or fewer it is 0 and every box gets its own column.
		int colSize = (int)(librarySet.size() * .33);
		Iterator iter = librarySet.iterator();
		int ctr = 0;
		while (iter.hasNext())
		{
			LibraryCheckBox b = (LibraryCheckBox)iter.next();
			panel.add(b, c);
			// The post-increment compares the count before this box; when it reaches colSize the
			// next box starts a new column at the top.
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
		// An empty panel in the next column with full weight absorbs spare space, keeping the
		// checkboxes packed at the top left.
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
			// A library with no stored value starts checked.
			b.setSelected(PreferenceManager.roaming.getBoolean(NovelLibraryPanel.getNovelKey(b.getKey()), true));
		}
	}

	public boolean save() throws Exception
	{
		Iterator iter = librarySet.iterator();
		while (iter.hasNext())
		{
			LibraryCheckBox b = (LibraryCheckBox)iter.next();
			PreferenceManager.roaming.setBoolean(NovelLibraryPanel.getNovelKey(b.getKey()), b.isSelected());
		}
		return true;
	}

	public boolean isDirty()
	{
		// Reports no pending changes, whatever the checkboxes show.
		return false;
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public void updatePreferenceLocale(Locale l)
	{
		// Only switches the shared Strings locale; the checkboxes keep the label and tooltip text
		// they were built with.
		strings.setLocale(l);
	}


}
