/*
 * Builds a Swing panel of TIFF export options: print width and height, inches or centimeters, one
 * of four fixed resolution levels, and a constrain-proportions box, laid out in a two-column grid.
 * Two shared listeners turn user edits into the fields printwidth, printheight, printres, dimunits
 * and resunits. They use the adjustingValues counter so that their own updates to the widgets do
 * not re-enter them. validateInput checks each edit against per-resolution size limits, then
 * reverts the size or lowers the resolution and shows a red message. restoreSavedSettings loads
 * these fields from roaming preferences when the panel is built, saveSettings writes them back,
 * and getSettings and calculateFileSize report them.
 */
package com.t4l.image.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.editor.Editor;
import com.t4l.image.TiffImageToolkit;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TiffImageToolkitEditor extends ImageToolkitEditor {

	
	/**
	 * Property name fired when the constrain box changes; the other property names are plain
	 * strings such as "tiff width".
	 */
	public static final String KEY_CONSTRAIN_PROPORTIONS = "constrain proportions";	
	/**
	 * Resolution levels in dots per inch. restoreSavedSettings matches a saved value against them,
	 * and readSelectedResolution sets printres from them by list index.
	 */
	protected static final int RESOLUTION_HIGHEST_DPI = 600;
	protected static final int RESOLUTION_HIGH_DPI = 300;
	protected static final int RESOLUTION_MED_DPI = 150;
	protected static final int RESOLUTION_LOW_DPI = 72;
	protected static final int RESOLUTION_HIGHEST_DPCM = 200;
	protected static final int RESOLUTION_HIGH_DPCM = 120;
	protected static final int RESOLUTION_MED_DPCM = 60;
	protected static final int RESOLUTION_LOW_DPCM = 28;
	/**
	 * Positions in the resolutions list, highest resolution first; validateInput passes them to
	 * limitResolution as the finest index a given size allows.
	 */
	protected static final int RESOLUTION_HIGHEST_INDEX = 0;
	protected static final int RESOLUTION_HIGH_INDEX = 1;
	protected static final int RESOLUTION_MED_INDEX = 2;
	protected static final int RESOLUTION_LOW_INDEX = 3;
	//statics for gui processing
	protected static final double RESOLUTION_HIGHEST_DPI_MAX_WIDTH = 10.11;
	/**
	 * Largest print size, in inches, allowed at each dpi level; validateInput tests from the
	 * coarsest level down, so each pair marks where the next finer level stops being allowed.
	 */
	protected static final double RESOLUTION_HIGHEST_DPI_MAX_HEIGHT = 8.33;
	protected static final double RESOLUTION_HIGH_DPI_MAX_WIDTH = 21.11;
	protected static final double RESOLUTION_HIGH_DPI_MAX_HEIGHT = 15.83;
	protected static final double RESOLUTION_MED_DPI_MAX_WIDTH = 43.11;
	protected static final double RESOLUTION_MED_DPI_MAX_HEIGHT = 32.33;
	protected static final double RESOLUTION_LOW_DPI_MAX_WIDTH = 91.11;
	protected static final double RESOLUTION_LOW_DPI_MAX_HEIGHT = 68.33;
	/**
	 * The same limits in centimeters, used when the units list shows CMS.
	 */
	protected static final double RESOLUTION_HIGHEST_DPCM_MAX_WIDTH = 32.68;
	protected static final double RESOLUTION_HIGHEST_DPCM_MAX_HEIGHT = 24.51;
	protected static final double RESOLUTION_HIGH_DPCM_MAX_WIDTH = 54.68;
	protected static final double RESOLUTION_HIGH_DPCM_MAX_HEIGHT = 41.14;
	protected static final double RESOLUTION_MED_DPCM_MAX_WIDTH = 109.68;
	protected static final double RESOLUTION_MED_DPCM_MAX_HEIGHT = 102.41;
	protected static final double RESOLUTION_LOW_DPCM_MAX_WIDTH = 234.68;
	protected static final double RESOLUTION_LOW_DPCM_MAX_HEIGHT = 228.41;
	/**
	 * TITLE and DESC are returned by getTitle and getDescription; the rest are localized label
	 * texts read once, when the panel is created.
	 */
	String TITLE = "TIF";
	String DESC = Strings.getDefaultStrings().getString("ImageToolkitEditor.TIFFDescription");
	String PRINTING = Strings.getDefaultStrings().getString("ImageToolkitEditor.PrintingSizeLabel");
	String WIDTHLABEL = Strings.getDefaultStrings().getString("ImageToolkitEditor.WidthLabel");
	String HEIGHTLABEL = Strings.getDefaultStrings().getString("ImageToolkitEditor.HeightLabel");
	String UNITS = Strings.getDefaultStrings().getString("ImageToolkitEditor.UnitsLabel");
	String INCHES = Strings.getDefaultStrings().getString("ImageToolkitEditor.InchesLabel");
	String CMS = Strings.getDefaultStrings().getString("ImageToolkitEditor.CentimeterLabel");
	String DPI = Strings.getDefaultStrings().getString("ImageToolkitEditor.DotsPerInchLabel");
	String DPCM = Strings.getDefaultStrings().getString("ImageToolkitEditor.DotsPerCentimeterLabel");
	String RESOLTION = Strings.getDefaultStrings().getString("ImageToolkitEditor.ResolutionLabel");
	String CONSTRAIN = Strings.getDefaultStrings().getString("ImageToolkitEditor.ConstrainProportionsLabel");
	/**
	 * Shown in errorMessage by validateInput and limitResolution.
	 */
	protected final String DIMENSIONS_TOO_SMALL = Strings.getDefaultStrings().getString("ImageToolkitEditor.DimensionsTooSmallError");
	protected final String DIMENSIONS_TOO_LARGE = Strings.getDefaultStrings().getString("ImageToolkitEditor.DimensionsTooLargeError");
	protected final String DIMENSIONS_TOO_LARGE_FOR_RES = Strings.getDefaultStrings().getString("ImageToolkitEditor.DimensionsTooLargeForResError");

	/**
	 * Edits to either field reach changeListener, which validates them and, with proportions on,
	 * updates the other field.
	 */
	FloatPanel widthField = new FloatPanel(8, 0.01f, 3000);
	FloatPanel heightField = new FloatPanel(8, 0.01f, 3000);
	JComboBox resolutions = new JComboBox();
	/**
	 * Order must match the RESOLUTION_*_INDEX constants and the index switch in
	 * readSelectedResolution.
	 */
	String[] standardRes = {"600 " + DPI, "300 " + DPI, "150 " + DPI, "72 " + DPI};
	String[] metricRes = {"200 " + DPCM, "120 " + DPCM, "60 " + DPCM, "28 " + DPCM};
	JComboBox units = new JComboBox();
	JCheckBox constrain = new JCheckBox(CONSTRAIN);
	JSeparator separator;
	JTextArea errorMessage = new JTextArea();
	
	/**
	 * Shows at most three decimals, so a converted 21.5900 displays as 21.59.
	 */
	DecimalFormat formatter = new DecimalFormat("#.###"); //$NON-NLS-1$
	/**
	 * Cap that changeListener applies to the typed width and height before they become printwidth
	 * or printheight.
	 */
	int maxWidth = 3000;
	int maxHeight = 3000;
	/**
	 * Last accepted print size in the units of dimunits; validateInput reverts the fields to these
	 * values, and a unit switch rescales them.
	 */
	double printwidth;
	double printheight;
	
	/**
	 * Builds the widgets and wires the listeners before calling restoreSavedSettings, so
	 * selections made while restoring reach itemListener unless adjustingValues is raised.
	 */
	public TiffImageToolkitEditor() {
		super();
		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);
		
		JLabel printingLabel = new JLabel(PRINTING);
		JLabel unitsLabel = new JLabel(UNITS);
		JLabel widthLabel = new JLabel(WIDTHLABEL);
		JLabel heightLabel = new JLabel(HEIGHTLABEL);
		units.addItem(INCHES);
		units.addItem(CMS);
		units.addItemListener(itemListener);
		constrain.setSelected(proportions);
		JLabel resolutionLabel = new JLabel(RESOLTION);
		// Four dpi labels at the RESOLUTION_*_INDEX positions, so index 3 is 72 dpi.
		addComboBoxItems(resolutions, standardRes);
		resolutions.addItemListener(itemListener);
		
		widthField.setNumberFormat(formatter);
		heightField.setNumberFormat(formatter);
		
		widthField.addChangeListener(changeListener);
		heightField.addChangeListener(changeListener);
		constrain.addChangeListener(changeListener);
		
		resolutions.addItem(DPI);
		resolutions.addItem(DPCM);
	
		// A read-only, transparent text area serves as a wrapping message line; each listener
		// clears it before acting.
		errorMessage.setLineWrap(true);
		errorMessage.setWrapStyleWord(true);
		errorMessage.setOpaque(false);
		errorMessage.setEditable	(false);
		Font font = new Font("Dialog", Font.PLAIN, 12);
		// The size comes from the roaming dialog.font.size preference, falling back to MiscAWT's
		// dialog font size.
		font = font.deriveFont(PreferenceManager.roaming.getFloat("dialog.font.size", MiscAWT.getDialogFontSize()));
		errorMessage.setFont(font);
		errorMessage.setForeground(Color.RED);
		
		
		Insets normalInsets = Editor.normalInsets;
		Insets separatorInsets = new Insets(5,0,15,0);
		separator = new JSeparator(JSeparator.HORIZONTAL);
		
		// Rows: description and separator across both columns, then the printing heading, then
		// label-field pairs for units, width, height and resolution, with labels right-aligned in
		// column 0 and fields left-aligned in column 1.
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = normalInsets;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;
		add(description, gbc);
		// The separator gets 5 pixels above and 15 below; normalInsets are restored for the rows
		// after it.
		gbc.insets = separatorInsets;
		gbc.gridy = 1;
		add(separator, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = normalInsets;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		add(printingLabel, gbc);
		gbc.gridwidth = 1;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.EAST;
		add(unitsLabel, gbc);
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		add(units, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.EAST;
		add(widthLabel, gbc);
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		add(widthField, gbc);
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridx = 0;
		gbc.gridy++;
		add(heightLabel, gbc);
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		add(heightField, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.EAST;
		add(resolutionLabel, gbc);
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		add(resolutions, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		// The checkbox and the message line span both columns.
		gbc.gridwidth = 2;
		add(constrain, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(errorMessage, gbc);
		
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridy++;
		// The empty filler takes all extra height (weighty 1), which keeps the rows at the top.
		gbc.weighty = 1;
		JPanel fluff = new JPanel();
		add(fluff, gbc);
		fluff.setOpaque(false);
		
		units.setToolTipText(Strings.getDefaultStrings().getString("TiffImageToolkitEditor.UnitsTip"));
		widthField.setToolTipText(Strings.getDefaultStrings().getString("TiffImageToolkitEditor.WidthTip"));
		heightField.setToolTipText(Strings.getDefaultStrings().getString("TiffImageToolkitEditor.HeightTip"));
		resolutions.setToolTipText(Strings.getDefaultStrings().getString("TiffImageToolkitEditor.ResolutionTip"));
		constrain.setToolTipText(Strings.getDefaultStrings().getString("TiffImageToolkitEditor.ContrainTip"));
		
		
		
		// Runs last, so the saved values replace the defaults set above, such as the checkbox
		// state taken from proportions.
		restoreSavedSettings();
	}
	
	/**
	 * Loads print size, units, resolution and the proportions flag from roaming preferences under
	 * tiffimagetoolkit.* keys, then pushes them into the widgets.
	 */
	public void restoreSavedSettings() {
		// With no paintable the page is 612 by 792; at the default 72 dpi the default print size
		// is 612/72 = 8.5 by 792/72 = 11 inches.
		if (orgWidth == 0) orgWidth = 612;
		if (orgHeight == 0) orgHeight = 792;
		printres = PreferenceManager.roaming.getFloat("tiffimagetoolkit." + TiffImageToolkit.TIFF_RESOLUTION, 72);
		// The default divides by the printres just read, so a saved 300 dpi with no saved width
		// gives 612/300 = 2.04.
		printwidth = PreferenceManager.roaming.getFloat("tiffimagetoolkit." + TiffImageToolkit.TIFF_WIDTH, (float)(orgWidth / printres));
		printheight = PreferenceManager.roaming.getFloat("tiffimagetoolkit." + TiffImageToolkit.TIFF_HEIGHT, (float)(orgHeight / printres));
		dimunits = PreferenceManager.roaming.getString("tiffimagetoolkit." + TiffImageToolkit.TIFF_DIMENSION_UNIT, INCHES);
		resunits = PreferenceManager.roaming.getString("tiffimagetoolkit." + TiffImageToolkit.TIFF_RESOLUTION_UNIT, INCHES);
		// Raised so that itemListener ignores this selection.
		adjustingValues++;
		resolutions.setSelectedIndex(resunits.equals(INCHES) ? 0 : 1);
		adjustingValues--;
		proportions = PreferenceManager.roaming.getBoolean("tiffimagetoolkit.contrainproportions", true);
		if (resunits == null)
			throw new NullPointerException();
		widthField.setFloat((float)printwidth);
		heightField.setFloat((float)printheight);
		// The preference defaults to 72, so only a stored negative value falls back to the
		// paintable's resolution.
		if (printres < 0) printres = orgResolution;
		// Maps the value to a list position; any value other than the four levels, such as 96,
		// selects 72 dpi at index 3. These calls run outside the adjustingValues guard, so when
		// the index changes, itemListener validates and rereads printres.
		switch ((int)printres) {
		case RESOLUTION_LOW_DPI:
			resolutions.setSelectedIndex(3);
			break;
		case RESOLUTION_MED_DPI:
			resolutions.setSelectedIndex(2);
			break;
		case RESOLUTION_HIGH_DPI:
			resolutions.setSelectedIndex(1);
			break;
		case RESOLUTION_HIGHEST_DPI:
			resolutions.setSelectedIndex(0);
			break;
		default:
			resolutions.setSelectedIndex(3);
		}
		if (resunits == null)
			throw new NullPointerException();
		// dimunits already holds this value, so itemListener, if it runs, finds no change and
		// neither converts the size nor rebuilds the list; the rebuild is done below.
		units.setSelectedItem(dimunits);
		// Saved before the list is rebuilt, because removeAllItems clears the selection; it falls
		// back to 0 if the index is out of range. Any unit other than centimeters, such as one
		// saved under another language that units cannot select, gets the dpi list; this also
		// drops the bare unit entries added in the constructor.
		int selindex = resolutions.getSelectedIndex();
		if (selindex < 0 || selindex >= resolutions.getItemCount())
			selindex = 0;
		if (!CMS.equals(dimunits)) {
			addComboBoxItems(resolutions, standardRes);
		} else {
			addComboBoxItems(resolutions, metricRes);
		}
		resolutions.setSelectedIndex(selindex);
		constrain.setSelected(proportions);
		if (resunits == null)
			throw new NullPointerException();
	}
	
	
	public String getTitle() {
		return TITLE;
	}
	
	public String getDescription() {
		return DESC;
	}
	
	/**
	 * Dots per inch; starts at -1 until restoreSavedSettings loads it.
	 */
	double printres = -1;
	boolean proportions = true;
	/**
	 * Initially loaded from preferences with INCHES as default; after readSelectedResolution runs,
	 * resunits holds a resolution label such as "300 dpi" rather than a unit name.
	 */
	String dimunits;
	String resunits;
	/**
	 * Re-entrancy counter shared by both listeners; it stays above zero only
	 * while a listener is running.
	 */
	int adjustingValues = 0;
	/**
	 * Paintable size set by setPaintable; its ratio drives constrained resizing, and
	 * restoreSavedSettings replaces zeros with 612 by 792.
	 */
	double orgHeight = 0;
	double orgWidth = 0;
	/**
	 * Used only when a loaded printres is negative; setPaintable truncates the canvas resolution
	 * to a whole number.
	 */
	double orgResolution = 72;
	
	protected void setErrorMessage(String message) {
		errorMessage.setText(message);
	}
	
	/**
	 * Checks the dimension parameters for validity. Invalid dimensions are reverted
	 * to the previous settings.
	 * @param showError whether to display an error message when errors are found.
	 * @return true if changes had to be made to the field's values.
	 */
	protected boolean validateInput(boolean showError) {
		// newWidth and newHeight keep the entered values even after a revert below.
		float newWidth = widthField.getFloat();
		float newHeight = heightField.getFloat();
		boolean madeChange = false;
		  //check whether print dimensions are too small to be realistic:
		if (newWidth < 0.01 || newHeight < 0.01) {
			// Restores the last accepted size.
			widthField.setFloat((float)printwidth);
			heightField.setFloat((float)printheight);
			if (showError) setErrorMessage(DIMENSIONS_TOO_SMALL);
			madeChange = true;
		}
		// Reference comparison works because the units list holds these same INCHES and CMS
		// objects.
		if (units.getSelectedItem() == INCHES) {
			// A size too large at 72 dpi is too large at every level, so it is reverted and no
			// resolution change is tried.
			if (newWidth > RESOLUTION_LOW_DPI_MAX_WIDTH || newHeight > RESOLUTION_LOW_DPI_MAX_HEIGHT) {
				//image is too large even at the lowest resolution: revert to previous settings
				heightField.setFloat((float)printheight);
				widthField.setFloat((float)printwidth);
				if (showError) setErrorMessage(DIMENSIONS_TOO_LARGE);
				return true;
			} else if (widthField.getFloat() > RESOLUTION_MED_DPI_MAX_WIDTH || heightField.getFloat() > RESOLUTION_MED_DPI_MAX_HEIGHT) {
				// The tier tests read the fields again, so after a too-small revert they check the
				// restored size. Because of ||, limitResolution is not called once madeChange is
				// already true.
				madeChange = madeChange || limitResolution(RESOLUTION_LOW_INDEX, showError);
			} else if (widthField.getFloat() > RESOLUTION_HIGH_DPI_MAX_WIDTH || heightField.getFloat() > RESOLUTION_HIGH_DPI_MAX_HEIGHT) {
				// Example: 30 by 20 inches is within 43.11 by 32.33 but wider than 21.11, so index
				// 2 (150 dpi) is the finest allowed, and a selected 600 or 300 dpi is moved down
				// to it.
				madeChange = madeChange || limitResolution(RESOLUTION_MED_INDEX, showError);
			} else if (widthField.getFloat() > RESOLUTION_HIGHEST_DPI_MAX_WIDTH || heightField.getFloat() > RESOLUTION_HIGHEST_DPI_MAX_HEIGHT) {
				madeChange = madeChange || limitResolution(RESOLUTION_HIGH_INDEX, showError);
			}
		} else if (units.getSelectedItem() == CMS) {
			// The same tiers with the centimeter limits.
			if (newWidth > RESOLUTION_LOW_DPCM_MAX_WIDTH || newHeight > RESOLUTION_LOW_DPCM_MAX_HEIGHT) {
				//image is too large even at the lowest resolution: revert to previous settings
				heightField.setFloat((float)printheight);
				widthField.setFloat((float)printwidth);
				if (showError) setErrorMessage(DIMENSIONS_TOO_LARGE);
				return true;
			} else if (widthField.getFloat() > RESOLUTION_MED_DPCM_MAX_WIDTH || heightField.getFloat() > RESOLUTION_MED_DPCM_MAX_HEIGHT) {
				madeChange = madeChange || limitResolution(RESOLUTION_LOW_INDEX, showError);
			} else if (widthField.getFloat() > RESOLUTION_HIGH_DPCM_MAX_WIDTH || heightField.getFloat() > RESOLUTION_HIGH_DPCM_MAX_HEIGHT) {
				madeChange = madeChange || limitResolution(RESOLUTION_MED_INDEX, showError);
			} else if (widthField.getFloat() > RESOLUTION_HIGHEST_DPCM_MAX_WIDTH || heightField.getFloat() > RESOLUTION_HIGHEST_DPCM_MAX_HEIGHT) {
				madeChange = madeChange || limitResolution(RESOLUTION_HIGH_INDEX, showError);
			}
		}
		return madeChange;
	}
	
	/**
	 * Lower indexes mean higher resolutions (0 is 600 dpi or 200 dpcm), so a selected index below
	 * maximumResolutionIndex is finer than the size allows and is moved down to it. This returns
	 * true only when it changed the selection.
	 */
	private boolean limitResolution(int maximumResolutionIndex, boolean showError) {
		// Returns without change when the list is too short to hold the index.
		if (resolutions.getItemCount() <= maximumResolutionIndex) return false;
		if (resolutions.getSelectedIndex() < maximumResolutionIndex) {
			if (showError) setErrorMessage(DIMENSIONS_TOO_LARGE_FOR_RES);
			// When called from the listeners, adjustingValues is raised, so itemListener ignores
			// this change; that is why readSelectedResolution is called directly.
			resolutions.setSelectedIndex(maximumResolutionIndex);
			readSelectedResolution();
			return true;
		}
		return false;
	}
	
	/**
	 * Sets resunits from the selected label, such as "300 dpi", not from a bare unit name, and
	 * printres from the selected index. printres is left as it is when nothing is selected or the
	 * index is above 3.
	 */
	private void readSelectedResolution() {
		// Null when the list is empty or has no selection.
		resunits = (String)resolutions.getSelectedItem();
		if (resunits != null) {
			int selindex = resolutions.getSelectedIndex();
			switch (selindex) {
			case 0:
				printres = RESOLUTION_HIGHEST_DPI;
				break;
			case 1:
				printres = RESOLUTION_HIGH_DPI;
				break;
			case 2:
				printres = RESOLUTION_MED_DPI;
				break;
			case 3:
				printres = RESOLUTION_LOW_DPI;
				break;
			}
		}
	}
	
	
	/**
	 * Handles width, height and the constrain box. Each edit is validated first; then the entered
	 * value, capped at 3000, becomes the stored size, and with proportions on the other dimension
	 * follows the paintable's aspect ratio.
	 */
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent event) {
			// Skips events caused by setFloat and setSelectedIndex calls made while a listener is
			// already running.
			if (adjustingValues > 0) return;
			try {
				adjustingValues++;
				errorMessage.setText(null);
				validateInput(true);
				float wField = widthField.getFloat();
				float hField = heightField.getFloat();
				if (wField > maxWidth) wField = maxWidth;
				if (hField > maxHeight) hField = maxHeight;
				if (event.getSource() == widthField) {
					if (proportions) {
						// Example: with a 612 by 792 paintable, a width of 17 gives 792/612 * 17 =
						// 22.
						printheight = ((orgHeight/orgWidth) * wField);
						heightField.setFloat((float)printheight);
					}
					printwidth = wField;
					// Reports the field's own value, which differs from printwidth when the entry
					// was above 3000.
					firePropertyChangeListeners("tiff width", new Float(widthField.getFloat()), new Float(widthField.getFloat()));
				} else if (event.getSource() == heightField) {
					if (proportions) {
						printwidth = ((orgWidth/orgHeight) * hField);
						widthField.setFloat((float)printwidth);
					}
					printheight = hField;
					firePropertyChangeListeners("tiff height", new Float(heightField.getFloat()), new Float(heightField.getFloat()));
				} else if (event.getSource() == constrain) {
					// A JCheckBox sends change events for any button-model change, such as press
					// or rollover, so only a real change of selection is acted on.
					if (proportions != constrain.isSelected()) {
						proportions = constrain.isSelected();
						if (proportions) {
							// Turning the constraint on recomputes the height from the current
							// width; turning it off leaves both sizes as they are.
							printheight = ((orgHeight/orgWidth) * wField);
							heightField.setFloat((float)printheight);
						}
						firePropertyChangeListeners(KEY_CONSTRAIN_PROPORTIONS, new Boolean(constrain.isSelected()), new Boolean(constrain.isSelected()));
					}
				}
			} finally {
				// finally keeps the counter from staying raised after an exception, which would
				// otherwise silence both listeners.
				adjustingValues--;
			}
		}
	};
	
	/**
	 * Handles the units and resolutions lists. JComboBox sends a deselect and a select event for
	 * each change, and by then getSelectedItem already returns the new item.
	 */
	ItemListener itemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent event) {
			if (adjustingValues > 0) return;
			try {
				adjustingValues ++;
				errorMessage.setText(null);
				if (event.getSource() == units) {
					String selUnits = (String)units.getSelectedItem();
					// The second event of a pair, and a reselection of the current unit, find no
					// difference and do nothing.
					if (!selUnits.equals(dimunits)) {
						dimunits = (String)units.getSelectedItem();
						// The index is kept across the rebuild so the same resolution level stays
						// selected in the other list.
						int selindex = resolutions.getSelectedIndex();
						if (dimunits == INCHES) {
							addComboBoxItems(resolutions, standardRes);
						} else if (dimunits == CMS) {
							addComboBoxItems(resolutions, metricRes);
						}
						resolutions.setSelectedIndex(selindex);
						// Switching to inches multiplies by 1/2.54 and switching to centimeters
						// multiplies by 2.54, so 8.5 inches becomes 21.59 cm.
						double multiplicator = 1;
						if (dimunits == INCHES)
							multiplicator = 0.393700787;
						else if (dimunits == CMS) {
							multiplicator = 2.54;
						}
						printwidth = printwidth * multiplicator;
						printheight = printheight * multiplicator;
						widthField.setFloat((float)printwidth);
						heightField.setFloat((float)printheight);
						// Validated without a message; a converted size past a tier limit still
						// lowers the resolution.
						validateInput(false);
						firePropertyChangeListeners("tiff dimensions unit", new String(dimunits), new String(dimunits));
					}
				} else if (event.getSource() == resolutions) {
					validateInput(true);
					readSelectedResolution();
					if (resunits != null) {
						// the numeric part of the label, e.g. "300" from "300 dpi"
						String resolution = resunits;
						if (resolution != null) {
							int spaceindex = resolution.indexOf(' ');
							if (spaceindex != -1) resolution = resolution.substring(0, spaceindex);
						}
						// Parsing needs the label to start with digits; a label without a space is
						// parsed whole, and a non-numeric one throws NumberFormatException.
						firePropertyChangeListeners("tiff resolution unit", new Integer(resolution), new Integer(resolution));
					}
				}
			} finally {
				adjustingValues--;
			}
		}
	};
	
	/**
	 * removeAllItems clears the selection, so callers reselect an index afterwards.
	 */
	private void addComboBoxItems(JComboBox comboBox, String[] items) {
		comboBox.removeAllItems();
		for (int i = 0; i < items.length; i++) {
			comboBox.addItem(items[i]);
		}
	}
	
	/**
	 * Values mirror the fields. new String throws on a null dimunits or resunits, so both must be
	 * set; resunits is a label such as "300 dpi" after any resolution selection.
	 */
	public Map getSettings() {
		Hashtable table = new Hashtable();
		table.put("tiff width", new Float(printwidth));
		table.put("tiff height", new Float(printheight));
		table.put("tiff dimensions unit", new String(dimunits));
			
		table.put("tiff resolution unit", new String(resunits));
		table.put("tiff resolution", new Float(printres));
		return table;
	}
	
	/**
	 * Writes the current fields under the keys restoreSavedSettings reads.
	 */
	public void saveSettings() {
		PreferenceManager.roaming.setFloat("tiffimagetoolkit." + TiffImageToolkit.TIFF_WIDTH, (float)printwidth);
		PreferenceManager.roaming.setFloat("tiffimagetoolkit." + TiffImageToolkit.TIFF_HEIGHT, (float)printheight);
		PreferenceManager.roaming.setString("tiffimagetoolkit." + TiffImageToolkit.TIFF_DIMENSION_UNIT, dimunits);
		PreferenceManager.roaming.setFloat("tiffimagetoolkit." + TiffImageToolkit.TIFF_RESOLUTION, (float)printres);
		PreferenceManager.roaming.setString("tiffimagetoolkit." + TiffImageToolkit.TIFF_RESOLUTION_UNIT, resunits);
		PreferenceManager.roaming.setBoolean("tiffimagetoolkit.contrainproportions", proportions);
	}
	
	/**
	 * A null paintable leaves the previous size; only a VisualCanvas supplies a resolution,
	 * truncated to an int.
	 */
	public void setPaintable(Paintable paintable) {
		if (paintable != null) {
			orgWidth = paintable.getWidth();
			orgHeight = paintable.getHeight();
			if (paintable instanceof VisualCanvas) {
				orgResolution = (int)((VisualCanvas)paintable).getResolution();
			}
		}
	}
	
	/**
	 * Estimates the uncompressed size as pixels times 3 bytes. Example: 8.5 by 11 inches at 72 dpi
	 * is 612 by 792 pixels, and 612 * 792 * 3 = 1,454,112. Sizes are converted to inches first
	 * when dimunits equals TIFF_UNIT_CM, and the result is truncated to int.
	 */
	public int calculateFileSize() {
		float width = (float)printwidth;
		float height = (float)printheight;
		float dpi = (float)printres;
		float cdepth = 3;
		if(dimunits.equals(TiffImageToolkit.TIFF_UNIT_CM)) {
			width = (float)(printwidth * 0.393700787);
			height = (float)(printheight * 0.393700787);
		}
		float pixWidth = width * dpi;
		float pixHeight = height * dpi;
		float fileSize = pixWidth*pixHeight*cdepth;
		return (int)fileSize;
	}
	
	public String getFileSuffix() {
		return "TIF";
	}
	
	/**
	 * @see com.t4l.image.editors.ImageToolkitEditor#updateLocale(java.util.Locale)
	 */
	public void updateLocale(Locale locale)
	{
		// Nothing is updated: labels keep the texts read at construction, and the warning is
		// printed only while debugging.
		if (Debugger.isDebugging())
			System.err.println("Warning: TiffImageToolkitEditor.updateLocale() is not implemented.");
	}
}
