/*
 * Edits the stroke of the selection: one color, which can optionally be turned on or off. A
 * CardLayout panel shows either a checkbox row or a plain label row, each with its own color well.
 * updatePanel picks the card from canStrokeBeDisabled and loads both wells from the current stroke
 * paint. User changes go through one action listener that writes to the editor and tags a color
 * change with a key created by the mouse or key press that began it. updatePanel raises an
 * adjusting counter so its own writes are not sent back.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.StrokeEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BasicStrokeColorEditor extends StrokeEditor
{

	/**
	 * Shared with the panel, which uses it as its layout and calls show on it to switch cards by
	 * name.
	 */
	CardLayout cardLayout = new CardLayout();
	static class SimplePanel extends JPanel implements Localizable
	{
		/**
		 * eventKey is a timestamp made on each press in a well and cleared after every action, so
		 * each gesture passes setStrokePaint its own key.
		 */
		Object eventKey;
		JCheckBox checkBox;
		JLabel label;
		ColorWell well1;
		ColorWell well2;
		int adjusting;
		
		MouseListener eventKeyMouseListener;
		KeyListener eventKeyKeyListener;
		ActionListener actionListener;
		
		final BasicStrokeColorEditor editor;
		
		public SimplePanel(final BasicStrokeColorEditor editor)
		{
			super(editor.cardLayout);
			this.editor = editor;
			 checkBox = new JCheckBox();
			 label = new JLabel();
			 well1 = new ColorWell(Color.black);
			 well2 = new ColorWell(Color.black);
			 adjusting = 0;

			 eventKeyMouseListener = new MouseAdapter() {
							public void mousePressed(MouseEvent e)
							{
								eventKey = new Long(System.currentTimeMillis());
							}
						};
			eventKeyKeyListener = new KeyAdapter() {
							public void keyPressed(KeyEvent e)
							{
								eventKey = new Long(System.currentTimeMillis());
							}
						};
		
			actionListener = new ActionListener() {
									public void actionPerformed(ActionEvent e)
									{
									/*
									 * Make sure we are not in an "Adjusting" state such as might happen
									 * if the data is being updated "in response to" a change in the data
									 */
										if (adjusting > 0) {
											return;
										}
										Object src = e.getSource();
										// The checkbox changes activity only when strokes can be
										// disabled; a well's color applies only when something is
										// selected. The finally clears eventKey even if an editor
										// call throws, so a later action cannot reuse a stale key.
										if (editor.canStrokeBeDisabled()) {
											if (src == checkBox) {
												editor.setStrokeActive(checkBox.isSelected());
											}
										}
										try {
											if (editor.anySelected()) {
												if (src == well1 || src == well2) { //any change in a well sets the color
													editor.setStrokePaint(((ColorWell)src).getColor(), eventKey);
												}
											}
										}
										finally {
											eventKey = null;
										}
									}
								};

			JPanel row1 = new JPanel(new GridBagLayout());
			JPanel row2 = new JPanel(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints();
			// Both rows share one constraint object: control in column 0, well in column 1, and a
			// filler with weightx 1 in column 2 that takes spare width.
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.anchor = GridBagConstraints.WEST;
			
			gbc.insets = normalInsets;
			
			row1.add(checkBox, gbc);
			row2.add(label, gbc);
			gbc.gridx ++;
			row1.add(well1, gbc);
			row2.add(well2, gbc);
			gbc.gridx ++;
			gbc.weightx = 1.0;
			row1.add(new JPanel(), gbc);
			row2.add(new JPanel(), gbc);


			// These card names must match the strings passed to show in updatePanel.
			add(row1, "checkbox");
			add(row2, "label");
			well1.addMouseListener(eventKeyMouseListener);
			well2.addMouseListener(eventKeyMouseListener);
			
			well1.addKeyListener(eventKeyKeyListener);
			well2.addKeyListener(eventKeyKeyListener);
			
			well1.addActionListener(actionListener);
			well2.addActionListener(actionListener);
			checkBox.addActionListener(actionListener);
			checkBox.setFont(preferedFont);
			label.setFont(preferedFont);
			
			checkBox.setText(editor.getLabelText());
			label.setText(editor.getLabelText());
			
			well1.setToolTipText(editor.getColorWellToolTip());
			well2.setToolTipText(editor.getColorWellToolTip());
			
			checkBox.setToolTipText(editor.getCheckboxToolTip());
		}
		
		/**
		 * Re-fetches texts and tips from the editor rather than caching them.
		 */
		public void updateLocale(Locale locale)
		{
			checkBox.setText(editor.getLabelText());
			label.setText(editor.getLabelText());
			
			well1.setToolTipText(editor.getColorWellToolTip());
			well2.setToolTipText(editor.getColorWellToolTip());
			
			checkBox.setToolTipText(editor.getCheckboxToolTip());
		}
		
		public void updatePanel()
		{
			adjusting ++;
			
			if (editor.canStrokeBeDisabled()) {
				editor.cardLayout.show(this, "checkbox");
			}
			else {
				editor.cardLayout.show(this, "label");
			}

			try {
				checkBox.setSelected(editor.isStrokeActive());

				// Only a plain Color can be shown in a well; any other Paint, or null, shows as
				// black.
				Paint paint = editor.getStrokePaint();
				
				Color color;
				if (paint instanceof Color) {
					color = (Color)paint;
				}
				else {
					color = Color.black;
				}
				well1.setColor(color);
				well2.setColor(color);
			}
			finally {
				// In finally so an exception while reading the editor cannot leave adjusting
				// raised and mute the listener for good.
				adjusting --;
			}
		}
		
		
	}

	public String getColorWellToolTip()
		{
			return Strings.getDefaultStrings().get("strokeColorToolTip");
		}
		
	public String getCheckboxToolTip()
		{
			return Strings.getDefaultStrings().get("strokeCheckboxTip");
		}
	public String getLabelText()
		{
			return Strings.getDefaultStrings().get("strokeLabel");
		}
	

	/**
	 * A field initializer runs after the superclass constructor returns, so if that constructor
	 * calls updatePanel, simplePanel is still null there, which updatePanel's check covers.
	 */
	SimplePanel simplePanel = new SimplePanel(this);

	public BasicStrokeColorEditor(ApplicationFrame frame)
	{
		super(frame.getSelectionModelDelegate(), frame.getDocumentManager(), frame.getEditingPanel());
	}

	/**
	 * Returns true here, so the checkbox card is shown; an override returning false shows the
	 * label card and makes the checkbox ignored.
	 */
	protected boolean canStrokeBeDisabled()
	{
		return true;
	}
	public JPanel getPanel()
	{
		return simplePanel;
	}

	public void updatePanel()
	{
		if (simplePanel == null) return;
		simplePanel.updatePanel();
	}

}
