package com.t4l.frames;

import com.t4l.UserFriendlyException;
import com.t4l.animation.Animation;
import com.t4l.editor.Editor;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.AnimationPanel;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FloatPanel;
import com.t4l.transition.BasicTransitionAnimation;
import com.t4l.transition.TransitionAnimation;
import com.t4l.transition.TransitionManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.util.TreeNodeComparator;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * An interface to choosing and applying a scene transition.
 * Includes a preview panel for the effect.
 **/

public class FRTransitionPanel extends JPanel {
	
	// The preview panel for the transition.
	AnimationPanel preview;
	
	// Reference back to the window that holds it all together.
	FRWindow w;
	
	// The ui elements of the panel.
	JList transitions;
	JComboBox options;
	JLabel transitionsLabel;
	JLabel optionsLabel;
	JLabel previewLabel;
	FloatPanel durationField;
	JCheckBox backgroundButton;
	ColorWell background;
	JLabel durationLabel;

	Insets normalInsets;
	JPanel previewPanel;
	Insets indentInsets;
	
	// The apply button at the bottom of this panel.
	JButton apply;
	
	/**
	 * Constructor.
	 **/
	public FRTransitionPanel(FRWindow w) {
		// Instance field initializers such as actionListener, durationListener, sourceCanvases and
		// adjusting run right after this super call. They already exist when the listeners are
		// registered below.
		super(new GridBagLayout());
		preview = new AnimationPanel(null, true, true);
		transitions = new JList();
		options = new JComboBox();
		transitionsLabel = new JLabel(Strings.getDefaultStrings().get("TransitionsLabel"));
		optionsLabel = new JLabel(Strings.getDefaultStrings().get("TransitionsOptionsLabel"));
		previewLabel = new JLabel(Strings.getDefaultStrings().get("TransitionsPreviewLabel"));
		durationLabel = new JLabel(Strings.getDefaultStrings().get("TransitionsDurationLabel"));
		durationField = new FloatPanel(5, 0.1f, 60f, 1f, 0.1f);
		backgroundButton = new JCheckBox(Strings.getDefaultStrings().get("TransitionsBackgroundButton"));
		background = new ColorWell(Color.black);
		normalInsets = new Insets(3,3,3,3);
		previewPanel = new JPanel();
		indentInsets = new Insets(3,10,3,3);
		apply = new JButton(Strings.getDefaultStrings().get("TransitionsApplyButton"));

		// Build the UI.
		this.w = w;
		// This must run before updateTransitions, which reads transition names and options from
		// TransitionManager.Legacy.
		TransitionManager.initialize(); // Make sure the transition stuff is created.
		GridBagConstraints c = new GridBagConstraints();
		// Labels get 4 extra pixels on top, so they sit lower than the control beside them in the
		// same row.
		Insets leftInsets =
			new Insets(
				normalInsets.top + 4,
				normalInsets.left,
				normalInsets.bottom,
				normalInsets.right);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = 1;
		c.weighty = 0;
		c.insets = normalInsets;
		JScrollPane scrollPane = new JScrollPane(transitions);
		transitions.setVisibleRowCount(5);
		transitions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		transitions.setCellRenderer(keyRenderer);
		options.setRenderer(keyRenderer);
		c.insets = leftInsets;
		add(transitionsLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = normalInsets;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		add(scrollPane, c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = leftInsets;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		add(optionsLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = normalInsets;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0;
		add(options, c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = leftInsets;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		add(durationLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = normalInsets;
		JPanel durationPanel = new JPanel(new GridBagLayout());
		add(durationPanel, c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = leftInsets;
		add(backgroundButton, c);
		c.gridx++;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = normalInsets;
		add(background, c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = leftInsets;
		add(previewLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = normalInsets;
		add(previewPanel, c);
		c.gridx++;
		// This is a fixed spacer. Its preferred size is whatever its current size is, 20 by 70 at
		// first, which keeps the preview row at least 70 pixels tall.
		JComponent fluff = new JComponent() {
			{
				setSize(new Dimension(20, 70));
			}
			public Dimension getPreferredSize() {
				return getSize();
			}
		};
		fluff.setOpaque(false);
		c.weightx = 0;
		add(fluff, c);
		c.gridx = 0;
		c.gridy++;
		// The Apply button spans every remaining column of the last row.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.CENTER;
		add(apply, c);
		
		// Hook everything up, plumb, and caulk.
		durationField.addChangeListener(durationListener);
		previewPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		previewPanel.setLayout(new GridBagLayout());
		{
			c.insets = new Insets(0,0,0,0);
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.CENTER;
			previewPanel.add(preview, c);
		}
		background.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0) return;
				// Picking a colour switches the background checkbox on as well.
				backgroundButton.setSelected(true);
				updatePreview();
			}
		});
		backgroundButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0) return;
				updatePreview();
			}
		});
		background.setColor(PreferenceManager.roaming.getColor("Frames.frameBackground", Color.black));
		backgroundButton.setSelected(true);
		transitions.addListSelectionListener(new ListSelectionListener() {
			// The list is never left without a selection. A clear (index -1) is undone by
			// reselecting the last valid index, which fires this listener again with that index.
			int lastSelectedIndex = 0;
			public void valueChanged(ListSelectionEvent e) {
				if (adjusting > 0) return;
				int i = transitions.getSelectedIndex();
				if (i < 0) {
					transitions.setSelectedIndex(lastSelectedIndex);
					return;
				}
				lastSelectedIndex = i;
				updateOptions();
			}
		});
		options.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0) return;
				updateOptions();
			}
		});

		// Set up the transition list.
		updateTransitions();
		
		// Hook up the apply button.
		apply.addActionListener(actionListener);
		
		// Fix the fonts.
		Editor.setFont(this, Editor.preferedFont, null);
		
		{
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 0;
		c2.gridy = 0;
		c2.weightx = 0.0;
		c2.weighty = 1.0;
		c2.fill = GridBagConstraints.NONE;
		c2.insets = new Insets(0,0,0,4);
		c2.gridwidth = 1;
		durationPanel.add(durationField,c2);
		c2.gridx++;
		c2.weightx = 1.0;
		durationPanel.add(new JPanel(),c2);
		}
	}

	/**
	 * A listener for when the Apply button is pressed.
	 **/
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			applyTransition();
		}
	};

	/**
	 * Activates this panel in the edit panel.
	 **/
	public void activate() {
		// Clearing the cached key forces updatePreview below to render again, even if nothing it
		// keys on has changed.
		lastKey = "";
		w.deselectText.run(); // Get rid of any text cursors.
		// This throws UserFriendlyException when nothing usable is selected and no canvas is
		// current. That happens before showPanel, so the panel is then not shown.
		tweakSelection();
		w.editingPanel.showPanel(this,"transitions",Strings.getDefaultStrings().get("TransitionsTitle"));
		updatePreview();
	}


	/**
	 * This is called when the Apply button is pressed.
	 * A new thread is created to render the frames.  The
	 * canvas in the document window will then be replaced with
	 * a canvas group containing the frames used to create the
	 * animation.
	 **/
	public void applyTransition() { // This runs asyncronously, but it's OK because it's on a button.
		// Create the thread to perform the effect apply.
		Thread thread = new TransitionApplyThread(this);
		thread.start();
	}
	
	/**
	 * Do some work on the selection in the document.
	 * If there is exactly one visual canvas selected, we need to also select the next sibling.
	 * Selected visual components are replaced by their canvases, and selected canvas
	 * groups by the canvases they contain.
	 **/
	private void tweakSelection() {
		// Add everything to a vector.
		Vector selected = new Vector();
		// Visual components stand for their canvases, and groups stand for their non-null
		// canvases. Each canvas is taken only once.
		Object[] selection = w.getSelectionModel().getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualComponent) {
				VisualCanvas vc = ((VisualComponent) selection[i]).getCanvas();
				if (!selected.contains(vc))
					selected.add(vc);
			} else if (selection[i] instanceof VisualCanvasGroup) {
				VisualCanvasGroup vcg = (VisualCanvasGroup) selection[i];
				for (int j = 0; j < vcg.getCanvasCount(); j++) {
					VisualCanvas canvas = vcg.getCanvas(j);
					if (canvas != null) {
					if (!selected.contains(canvas))
						selected.add(canvas);
					}
				}
			}
		}
		VisualCanvas[] canvases = (VisualCanvas[]) selected.toArray(new VisualCanvas[selected.size()]);
		// Tree order puts the earliest canvas first, which getCanvas1 and getCanvas2 rely on for
		// the "from" and "to" images.
		Arrays.sort(canvases, TreeNodeComparator.comparator);
		// Check to see if we need to update the preview.
		boolean dirty = false;
		// The new canvases are compared by identity, position by position, with those used last
		// time.
		if (canvases.length == sourceCanvases.length) {
			for (int i = 0; i < canvases.length; i++) {
				if (canvases[i] != sourceCanvases[i]) {
					dirty = true;
					i = canvases.length;
				}
			}
		} else
			dirty = true;
		if (dirty)
			updatePreview();
		// Add what needs to be added, and change the selection if we can't use it.
		if (canvases.length == 0) {
			if (w.vcp.getCanvas() == null) {
				throw new UserFriendlyException(Strings.getDefaultStrings().get("TransitionsError1"));
			} else {
				canvases = new VisualCanvas[]{w.vcp.getCanvas()};
			}
		}
		// A lone canvas is paired with the one after it. A canvas with no successor stays alone,
		// and getAnimation then transitions it to black.
		if (canvases.length == 1) {
			VisualCanvas vc = canvases[0];
			VisualCanvas next = vc.getNextCanvas();
			if (next != null) {
				w.getSelectionModel().setSelection(new DocumentNode[]{vc,next});
				sourceCanvases = new VisualCanvas[]{vc,next};
			} else {
				w.getSelectionModel().setSelection(new DocumentNode[]{vc});
				sourceCanvases = new VisualCanvas[]{vc};
			}
		} else {
			w.getSelectionModel().setSelection(canvases);
			sourceCanvases = canvases;
		}
	}
	
	/**
	 * Output looks like "[ a, b]", or "[ ]" when the array is empty. A null element throws.
	 */
	private String toString(Object[] obj) {
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		sb.append(' ');
		if (obj.length == 0) 
			sb.append(']');
		else if (obj.length == 1) {
			sb.append(obj[0].toString());
			sb.append(']');			
		} else {
			sb.append(obj[0].toString());
			for (int i = 1; i < obj.length; i++) {
				sb.append(',');
				sb.append(' ');
				sb.append(obj[i].toString());
			}
			sb.append(']');
		}
		return sb.toString();
	}
	
	/**
	 * Returns the last set of visual canvases that we've used.
	 **/
	VisualCanvas[] sourceCanvases = new VisualCanvas[0];
	protected VisualCanvas[] getSourceCanvases() {
		return sourceCanvases;
	}
	
	/**
	 * Updates the preview when the duration changes.
	 **/
	ChangeListener durationListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updatePreview();
		}
	};

	/**
	 * The list and the box hold the keys of the transitions and their options; each is shown by
	 * its text in the strings, or by the key itself where the strings have none.
	 */
	static DefaultListCellRenderer keyRenderer = new DefaultListCellRenderer() {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			String text = (value == null) ? null : Strings.getDefaultStrings().get(value.toString());
			return super.getListCellRendererComponent(list, (text == null) ? value : text, index, isSelected, cellHasFocus);
		}
	};

	private void updateTransitions() {
		// Build an array of names for the transitions to use in the list.
		Vector vector = new Vector();
		String[] names = TransitionManager.Legacy.getNames(false);
		for (int i = 0; i < names.length; i++)
			if (names[i] != null) vector.add(names[i]);
		// Add the names to the list.
		transitions.removeAll();
		transitions.setListData(vector);
		// Selecting the first entry fires the list listener, which fills the options box.
		transitions.setSelectedIndex(0);
		// Update the preview.
		updatePreview();
	}
	
	private BufferedImage getImage1(boolean usePlaybackSize) {
		VisualCanvas vc = getCanvas1();
		return getImage(vc, usePlaybackSize);
	}
	
	private BufferedImage getImage2(boolean usePlaybackSize) {
		VisualCanvas vc = getCanvas2();
		return getImage(vc, usePlaybackSize);
	}
	
	/**
	 * With true this returns the canvas thumbnail, which callers check back in after scaling. With
	 * false it returns a checked-out image at the canvas's full size.
	 */
	private BufferedImage getImage(VisualCanvas vc, boolean usePlaybackSize) {
		if (usePlaybackSize) {
			return vc.getThumbnail(null,null,false);
		} else {
			BufferedImage bi = ImageUtilities.checkoutImage(vc.getWidth(), vc.getHeight());
			// Painting may change the canvas cache, so a canvas that was cached is cached again
			// afterwards.
			boolean wasCached = vc.isCached();
			Graphics2D g2 = bi.createGraphics();
			vc.paint(g2,true);
			g2.dispose();
			if (wasCached) {
				vc.cache();
			}
			return bi;
		}
	}
	
	private VisualCanvas getCanvas1() {
		return sourceCanvases[0];
	}
	
	/**
	 * With one source canvas this is the same canvas as getCanvas1.
	 */
	private VisualCanvas getCanvas2() {
		return sourceCanvases[sourceCanvases.length - 1];
	}
	
	private String lastKey = "";
	
	/**
	 * Updates the animation and the animation panel.
	 **/
	private void updatePreview() {
		// Make sure we're being shown, first, and then set the size of the animation.
		if (w.editingPanel == null)
			return;
		if (!w.editingPanel.isShowing("transitions"))
			return;
		Color bkgnd = null;
		if (backgroundButton.isSelected()) {
			bkgnd = background.getColor();
		}
		if (bkgnd == null) {
			preview.setOpaque(false);
		} else {
			preview.setBackground(background.getColor());
			preview.setOpaque(true);
		}
		// See if we need to draw anything.
		String key = 
			transitions.getSelectedValue().toString()
			+ " " + options.getSelectedItem()
			+ " " + durationField.getFloat()
			+ " " + isShowing();
		// The key covers every input to the render, and an identical key skips it. For example,
		// transition "Wipe", option "Left", duration 1.0, showing, and canvases 12 and 13 give
		// "Wipe Left 1.0 true12 13 ".
		for (int i = 0; i < sourceCanvases.length; i++) {
			// Include the IDs, so that we know if we need a redraw when the canvases change.
			key = key + sourceCanvases[i].getID() + " ";
		}
		// Enable / disable the background and options.
		boolean backgroundEnabled = 
			!TransitionManager.Legacy.isOpaque(getTransition(),(String) options.getSelectedItem());
		// These are updated before the key check, so they follow the selected transition and
		// option even when rendering is skipped.
		background.setEnabled(backgroundEnabled);
		backgroundButton.setEnabled(backgroundEnabled);
		// Skip the render if we've done it before.
		if (key.equals(lastKey)) return;
		lastKey = key;
		// The key is stored even when there are no canvases.
		if (sourceCanvases.length < 1) {
			// Leave.
			return;
		}
		// Compute the size to use.
		int maxWidth = Math.min(preview.getWidth(),100);
		int maxHeight = Math.min(preview.getHeight(),75);
		// Before the preview is laid out its size is tiny or zero, so the 100 by 75 bound is used
		// instead.
		if (maxWidth <= 5 || maxHeight <= 5) {
			maxWidth = 100;
			maxHeight = 75;
		}
		float widthRatio = (float) w.animation.getHeight() / (float) w.animation.getWidth();
		Dimension d = new Dimension();
		// This fits the animation's aspect ratio inside the bound. For 640x480 the ratio is 0.75,
		// and 75 is not below 75, so height is 75 and width is (int)(75/0.75+0.5) = 100. For
		// 1920x1080 the ratio is 0.5625, and 56.25 < 75, so width is 100 and height is
		// (int)(56.25+0.5) = 56.
		if ((widthRatio * maxWidth) < maxHeight) {
			d.width = maxWidth;
			d.height = (int) (((float) maxWidth) * widthRatio + 0.5);
		} else {
			d.height = maxHeight;
			d.width = (int) (((float) maxHeight) / widthRatio + 0.5);
		}
		// Render the animation.
		Animation animation = getAnimation(d, 2.0f);
		// The preview ends with a 2.0 end delay, while the apply thread passes 0.
		preview.setAnimation(animation);
		preview.start();
	}
	
	/**
	 * Returns the selected transition, to be used for any key requests of that nature.
	 **/
	protected String getTransition() {
		if (transitions.getSelectedValue() == null)
			return null;
		return transitions.getSelectedValue().toString();
	}

	/**
	 * Builds the transition animation for the source canvases at the given size.
	 **/
	protected Animation getAnimation(Dimension size, float endDelay) {
		String optionsString = options.getSelectedItem().toString();
		// A disabled options box holds only the "none" placeholder, so no option is passed on.
		if (!options.isEnabled())
			optionsString = null;
		// When both sides are strictly smaller than the playback size, canvas thumbnails are used
		// and scaled to the requested size.
		if (
			size.width < VisualTreeAnimation.playbackImageSize.width &&
			size.height < VisualTreeAnimation.playbackImageSize.height) {
			// Try to use playback sized images.
			if (sourceCanvases.length == 1) {
				// With one canvas, the transition runs from it to a solid black frame of the
				// requested size.
				BufferedImage bi1 = getImage1(true);
				BufferedImage bi2 = ImageUtilities.createScaledImage(bi1,size.width, size.height,false,false);
				BufferedImage bi3 = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
				Graphics g = bi3.getGraphics();
				g.setColor(Color.black);
				g.fillRect(0,0,size.width,size.height);
				g.dispose();
				ImageUtilities.checkinImage(bi1);  // release
				return new BasicTransitionAnimation(bi2, bi3, getTransition(), optionsString, durationField.getFloat(),endDelay);
			}
			if (sourceCanvases.length == 2) {
				BufferedImage bi1 = getImage1(true);
				BufferedImage bi2 = getImage2(true);
				BufferedImage bi3 = ImageUtilities.createScaledImage(bi1,size.width, size.height,false,false);
				BufferedImage bi4 = ImageUtilities.createScaledImage(bi2,size.width, size.height,false,false);
				ImageUtilities.checkinImage(bi1);
				ImageUtilities.checkinImage(bi2);
				return new BasicTransitionAnimation(bi3, bi4, getTransition(), optionsString, durationField.getFloat(), endDelay);
			}
			// With more than two canvases, frames are rendered on demand from the whole run.
			return new LiveMotionTransitionAnimation(this, sourceCanvases, size, getTransition(), optionsString, durationField.getFloat(), endDelay);
		} else {
			// Try to use normal sized images.
			if (sourceCanvases.length == 1) {
				// Full-size canvas images are used unscaled here. Only the black frame takes the
				// requested size.
				BufferedImage bi1 = getImage1(false);
				BufferedImage bi2 = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
				Graphics g = bi2.getGraphics();
				g.setColor(Color.black);
				g.fillRect(0,0,size.width,size.height);
				g.dispose();
				return new BasicTransitionAnimation(bi1, bi2, getTransition(), optionsString, durationField.getFloat(),endDelay);
			}
			if (sourceCanvases.length == 2) {
				BufferedImage bi1 = getImage1(false);
				BufferedImage bi2 = getImage2(false);
				return new BasicTransitionAnimation(bi1, bi2, getTransition(), optionsString, durationField.getFloat(), endDelay);
			}
			return new LiveMotionTransitionAnimation(this, sourceCanvases, size, getTransition(), optionsString, durationField.getFloat(), endDelay);
		}
	}
	
		
	/**
	 * While this is above zero, the list, options, colour and checkbox listeners ignore events.
	 * updateOptions raises it because removing and adding items fires the options box's action
	 * listener.
	 */
	int adjusting = 0;
	
	/**
	 * Updates the list of transition options.
	 */
	private void updateOptions() {
		adjusting++;
		// Get the selected option, and clear the box.
		String option = (String) options.getSelectedItem();
		options.removeAllItems();
		// Get the list of options, or null it.
		String transition = getTransition();
		String[] optionNames = null;
		if (transition != null)	optionNames = TransitionManager.Legacy.getOptions(transition);
		if (optionNames == null || optionNames.length == 0) {
			options.setEnabled(false);
			options.addItem(Strings.getDefaultStrings().get("TransitionsOptionsNone"));
		} else {
			options.setEnabled(true);
			for (int i = 0; i < optionNames.length; i++) {
				options.addItem(optionNames[i]);
				if (optionNames[i].equals(option))
					options.setSelectedIndex(i);
			}
		}
		Dimension d = options.getPreferredSize();
		d.width = 20; // Set the combo box so that it right-justifies.
		options.setMaximumSize(d);
		options.setPreferredSize(d);
		adjusting--;
		
		// The preview is refreshed once, after the rebuild, rather than once for each item added.
		updatePreview();
	}

	/**
	 * Class used to iterate through the various images in the set of image sources.
	 **/
	static class LiveMotionTransitionAnimation extends TransitionAnimation {
		@SuppressWarnings("hiding")
		VisualCanvas[] vc;
		@SuppressWarnings("hiding")
		float totalD;
		@SuppressWarnings("hiding")
		boolean transitionOpaque;
		
		final FRTransitionPanel panel;

		/**
		 * Constructor.
		 **/
		public LiveMotionTransitionAnimation(FRTransitionPanel panel, VisualCanvas[] canvases, Dimension size, String transitionName, String transitionOption, float duration, float endDelays) {
			super(size, transitionName, transitionOption, duration, endDelays);
			this.panel = panel;
			vc = new VisualCanvas[canvases.length];
			// This animation keeps its own array, so reassigning the panel's sourceCanvases later
			// does not affect it.
			System.arraycopy(canvases, 0, vc, 0, canvases.length);
			totalD = 0;
			// totalD is the summed duration of all canvases. The first image samples its first
			// half and the second image its second half.
			for (int i = 0; i < vc.length; i++) totalD += vc[i].getDuration();
			// Check to see whether the transitionName generates an opaque result.
			transitionOpaque = TransitionManager.Legacy.isOpaque(transitionName, transitionOption); 
		}
		
		public File[] getAudioFiles() {
			return new File[0];
		}
		
		/**
		 * Overrides to compute images on the fly.
		 **/
		public BufferedImage getImage1(int frame) {
			// Progress runs from 0 to 1 over the frames. For durations 2, 3 and 5, totalD is 10.
			// At progress 0.5, image 1 uses time 2.5 (the second canvas) and image 2 uses time 7.5
			// (the third canvas).
			float progress = ((frame) / (getFrameCount() - 1.0f));
			// Compute the total time the first scene will show (at most) --- just average the sums.
			float time = progress * totalD / 2;
			return getImage(time);
		}
		
		/**
		 * Overrides to compute images on the fly.
		 **/
		public BufferedImage getImage2(int frame) {
			float progress = ((frame) / (getFrameCount() - 1.0f));
			// Compute the total time the second scene will show (at most) --- just average the sums.
			float time = progress * totalD / 2 + totalD / 2;
			return getImage(time);
		}
		
		/**
		 * Check the alpha for a frame.
		 **/
		public boolean isFrameAlphaEnabled(int frame) {
			// A frame needs alpha unless the transition and both canvases showing at that frame
			// are opaque.
			boolean areFramesOpaque = isOpaque(getCanvas1ForFrame(frame)) && isOpaque(getCanvas2ForFrame(frame));
			boolean opaque = transitionOpaque && areFramesOpaque;
			return !opaque;
		}
		
		public VisualCanvas getCanvas2ForFrame(int frame) {
			float progress = ((frame) / (getFrameCount() - 1.0f));
			// Compute the total time the second scene will show (at most) --- just average the sums.
			float time = progress * totalD / 2 + totalD / 2;
			return getCanvasForTime(time);
		}

		public VisualCanvas getCanvas1ForFrame(int frame) {
			float progress = ((frame) / (getFrameCount() - 1.0f));
			// Compute the total time the first scene will show (at most) --- just average the sums.
			float time = progress * totalD / 2;
			return getCanvasForTime(time);
		}
		
		public boolean isOpaque(VisualCanvas vc) {
			if (!vc.isFillActive()) return false;
			Paint fill = vc.getFill();
			if (fill instanceof Color) {
				if (((Color ) fill).getAlpha() > 250) // Count fully opaque and nearly opaque (alpha above 250) as opaque.
					return true;
			}
			// Any other kind of fill might look different for the various images,
			// so it is treated as not opaque.
			return false;
		}
		
		/**
		 * Get the appropriate canvas for a a timecount.
		 **/
		public VisualCanvas getCanvasForTime(float time) {
			int index = 0;
			VisualCanvas canvas = vc[index];
			// A time exactly equal to a canvas's duration stays on that canvas. Only longer times
			// move on to the next one.
			while (canvas.getDuration() < time) {
				time -= canvas.getDuration();
				if (++index < vc.length) canvas = vc[index];
			}
			return canvas;
		}
		
		/**
		 * Renders the canvas showing at the given time at the size of this animation.
		 **/
		protected BufferedImage getImage(float time) {
			VisualCanvas canvas = getCanvasForTime(time);
			// If the playback size is strictly larger on both sides, the thumbnail is scaled down
			// and checked back in.
			if (
				VisualTreeAnimation.playbackImageSize.width > getWidth() &&
				VisualTreeAnimation.playbackImageSize.height > getHeight()) {
				BufferedImage bi = canvas.getThumbnail(null, null, false);
				BufferedImage returnValue = ImageUtilities.createScaledImage(bi,getWidth(),getHeight(),false,false);
				ImageUtilities.checkinImage(bi);
				return returnValue;
			} else {
				// Build the image we're going to use.
				BufferedImage bi = new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = bi.createGraphics();
				boolean wasCached = canvas.isCached();
				// Scale the canvas to the size of the animation.
				float xScale = (float) getWidth() / (float) canvas.getWidth();
				float yScale = (float) getHeight() / (float) canvas.getHeight();
				g.scale(xScale,yScale);
				canvas.paint(g,true);
				g.dispose();
				// Painting may change the cache, so a canvas that was cached is cached again.
				if (wasCached) {
					canvas.cache();
				}
				return bi;
			}
		}
		
	}
}
