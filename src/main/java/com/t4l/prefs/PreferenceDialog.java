/*
 * Shows a list of preference groups beside a CardLayout panel. Picking a group brings up the card
 * that stacks the panels of every Preference in that group. setupPreferences builds the cards
 * lazily and caches them in prefPanels. Each change to the preference list or the locale sets
 * prefPanels back to null, so the next setup rebuilds the cards. showDialog builds the cards,
 * gives each preference the host window, loads their values and then shows the panel. save writes
 * the values back in priority order.
 */
package com.t4l.prefs;

import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;
import com.t4l.visual.controls.VisualShapeControls;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PreferenceDialog extends SaveablePanel implements Localizable
{
	static public Font preferedFont = UIManager.getFont("Label.font").deriveFont(11f);

	JFrame frame;
	Vector prefs;

	JPanel cardPanel;
	CardLayout cardLayout;

	DefaultListModel listModel;
	JList list;
	JScrollPane scrollPane;


	/**
	 * Maps each PreferenceGroup to the panel holding its preferences. A null map means the cards
	 * must be rebuilt before they are shown.
	 */
	Hashtable prefPanels;

	public PreferenceDialog(JFrame frame)
	{
		this(frame, (Vector)null);
	}

	public PreferenceDialog(JFrame frame, Collection p)
	{
		this(frame, new Vector(p));
	}

	public PreferenceDialog(JFrame frame, Vector prefs)
	{
		this.frame = frame;

		if(prefs == null)
			prefs = new Vector();

		this.prefs = prefs;

		listModel = new DefaultListModel();
		list = new JList(listModel);
		list.setBackground(Color.white);
		list.setOpaque(true);
		list.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				// Shows the card whose name equals the selected label's text key. setupPreferences
				// adds each card under group.getName() and builds the label from the same group's
				// localized name object.
				if(list.getSelectedValue() != null){
						LocalizedLabel l = (LocalizedLabel)list.getSelectedValue();
						cardLayout.show(cardPanel, l.getTextKey());
				}
			}
		});


		list.setCellRenderer(new ListCellRendererUI());

		scrollPane = new JScrollPane();
		scrollPane.setViewportView(list);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		// The list keeps a fixed 150 by 250 size and weightx 0, so the card panel, with weightx 1,
		// takes all extra width.
		scrollPane.setPreferredSize(new Dimension(150, 250));
		scrollPane.setMinimumSize(new Dimension(150, 250));

		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);



		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3,3,3,3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;

		add(scrollPane, c);

		c.gridx++;
		c.weightx = 1.0;
		add(cardPanel, c);
	}






	/**
	 * If loading fails, the error is printed and the dialog is shown anyway with whatever values
	 * the preferences hold.
	 */
	public int showDialog(Window host, String name, boolean modal, boolean resizable)
	{
		if(prefs == null)
			throw new RuntimeException("There are no preferences to show.");

		setupPreferences();

		for(int i=0; i < prefs.size(); i++)
			((Preference)prefs.get(i)).setHost(host);

		try{
			load();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return super.showDialog(host, name, modal, false);
	}

	protected String getRevertText() {
		return Strings.getDefaultStrings().get("prefsResetToDefault");
	}

	protected String getRevertTipText() {
		return Strings.getDefaultStrings().get("prefsResetToDefaultTooltip");
	}

	protected void revert()
	{

		Window w = SwingUtilities.getWindowAncestor(this);
		Frame frame = null;
		if(w instanceof Frame)
			frame = (Frame)w;

		// Asks for confirmation first. On yes it clears the roaming preferences, resets them to
		// the INI values and reloads every panel so the reset values appear.
		boolean b = MessageDialog.showWarningDialog(frame, Strings.getDefaultStrings().get("prefsResetWarning"), true);

		if(b)
		{
			PreferenceManager.roaming.clear();
			PreferenceManager.resetToINI();

			try{
				load();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	private void setupPreferences() {
		if(prefs == null)
				return;

		// Once built, the existing cards are kept until something sets prefPanels to null.
		if(prefPanels != null)	return;

		prefPanels = new Hashtable();
		list.removeAll();
		cardPanel.removeAll();
		listModel.clear();

		// Every add shares this one constraints object. Each branch resets the fields it needs,
		// because GridBagLayout copies the constraints at the moment of the add.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0,3,0,3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.weightx = 1.0;


		Vector needSpacers = new Vector();
		ArrayList groups = new ArrayList();



		for(int i=0; i < prefs.size(); i++)
		{
			Preference p = (Preference)prefs.get(i);
			String name = p.getName();
			PreferenceGroup group = p.getGroup();

			JPanel panel = p.getPanel();

			if(panel == null)
			{
				System.err.println("Preference "+p.getClass()+" does not have a panel.");
				// Skips only this preference; later ones in the list still get their panels.
				continue;
			}


			// Later preferences of a group already seen are stacked in that group's panel with a 6
			// pixel top gap. gridy is the current component count plus one, so the second panel
			// goes to row 2.
			if(prefPanels.containsKey(group))
			{
				JPanel pp = (JPanel)prefPanels.get(group);

				// add a new preference to this group
				panel.setBorder(BorderFactory.createTitledBorder(name));
				c.insets = new Insets(6,3,0,3);
				c.gridy = pp.getComponentCount() + 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weighty = 0.0;
				c.weightx = 1.0;
				pp.add(panel, c);

				if(!needSpacers.contains(pp))
					needSpacers.add(pp);
			}
			else
			{
				// The first preference of a group creates the group's card, added under the
				// group's key so the list selection can find it.
				JPanel pp = new JPanel();
				pp.setLayout(new GridBagLayout());
				panel.setBorder(BorderFactory.createTitledBorder(name));
				c.insets = new Insets(0,3,0,3);
				c.gridy = 0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weighty = 0.0;
				c.weightx = 1.0;
				pp.add(panel, c);

				if(!needSpacers.contains(pp))
					needSpacers.add(pp);

				cardPanel.add(pp, group.getName());

				groups.add(group);
				prefPanels.put(group, pp);

			}
		}


		// Groups are sorted by localized name ignoring case, then reset is moved last and general
		// first. For Text, General, Reset and Library this gives General, Library, Text, Reset.
		Collections.sort(groups, new Comparator(){
				public int compare(Object lhs, Object rhs) {
						return String.CASE_INSENSITIVE_ORDER.compare(((PreferenceGroup)lhs).getLocalizedName(), ((PreferenceGroup)rhs).getLocalizedName());
				}
		});


		if(groups.contains(PreferenceGroup.RESET_GROUP))
		{
			groups.remove(PreferenceGroup.RESET_GROUP);
			groups.add(PreferenceGroup.RESET_GROUP);
		}

		if(groups.contains(PreferenceGroup.GENERAL_GROUP))
		{
			groups.remove(PreferenceGroup.GENERAL_GROUP);
			groups.add(0, PreferenceGroup.GENERAL_GROUP);
		}

		for(int i=0; i < groups.size(); i++)
		{
				PreferenceGroup group = (PreferenceGroup)groups.get(i);
				LocalizedLabel l = new LocalizedLabel(group.getLocalizedNameObject());
				l.setFont(preferedFont);
				listModel.addElement(l);
		}


		// Each group panel gets an empty filler with weighty 1 that takes the spare height, so the
		// titled panels stay at the top.
		for(int i=0; i < needSpacers.size(); i++)
		{
			int y = ((JPanel)needSpacers.get(i)).getComponentCount();

			c.gridy = y;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.insets = new Insets(0,0,0,0);
			((JPanel)needSpacers.get(i)).add(new JPanel(), c);
		}


		// Selecting the first row fires the list listener, which shows that group's card.
		list.setSelectedIndex(0);
	}


	private boolean isUniquePref(Preference p)
	{
		if(prefs == null)
			return true;

		for(int i=0; i < prefs.size(); i++)
		{
			Preference pref = (Preference)prefs.get(i);

			// Returns false as soon as any other preference, by equals, shares p's group.
			if(!pref.equals(p) && pref.getGroup().equals(p.getGroup()))
				return false;
		}

		return true;
	}




	public boolean containsPreference(Preference p)
	{
		if(prefs == null)
			return false;

		for(int i=0; i < prefs.size(); i++)
		{
			Preference pref = (Preference)prefs.get(i);
			// Matches by exact class, not by identity, so addPreference refuses a second instance
			// of a class already in the list.
			if(pref.getClass().equals(p.getClass()))
				return true;
		}

		return false;
	}


	public void load() throws Exception {
		if(prefs == null)
				return;

		// Loads in list order. The first exception stops the loop and passes to the caller.
		for(int i=0; i < prefs.size(); i++)
			((Preference)prefs.get(i)).load();

	}

	public boolean isDirty() {
		if(prefs == null)
			return false;

		for(int i=0; i < prefs.size(); i++) {
			Preference p = (Preference)prefs.get(i);
			if(p.isDirty())
				return true;
		}

		return false;
	}

	public boolean save() throws Exception {
		if(prefs == null)
			return true;



		// save high priority things first, etc.
		for(int i=0; i < prefs.size(); i++) {
			// Three passes give HIGH, then MED, then LOW order while keeping list order within
			// each priority. A preference that returns any other priority is not saved here.
			if(((Preference)prefs.get(i)).getPriority() == Preference.HIGH_PRIORITY)
				((Preference)prefs.get(i)).save();
		}

		for(int i=0; i < prefs.size(); i++) {
			if(((Preference)prefs.get(i)).getPriority() == Preference.MED_PRIORITY)
				((Preference)prefs.get(i)).save();
		}

		for(int i=0; i < prefs.size(); i++) {
			if(((Preference)prefs.get(i)).getPriority() == Preference.LOW_PRIORITY)
				((Preference)prefs.get(i)).save();
		}


		// Runs after the saves so control sizes pick up the new values. The method always reports
		// success.
		VisualShapeControls.updateControlSize();

		return true;
	}

	public void setPreferences(Preference[] p) {
		setPreferences(new Vector(Arrays.asList(p)));
	}

	public void setPreferences(Vector prefs) {
		this.prefs = prefs;
		// Clearing prefPanels makes the next showDialog or updateLocale rebuild the cards for the
		// new list.
		prefPanels = null;
	}

	public void addPreference(Preference p) {
		if(prefs == null || containsPreference(p))
			return;

		prefs.add(p);
		prefPanels = null;
	}

	public void removePreference(Preference p)
	{
		if(!containsPreference(p))
			return;

		// Removes by equals, which is a different test from the class match containsPreference
		// used.
		prefs.remove(p);
		prefPanels = null;
	}

	public void removePreference(Class c) {
		if(prefs == null)	return;
		int s = prefs.size();

		// Walks backwards so a removal does not shift elements still to be visited. Only exact
		// class matches are removed; subclasses of c are kept.
		for(int i=prefs.size()-1; i >= 0; i--)
		{
			Preference pref = (Preference)prefs.get(i);

			if(pref.getClass().equals(c))
				prefs.remove(pref);
		}


		// Only an actual removal forces the cards to be rebuilt.
		if(prefs.size() != s)
			prefPanels = null;
	}


	public void updateLocale(Locale l) {
		if(prefs == null)
			return;


		super.updateLocale(l);

		Preference.updateStaticLocale(l);

		for(int i=0; i < prefs.size(); i++)
			((Preference)prefs.get(i)).updateLocale(l);


		// The cards are rebuilt after every name is updated, so the list is re-sorted by the new
		// language's group names.
		if(prefPanels != null){
			prefPanels.clear();
			prefPanels = null;
		}

		setupPreferences();
	}



}
