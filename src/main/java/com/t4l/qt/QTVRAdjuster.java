package com.t4l.qt;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;

/**
 * The settings for turning a QuickTime VR panorama into a movie that pans around it: how many
 * times to go round, the frame rate, the starting angle, the time of one turn (in ticks, 60 per
 * second) and the direction (multiplier -1 turns right, 1 left). The dialog keeps the last choices
 * in the roaming preferences.
 */
public class QTVRAdjuster {
	public Integer loopCount = new Integer(1);
	public int fps = PreferenceManager.roaming == null ? 15
			: PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.fpsValue", 15);
	public int startingAngle = PreferenceManager.roaming == null ? 0
			: PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.angleValue", 0);
	public int period = PreferenceManager.roaming == null ? 10 * 60
			: PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.periodValue", 10 * 60);
	public int multiplier = PreferenceManager.roaming != null
			&& PreferenceManager.roaming.getBoolean("com.qt.QTVRAdjuster.directionIsRight", false) ? -1 : 1;

	/**
	 * Shows the settings dialog, modal. Returns false when the user cancels, in which case the
	 * settings are unchanged.
	 */
	public boolean showDialog(Frame owner) {
		VRDialog dialog = new VRDialog(owner, this);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return !dialog.cancelled;
	}

	/**
	 * The dialog that edits a QTVRAdjuster; its OK and Cancel buttons are handled by
	 * QTVRAdjusterOkListener and QTVRAdjusterCancelListener.
	 */
	static class VRDialog extends JDialog {
		final QTVRAdjuster adjuster;
		boolean cancelled = false;
		JComboBox loopCount = new JComboBox(new Object[] { "1", "2", "3", "4", "5", "10" });
		JSlider fpsSlider = new JSlider(1, 30);
		JSlider angleSlider = new JSlider(0, 359);
		/** Seconds for one turn; the adjuster keeps it in ticks. */
		JSlider periodSlider = new JSlider(1, 60);
		JRadioButton leftButton = new JRadioButton(Strings.getDefaultStrings().get("QTVRAdjuster.Left"));
		JRadioButton rightButton = new JRadioButton(Strings.getDefaultStrings().get("QTVRAdjuster.Right"));

		VRDialog(Frame owner, QTVRAdjuster adjuster) {
			super(owner, Strings.getDefaultStrings().get("QTVRAdjuster.Title"), true);
			this.adjuster = adjuster;
			loopCount.setEditable(true);
			loopCount.setSelectedItem(adjuster.loopCount.toString());
			fpsSlider.setValue(adjuster.fps);
			angleSlider.setValue(adjuster.startingAngle);
			periodSlider.setValue(Math.max(1, adjuster.period / 60));
			ButtonGroup group = new ButtonGroup();
			group.add(leftButton);
			group.add(rightButton);
			rightButton.setSelected(adjuster.multiplier == -1);
			leftButton.setSelected(adjuster.multiplier != -1);
			fpsSlider.setPaintLabels(true);
			fpsSlider.setMajorTickSpacing(5);
			angleSlider.setPaintLabels(true);
			angleSlider.setMajorTickSpacing(90);
			periodSlider.setPaintLabels(true);
			periodSlider.setMajorTickSpacing(10);

			JButton ok = new JButton(Strings.getDefaultStrings().get("OK"));
			JButton cancel = new JButton(Strings.getDefaultStrings().get("Cancel"));
			ok.addActionListener(new QTVRAdjusterOkListener(this));
			cancel.addActionListener(new QTVRAdjusterCancelListener(this));

			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(4, 4, 4, 4);
			c.anchor = GridBagConstraints.EAST;
			c.gridx = 0;
			c.gridy = 0;
			String[] labels = { "QTVRAdjuster.Loops", "QTVRAdjuster.FramesPerSecond", "QTVRAdjuster.StartingAngle",
					"QTVRAdjuster.Period", "QTVRAdjuster.Direction" };
			for (int i = 0; i < labels.length; i++) {
				panel.add(new JLabel(Strings.getDefaultStrings().get(labels[i])), c);
				c.gridy++;
			}
			c.gridx = 1;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			panel.add(loopCount, c);
			c.gridy++;
			panel.add(fpsSlider, c);
			c.gridy++;
			panel.add(angleSlider, c);
			c.gridy++;
			panel.add(periodSlider, c);
			c.gridy++;
			JPanel directions = new JPanel();
			directions.add(leftButton);
			directions.add(rightButton);
			panel.add(directions, c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.EAST;
			JPanel buttons = new JPanel();
			buttons.add(cancel);
			buttons.add(ok);
			panel.add(buttons, c);
			getContentPane().add(panel);
			getRootPane().setDefaultButton(ok);
		}
	}
}
