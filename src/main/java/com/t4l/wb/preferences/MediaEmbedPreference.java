/*
 * A general-group preference page with a single checkbox bound to the roaming boolean
 * "embed.media", which counts as true when unset. load copies the stored value into the box,
 * isDirty reports a difference between the box and the stored value, and save writes the box state
 * back.
 */
package com.t4l.wb.preferences;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class MediaEmbedPreference extends Preference
{ static Strings strings=Strings.getDefaultStrings();
  JPanel panel;
  JCheckBox box;

  public MediaEmbedPreference()
   { super(strings.get("MediaEmbedPreference"),PreferenceGroup.GENERAL_GROUP);
     box=new JCheckBox(strings.get("MediaEmbedPreference.Embed"));
     box.setToolTipText(strings.get("MediaEmbedPreference.EmbedTooltip"));
     panel=new JPanel(new GridBagLayout());
     GridBagConstraints c=new GridBagConstraints();
     c.anchor=GridBagConstraints.WEST;
	 c.insets = new Insets(3,3,3,3);
     c.gridx=0; c.gridy=0;
     c.weightx=0; c.weighty=0; c.fill=GridBagConstraints.NONE;
     panel.add(box,c);
     // An empty filler panel in row 2 spans the remaining columns with both weights at 1, which
     // keeps the checkbox pinned to the top-left.
     c.gridx=0; c.gridwidth=GridBagConstraints.REMAINDER;
     c.gridy++; c.weightx=1;
     c.gridy++;
     c.fill=GridBagConstraints.BOTH; c.weighty=1;
     panel.add(new JPanel(),c);
   }  

   public JPanel getPanel()
    { return panel;
    }

   public void load() throws Exception
    { boolean b=PreferenceManager.roaming.getBoolean("embed.media",true);
	  box.setSelected(b);
	}

   public boolean isDirty()
	{ boolean b=PreferenceManager.roaming.getBoolean("embed.media",true);
	  // The page is dirty only when the box differs from the stored value, using the same default
	  // of true.
	  if(box.isSelected()!=b) return true;
	  return false;
	}

   public boolean save() throws Exception
    { PreferenceManager.roaming.setBoolean("embed.media",box.isSelected());
      // save always reports true after writing the box state.
      return true;
    }

    public void updatePreferenceLocale(Locale l)
     { strings.setLocale(l);
       name=strings.get("MediaEmbedPreference");
       box.setText(strings.get("MediaEmbedPreference.Embed"));
       box.setToolTipText(strings.get("MediaEmbedPreference.EmbedTooltip"));
     }
  }
