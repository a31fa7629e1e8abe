/*
 * Shows status for an image export in a bordered Swing panel: a title, a zoom percentage, the file
 * size in kilobytes, the output dimensions and an estimated download time. The constructor fixes
 * whether dimensions appear as two linked spinners that keep the original width-to-height ratio or
 * as a read-only label. The size comes from update, which reads a File, or from updateFileBytes;
 * when download info is on, either one recomputes the time from the stored byte count and the
 * speed picked in a popup of check-box menu items. User edits to the spinners notify registered
 * ChangeListeners, while setDimensions raises the shared adjusting counter so its own spinner
 * changes notify nobody.
 */
package com.t4l.image.export;

import com.t4l.Application;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FileInformationPanel extends JPanel {
	String kpbs = Strings.getDefaultStrings().getString("FileInformationPanel.KPSB");
	String rate = Strings.getDefaultStrings().getString("FileInformationPanel.DownloadRate");
        
	JLabel zoomLabel = new JLabel();
        
	boolean dimensionsEditable;
	JLabel title;
	JLabel size;
	JLabel info;
	JLabel readOnlyDimLabel;
	JLabel editableDimLabel;
	
	/**
	 * Bounds for both spinner models: each starts at min and moves between 10 and 2000 in steps of
	 * 5.
	 */
	int min = 10, max = 2000, step = 5, initValue = 50;	
	SpinnerModel widthModel, heightModel;
	JSpinner widthSpinner, heightSpinner;
	JLabel separatorLabel;
	
	Icon moreIcon;
	LocalizedButton speedButton;
	JPopupMenu popup = new JPopupMenu();
	boolean showInfo = false;
	/**
	 * Download rate in bits per second used by updateSpeed; it starts at 56600, the same rate as
	 * menuItem56600.
	 */
	int speed = 56600;
	BetterCheckBoxMenuItem menuItem14400;
	BetterCheckBoxMenuItem menuItem28800;
	BetterCheckBoxMenuItem menuItem56600;
	BetterCheckBoxMenuItem menuItem256000;
	BetterCheckBoxMenuItem menuItem1540000;
	JIdler idler;
	/**
	 * Makes the five menu items act as one exclusive choice: the clicked item sets speed, every
	 * other item is unchecked, and the info line is recomputed.
	 */
	ActionListener popupListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (!(src instanceof BetterCheckBoxMenuItem))
				return;
			if (src == menuItem14400)
				speed = 14400;
			else menuItem14400.setState(false);
			if (src == menuItem28800)
				speed = 28800;
			else menuItem28800.setState(false);
			if (src == menuItem56600)
				speed = 56600;
			else menuItem56600.setState(false);
			if (src == menuItem256000)
				speed = 256000;						
			else menuItem256000.setState(false);
			if (src ==  menuItem1540000)
				speed = 1540000;
			else menuItem1540000.setState(false);
			updateSpeed();
		}
	};
	/**
	 * While above zero, dimensionsListener ignores spinner events, so values set by code do not
	 * trigger linked recalculation or listener notification.
	 */
	int adjusting = 0;
	Vector changeListeners = null;
	ChangeListener dimensionsListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if (adjusting > 0)
				return;
			Object src = e.getSource();
			// Raising the counter before setting the other spinner makes that spinner's own change
			// event return early, so the two spinners do not keep recomputing each other.
			adjusting++;
			if (src == widthSpinner) {
				int width = ((Number)widthSpinner.getValue()).intValue();
				// Truncates toward zero; with whRatio 1.5, a width of 301 gives a height of
				// (int)200.67 = 200.
				int newHeight = (int)(width / whRatio);
				heightSpinner.setValue(new Integer(newHeight));
			} else if (src == heightSpinner) {
				int height = ((Number)heightSpinner.getValue()).intValue();
				int newWidth = (int)(height * whRatio);				
				widthSpinner.setValue(new Integer(newWidth));
			}
			adjusting--;
			// Runs after the counter drops, and the nested event returned before reaching here, so
			// listeners hear once per user edit.
			fireChangeListeners();
		}
	};
	float whRatio;
	long bytes = 0;
	/**
	 * Creates the list on first use and skips a listener already present, so none is registered
	 * twice.
	 */
	public void addChangeListener(ChangeListener listener) {
		if (changeListeners == null)
			changeListeners = new Vector();
		if (changeListeners.contains(listener))
			return;
		changeListeners.add(listener);
	}
	public void removeChangeListener(ChangeListener listener) {
		if (changeListeners == null)
			return;
		changeListeners.remove(listener);
	}
	/**
	 * Each listener gets a new ChangeEvent whose source is this panel; exceptions are swallowed so
	 * one failing listener does not stop the rest.
	 */
	protected void fireChangeListeners() {
		if (changeListeners == null)
			return;
		for (int i = 0; i < changeListeners.size(); i++) {
			try {
				ChangeListener l = (ChangeListener)changeListeners.get(i);
				l.stateChanged(new ChangeEvent(this));	
			} catch (Exception e) {};
		}				
	}
	public FileInformationPanel(boolean editDimensions, Dimension originalSize) {		
		moreIcon = new ImageIcon(FileInformationPanel.class.getResource("resources/small_round_button.png"));
		speedButton = new LocalizedButton(moreIcon);
		// Width over height of the original image, for example 640 by 480 gives 1.333.
		whRatio = ((float)originalSize.width) / originalSize.height;
		title = new JLabel(" ");
		title.setFont(Editor.preferedFont);
		zoomLabel.setFont(Editor.preferedFont);
		size = new JLabel(" ");
		size.setFont(Editor.preferedFont);
		info = new JLabel(" ");
		info.setFont(Editor.preferedFont);		
		editableDimLabel = new JLabel(Strings.getDefaultStrings().get("ImageExport.dimensions1"));
		readOnlyDimLabel = new JLabel(Strings.getDefaultStrings().get("ImageExport.dimensions1"));
		widthModel = new SpinnerNumberModel(min, min, max, step);
		heightModel = new SpinnerNumberModel(min, min, max, step);
		editableDimLabel.setFont(Editor.preferedFont);
		readOnlyDimLabel.setFont(Editor.preferedFont);		
		widthSpinner = new JSpinner(widthModel);
		((JSpinner.NumberEditor)widthSpinner.getEditor()).getTextField().setColumns(4);
		heightSpinner = new JSpinner(heightModel);
		((JSpinner.NumberEditor)heightSpinner.getEditor()).getTextField().setColumns(4);
		separatorLabel = new JLabel("x");
		dimensionsEditable = editDimensions;
		widthSpinner.setFont(Editor.preferedFont);
		heightSpinner.setFont(Editor.preferedFont);
		separatorLabel.setFont(Editor.preferedFont);
		menuItem14400 = new BetterCheckBoxMenuItem("14.4 " + kpbs + " " + rate);
		menuItem28800 = new BetterCheckBoxMenuItem("28.8 " + kpbs + " " + rate);
		menuItem56600 = new BetterCheckBoxMenuItem("56 " + kpbs + " " + rate);
		menuItem256000 = new BetterCheckBoxMenuItem("DSL " + rate);
		menuItem1540000 = new BetterCheckBoxMenuItem("T1 " + rate);
		popup.add(menuItem14400);
		popup.add(menuItem28800);
		popup.add(menuItem56600);
		popup.add(menuItem256000);
		popup.add(menuItem1540000);
		menuItem14400.addActionListener(popupListener);
		menuItem28800.addActionListener(popupListener);
		menuItem56600.addActionListener(popupListener);
		menuItem256000.addActionListener(popupListener);
		menuItem1540000.addActionListener(popupListener);
		speedButton.setBorderPainted(false);
		speedButton.setContentAreaFilled(false);
		speedButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (popup.isVisible())
					popup.setVisible(false);
				else {
					Dimension d = popup.getPreferredSize();
					// A negative y of the popup's preferred height opens the menu above the button
					// rather than over it.
					popup.show(speedButton, 0, 0 - d.height) ;								
				}
			};
		});						
		// Stays hidden until showDownloadInfo(true), or until a size update while showInfo is set.
		speedButton.setVisible(false);
		speedButton.setToolTipText(Strings.getDefaultStrings().getString("FileInformationPanel.DownloadSpeedPopupTip"));
		idler = new JIdler();
		JPanel idlerPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// The idler's holder is sized to the idler's minimum plus 8 pixels, so the row keeps its
		// space while the idler is hidden.
		Dimension d = idler.getMinimumSize();
		d.height += 8;
		d.width += 8;
		idlerPanel.setPreferredSize(d);
		idlerPanel.setMinimumSize(d);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.EAST;
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.weightx = 0.0; gbc.weighty = 0.0;
		gbc.insets = new Insets(3, 3, 3, 3);
		idlerPanel.add(idler, gbc);			
		idler.setVisible(false);
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(3, 3, 3, 3)
		));

		// Four rows with columns computed from the child count; each lineN panel fills one row.
		setLayout(new GridLayout(4, 0));
		JPanel line1 = new JPanel(new BorderLayout(3, 3));
		line1.add(title, BorderLayout.WEST);
    		line1.add(zoomLabel, BorderLayout.EAST);
		add(line1);
		JPanel line2 = new JPanel(new BorderLayout(3, 3));
		line2.add(size, BorderLayout.WEST);
		line2.add(idlerPanel, BorderLayout.EAST);
		add(line2);
		widthSpinner.addChangeListener(dimensionsListener);
		heightSpinner.addChangeListener(dimensionsListener);
		JPanel line3 = new JPanel(new BorderLayout(3,3));
		if (editDimensions) {
			line3.add(editableDimLabel, BorderLayout.WEST);
			JPanel line3Dim = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
			line3Dim.add(widthSpinner);
			line3Dim.add(separatorLabel);
			line3Dim.add(heightSpinner);
			line3.add(line3Dim, BorderLayout.EAST);
                if (Application.LOW_RESOLUTION_MODE) {
                    editableDimLabel.setVisible(false);
                }
		}
		else line3.add(readOnlyDimLabel, BorderLayout.WEST);
		add(line3);
		JPanel line4 = new JPanel(new BorderLayout(3,3));
		line4.add(info, BorderLayout.WEST);
		line4.add(speedButton, BorderLayout.EAST);		
		add(line4);
		// Spinner listeners are already attached, but setDimensions raises adjusting, so this
		// first value notifies nobody.
		setDimensions(originalSize);
		validate();
	}
	public FileInformationPanel(String text, File f, 
			boolean editDimensions, 
			Dimension originalSize) {
		this(editDimensions, originalSize);
		update(text, f);
	}
	/**
	 * The title is always set; a null file stops there, and a missing file leaves the size and
	 * byte count as they were.
	 */
	public void update(String text, File f) {
		title.setText(text);
		if (f == null)
			return;
		if (f.exists()) {
			bytes =f.length();
			// Integer division, so 1536 bytes shows as 1 k.
			int kbytes = (int)( bytes / 1024);
			size.setText(kbytes + " k");
			if (showInfo) {
				updateSpeed();
				speedButton.setVisible(true);
			}
		}
	}
	private void updateSpeed() {
		// speed times 0.125 turns bits into bytes per second; at 56600 that is 7075, so 70750
		// bytes gives 10.0 seconds.
		float seconds = bytes / (speed * 0.125f);
		NumberFormat formatter = new DecimalFormat("#0.0");
		String s = formatter.format(seconds);
		formatter = new DecimalFormat("#.#");
		// The rate in thousands, with no trailing zero: 56600 shows as 56.6 and 256000 as 256.
		String speeds = formatter.format(((float)speed) / 1000f);
		info.setText(s + Strings.getDefaultStrings().getString("FileInformationPanel.InfoSecondsAt") + " " +
				speeds + " " + kpbs);								
	}
	/**
	 * Stays -1 until setZoom is called; the zoom label is empty until then.
	 */
	int zoom = -1;
	public void updateFileBytes(int bytes) {
		this.bytes = bytes;
		// Unlike update, this uses the localized kilobyte suffix; 2047 bytes still truncates to 1.
		int kbytes = (int)( bytes / (float) 1024);
		size.setText(kbytes + Strings.getDefaultStrings().getString("FileInformationPanel.Kilobytes"));
		if (showInfo) {
			updateSpeed();
			speedButton.setVisible(true);
		}		
	}	
	/**
	 * Only sets the flag and the button's visibility; the info text changes on the next size
	 * update or speed choice.
	 */
	public void showDownloadInfo(boolean b) {
		showInfo = b;
		speedButton.setVisible(b);
	}
	public void startIdler() {
		idler.setVisible(true);
		idler.start();
	}
	public void stopIdler() {
		idler.setVisible(false);
		idler.stop();	
	}

	public void setDimensions(Dimension d) {
		// Kept as a copy so later changes to the caller's Dimension do not alter what
		// getDimensions returns in read-only mode.
		lastSetDimensions = (Dimension)d.clone();
		if (dimensionsEditable) {
			adjusting++;
			widthSpinner.setValue(new Integer(d.width));
			heightSpinner.setValue(new Integer(d.height));
			adjusting--;
		}
		else {
			readOnlyDimLabel.setText(
					Strings.getDefaultStrings()
						.get("ImageExport.dimensions2", d.width, d.height));
		}
	}

	public void setZoom(int value) {
		zoom = value;
		zoomLabel.setText(zoom + "%");
	}

	public int getZoom()
	{
	    return zoom;
	}

	private Dimension lastSetDimensions;	
	/**
	 * In editable mode the result reflects the spinners as the user left them; otherwise it is a
	 * fresh copy of the last value passed to setDimensions.
	 */
	public Dimension getDimensions() {
		if (dimensionsEditable) {
			Number n1 = (Number)widthSpinner.getValue();
			Number n2 = (Number)heightSpinner.getValue(); 
			return new Dimension(n1.intValue(), n2.intValue());
		}
		else {
			if (lastSetDimensions == null)
				return null;
			return (Dimension)lastSetDimensions.clone();
		}
	}
	/**
	 * Affects only the two spinners and the read-only label, not the panel itself, so isEnabled
	 * reports the width spinner's state.
	 */
	public void setEnabled(boolean b) {
		widthSpinner.setEnabled(b);
		heightSpinner.setEnabled(b);
		readOnlyDimLabel.setEnabled(b);
	}
	public boolean isEnabled() {
		return widthSpinner.isEnabled();
	}
}
