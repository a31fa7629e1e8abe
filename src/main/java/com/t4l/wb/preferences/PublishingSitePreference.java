/*
 * Edits publishing options on the canvas group of the frame's current visual canvas panel. A
 * checkbox maps to "PublishingPreference.publish", and a combo box offers three scaling choices
 * stored as the codes "scale.to.fit", "scale.to.width" and "scale.none". The combo items are
 * localized display strings kept in three fields, and load, isDirty and save translate between
 * codes and strings by equality, so those fields must always match the current items. isDirty
 * compares only the scaling choice, not the checkbox.
 */
package com.t4l.wb.preferences;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PublishingSitePreference extends Preference 
{ JPanel panel;
  JCheckBox cBox;  
  JLabel pageScaling;
  JComboBox pageScalingComboBox;
   
  /**
   * These strings are both the combo items and the keys that the selection is compared against.
   * updatePreferenceLocale refreshes the strings and the items together.
   */
  String scaleToFit;
  String scaleToWidth;
  String doNotScale;

  ApplicationFrame frame;

  public PublishingSitePreference(ApplicationFrame frame)
   { super(Strings.getDefaultStrings().get("prefsPublishingOptions"),new PreferenceGroup(Strings.getDefaultStrings(),"sitePrefStyle"));
   	 this.cBox=new JCheckBox(Strings.getDefaultStrings().get("prefsPublishing"));
     this.pageScaling=new JLabel(Strings.getDefaultStrings().get("prefsPublishingHTMLScalingLabel"));
     this.pageScalingComboBox=new JComboBox();
     this.scaleToFit=Strings.getDefaultStrings().get("prefsPublishingHTMLScaleToFit");
     this.scaleToWidth=Strings.getDefaultStrings().get("prefsPublishingHTMLScaleToWidth");
     this.doNotScale=Strings.getDefaultStrings().get("prefsPublishingHTMLNoScale");
     
     this.frame=frame;
     this.pageScalingComboBox.addItem(scaleToFit);      
	 this.pageScalingComboBox.addItem(scaleToWidth);
	 this.pageScalingComboBox.addItem(doNotScale);
	  		 
     panel=new JPanel(new GridBagLayout());
     GridBagConstraints c=new GridBagConstraints();
     c.anchor=GridBagConstraints.WEST;
	 c.insets = new Insets(3,3,3,3);
     c.gridx=0;
     c.gridy=0; c.weightx=0; c.weighty=0; 
     c.gridwidth=GridBagConstraints.REMAINDER;
     panel.add(cBox,c);
     // The left inset of 12 indents the scaling row under the checkbox.
     c.insets = new Insets(3,12,3,3);
     c.gridy++;     
     c.gridwidth=1;
     panel.add(pageScaling,c);
     c.gridx++;
     c.insets = new Insets(3,3,3,3);
     panel.add(pageScalingComboBox,c);
     // gridy is advanced twice, so the filler panel sits in row 3 and takes all the leftover
     // space.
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
    { boolean b=true;
      VisualCanvasPanel vcp=frame.getVisualCanvasPanel();
      if(vcp!=null)
       { VisualCanvasGroup vcg=vcp.getCanvas().getCanvasGroup();
         String scaleType=(String)vcg.getValue("html.canvas.scale");
         // A missing code counts as scale to fit, and an unrecognised code leaves the current
         // selection unchanged.
         if(scaleType==null || scaleType.equals("scale.to.fit"))
          { pageScalingComboBox.setSelectedItem(scaleToFit);
          }
         else if(scaleType.equals("scale.to.width"))
          { pageScalingComboBox.setSelectedItem(scaleToWidth);
          }
         else if(scaleType.equals("scale.none"))
          { pageScalingComboBox.setSelectedItem(doNotScale);
  	      }
    	 Object obj=vcg.getValue("PublishingPreference.publish");
       if(obj!=null && obj instanceof Boolean) b=((Boolean)obj).booleanValue();
       }
      else { pageScalingComboBox.setSelectedItem(scaleToFit); }    	
	  cBox.setSelected(b);
	}

   public boolean isDirty()
	{ String sc=(String)pageScalingComboBox.getSelectedItem();
	  VisualCanvasPanel vcp=frame.getVisualCanvasPanel();
	  if(vcp!=null)
	   { VisualCanvasGroup vcg=vcp.getCanvas().getCanvasGroup();
         String scaleType=(String)vcg.getValue("html.canvas.scale");
         // An unrecognised code stays raw and never equals a display string, so the page reports
         // dirty. For example, a stored "x" against the selected scaleToFit gives true.
         if(scaleType==null || scaleType.equals("scale.to.fit")) scaleType=scaleToFit;
         else if(scaleType.equals("scale.to.width")) scaleType=scaleToWidth;
         else if(scaleType.equals("scale.none")) scaleType=doNotScale;
         return !scaleType.equals(sc);
       }
	  else return false;
	}

   public boolean save() throws Exception
    { String sc=(String)pageScalingComboBox.getSelectedItem();
      VisualCanvasPanel vcp=frame.getVisualCanvasPanel();
      if(vcp!=null)
       { VisualCanvasGroup vcg=vcp.getCanvas().getCanvasGroup();
	      // At most one branch matches the selected string. The publish flag is written in every
	      // case where a panel exists.
	      if(sc.equals(scaleToFit))
           { vcg.setValue("html.canvas.scale","scale.to.fit"); }         
	 	   if(sc.equals(scaleToWidth))
           { vcg.setValue("html.canvas.scale","scale.to.width"); }
	 	   if(sc.equals(doNotScale))
           { vcg.setValue("html.canvas.scale","scale.none"); }
           vcg.setValue("PublishingPreference.publish",new Boolean(cBox.isSelected()));
       }
      // save reports true even when there is no panel and nothing was written.
      return true;
    } 

   public void updatePreferenceLocale(Locale l)
    { Strings.getDefaultStrings().setLocale(l);
      name=Strings.getDefaultStrings().get("prefsPublishingOptions");
      group.updateLocale(l);
      cBox.setText(Strings.getDefaultStrings().get("prefsPublishing"));

      pageScaling.setText(Strings.getDefaultStrings().get("prefsPublishingHTMLScalingLabel"));

      this.scaleToFit=Strings.getDefaultStrings().get("prefsPublishingHTMLScaleToFit");
      this.scaleToWidth=Strings.getDefaultStrings().get("prefsPublishingHTMLScaleToWidth");
      this.doNotScale=Strings.getDefaultStrings().get("prefsPublishingHTMLNoScale");

      // The items are rebuilt so they equal the new display strings. Adding to the empty model
      // selects the first item, so the choice shows scale to fit until the next load.
      pageScalingComboBox.removeAllItems();
      pageScalingComboBox.addItem(scaleToFit);
	  pageScalingComboBox.addItem(scaleToWidth);
  	  pageScalingComboBox.addItem(doNotScale);
    }
}
