/*
 * Lets the user switch the loop, show-controls and autoplay settings of the selected animation
 * through three checkboxes and three matching checkbox menu items, all six sharing one
 * ItemListener. updatePanel copies the animation's current state into all six controls while
 * adjustingControls is raised, so the listener ignores those programmatic changes. The listener
 * builds the new three-value setting from whichever control fired, forces show-controls or
 * autoplay so that one of them stays on, and applies the result through setAnimationSettings. A
 * warning panel naming the file type appears only for a VisualBrokenAnimationMember. The
 * LocalizedPanel reloads every label on a locale change.
 */
package com.t4l.wb.editor;

import com.t4l.Tech4Learning;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.AnimationMemberEditor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.io.MiscIO;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualBrokenAnimationMember;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

// PURPOSE:  This class handles the events for animation files
public class WBAnimationMemberEditor extends AnimationMemberEditor
{
  // References to the UI element
  JCheckBoxMenuItem loopMenuItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "animationEditorLoop");
  JCheckBoxMenuItem controlsMenuItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "animationEditorShowControls");
  JCheckBoxMenuItem autoplayMenuItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "animationEditorAutoplay");
  /**
   * A counter above zero marks changes made by updatePanel; the listener returns at once while it
   * is positive.
   */
  int adjustingControls = 0;
  ItemListener listener = new ItemListener()
  {
    // PURPOSE: This method is executed when there is a change in the items'
    //       states
    // PARAM: e - ItemEvent
    // RETURN: void
    public void itemStateChanged(ItemEvent e)
    {
      if (adjustingControls > 0)
      {
        return;
      }

      VisualAnimationMember anim = getAnimation();

      if (anim == null) return;

      // The animation's current values are the defaults, so only the control that fired changes
      // one of the three.
      boolean loop = anim.isLooping();
      boolean showControls = anim.isShowingControls();
      boolean autoplay = anim.isAutoplay();
      boolean loopSource = false;
      boolean controlSource = false;
      boolean autoplaySource = false;

      // Checkboxes are read with isSelected and menu items with getState; an event from any other
      // source leaves all three values unchanged.
      if (e.getSource() == loopCheckbox)
      {
        loop = loopCheckbox.isSelected();
        loopSource = true;
      }
      else if (e.getSource() == controlsCheckbox)
      {
        showControls = controlsCheckbox.isSelected();
        controlSource = true;
      }
      else if (e.getSource() == autoplayCheckbox)
      {
        autoplay = autoplayCheckbox.isSelected();
        autoplaySource = true;
      }
      else if (e.getSource() == loopMenuItem)
      {
        loop = loopMenuItem.getState();
        loopSource = true;
      }
      else if (e.getSource() == controlsMenuItem)
      {
        showControls = controlsMenuItem.getState();
        controlSource = true;
      }
      else if (e.getSource() == autoplayMenuItem)
      {
        autoplay = autoplayMenuItem.getState();
        autoplaySource = true;
      }

      // Nothing is applied when the fired control already matches the animation.
      if (loop == anim.isLooping() && showControls == anim.isShowingControls() && autoplay == anim.isAutoplay())
      {
        return;
      }

      // At least one of show-controls and autoplay must stay true. Unchecking show-controls while
      // autoplay is off turns autoplay on. Any other change that would leave both off, such as
      // unchecking autoplay, turns show-controls on instead.
      if (!showControls && !autoplay)
      {
        if (controlSource)
        {
          autoplay = true;
        }
        else
        {
          showControls = true;
        }
      }

      // All three values are passed together, together with the document editor currently selected
      // in the DocumentManager.
      setAnimationSettings(getDocumentManager().getSelectedDocumentEditor(), loop, showControls, autoplay);
    } // end of itemStateChanged()
  }; // end of listener

  JPanel panel;
  JCheckBox loopCheckbox;
  JCheckBox controlsCheckbox;
  JCheckBox autoplayCheckbox;
  JLabel label = new JLabel(Strings.getDefaultStrings().get("animationEditor"));
  JPanel brokenPanel;
  SimpleTextBoxComponent msgBroken1;
  SimpleTextBoxComponent msgBroken2;

  // PURPOSE: This constructor initializes the class
  // PARAM: selectionModel - SelectionModel
  // PARAM: docManager - DocumentManager
  public WBAnimationMemberEditor(SelectionModel selectionModel, DocumentManager docManager)
  {
    super(selectionModel, docManager);

    // Assemble this editor here
    loopMenuItem.addItemListener(listener);
    // The menu items are wired here; the checkboxes are wired after they are created and laid out.
    controlsMenuItem.addItemListener(listener);
    autoplayMenuItem.addItemListener(listener);

    loopCheckbox = new JCheckBox(Strings.getDefaultStrings().get("animationEditorLoop"));
    controlsCheckbox = new JCheckBox(Strings.getDefaultStrings().get("animationEditorShowControls"));
    autoplayCheckbox = new JCheckBox(Strings.getDefaultStrings().get("animationEditorAutoplay"));

    loopCheckbox.setFont(preferedFont);
    controlsCheckbox.setFont(preferedFont);
    autoplayCheckbox.setFont(preferedFont);

    label.setFont(preferedFont);

    loopCheckbox.setToolTipText(Strings.getDefaultStrings().get("animationEditorLoopTip"));
    controlsCheckbox.setToolTipText(Strings.getDefaultStrings().get("animationEditorShowControlsTip"));
    autoplayCheckbox.setToolTipText(Strings.getDefaultStrings().get("animationEditorAutoplayTip"));

    brokenPanel = getBrokenPanel();
    // Sets the shared Strings locale to l, reloads the text of all six controls and the label,
    // then calls updatePanel so the broken-file messages are rebuilt in the new language.
    panel = new LocalizedPanel(new GridBagLayout())
    {
      // PURPOSE: This method is executed to update the language.
      // PARAM: l - Locale the language to update to
      // RETURN: void
      public void updateLocale(Locale l)
      {
        // Update the strings
        Strings.getDefaultStrings().setLocale(l);

        loopCheckbox.setText(Strings.getDefaultStrings().get("animationEditorLoop"));
        controlsCheckbox.setText(Strings.getDefaultStrings().get("animationEditorShowControls"));
        autoplayCheckbox.setText(Strings.getDefaultStrings().get("animationEditorAutoplay"));

        loopCheckbox.setToolTipText(Strings.getDefaultStrings().get("animationEditorLoopTip"));
        controlsCheckbox.setToolTipText(Strings.getDefaultStrings().get("animationEditorShowControlsTip"));
        autoplayCheckbox.setToolTipText(Strings.getDefaultStrings().get("animationEditorAutoplayTip"));

        loopMenuItem.setText(Strings.getDefaultStrings().get("animationEditorLoop"));
        controlsMenuItem.setText(Strings.getDefaultStrings().get("animationEditorShowControls"));
        autoplayMenuItem.setText(Strings.getDefaultStrings().get("animationEditorAutoplay"));

        label.setText(Strings.getDefaultStrings().get("animationEditor"));

        WBAnimationMemberEditor.this.updatePanel();
      }
    };

    // A single column in this order: title label, broken-file panel (double vertical weight,
    // filled horizontally), then the three checkboxes.
    GridBagConstraints c = new GridBagConstraints();
    c.insets = normalInsets;
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    panel.add(label, c);
    c.gridy++;
    c.weighty = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    panel.add(brokenPanel, c);
    c.gridy++;
    c.weighty = 1;
    c.fill = GridBagConstraints.NONE;
    panel.add(loopCheckbox, c);
    c.gridy++;
    panel.add(controlsCheckbox, c);
    c.gridy++;
    panel.add(autoplayCheckbox, c);
    loopCheckbox.addItemListener(listener);
    controlsCheckbox.addItemListener(listener);
    autoplayCheckbox.addItemListener(listener);
  }

  // PURPOSE: This method creates a sub-panel to manage broken animations
  // RETURN: JPanel
  private JPanel getBrokenPanel()
  {
    ImageIcon icon = Tech4Learning.getIcon("wb/resources/iconWarning.png");

    // "XXX" is only a placeholder argument; updatePanel replaces both messages with the file's
    // actual type.
    msgBroken1 = new SimpleTextBoxComponent(Strings.getDefaultStrings().get("animationEditorBroken1", "XXX"), 200.0F);
    msgBroken1.setOpaque(false);
    msgBroken1.setFont(new Font("SansSerif", Font.PLAIN, 12));
    msgBroken1.setAlignment(SwingConstants.CENTER);

    msgBroken2 = new SimpleTextBoxComponent(Strings.getDefaultStrings().get("animationEditorBroken2", "XXX"), 200.0F);
    msgBroken2.setOpaque(false);
    msgBroken2.setFont(new Font("SansSerif", Font.PLAIN, 12));
    msgBroken2.setAlignment(SwingConstants.CENTER);

    JPanel messagePanel = new JPanel(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    c.insets = normalInsets;
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    messagePanel.add(new JLabel(icon), c);
    c.gridy++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weighty = 1;
    messagePanel.add(msgBroken1, c);
    c.gridy++;
    messagePanel.add(msgBroken2, c);
    // Validates the message panel before it is returned.
    messagePanel.validate();

    return messagePanel;
  }

  // PURPOSE: This method returns the current panel
  // RETURN: JPanel
  public JPanel getPanel()
  {
    return panel;
  }

  // PURPOSE: This method updates the panel
  // RETURN: void
  public void updatePanel()
  {
    VisualAnimationMember anim = getAnimation();

    // With no animation selected, the controls keep whatever state they last showed.
    if (anim == null) return;

    adjustingControls++;

    // Each checkbox and its menu item get the same value.
    loopCheckbox.setSelected(anim.isLooping());
    loopMenuItem.setState(anim.isLooping());
    controlsCheckbox.setSelected(anim.isShowingControls());
    controlsMenuItem.setState(anim.isShowingControls());
    autoplayCheckbox.setSelected(anim.isAutoplay());
    autoplayMenuItem.setState(anim.isAutoplay());

    if (anim instanceof VisualBrokenAnimationMember)
    {
      VisualBrokenAnimationMember broken = (VisualBrokenAnimationMember)anim;
      // The file type is upper-cased before it goes into the messages, so "mov" appears as "MOV".
      String type = MiscIO.getFileType(broken.getFile(), false).toUpperCase();

      brokenPanel.setVisible(true);

      msgBroken1.setText(Strings.getDefaultStrings().get("animationEditorBroken1", type));
      msgBroken2.setText(Strings.getDefaultStrings().get("animationEditorBroken2", type));
    }
    else
    {
      brokenPanel.setVisible(false);
    }

    // Restores the counter so that later user edits reach the listener again.
    adjustingControls--;
  }
}
