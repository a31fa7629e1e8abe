/*
 * Builds the Swing panel for a MergeImage filter. It lets the user pick an image file to merge
 * and, when showTransparency is set, adjust the filter's alpha with a 0 to 1 slider. A browse
 * click opens a file dialog, loads the chosen file into a BufferedImage and hands it to the
 * filter, while slider moves set the alpha. Both paths fire a ChangeEvent through
 * fireChangeListener, and updatePanel copies the alpha back onto the slider, all under the
 * adjustingControls flag shared with the panel.
 */
package com.t4l.raster.filters.editors;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

import com.t4l.Tech4Learning;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MergeImage;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;
import com.t4l.wb.VisualMemberConverter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MergeImageEditor extends ImageFilterEditor {
	/**
	 * Display text fetched once, when the editor is built, rather than resource keys that the
	 * controls look up themselves.
	 */
	String TRANSPARENCY_LABEL=Strings.getDefaultStrings().getString("MergeImageEditor.TransparencyLabel");
	String BROWSE_BUTTON=Strings.getDefaultStrings().getString("MergeImageEditor.BrowseButton");
	String BROWSE_LABEL=Strings.getDefaultStrings().getString("MergeImageEditor.ChooseFileLabel");
	MergeImage filter;
	SimplePanel simplePanel;
	/**
	 * Decides only whether the transparency label and slider are added to the layout. The slider
	 * is created and wired either way, so updatePanel still sets its value.
	 */
	boolean showTransparency=false;
	public MergeImageEditor(MergeImage filter) {
		this(filter,false);
	}
	public MergeImageEditor(MergeImage filter,boolean showTransparency) {
		super(filter);
		this.filter=filter;
		this.showTransparency=showTransparency;
		simplePanel=new SimplePanel(this);
	}
	public JPanel getPanel() {
		return simplePanel;
	}
	public void updatePanel() {
		simplePanel.updatePanel();
	}
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof MergeImage) {
			this.filter=(MergeImage)filter;
			super.filter=filter;
		} else {
			throw new IllegalArgumentException(Strings.getDefaultStrings().getString("MergeImageEditor.ImageFilterError")+filter.getName());
		}
	}
	boolean adjustingControls=false;
	static class SimplePanel extends JPanel {
		FloatSlider slider;
		JButton browseButton;
		ActionListener actionListener;
		ChangeListener changeListener;
		final MergeImageEditor owner;
		public void updatePanel() {
			owner.adjustingControls=true;
			slider.setFloatValue(owner.filter.getAlpha());
			owner.adjustingControls=false;
		}
		public SimplePanel(final MergeImageEditor editor) {
			super(new GridBagLayout());
			owner=editor;
			actionListener=new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (owner.adjustingControls)
						return;
					// The flag stays set for the whole dialog and load, so control events that
					// arrive in that span return early. Each exit path below clears it.
					owner.adjustingControls=true;
					Object source=e.getSource();
					if (source==browseButton) {
						FilenameFilter filenameFilter=new CombinedFilenameFilter(new FilenameFilter[] { Tech4Learning.getGraphicFileFilter(), ImageUtilities.getFilenameFilter() }, Strings.getDefaultStrings().getString("MergeImageEditor.SupportedImages"));
						File file=MiscFileDialog.openFileDialog(null,owner.filter.getFrame(),filenameFilter,Strings.getDefaultStrings().getString("MergeImageEditor.SupportedImages"));
						// A null file, as from a cancelled dialog, leaves the filter untouched and
						// fires nothing. The flag is cleared before this early return.
						if (file==null) {
							owner.adjustingControls=false;
							return;
						}
						BufferedImage image=null;
						String type=MiscIO.getFileType(file,true);
						// Files of a type that ImageUtilities can read are loaded through it, and
						// any other type is handed to VisualMemberConverter.
						if (ImageUtilities.supportsReadingFileType(type)) {
							image=ImageUtilities.createBufferedImage(file);
						} else {
							image=VisualMemberConverter.getBufferedImage(file);
						}
						// If the loader yields no image, the filter keeps its previous image and
						// no event is fired.
						if (image!=null) {
							owner.filter.setImage(image);
							// The event's source is the control that acted, the button or the
							// slider, rather than this panel.
							owner.fireChangeListener(new ChangeEvent(source));
						}
					}
					owner.adjustingControls=false;
				}
			};
			changeListener=new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (owner.adjustingControls)
						return;
					owner.adjustingControls=true;
					Object source=e.getSource();
					// Only the slider registers this listener, and any other source would just
					// fall through to clearing the flag.
					if (source==slider) {
						owner.filter.setAlpha(slider.getFloatValue());
						owner.fireChangeListener(new ChangeEvent(source));
					}
					owner.adjustingControls=false;
				}
			};
			browseButton=new JButton(editor.BROWSE_BUTTON);
			slider=new FloatSlider(0f,1f);
			browseButton.setToolTipText(Strings.getDefaultStrings().getString("MergeImageEditor.BrowseButtonTooltip"));
			slider.setToolTipText(Strings.getDefaultStrings().getString("MergeImageEditor.TransparecySliderTooltip"));
			browseButton.addActionListener(actionListener);
			slider.addChangeListener(changeListener);
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=c.gridy=0;
			c.weightx=c.weighty=0;
			c.anchor=GridBagConstraints.EAST;
			c.fill=GridBagConstraints.NONE;
			c.insets=normalInsets;
			add(new JLabel(editor.BROWSE_LABEL),c);
			c.gridy++;
			if (editor.showTransparency) {
				add(new JLabel(editor.TRANSPARENCY_LABEL),c);
			}
			c.gridy=0;
			c.gridx++;
			c.anchor=GridBagConstraints.WEST;
			// The browse button keeps its natural size, while the slider in the next row gets fill
			// BOTH and stretches across its column.
			c.fill=GridBagConstraints.NONE;
			c.weightx=1;
			add(browseButton,c);
			c.gridy++;
			c.fill=GridBagConstraints.BOTH;
			// With showTransparency false, row 1 stays empty in both columns and the filler still
			// goes into row 2.
			if (editor.showTransparency) {
				add(slider,c);
			}
			c.gridy++;
			c.gridx=0;
			c.gridwidth=GridBagConstraints.REMAINDER;
			c.weighty=1;
			add(new JPanel(),c);
		}
	}
}
