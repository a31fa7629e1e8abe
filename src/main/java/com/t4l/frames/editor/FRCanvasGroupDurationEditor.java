/*
 * Edits the total duration of the selected canvas group through an inline field-and-slider panel
 * and through a dialog from the object menu. The inline panel writes each change to the owner at
 * once. The dialog loads before showing and writes only on save. The field's maximum scales with
 * the group at 999 seconds per canvas. It is recomputed when the dialog loads, when the panel
 * refreshes and before each selection change. When the duration is locked, a typed value is
 * reverted and a message shown, while a slider move is dropped.
 */
package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRCanvasGroupDurationEditor extends CanvasGroupDurationEditor
{
	FRWindow f;
	SimplePanel simplePanel = new SimplePanel(this);
	JMenuItem durationItem;

	public FRCanvasGroupDurationEditor(FRWindow f)
	{
		super(f);
		this.f = f;
	}

	public boolean shouldShow()
	{
		// Capture mode hides the editor; otherwise the superclass decides.
		if(f.isCaptureMode())
			return false;
		return super.shouldShow();
	}

	public JPanel getPanel()
	{
		return simplePanel;
	}

	public void updatePanel()
	{
		simplePanel.updatePanel();
	}

	public void updateObjectMenu(JMenu objectMenu)
	{
		if(!shouldShow())
			return;
		// A separator is added only when the menu already holds items.
		if(objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		// The item and its dialog panel are created once and reused on later menu rebuilds, so the
		// listener is attached only once.
		if(durationItem == null)
		{
			durationItem = new JMenuItem(Strings.getDefaultStrings().get("durationMenuItem"));
			durationItem.addActionListener(new ActionListener()
			{
				MenuPanel mp = new MenuPanel(FRCanvasGroupDurationEditor.this);
				public void actionPerformed(ActionEvent e)
				{
					// load runs first, so the dialog shows the group's present duration and a
					// maximum fitted to its current canvas count.
					mp.load();
					mp.showDialog(f, Strings.getDefaultStrings().get("durationDialogName"));
				}
			});
		}
		objectMenu.add(durationItem);
	}

	static class MenuPanel extends SaveablePanel
	{
		FloatPanel durationField;
		JLabel durationLabel, secondLabel;
		final FRCanvasGroupDurationEditor owner;
		public MenuPanel(FRCanvasGroupDurationEditor owner)
		{
			this.owner = owner;
			durationField = new FloatPanel(6, 0.1f, 999.0f, 5.0f, 0.1f);
			durationLabel = new JLabel(Strings.getDefaultStrings().get("DURATION_LABEL"));
			secondLabel = new JLabel(Strings.getDefaultStrings().get("DURATION_SECONDS_LABEL"));
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0; c.weightx = 0; c.weighty = 0; 
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(3, 3, 3, 3);
			add(durationLabel, c);
			c.gridx++;
			add(durationField, c);
			c.gridx++;
			add(secondLabel, c);
			durationField.setToolTipText(Strings.getDefaultStrings().get("GROUP_DURATION_FIELD_TIP"));
		}

		protected String getRevertText()
		{
			return null;
		}
		/**
		 * getVisualCanvasGroup is used here without a null check, so a group is expected to be
		 * selected whenever the menu item fires.
		 */
		public void load()
		{
			// allow up to 999 seconds per frame in the group
			durationField.setMaximum(owner.getVisualCanvasGroup().getCanvasCount() * 999);
			// The maximum is set before the value, so a long duration is not limited by a maximum
			// computed for a smaller group. For example, 4 canvases give 4 × 999 = 3996, so 2500
			// seconds fits.
			durationField.setFloat(owner.getDuration());
		}
		public boolean isDirty()
		{
			// Exact float comparison: any difference counts as unsaved.
			if(durationField.getFloat() != owner.getDuration())
				return true;
			else
				return false;
		}
		public boolean save()
		{
			try
			{
				owner.setDuration(durationField.getFloat());
			}
			catch(LockedException e)
			{
				// The message is shown on a later event, after save has returned.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						JOptionPane.showMessageDialog(owner.f, e.getMessage());
					}
				});
			}
			// True is returned whether the write succeeded or the lock refused it.
			return true;
		}
	}
	static class SimplePanel extends JPanel
	{
		FloatSlider slider;
		JLabel secondsLabel, durationLabel;
		FloatPanel durationField;
		final FRCanvasGroupDurationEditor owner;
		/**
		 * Re-entry counter: above zero, the change listener ignores events, so values set by code
		 * or by the other control are never written back.
		 */
		int adjusting;
		ChangeListener changeListener, preListener;

		public SimplePanel(FRCanvasGroupDurationEditor owner)
		{
			super(new GridBagLayout());
			this.owner = owner;
			slider = new FloatSlider(JSlider.HORIZONTAL, 0.0f, 10.0f, 0.0f, 100);
			secondsLabel = new JLabel(Strings.getDefaultStrings().get("DURATION_SECONDS_LABEL"));
			durationField = new FloatPanel(6, 0.0f, 999.0f);
			durationLabel = new JLabel(Strings.getDefaultStrings().get("DURATION_LABEL"));
			adjusting = 0;
			changeListener = new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if(adjusting > 0)
						return;
					adjusting++;
					try
					{
						float v;
						// The control that fired holds the new value; the other is set to match
						// before the owner is written.
						if(e.getSource() == slider)
						{
							v = slider.getFloatValue();
							durationField.setFloat(v);
						}
						else
						{
							v = durationField.getFloat();
							slider.setFloatValueSafely(v);
						}
						owner.setDuration(v);
					}
					catch(LockedException ex)
					{
						// the duration is locked; a typed value is reverted and the message shown
						if(e.getSource() != slider)
						{
							// updatePanel runs at once inside the listener, with the counter
							// already raised, so resetting both controls to the owner's value
							// fires no further writes.
							updatePanel();
							// The message waits for a later event, so the current change handling
							// finishes first.
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									JOptionPane.showMessageDialog(owner.f, ex.getMessage());
								}
							});
						}
					}
					finally
					{
						adjusting--;
					}
				}
			};
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0; c.weightx = 0; c.weighty = 1; c.insets = normalInsets;
			add(durationLabel, c);
			c.gridx++; c.weightx = 0; c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.WEST;
			add(durationField, c);
			// Only the seconds label takes extra width, so the label and field keep their natural
			// size.
			c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1;
			c.gridx++;
			c.insets = new Insets(normalInsets.top, normalInsets.left+5, normalInsets.bottom, normalInsets.right);
			secondsLabel.setHorizontalAlignment(JLabel.LEFT);
			add(secondsLabel, c);
			c.insets = normalInsets;
			c.anchor = GridBagConstraints.EAST;
			c.gridy++; c.gridx = 0; c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(slider, c);
			slider.addChangeListener(changeListener);
			durationField.addChangeListener(changeListener);
			// On release both controls are reloaded from the owner, so a drag the lock refused
			// snaps back.
			slider.addMouseListener(new MouseAdapter()
			{
				public void mouseReleased(MouseEvent e)
				{
					updatePanel();
				}
			});
			Editor.setFont(this, preferedFont, null);
			durationField.setToolTipText(Strings.getDefaultStrings().get("GROUP_DURATION_FIELD_TIP"));
			slider.setToolTipText(Strings.getDefaultStrings().get("GROUP_DURATION_SLIDER_TIP"));
		}

		public void updatePanel()
		{
			// The counter is raised for the whole refresh, so the set calls below do not reach
			// setDuration.
			adjusting++;
			float v = owner.getDuration();
			// With no group selected the previous maximum is kept.
			if(owner.getVisualCanvasGroup() != null)
				durationField.setMaximum(owner.getVisualCanvasGroup().getCanvasCount() * 999);
			slider.setFloatValueSafely(v);
			durationField.setFloat(v);
			// The selection pre-change listener is registered on the first refresh only.
			if(preListener == null)
			{
				preListener = new ChangeListener()
				{
					public void stateChanged(ChangeEvent e)
					{
						// The maximum is refreshed for the group that is about to be shown, and
						// then the panel is enabled or disabled. A value clipped by the new maximum
						// is not written back to the group.
						adjusting++;
						if(owner.getVisualCanvasGroup() != null)
							durationField.setMaximum(owner.getVisualCanvasGroup().getCanvasCount() * 999);
						adjusting--;
						setEnabled(owner.shouldShow());
					}
				};
				owner.f.getSelectionModel().addPreChangeListener(preListener);
			}
			adjusting--;
		}
	}
}
