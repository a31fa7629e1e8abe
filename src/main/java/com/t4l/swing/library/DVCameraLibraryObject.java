/*
 * Shows a live camera preview cut into a chosen outline (square, circle, oval, star or heart), and
 * turns the current frame into a shape snippet file for the library. The constructor builds three
 * cards (initialising, capture controls, error) and shows the init card. startPreviewing gets the
 * process-wide SharedVideoCapture, checks its setup error and switches to the capture or error
 * card; stopPreviewing releases it again. On each change event from the capture, PlaybackPanel
 * pulls a frame into captureImage, mirrors it if the roaming preference asks, and masks it with
 * curShape scaled by shapeSize. getObject, used by the snapshot button, the copy item and the
 * resource label, writes that frame into a temporary snippet whose shape is filled with it.
 */
package com.t4l.swing.library;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.animation.AbstractVideoCapture;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.image.ImageUtilities;
import com.t4l.image.JpegImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.io.ReadOnlyFile;
import com.t4l.plaf.RoundedBorderUI;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTVideoCapture;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A leaf ResourceObject: getChildCount is 0 and the child listings return null, yet
 * isResourceContainer reports true. getPanel hands the card panel to the library for display.
 */
public class DVCameraLibraryObject implements ResourceObject {
	
	/**
	 * Receives the built snippet through fileSelected when the snapshot button is pressed; also
	 * the source of frame.
	 */
	LibraryPanel library;
	/**
	 * Passed to getCapture, which hands it to SharedVideoCapture for building the inner
	 * QTVideoCapture.
	 */
	ApplicationFrame frame;
	
	// Camera widgets
	Dimension captureDimension;
	/**
	 * CardLayout holder for the init, capture and error panels, keyed by INIT_PANEL, CAPTURE_PANEL
	 * and ERROR_PANEL; showPanel is the only switch between them.
	 */
	JPanel cameraCardPanel;
	JPanel cameraCapturePanel, cameraInitPanel, cameraErrorPanel;
	PlaybackPanel playbackPanel;
	/**
	 * This instance's handle on the shared capture. It is null until startPreviewing or isMissing
	 * obtains one, and is set back to null after stopPreviewing or a failed setup; getObject
	 * returns null while it is null.
	 */
	AbstractVideoCapture capture;
	LocalizedButton snapshotButton, freezeButton;
	/**
	 * freezeButton shows pauseIcon while cameraPreviewing is true and playIcon while the frame is
	 * frozen.
	 */
	Icon pauseIcon, playIcon;
	LocalizedToggleButton squareShapeButton, circleShapeButton, ovalShapeButton, starShapeButton, heartShapeButton;
	FloatSlider sizeSlider;
	LocalizedToolbarButton emsmallenButton, embiggenButton;
	/**
	 * Zoom of the camera image inside the mask, kept in step with sizeSlider (range 1 to 6). At 1
	 * the frame fills the preview; at 2 it is drawn twice as large and centred, so only its middle
	 * half in each direction shows through the shape.
	 */
	float shapeSize = 1;
	
	/**
	 * Loaded by createShape from resource snippets; any of them is null if its file cannot be read
	 * as a single VisualShape.
	 */
	VisualShape squareShape, circleShape, ovalShape, starShape, heartShape;
	
	/**
	 * Current mask, used by both the preview and getObject. It starts as squareShape and is
	 * changed only by the shape toggle buttons.
	 */
	VisualShape curShape;
	
	/**
	 * Created by the PlaybackPanel constructor, not by this class's constructor, and shown on any
	 * mouse press over the preview.
	 */
	JPopupMenu cameraMenu;
	LocalizedMenuItem mirrorItem, copyItem;

	// Camera labels and button
	LocalizedTextArea initLabel, errorTextArea, suggestionTextArea;
	LocalizedButton retryButton;

	// shared capture object
	private static SharedVideoCapture sharedCapture;

	public AbstractVideoCapture getCapture(ApplicationFrame frame) {

		if (sharedCapture == null) {
			sharedCapture = new SharedVideoCapture(this, frame);
		}

		sharedCapture.share();
		return (sharedCapture);
	}
	
	public void reset() {
		sharedCapture = null;
	}

	public DVCameraLibraryObject(LibraryPanel library, Dimension d) {
		this(library, d, true, true);
	}
	
	/**
	 * One listener for every button and menu item, dispatching on the identity of the event
	 * source. As a field initializer it exists before the constructor body runs, which the
	 * PlaybackPanel constructor relies on when it attaches it to the menu items.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == snapshotButton) {
				// getObject builds a new snippet file on each call; it is null when there is no
				// capture or no frame yet, and then nothing goes to the library.
				Object cap = getObject();
				if (cap != null) {
					library.fileSelected(getName(), cap, null);
				} 
			} else if (src == freezeButton) {
				// Freezing only flips cameraPreviewing. While it is false, PlaybackPanel keeps
				// painting the last captureImage instead of fetching new frames.
				if (capture != null) {
					if (cameraPreviewing) {
						cameraPreviewing = false;
						freezeButton.setIcon(playIcon);
					} else {
						cameraPreviewing = true;
						freezeButton.setIcon(pauseIcon);
					}
				}
			} else
			if (src == squareShapeButton) {
				// Skipping a click on the already selected shape avoids refitting and repainting
				// for nothing; the same check is used for each shape below.
				if (curShape != squareShape) {
					curShape = squareShape;
					updateShape();
				}
			} else
			if (src == circleShapeButton) {
				if (curShape != circleShape) {
					curShape = circleShape;
					updateShape();
				}
			} else
			if (src == ovalShapeButton) {
				if (curShape != ovalShape) {
					curShape = ovalShape;
					updateShape();
				}
			} else
			if (src == starShapeButton) {
				if (curShape != starShape) {
					curShape = starShape;
					updateShape();
				}
			} else
			if (src == heartShapeButton) {
				if (curShape != heartShape) {
					curShape = heartShape;
					updateShape();
				}
			} else 
			if (src == emsmallenButton) {
				// Steps down by one and clamps at the slider minimum, for example 1.5 gives 0.5,
				// which is raised to 1.
				float c = sizeSlider.getFloatValue() - 1;
				if (c < sizeSlider.getFloatMinimum()) {
					c = sizeSlider.getFloatMinimum();
				}
				sizeSlider.setFloatValue(c);
			} else
			if (src == embiggenButton) {
				// Steps up by one and clamps at the slider maximum, for example 5.5 gives 6.5,
				// which is lowered to 6.
				float c = sizeSlider.getFloatValue() + 1;
				if (c > sizeSlider.getFloatMaximum()) {
					c = sizeSlider.getFloatMaximum();
				}
				sizeSlider.setFloatValue(c);
			} else
			if (src == mirrorItem) {
				// Inverts the stored preference; since isMirroring defaults to true, the first use
				// turns mirroring off. PlaybackPanel reads the preference again on every update.
				boolean b = isMirroring();
				PreferenceManager.roaming.setBoolean(DV_CAMERA_MIRROR_KEY, !b);
			} else
			if (src == copyItem) {
				doCopyCamera();
			} else
			if (src == retryButton) {
				// Runs the full start sequence again, including a new setup check, after the error
				// card was shown.
				startPreviewing();				
			}
		}
	};

	private static final String  INIT_PANEL = "init_panel";
	private static final String  CAPTURE_PANEL = "capture_panel";
	private static final String  ERROR_PANEL = "error_panel";

	/**
	 * showSnapshot and showFreeze choose which round buttons appear in the row under the size
	 * toolbar.
	 */
	public DVCameraLibraryObject(LibraryPanel library, Dimension d, boolean showSnapshot, boolean showFreeze) {

		this.library = library;
		this.frame = library.getApplicationFrame();
		
		captureDimension = d;

		// Starts with no capture; its constructor also creates cameraMenu, mirrorItem and copyItem
		// on this object. Min, preferred and max size are all pinned to captureDimension, so the
		// panel and the masks share one size.
		playbackPanel = new PlaybackPanel(this, null);
		playbackPanel.setPreferredSize(captureDimension);
		playbackPanel.setMinimumSize(captureDimension);
		playbackPanel.setMaximumSize(captureDimension);

		snapshotButton = new LocalizedButton(new PaddedIcon(Tech4Learning.getIcon("swing/library/resources/buttonSnapPicture.png"), new Insets(0,1,0,0)));
		snapshotButton.setToolTipText(Strings.getDefaultStrings(), "DVCameraLibraryObject.CaptureTooltip");
		snapshotButton.setUI(new CircleButtonUI(37f));
		snapshotButton.addActionListener(actionListener);
		
		pauseIcon = new PaddedIcon(Tech4Learning.getIcon("swing/library/resources/pause.png"), new Insets(0,1,0,0));
		playIcon = new PaddedIcon(Tech4Learning.getIcon("swing/library/resources/play.png"), new Insets(0,1,0,0));
		// Starts with the pause icon to match cameraPreviewing starting true.
		freezeButton = new LocalizedButton(pauseIcon);
		freezeButton.setToolTipText(Strings.getDefaultStrings(), "DVCameraLibraryObject.FreezeTooltip");
		freezeButton.setUI(new CircleButtonUI(37f));
		freezeButton.addActionListener(actionListener);

		// shape selectors
		Insets shapeInsetsL = new Insets(3,6,3,0);
		// The left and right insets add 6 pixels of padding only at the two ends of the shape
		// toolbar.
		Insets shapeInsetsM = new Insets(3,0,3,0);
		Insets shapeInsetsR = new Insets(3,0,3,6);
		squareShapeButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("swing/library/resources/panelCaptureRect.png"), shapeInsetsL));
		circleShapeButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("swing/library/resources/panelCaptureCircle.png"), shapeInsetsM));
		ovalShapeButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("swing/library/resources/panelCaptureOval.png"), shapeInsetsM));
		starShapeButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("swing/library/resources/panelCaptureStar.png"), shapeInsetsM));
		heartShapeButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("swing/library/resources/panelCaptureHeart.png"), shapeInsetsR));
		
		squareShapeButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "DVCameraLibraryObject.RectTooltip"));
		circleShapeButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "DVCameraLibraryObject.CircleTooltip"));
		ovalShapeButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "DVCameraLibraryObject.OvalTooltip"));
		starShapeButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "DVCameraLibraryObject.StarTooltip"));
		heartShapeButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "DVCameraLibraryObject.HeartTooltip"));

		JToolBar modeToolbar = new JToolBar();
		modeToolbar.setFloatable(false);
		modeToolbar.add(squareShapeButton);
		modeToolbar.add(circleShapeButton);
		modeToolbar.add(ovalShapeButton);
		modeToolbar.add(starShapeButton);
		modeToolbar.add(heartShapeButton);
		
		// The group keeps exactly one shape button selected; square is chosen first to match
		// curShape being set to squareShape below.
		ButtonGroup bg = new ButtonGroup();
		bg.add(squareShapeButton);
		bg.add(circleShapeButton);
		bg.add(ovalShapeButton);
		bg.add(starShapeButton);
		bg.add(heartShapeButton);
		
		squareShapeButton.setSelected(true);
		
		// setButtonUI also registers actionListener, so the shape buttons get their listener only
		// here.
		setButtonUI(squareShapeButton);
		setButtonUI(circleShapeButton);
		setButtonUI(ovalShapeButton);
		setButtonUI(starShapeButton);
		setButtonUI(heartShapeButton);
		
		sizeSlider = new FloatSlider(1f, 6f);
		sizeSlider.setFloatValue(1f);
		sizeSlider.setOpaque(false);
		// Toolbar button inset is 4 on Mac and 1 elsewhere.
		int inset = 1;
		if (OSTricks.usingMac)
			inset = 4;
		
		ImageIcon icon = Tech4Learning.getIcon("swing/library/resources/panelCaptureZoomS.png");
		emsmallenButton = new LocalizedToolbarButton(icon, null, null, inset, false, false, Strings.getDefaultStrings(), "");

		icon = Tech4Learning.getIcon("swing/library/resources/panelCaptureZoomB.png");
		embiggenButton = new LocalizedToolbarButton(icon, null, null, inset, false, false, Strings.getDefaultStrings(), "");
		
		emsmallenButton.addActionListener(actionListener);
		embiggenButton.addActionListener(actionListener);
		
		JToolBar emsmallenToolbar = new JToolBar();
		emsmallenToolbar.setFloatable(false);
		emsmallenToolbar.add(emsmallenButton);

		JToolBar embiggenToolbar = new JToolBar();
		embiggenToolbar.setFloatable(false);
		embiggenToolbar.add(embiggenButton);

		// Copies the slider value into shapeSize, then calls updateShape, which ends with the
		// repaint that shows the new zoom.
		sizeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				shapeSize = sizeSlider.getFloatValue();
				updateShape();
			}
		});

		JToolBar sizeToolbar = new JToolBar();
		sizeToolbar.setFloatable(false);
		sizeToolbar.add(emsmallenButton);
		sizeToolbar.add(sizeSlider);
		sizeToolbar.add(embiggenButton);
		// Fixes the slider width at 160 while keeping its natural height.
		Dimension dim = sizeSlider.getPreferredSize();
		dim.setSize(160, dim.height);
		sizeSlider.setPreferredSize(dim);
		sizeSlider.setMinimumSize(dim);

		// Rows from top to bottom: preview, shape toolbar, size toolbar, optional button row,
		// filler. gridwidth 2 spans two columns so the button row can split into halves.
		cameraCapturePanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.gridheight = 1;
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTH;
		JPanel p = new JPanel();
		p.setBorder(new RoundedBorder());
		p.add(playbackPanel);
		cameraCapturePanel.add(p, c);

		c.gridy++;
		c.weighty = 0;
		cameraCapturePanel.add(modeToolbar, c);
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		cameraCapturePanel.add(sizeToolbar, c);
		
		// Each button takes one column with weight 0.5; snapshot anchors east and freeze west, so
		// the pair meets at the centre.
		if (showSnapshot && showFreeze) {
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			c.gridy++;
			c.weightx = 0.5;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			cameraCapturePanel.add(snapshotButton, c);
			
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			cameraCapturePanel.add(freezeButton, c);
		} else if (showSnapshot) {
			c.gridy++;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.NORTH;
			cameraCapturePanel.add(snapshotButton, c);
		} else if (showFreeze) {
			c.gridy++;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.NORTH;
			cameraCapturePanel.add(freezeButton, c);
		}
		// The filler takes weighty 1 and absorbs leftover height, keeping the controls at the top.
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		cameraCapturePanel.add(new JPanel(), c);

		cameraCapturePanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		cameraCapturePanel.setBackground(Color.white);
		MiscAWT.tintPanel(cameraCapturePanel, Color.white);

		// load the shapes
		squareShape = createShape("square.snippet");
		circleShape = createShape("circle.snippet");
		ovalShape = createShape("oval.snippet");
		starShape = createShape("star.snippet");
		heartShape = createShape("heart.snippet");
		
		// If the square shape failed to load, curShape is null, updateShape does nothing and no
		// mask is painted.
		curShape = squareShape;
		updateShape();
		
		initLabel = new LocalizedTextArea(Strings.getDefaultStrings(), "DVCameraLibraryObject.Init");
		initLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));

		// The constraints object is reused and reset. gridy is incremented before the label is
		// added, so the label sits in row 1.
		cameraInitPanel = new JPanel(new GridBagLayout());
		c.insets = new Insets(5, 5, 5, 5);
		c.gridheight = 1;
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTH;
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		cameraInitPanel.add(initLabel, c);

		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		c.weightx = 1;
		cameraInitPanel.add(new JPanel(), c);

		cameraInitPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		cameraInitPanel.setBackground(Color.white);
		MiscAWT.tintPanel(cameraInitPanel, Color.white);	
		
		// The error text is formatted with the application name.
		errorTextArea = new LocalizedTextArea(new LocalizedString.Basic(Strings.getDefaultStrings(), "DVCameraLibraryObject.Error", new String[] {Application.getApplicationName()}));
		errorTextArea.setEditable(false);
		errorTextArea.setOpaque(false);
		errorTextArea.setLineWrap(true);
		errorTextArea.setWrapStyleWord(true);
		errorTextArea.setFont(new Font("SansSerif", Font.PLAIN, 12));

		suggestionTextArea = new LocalizedTextArea(Strings.getDefaultStrings(), "DVCameraLibraryObject.Suggestion");
		suggestionTextArea.setEditable(false);
		suggestionTextArea.setOpaque(false);
		suggestionTextArea.setLineWrap(true);
		suggestionTextArea.setWrapStyleWord(true);
		suggestionTextArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
		
		// A fixed 200 by 50 minimum and preferred size gives the wrapping text areas a width to
		// wrap against.
		Dimension d1 = new Dimension(200, 50);
		errorTextArea.setMinimumSize(d1);
		errorTextArea.setPreferredSize(d1);

		suggestionTextArea.setMinimumSize(d1);
		suggestionTextArea.setPreferredSize(d1);
		
		retryButton = new LocalizedButton(Strings.getDefaultStrings(), "DVCameraLibraryObject.Retry");
		retryButton.addActionListener(actionListener);
		
		// Rows: error text, suggestion text, retry button, then a filler that takes leftover
		// height.
		cameraErrorPanel = new JPanel(new GridBagLayout());
		c.insets = new Insets(5, 5, 5, 5);
		c.gridheight = 1;
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTH;
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		cameraErrorPanel.add(errorTextArea, c);
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		cameraErrorPanel.add(suggestionTextArea, c);
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		cameraErrorPanel.add(retryButton, c);
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		c.weightx = 1;
		cameraErrorPanel.add(new JPanel(), c);
		
		cameraErrorPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		cameraErrorPanel.setBackground(Color.white);
		MiscAWT.tintPanel(cameraErrorPanel, Color.white);
		
		// The init card is shown first, and startPreviewing shows it again on each start.
		cameraCardPanel = new JPanel(new CardLayout());
		cameraCardPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		cameraCardPanel.setBackground(Color.white);
		MiscAWT.tintPanel(cameraCardPanel, Color.white);

		cameraCardPanel.add(cameraInitPanel, INIT_PANEL);
		cameraCardPanel.add(cameraCapturePanel, CAPTURE_PANEL);
		cameraCardPanel.add(cameraErrorPanel, ERROR_PANEL);
		
		showPanel(INIT_PANEL);
	}

	/**
	 * Switches the visible card, then calls updateUI so the card panel is refreshed after the
	 * switch.
	 */
	private void showPanel(String p) {
		CardLayout cl = (CardLayout) cameraCardPanel.getLayout();
		cl.show(cameraCardPanel, p);
		cameraCardPanel.updateUI();
	}

	/**
	 * Gives a toggle button a transparent rounded look and registers the shared actionListener.
	 */
	private void setButtonUI(JToggleButton button) {
		button.setUI(new RoundedBorderUI());
		button.setBorder(new EmptyBorder(3, 4, 3, 4));
		button.setOpaque(false);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.addActionListener(actionListener);
	}
	
	public JPanel getPanel() {
		return (cameraCardPanel);
	}
	
	/**
	 * Resolves resources/ plus res relative to this class. Only a snippet that yields exactly one
	 * member that is a VisualShape is accepted; its stroke is turned off so only the fill forms
	 * the mask. Any other result, or an exception (which is printed), returns null.
	 */
	private VisualShape createShape(String res) {

		Class c = DVCameraLibraryObject.class;

		URL url = c.getResource("resources/" + res);

		try {
			VisualMember[] m = VisualMember.createVisualMember(url, null);
			if (m != null && m.length == 1 && m[0] instanceof VisualShape) {
				VisualShape shape = (VisualShape)m[0];
				shape.setStrokeActive(false);
				return(shape);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return(null);
	}
	
	/**
	 * Paints the shape solid black, because only its coverage matters to the SrcIn mask, and fits
	 * it into captureDimension. The square is stretched to the full area; other shapes keep their
	 * aspect ratio, scaled to full height and centred. Example: capture 320x240 and bounds 100x80
	 * give a ratio of 3, a 300x240 target and nx 10. The shape is transformed in place, so each
	 * call maps whatever its current bounds are onto the same target. shapeSize is not used here.
	 */
	private void updateShape() {
		if (curShape == null) {
			return;
		}
		curShape.setFill(Color.black);
		curShape.setFillActive(true);
		Rectangle2D srcRect = curShape.getBounds();
		double nw = captureDimension.width, nh = captureDimension.height;
		if (curShape != squareShape) {
			double ow = srcRect.getWidth(), oh = srcRect.getHeight();
			double hratio = nh / oh;
			nw = (int)(ow * hratio);
			nh = (int)(oh * hratio);
		}
		double nx = (captureDimension.width - nw) * 0.5;
		double ny = (captureDimension.height - nh) * 0.5;
		Rectangle2D dstRect = new Rectangle2D.Double(nx, ny, nw, nh);
		
		curShape.transform(AffineTransformUtils.createTransform(srcRect, dstRect));
		
		playbackPanel.repaint();
	}
	
	/**
	 * Paints the masked preview. It shares captureImage, cameraPreviewing, curShape, shapeSize and
	 * captureDimension with its owner.
	 */
	static class PlaybackPanel extends JPanel {
		
		AbstractVideoCapture capture;
		/**
		 * Offscreen buffer at captureDimension size, checked out once and reused on every paint.
		 */
		BufferedImage playbackImage;
		Color background;
		/**
		 * Registered on the capture so that each change event from the camera becomes a repaint,
		 * and with it a fresh frame.
		 */
		ChangeListener repaintListener;
		/**
		 * True only when captureImage was just fetched from the camera. Mirroring is applied only
		 * to a fresh frame, so a frozen frame is not flipped again on every paint.
		 */
		boolean captureIsLive;
		final DVCameraLibraryObject owner;
		
		public PlaybackPanel(DVCameraLibraryObject owner, AbstractVideoCapture capture) {
			this.owner = owner;
			background = MiscAWT.getColor("Panel.background", Color.gray);
			repaintListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					repaint();
				}
			};
			captureIsLive = false;
			
			setCapture(capture);

			// Copy comes first and mirror second; both route to the owner's actionListener.
			owner.cameraMenu = new JPopupMenu();

			owner.mirrorItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "DVCameraLibraryObject.MirrorCapture");
			owner.mirrorItem.addActionListener(owner.actionListener);

			owner.copyItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "DVCameraLibraryObject.CopyCapture");
			owner.copyItem.addActionListener(owner.actionListener);

			owner.cameraMenu.add(owner.copyItem);
			owner.cameraMenu.add(owner.mirrorItem);
			
			// Any mouse press, with any button, opens the menu at the pointer.
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent event) {
					owner.cameraMenu.show(PlaybackPanel.this, event.getX(), event.getY());
				}
			});
		}
		
		/**
		 * Detaches repaintListener from the previous capture when it differs from the new one,
		 * then attaches it to the new one; passing null just detaches.
		 */
		public void setCapture(AbstractVideoCapture capture) {
			if (this.capture != null && this.capture != capture) {
				this.capture.removeChangeListener(repaintListener);
			}
			this.capture = capture;
			if (this.capture != null) {
				this.capture.addChangeListener(repaintListener);
			}
		}
		
		/**
		 * The first frame is fetched even while frozen, because captureImage is still null. While
		 * frozen the old frame is kept; otherwise a new frame is fetched on each paint. The frame
		 * is then mirrored if needed and drawn through the shape mask into playbackImage.
		 */
		private void updatePlaybackImage() {

			if (capture == null) {
				return;
			}

			if (owner.captureImage == null) {
				owner.captureImage = capture.getPlaythroughImage();
				captureIsLive = true;
			} else if (!owner.cameraPreviewing) {
				if (captureIsLive) {
					captureIsLive = false;
				}
			} else if (owner.cameraPreviewing) {
				owner.captureImage = capture.getPlaythroughImage();
				captureIsLive = true;
			}

			// Scaling by -1 and then translating by minus the width maps x to width minus x. For
			// width 640, x 10 lands at 630. Nearest-neighbour keeps pixels exact, and filter with
			// a null destination creates a new image that replaces captureImage.
			if (captureIsLive && owner.captureImage != null && owner.isMirroring()) {
				AffineTransform transform = AffineTransform.getScaleInstance(-1, 1);
				transform.translate(-owner.captureImage.getWidth(), 0);
				AffineTransformOp atop = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
				owner.captureImage = atop.filter(owner.captureImage, null);
			}
			
			if (capture == null) {
				return;
			}			

			int w = owner.captureDimension.width;
			int h = owner.captureDimension.height;

			if (playbackImage == null) {
				playbackImage = ImageUtilities.checkoutImage(w, h);
			}
			
			// Clearing to fully transparent means only the shape painted next carries alpha. If
			// curShape is null, SrcIn keeps nothing and the preview stays white.
			Graphics2D g2 = playbackImage.createGraphics();
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, w, h);
			
			if (owner.curShape != null) {
				g2.setComposite(AlphaComposite.SrcOver);
				owner.curShape.paint(g2, false);
			}
			
			// SrcIn keeps the camera pixels only where the black shape left alpha, which cuts the
			// frame to the outline.
			g2.setComposite(AlphaComposite.SrcIn);
			// Zoom centred on the panel. For a 320x240 panel and shapeSize 2: nw 640, nh 480, nx
			// 160, ny 120, so the frame is drawn at (-160,-120) and its middle 320x240 shows.
			int nw = (int)(getWidth()*owner.shapeSize);
			int nh = (int)(getHeight()*owner.shapeSize);
			int nx = (int)((nw - getWidth()) * 0.5);
			int ny = (int)((nh - getHeight()) * 0.5);
			g2.drawImage(owner.captureImage, -nx, -ny, nw, nh, null);
			
			g2.dispose();
		}
		
		/**
		 * Paints nothing beyond the default background until a capture is attached. The white fill
		 * makes areas outside the shape appear white behind the buffer.
		 */
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			if (capture == null) {
				return;
			}

			updatePlaybackImage();
			
			Graphics2D g2 = (Graphics2D)g.create();
			
			g2.setColor(Color.white);
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.drawImage(playbackImage, 0, 0, getWidth(), getHeight(), null);
			g2.dispose();
		}
	}

	public int getChildCount() {
		return(0);
	}

	/**
	 * Created lazily once by getResourceLabel and then reused.
	 */
	DVCameraLibraryFileLabel libraryFileLabel;
	
	public ResourceLabel getResourceLabel() {
		if (libraryFileLabel == null) {
			libraryFileLabel = new DVCameraLibraryFileLabel(this, this);
		}
		return(libraryFileLabel);
	}

	/**
	 * Library label showing a fixed 128x128 icon taken from cameraLibraryIcon.png instead of a
	 * live frame. getObject delegates to the library object, so each request builds a new snippet.
	 * owner and lo are the same instance when built by getResourceLabel.
	 */
	static class DVCameraLibraryFileLabel extends ResourceLabel implements LibraryResourceLabel {
		
		DVCameraLibraryObject lo;
		BufferedImage preview;
		final DVCameraLibraryObject owner;
		
		public DVCameraLibraryFileLabel(DVCameraLibraryObject owner, DVCameraLibraryObject lo) {
			this.owner = owner;
			this.lo = lo;
			setText(lo.getName());
			
			Class c = DVCameraLibraryObject.class;
			
			BufferedImage bi = ImageUtilities.createBufferedImage(c.getResource("resources/cameraLibraryIcon.png"));			
			preview = ImageUtilities.createScaledImage(bi, 128, 128, true, true);			
		}

		public Object getObject() {
			return (lo.getObject());
		}

		public BufferedImage getPreview() {
			return(preview);
		}

		protected boolean _isContainer() {
			return (lo.isResourceContainer());
		}

		public boolean isUpdated() {
			return (true);
		}

		public boolean updateIcon() {
			return (false);
		}

		public ResourceObject getLibraryObject() {
			return (lo);
		}

		public void dispatchEvent(MouseEvent me) {
		}

		public LocalizedMenuItem[] getContextualMenuItems() {
			return (null);
		}

		/**
		 * Delegates to LibraryFileLabel.pointAt.
		 */
		public void setPointer(Point p) {
			LibraryFileLabel.pointAt(this, p);
		}

	}
	
	/**
	 * Posts the same object that getObject builds, which may be null when there is no frame.
	 */
	private void doCopyCamera() {
		ClipboardManager.postClipboardContents(getObject());		
	}
	
	/**
	 * The localized title, used both as the label text and as the name of the returned file.
	 */
	public String getName() {
		String name = Strings.getDefaultStrings().getString("DVCameraLibraryObject.Title");
		return (name);
	}
	
	/**
	 * Returns null when there is no capture, no frame yet, or any exception, including a null
	 * curShape. The frame is copied so later frames do not change it. A clone of the mask is then
	 * fitted to the frame the same way updateShape fits the preview, filled with the copy as a
	 * texture, grouped, and written as a snippet to a temp file, which is returned read-only under
	 * getName.
	 */
	public Object getObject() {
		if (capture == null) {
			return(null);
		}
		
		try {
			if (captureImage == null) {
				return(null);
			}
			
			// generate a JPEG to drag
			BufferedImage bi = ImageUtilities.copy(captureImage);			
			File temp = FileManager.createTempFile(null, "capture", "jpg", true);
			JpegImageToolkit.exportJPEG(bi, temp, false);
			
			// get a shape with which to cut the image
			VisualShape newShape = (VisualShape)curShape.cloneNode();
			Rectangle2D srcRect = newShape.getBounds();
			double nx, ny, nw, nh;
			double ow = bi.getWidth();
			double oh = bi.getHeight();

			nw = ow;
			nh = oh;
			if (curShape != squareShape) {
				double sow = srcRect.getWidth(), soh = srcRect.getHeight();
				double hratio = nh / soh;
				nw = (int)(sow * hratio);
				nh = (int)(soh * hratio);
			}
			nx = (ow - nw) * 0.5;
			ny = (oh - nh) * 0.5;

			Rectangle2D dstRect = new Rectangle2D.Double(nx, ny, nw, nh);
			newShape.transform(AffineTransformUtils.createTransform(srcRect, dstRect));

			// paint the JPEG into the shape.
			int pnw = (int)(ow*shapeSize);
			int pnh = (int)(oh*shapeSize);
			int pnx = (int)((pnw - ow) * 0.5);
			int pny = (int)((pnh - oh) * 0.5);
			Rectangle2D paintRect = new Rectangle2D.Double(-pnx, -pny, pnw, pnh);
			CachingTexturePaint p2 = new CachingTexturePaint(bi, paintRect);
			newShape.setFill(p2);
			VisualGroup vg = VisualGroup.createGroup(new Object[] {newShape});
			vg.setSupportsPreview(true);
			
			// create a new snippet with the JPEG filled in the shape
			File temp2 = FileManager.createTempFile(null, "capture", "snippet", true);
			XMLZipWriter writer = new XMLZipWriter(temp2, new XMLDocumentWrapper(vg, temp2.getName(), temp2.getPath()));
			writer.run();
			
			ReadOnlyFile rof = new ReadOnlyFile(temp2);
			rof.setName(getName());

			return(rof);
			
		} catch (Exception e) {
			return(null);
		}
	}

	public ResourceObject getParentObject() {
		return(null);
	}
	
	public Comparator getSortOrderForChildren() {
		return(null);
	}

	public int getWeight() {
		return weight;
	}

	public boolean isResourceContainer() {
		return(true);
	}

	/**
	 * As initialised, tested is true, so isMissing skips its probe and returns missing, which is
	 * computed once at class load from QTMiddleMan.isQTJavaWorking.
	 */
	static boolean tested = true;
	static boolean missing = !QTMiddleMan.isQTJavaWorking();
	
	/**
	 * Latest frame, written by PlaybackPanel and read by getObject; it is kept after
	 * stopPreviewing.
	 */
	BufferedImage captureImage;
	
	/**
	 * When tested is false, the probe runs once under the class lock. It obtains a capture, asks
	 * for the setup error at 640x480, records missing, then stops, disposes and drops the capture.
	 * An exception is logged and leaves missing unchanged. In debug mode the result and elapsed
	 * time are printed.
	 */
	public boolean isMissing() {
		if (!tested) {

			Class c = DVCameraLibraryObject.class;
			
			synchronized (c) {

				long s = System.currentTimeMillis();
				tested = true;

				try {
					
					if (capture == null) {
						capture = getCapture(frame);
					}				
	
					String setupError = capture.getSetupError(new Dimension(640, 480));					
					missing = (setupError != null);					
					capture.stopPreviewing();					
					capture.dispose();
	
					capture = null;
	
				} catch (Exception e) {
					ErrorManager.println(e);
				}
	
				if (Debugger.isDebugging()) {
					System.out.println("DV Camera Capture Test: " + !missing + " " + (System.currentTimeMillis()-s) + "ms");
				}
			}
		}
		return(missing);
	}

	public boolean isTested() {
		return tested;
	}

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancelable) {
		return(null);
	}
	
	public ResourceObject[] searchChildren(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly,
			Cancellable cancellable) {
		return(null);
	}

	/**
	 * True for live frames, false for a frozen frame. startPreviewing sets it true, stopPreviewing
	 * sets it false, and the freeze button flips it.
	 */
	private boolean cameraPreviewing = true;
	int weight = 0;

	/**
	 * Roaming preference key for mirroring; isMirroring reads it with a default of true.
	 */
	public static final String DV_CAMERA_MIRROR_KEY = "dvcamera.mirror";

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Shows the init card first and leaves it showing when the camera is untested or missing. The
	 * class lock serialises starts and stops across instances. A held capture is reused; otherwise
	 * getCapture raises the share count. On a setup error the capture is disposed and the static
	 * holder reset, so Retry starts from a fresh SharedVideoCapture. On success the capture is
	 * attached to the preview and the capture card is shown. Exceptions are printed and the init
	 * card stays.
	 */
	public void startPreviewing() {

		showPanel(INIT_PANEL);		

		if (!isTested() || isMissing()) {
			return;
		}

		// make sure we don't capture twice from this camera
		Class c = DVCameraLibraryObject.class;

		synchronized (c) {
			try {
				if (capture == null)
					capture = getCapture(frame);
				
				String setupError = capture.getSetupError(new Dimension(640, 480));				
				if (setupError != null) {
					capture.dispose();
					capture = null;
					reset();
					showPanel(ERROR_PANEL);
				} else {
					playbackPanel.setCapture(capture);
					freezeButton.setIcon(pauseIcon);				
					cameraPreviewing = true;
					showPanel(CAPTURE_PANEL);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Locks both this instance and the class. Shows the init card and does nothing more without a
	 * capture or when the camera is missing. The listener is detached before disposal, so no
	 * repaint reads a released capture. dispose lowers the shared count, and the next
	 * startPreviewing calls getCapture again to take a share.
	 */
	public synchronized void stopPreviewing() {
		showPanel(INIT_PANEL);

		if (capture == null) {
			return;
		}

		if (!isTested() || isMissing()) {
			return;
		}

		// make sure we don't capture twice from this camera
		Class c = DVCameraLibraryObject.class;

		synchronized (c) {
			try {
				playbackPanel.setCapture(null); //detach listener from the capture object
				if (capture != null) {
					capture.stopPreviewing();
					capture.dispose();
				}
				capture = null; //don't hold on to instance
				freezeButton.setIcon(playIcon);
				cameraPreviewing = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Read on every preview update, so a change takes effect on the next frame.
	 */
	public boolean isMirroring() {
		return (PreferenceManager.roaming.getBoolean(DV_CAMERA_MIRROR_KEY, true));
	}
	
	/**
	 * Shares one video capture across multiple DVCameraLibraryObjects in the same process.
	 */
	static class SharedVideoCapture extends AbstractVideoCapture {

		/**
		 * Inner QTVideoCapture, created lazily by getSetupError and dropped when its setup fails
		 * or the share count reaches zero.
		 */
		AbstractVideoCapture capture;
		ApplicationFrame frame;
		/**
		 * Number of share calls minus the dispose calls made while an inner capture existed.
		 */
		int share;
		/**
		 * Setup error from the most recent creation, returned unchanged while the inner capture
		 * exists; a later creation overwrites it.
		 */
		String lastError;
		final DVCameraLibraryObject owner;

		SharedVideoCapture(DVCameraLibraryObject owner, ApplicationFrame frame) {
			this.owner = owner;
			share = 0;
			lastError = null;
			this.frame = frame;
		}

		public void share() {
			share++;
		}

		/**
		 * Does nothing, and leaves the count unchanged, when there is no inner capture. Example:
		 * two instances share it, so the count is 2; the first dispose leaves 1 and keeps the
		 * camera, and the second leaves 0 and releases it.
		 */
		public void dispose() {
			if (capture == null) {
				return;
			}

			share--;

			if (share == 0) {
				capture.dispose();
				capture = null;
			}
		}

		public BufferedImage getPlaythroughImage() {
			if (capture == null) {
				return (null);
			}
			return (capture.getPlaythroughImage());
		}

		/**
		 * Builds the inner capture only when none exists, so later calls return the stored result
		 * without probing again. A failed setup drops the inner capture, so the next call tries
		 * afresh.
		 */
		public String getSetupError(Dimension size) {

			if (capture == null) {
				capture = new QTVideoCapture(frame, size, 250);
				lastError = capture.getSetupError(size);
				if (lastError != null) {
					capture = null;
				}
			}

			return (lastError);
		}


		public synchronized void startPreviewing() throws Exception {
			if (capture == null) {
				return;
			}

			capture.startPreviewing();
		}

		/**
		 * Stops the inner preview only when at most one holder remains, so other instances keep
		 * receiving frames.
		 */
		public void stopPreviewing() throws Exception {
			if (capture == null) {
				return;
			}

			if (share <= 1) {
				capture.stopPreviewing();
			}
		}

		/**
		 * Unlike the image methods, this and the methods below delegate without a null check and
		 * need an inner capture. startPreviewing provides one by calling getSetupError before
		 * setCapture.
		 */
		public void addChangeListener(ChangeListener l) {
			capture.addChangeListener(l);
		}

		/**
		 * Equality and hash come from the inner capture, so they change whenever it is replaced.
		 */
		public boolean equals(Object obj) {
			return (capture.equals(obj));
		}

		public JPanel getControls() {
			return (capture.getControls());
		}

		public BufferedImage getSnapshotImage() {
			if (capture == null) {
				return (null);
			}

			return (capture.getSnapshotImage());
		}

		public int hashCode() {
			return (capture.hashCode());
		}

		public void removeChangeListener(ChangeListener l) {
			capture.removeChangeListener(l);
		}

		public String toString() {
			return (capture.toString());
		}

		public void updateControls() {
			capture.updateControls();
		}
	}

}
