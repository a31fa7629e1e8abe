/*
 * Provides a Swing panel that edits the font family, size, bold, italic and underline of selected
 * text boxes, and turns widget changes into calls on the inherited FontEditor setters. SimplePanel
 * builds the widgets. Its updatePanel copies the selection's fonts into them while the shared
 * adjustingValues flag is true, so the listeners skip those programmatic changes. The mouse and
 * key listeners record the pressed slider or combo box in eventKey, which is passed along with
 * size and family changes. makeFontButton draws the glyph icons for the style and size buttons,
 * and postEvent unwraps scroll panes and decides whether a selection may receive an event.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.HasFont;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FontEditor;
import com.t4l.i18n.Localizable;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.swing.FontSafeComboBox;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A basic font editor implementation. For a "simple" panel, see
 * {@link com.t4l.editor.FontEditor FontEditor.getPanel()}.
 */
public class BasicFontEditor extends FontEditor {

	/**
	 * Selection model and document manager from the frame, kept alongside the ones passed to the
	 * superclass.
	 */
	SelectionModel selectionModel;

	DocumentManager docManager;

	/**
	 * Frame given to the constructor; the item listener reads its visual canvas panel to give
	 * focus back after a family change.
	 */
	ApplicationFrame f;

	/**
	 * Job that lays out a JLabel once in each font listed in the combo box, so the font metrics
	 * get computed, then prints the elapsed milliseconds.
	 */
	class InitFonts implements Job {

		public int getPriority() {
			return 0;
		}

		public void run() {
			String t4lFonts = "wake up!";

			JLabel label = new JLabel(t4lFonts);
			FontRenderContext frcbalnean = new FontRenderContext(new AffineTransform(), true,
					true);
		    long time = System.currentTimeMillis();
			// Reads simplePanel, so it must run only after the panel's combo box has been filled.
			for (int i = 0; i < simplePanel.comboBox.getItemCount(); i++) {
				// Each font is tried on its own; a failure is printed and the loop moves on to the
				// next item.
				try {
	
					String s = (String) simplePanel.comboBox.getItemAt(i);

					Font f = FontUtilities.findFont(s, false);

					label.setFont(f);

					// Asking for the preferred size makes the label measure its text in the new
					// font.
					Dimension fontSize=label.getPreferredSize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			time = System.currentTimeMillis() - time;

			System.out.println("Initializing font metrics: "+time+" ms");
		}
	}

	Job initFontsJob = new InitFonts();

	/**
	 * Creates a new font editor.
	 * 
	 * @param f
	 *            the application frame
	 */
	public BasicFontEditor(ApplicationFrame f) {
		super(f.getSelectionModel(), f.getDocumentManager());
		this.selectionModel = f.getSelectionModel();
		this.docManager = f.getDocumentManager();
		this.f = f;
		// Field initializers have already run at this point, so the listeners and flags that the
		// panel constructor reads from this editor exist; showSizeButtons is still false here.
		simplePanel = new SimplePanel(this);
	}

	protected ListCellRenderer getFontCellRenderer(JComboBox combo) {
		return new FontCellRenderer(combo);
	}

	/**
	 * Shows the combo box in the selected font at 14 points, keeping the current style. Nothing
	 * happens when nothing is selected. The font is applied only if canDisplayUpTo returns -1,
	 * that is, when every character of the font's own name can be drawn in it.
	 */
	protected void setComboBoxFont(JComboBox box) {

		if (box == null || box.getSelectedItem() == null) {
			return;
		}

		String s = box.getSelectedItem().toString();

		Font oldFont = box.getFont();

		Font f = new Font(s, oldFont.getStyle(), 14);

		if (f != null && f.canDisplayUpTo(s) == -1)
			box.setFont(f);
	}

	/** strips the font name down to the font family */
	protected String translateFontName(String s) {
		return FontUtilities.strip(s);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.editor.FontEditor#getDocumentEditor()
	 */
	public DocumentEditor getDocumentEditor() {
		return docManager.getSelectedDocumentEditor();
	}

	/**
	 * Unwraps a scroll pane to its first child, so a scroll pane holding a VisualTextBox is
	 * accepted like the text box itself.
	 */
	public boolean acceptsObject(Object topObject) {
		if (topObject instanceof VisualScrollPane)
			topObject = ((VisualScrollPane) topObject).getChildAt(0);
		return (topObject instanceof VisualTextBox);
	}

	/**
	 * True only when every leaf object passes acceptsObject; an empty selection yields true.
	 */
	public boolean shouldShow() {
		Object t[] = getSelectionModel().getLeafObjects();
		for (int i = 0; i < t.length; i++) {
			if (!acceptsObject(t[i]))
				return false;
		}
		return true;
	}

	/**
	 * Set while updatePanel or a size-button action is running. The slider and item listeners
	 * return at once while it is true, so values written into the widgets are not sent back to the
	 * selection.
	 */
	boolean adjustingValues = false;

	/**
	 * Records the component under a mouse press and clears it on release, so eventKey is non-null
	 * only while a press is in progress.
	 */
	MouseListener eventKeyMouseListener = new MouseAdapter() {

		public void mousePressed(MouseEvent e) {
			eventKey = e.getSource();
		}

		public void mouseReleased(MouseEvent e) {
			eventKey = null;
		}
	};

	/**
	 * Same bookkeeping as the mouse listener, driven by key press and release.
	 */
	KeyListener eventKeyKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			eventKey = e.getSource();
		}

		public void keyReleased(KeyEvent e) {
			eventKey = null;
		}
	};

	/**
	 * Source of the current press or null, passed as the event key to setFontSize and
	 * setFontFamily.
	 */
	Object eventKey = null;

	SimplePanel simplePanel;

	/**
	 * The constructor already creates the panel, so this normally returns that same instance.
	 */
	public JPanel getPanel() {
		if (simplePanel == null) {
			simplePanel = new SimplePanel(this);
		}
		return simplePanel;
	}

	/**
	 * Grid of font name, size and style widgets bound to one editor; it reads and writes the
	 * editor's adjustingValues and eventKey fields directly.
	 */
	static class SimplePanel extends JPanel implements Localizable {

		FontSafeComboBox comboBox;

		LabeledSlider slider;

		protected JToolBar styleToolbar;

		ToolbarButton boldButton;

		ToolbarButton italicButton;

		ToolbarButton underlineButton;

		ToolbarButton embiggenButton;

		ToolbarButton emsmallenButton;

		JLabel fontLabel;

		JLabel sizeLabel;

		JLabel styleLabel;

		final BasicFontEditor editor;

		/**
		 * Reloads every tooltip, label and the slider suffix from the default string table; the
		 * locale argument itself is not read.
		 */
		public void updateLocale(Locale l) {
			comboBox
					.setToolTipText(Strings.getDefaultStrings().get("fontEditor.SelectFontTip"));
			slider.setToolTipText(Strings.getDefaultStrings().get(
					"fontEditor.AdjustFontTip"));
			boldButton.setToolTipText(Strings.getDefaultStrings().get(
					"fontEditor.BoldTip"));
			italicButton.setToolTipText(Strings.getDefaultStrings().get(
					"fontEditor.ItalicTip"));
			underlineButton.setToolTipText(Strings.getDefaultStrings().get(
					"fontEditor.UnderlineTip"));
			fontLabel.setText(Strings.getDefaultStrings()
					.get("fontEditorFontLabel"));
			slider.setSuffix(Strings.getDefaultStrings().get(
					"fontEditorSliderSuffixPointsize"));
			sizeLabel.setText(Strings.getDefaultStrings().get(
					"fontEditorSizeLabel"));
			styleLabel.setText(Strings.getDefaultStrings().get(
					"fontEditorStyleLabel"));
			embiggenButton.setToolTipText(Strings.getDefaultStrings().get(
					"fontEditor.LargerTip"));
			emsmallenButton.setToolTipText(Strings.getDefaultStrings().get(
					"fontEditor.SmallerTip"));

		}

		/**
		 * One change listener serves the slider. The shared item and action listeners tell their
		 * sources apart by comparing the event source with this panel's buttons.
		 */
		ChangeListener changeListener;

		ItemListener itemListener;

		ActionListener actionListener;

		public SimplePanel(BasicFontEditor editor) {
			super(new GridBagLayout());

			this.editor = editor;

			// Overrides only the width: ten times the width of W in the combo's current font, for
			// example 10 × 12 = 120 pixels if W is 12 pixels wide, so the width follows the font
			// set by setComboBoxFont.
			comboBox = new FontSafeComboBox() {

				/**
				 * this is where it sets the preferred size of the combo box
				 */
				public Dimension getPreferredSize() {
					Dimension preferredSize = super.getPreferredSize();
					FontMetrics fontMetrics = getFontMetrics(getFont());
					int cellWidth = fontMetrics.stringWidth("W");

					preferredSize.width = cellWidth * 10;
					return preferredSize;
				}

			};
			// The slider range comes from getMinFontsize and getMaxFontsize, 8 to 150, and is
			// fixed once the panel is built.
			slider = new LabeledSlider(editor.getMinFontsize(), editor.getMaxFontsize(),
					false);
			changeListener = new ChangeListener() {

				public void stateChanged(ChangeEvent e) {
					// Ignores slider moves made by updatePanel or the size buttons; otherwise
					// applies the new size to all font holders.
					if (editor.adjustingValues)
						return;
					float f = slider.getFloatValue();
					editor.setFontSize(editor.getHasFonts(), f, editor.eventKey);
				}
			};

			itemListener = new SimplePanelItemListener(this);
			actionListener = new SimplePanelActionListener(this);

			// Size buttons get 4-pixel insets on a Mac and 1 elsewhere; style buttons always use
			// 1.
			int buttonInsets = 1;
			if (OSTricks.usingMac)
				buttonInsets = 4;

			Font font = UIManager.getFont("Button.font");
			// Each style icon is drawn into its own 22×22 ARGB image. makeFontButton sizes the
			// letter to the image height minus 2, so 20 points here, and 18 for the underlined U.
			BufferedImage bImage = ImageUtilities.checkoutImage(22, 22,
					BufferedImage.TYPE_INT_ARGB, true);
			editor
					.makeFontButton(bImage, "B", font, true, false, false, false,
							-1);
			BufferedImage iImage = ImageUtilities.checkoutImage(22, 22,
					BufferedImage.TYPE_INT_ARGB, true);
			editor.makeFontButton(iImage, "I", font, false, true, false, false, -1);
			BufferedImage uImage = ImageUtilities.checkoutImage(22, 22,
					BufferedImage.TYPE_INT_ARGB, true);
			editor.makeFontButton(uImage, "U", font, false, false, true, false, -1);

			int buttonStyleInsets = 1;

			boldButton = new ToolbarButton(new ImageIcon(bImage), null, Strings
					.getDefaultStrings().get("fontEditor.BoldTip"), buttonStyleInsets, false, true);
			italicButton = new ToolbarButton(new ImageIcon(iImage), null, Strings
					.getDefaultStrings().get("fontEditor.ItalicTip"), buttonStyleInsets, false, true);
			underlineButton = new ToolbarButton(new ImageIcon(uImage), null,
					Strings.getDefaultStrings().get(
							"fontEditor.UnderlineTip"), buttonStyleInsets, false, true);

			// The larger-size icon fills an 18×18 image, which gives a 16-point bold A.
			int sizeSize = 18;
			BufferedImage ebImage = ImageUtilities.checkoutImage(sizeSize, sizeSize,
					BufferedImage.TYPE_INT_ARGB, true);
			editor
					.makeFontButton(ebImage, "A", font, true, false, false, false,
							-1);

			// The smaller A is drawn into a 12×12 image, so its letter is 10 points. It is then
			// centered in an 18×18 image so that both size buttons are the same size.
			BufferedImage esImageTemp = ImageUtilities.checkoutImage(sizeSize - 6,
					sizeSize - 6, BufferedImage.TYPE_INT_ARGB, true);

			float oldSize = font.getSize2D();
			float newSize = oldSize * 0.75F;
			font = font.deriveFont(newSize);

			editor.makeFontButton(esImageTemp, "A", font, true, false,
					false, false, -1);

			BufferedImage esImage = ImageUtilities.checkoutImage(sizeSize,
					sizeSize, BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = esImage.createGraphics();

			// Centering offset: 18 × 0.5 − 12 × 0.5 = 3 pixels on each axis.
			int x = (int) (esImage.getWidth() * 0.5 - esImageTemp.getWidth() * 0.5);
			int y = (int) (esImage.getHeight() * 0.5 - esImageTemp.getHeight() * 0.5);

			g.drawImage(esImageTemp, x, y, null);
			g.dispose();

			embiggenButton = new ToolbarButton(new ImageIcon(ebImage), null,
					Strings.getDefaultStrings().get("fontEditor.LargerTip"), buttonInsets, false, false);
			emsmallenButton = new ToolbarButton(new ImageIcon(esImage), null,
					Strings.getDefaultStrings().get("fontEditor.SmallerTip"), buttonInsets, false, false);

			// Each size button sits in its own non-floating toolbar so it can take a separate grid
			// cell on either side of the slider.
			JToolBar emsmallenToolbar = new JToolBar();
			emsmallenToolbar.setFloatable(false);
			emsmallenToolbar.add(emsmallenButton);

			JToolBar embiggenToolbar = new JToolBar();
			embiggenToolbar.setFloatable(false);
			embiggenToolbar.add(embiggenButton);

			/*
			 * Set properties of UI widgets
			 */
			comboBox
					.setToolTipText(Strings.getDefaultStrings().get("fontEditor.SelectFontTip"));
			slider.setToolTipText(Strings.getDefaultStrings().get(
					"fontEditor.AdjustFontTip"));
			boldButton.setToolTipText(Strings.getDefaultStrings().get(
					"fontEditor.BoldTip"));
			italicButton.setToolTipText(Strings.getDefaultStrings().get(
					"fontEditor.ItalicTip"));
			underlineButton.setToolTipText(Strings.getDefaultStrings().get(
					"fontEditor.UnderlineTip"));
			embiggenButton.setToolTipText(Strings.getDefaultStrings().get(
					"fontEditor.LargerTip"));
			emsmallenButton.setToolTipText(Strings.getDefaultStrings().get(
					"fontEditor.SmallerTip"));

			// These widgets do not request focus when clicked, so keyboard focus stays where it
			// was.
			comboBox.setFont(preferedFont);
			comboBox.setRequestFocusEnabled(false);
			slider.setRequestFocusEnabled(false);
			boldButton.setRequestFocusEnabled(false);
			italicButton.setRequestFocusEnabled(false);
			underlineButton.setRequestFocusEnabled(false);

			slider.setPrefix("");

			slider
					.setSuffix(Strings.getDefaultStrings().get(
							"fontEditorSliderSuffixPointsize"));
			// Row 0 holds the font label and the combo box, which takes the rest of the row and
			// all spare width.
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.WEST;

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.insets = normalInsets;
			c.gridwidth = 1;
			fontLabel = new JLabel(Strings.getDefaultStrings().get("fontEditorFontLabel"));
			add(fontLabel, c);

			c.gridx++;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.insets = normalInsets;
			add(comboBox, c);

			// Row 1 holds the size label, the smaller-size toolbar, the slider and the larger-size
			// toolbar.
			c.gridy++;
			c.gridx = 0;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 0.0;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			c.gridwidth = 1;
			sizeLabel = new JLabel(Strings.getDefaultStrings().get("fontEditorSizeLabel"));
			add(sizeLabel, c);
			// GridBagLayout copies the constraints, insets included, when a component is added, so
			// editing sm afterwards only affects later cells. The smaller toolbar gets no right
			// inset, the slider no inset on either side, and the larger toolbar gets its normal
			// right inset back.
			Insets sm = (Insets) normalInsets.clone();
			sm.right = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.NORTHEAST;
			c.insets = sm;
			add(emsmallenToolbar, c);

			sm.left = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx++;
			c.anchor = GridBagConstraints.CENTER;
			c.weightx = 1.0;
			c.insets = sm;
			add(slider, c);

			sm.right = normalInsets.right;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			c.gridx++;
			c.insets = sm;
			add(embiggenToolbar, c);
			c.weightx = 0.0;

			// Row 2 holds the style label, then the style toolbar spanning the remaining columns.
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			c.gridwidth = 1;
			styleLabel = new JLabel(Strings.getDefaultStrings().get("fontEditorStyleLabel"));
			add(styleLabel, c);
			c.insets = normalInsets;
			c.gridwidth = 1;
			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER;

			fontLabel.setFont(preferedFont);
			sizeLabel.setFont(preferedFont);
			styleLabel.setFont(preferedFont);

			styleToolbar = new JToolBar();
			styleToolbar.setFloatable(false);
			styleToolbar.add(boldButton);
			styleToolbar.add(italicButton);
			styleToolbar.add(underlineButton);
			add(styleToolbar, c);

			// The list is filled and its renderer set before any listener is attached, so filling
			// the combo box does not reach the editor.
			FontUtilities.initFonts(comboBox, null, null);
			comboBox.setRenderer(editor.getFontCellRenderer(comboBox));

			editor.setComboBoxFont(comboBox);
			comboBox.addItemListener(itemListener);
			slider.addChangeListener(changeListener);
			boldButton.addItemListener(itemListener);
			italicButton.addItemListener(itemListener);
			underlineButton.addItemListener(itemListener);
			embiggenButton.addActionListener(actionListener);
			emsmallenButton.addActionListener(actionListener);

			// The press tracker sits on the inner JSlider of the LabeledSlider and on the combo
			// box, the two sources whose changes pass eventKey along.
			slider.getSlider().addMouseListener(editor.eventKeyMouseListener);
			slider.getSlider().addKeyListener(editor.eventKeyKeyListener);

			comboBox.addMouseListener(editor.eventKeyMouseListener);
			comboBox.addKeyListener(editor.eventKeyKeyListener);

			// The minimum width is fixed at 100 pixels so the layout cannot squeeze the combo box
			// any narrower.
			Dimension d = comboBox.getPreferredSize();
			d.width = 100;
			comboBox.setPreferredSize(d);
			comboBox.setMinimumSize(d);

			d = slider.getPreferredSize();
			d.width = 100;
			slider.setPreferredSize(d);

			// Applies the editor's current size-button setting, which hides both size buttons
			// while it is false.
			setShowSizeButtons(editor.isShowingSizeButtons());
		}

		public void setShowFont(boolean show) {
			fontLabel.setVisible(show);
			comboBox.setVisible(show);
		}

		/**
		 * Also shows or hides the two size step buttons.
		 */
		public void setShowSize(boolean show) {
			sizeLabel.setVisible(show);
			slider.setVisible(show);
			setShowSizeButtons(show);
		}

		public void setShowStyle(boolean show) {
			styleLabel.setVisible(show);
			styleToolbar.setVisible(show);
		}

		public void setShowSizeButtons(boolean b) {
			embiggenButton.setVisible(b);
			emsmallenButton.setVisible(b);
		}

		// Updates the panel's widgets to match the selection contents
		public void updatePanel() {
			
			// The flag is raised before any widget is touched and lowered on both exits, so none
			// of the selection, slider or button changes below reach the listeners.
			editor.adjustingValues = true;

			// Each returned node is cast to HasFont below, so every entry must implement it.
			DocumentNode fontList[] = editor.getSelectedNodesWithFonts();

			if (fontList == null || fontList.length == 0) {
				editor.adjustingValues = false;
				return; // nothing is selected
			}
			else if (fontList.length > 1) // more than one object selected
			{
				// With several nodes, the slider shows the first node's size.
				slider
						.setFloatValueSafely(((HasFont) fontList[0]).getFont()
								.getSize2D());
				// Finds the combo entry whose stripped name matches the first node's family,
				// ignoring case. Setting i to the item count ends the loop after the first match,
				// and selIndex stays -1 if nothing matches.
				int selIndex = -1;
				String name = editor.translateFontName(((HasFont) fontList[0])
						.getFont().getName());
				for (int i = 0; i < comboBox.getItemCount(); i++) {
					String s = FontUtilities.strip(comboBox.getItemAt(i)
							.toString());
					if (s.equalsIgnoreCase(name)) {
						selIndex = i;
						i = comboBox.getItemCount(); // break out of the loop
					}
				}
				boolean allBold = true;
				boolean allItalic = true;
				boolean allUnderline = true;
				// Clears selIndex as soon as a node's family differs from the first, so the combo
				// shows no selection for mixed families. Each all-flag is ANDed across the nodes
				// and is no longer read once false; for example, nodes that are bold, plain and
				// bold give allBold false.
				for (int i = 0; i < fontList.length; i++) {
					HasFont font = ((HasFont) fontList[i]);
					if (selIndex >= 0) {
						String n = editor.translateFontName(font.getFont()
								.getName());
						if (!name.equalsIgnoreCase(n))
							selIndex = -1;
					}
					if (allBold)
						allBold = font.getFont().isBold();

					if (allItalic)
						allItalic = font.getFont().isItalic();

					if (allUnderline)
						allUnderline = font.isFontUnderline();
				}
				// An index of -1 clears the combo selection.
				comboBox.setSelectedIndex(selIndex);
				boldButton.setSelected(allBold);
				italicButton.setSelected(allItalic);
				underlineButton.setSelected(allUnderline);
				italicButton.setEnabled(true);
				boldButton.setEnabled(true);
			}
			else // single item selected
			{
				// Single node: if no combo entry matches its family, the combo keeps its previous
				// selection.
				HasFont font = ((HasFont) fontList[0]);
				String name = editor.translateFontName(font.getFont().getName());
				for (int i = 0; i < comboBox.getItemCount(); i++) {
					String s = FontUtilities.strip(comboBox.getItemAt(i)
							.toString());
					if (s.equalsIgnoreCase(name)) {
						comboBox.setSelectedIndex(i);
						i = comboBox.getItemCount(); // break out of the loop
					}
				}

				slider.setFloatValueSafely(font.getFont().getSize2D());
				boldButton.setSelected(font.getFont().isBold());
				italicButton.setSelected(font.getFont().isItalic());
				underlineButton.setSelected(font.isFontUnderline());
				// Both style buttons end up enabled on this path.
				boolean enabled = true;
					italicButton.setEnabled(enabled);
					if (!enabled)
						italicButton.setSelected(false);

				enabled = true;
					boldButton.setEnabled(enabled);
					if (!enabled)
						boldButton.setSelected(false);
			}

			// Re-renders the combo box in the family just selected, before the flag is released.
			editor.setComboBoxFont(comboBox);
			editor.adjustingValues = false;
		}
	}

	/** causes the default selected object, if any, to change its font size */
	public void increaseFontSize() {
		// Steps up by 10 points from the slider's current value: 40 becomes 50, while 145 would
		// give 155, which is above 150, so nothing changes.
		float f = simplePanel.slider.getFloatValue();
		// Skipped if the result is above the maximum font size.
		if (f + 10 <= getMaxFontsize())
			setFontSize(getHasFonts(), f + 10, eventKey);
	}

	/**
	 * causes the default selected object, if any, to change its font size
	 * downwards
	 */
	public void decreaseFontSize() {
		// Steps down by 10 only if the result is not below the slider's minimum: 18 becomes 8,
		// while 15 would give 5, so nothing changes.
		float f = simplePanel.slider.getFloatValue();
		f -= 10;
		if (f >= simplePanel.slider.getFloatMinimum())
			setFontSize(getHasFonts(), f, eventKey);
	}

	/**
	 * Refreshes the inherited settings first, then the widgets.
	 */
	public void updatePanel() {
		updateSettings();
		if (simplePanel != null)
			simplePanel.updatePanel();
	}

	/**
	 * Makes sure bad objects or combinations of objects don't fire events
	 * 
	 * @param leafObjects
	 *            the objects targeted by the event
	 * 
	 * @return true if the posting is ok
	 */
	protected boolean postEvent(DocumentNode[] leafObjects) {
		// Replaces each scroll pane holding a HasFont child with that child, in the caller's own
		// array. Returns true at the first group, the first text box not being edited, or the
		// first edited text box whose selection's second element is not -1. Otherwise it returns
		// false, including for an empty array. Entries after the first match are left unwrapped.
		for (int i = 0; i < leafObjects.length; i++) {
			if (leafObjects[i] instanceof VisualScrollPane
					&& ((VisualScrollPane) leafObjects[i]).getChildAt(0) instanceof HasFont)
				leafObjects[i] = ((VisualScrollPane) leafObjects[i]).getChildAt(0);
			if (leafObjects[i] instanceof VisualGroup)
				return true;
			if (leafObjects[i] instanceof VisualTextBox) {
				VisualTextBox t = ((VisualTextBox) leafObjects[i]);
				if (!t.isEditing())
					return true;
				else if (t.isEditing() && t.getSelection()[1] != -1)
					return true;
			}
		}
		return false;
	}

	/**
	 * Draws the text s in dark gray into image, optionally bold, italic, underlined, framed and
	 * with an arrow; a null font falls back to the look-and-feel button font.
	 */
	protected void makeFontButton(BufferedImage image, String s, Font f,
			boolean bold, boolean italic, boolean underline, boolean border,
			int arrow) {
		if (f == null)
			f = UIManager.getFont("Button.font");

		if (bold)
			f = f.deriveFont(Font.BOLD);
		if (italic)
			f = f.deriveFont(Font.ITALIC);

		Graphics2D g = image.createGraphics();
		g.setRenderingHints(ImageUtilities.qualityHints);
		g.setPaint(Color.darkGray);

		// The frame is drawn one pixel in from the right and bottom edges so it stays inside the
		// image.
		if (border)
			g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);

		int xp[];
		int yp[];

		int iw = image.getWidth();
		image.getHeight();

		// NORTH draws an upward triangle in the top-right corner with its apex at y 2, and SOUTH
		// draws the mirrored downward one; any other value draws no arrow.
		if (arrow != -1) {
			if (arrow == SwingConstants.NORTH) {
				xp = new int[] { iw - 2, iw - 4, iw - 6 };
				yp = new int[] { 6, 2, 6 };

				g.fillPolygon(xp, yp, 3);
			} else if (arrow == SwingConstants.SOUTH) {
				xp = new int[] { iw - 2, iw - 4, iw - 6 };
				yp = new int[] { 2, 6, 2 };

				g.fillPolygon(xp, yp, 3);
			}
		}

		// The letter size follows the image: a 22-pixel image gives a 20-point font, or 18 when
		// underlined, to leave room for the line.
		f = f.deriveFont((float) image.getHeight() - 2);

		if (underline)
			f = f.deriveFont(f.getSize2D() - 2);

		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();

		int width = fm.stringWidth(s);
		// Adds two pixels for the italic slant before centering.
		if (italic)
			width += 2;

		int height = fm.getHeight();

		// Centers the text box horizontally and vertically, then moves down by the ascent to reach
		// the baseline.
		int x = (int) ((image.getWidth() - width) * 0.5);
		int y = (int) ((image.getHeight() - height) * 0.5)
				+ fm.getAscent();

		g.drawString(s, x, y);

		// The underline runs one pixel below the baseline across the measured width.
		if (underline)
			g.drawLine(x, y + 1, x + width, y + 1);

		g.dispose();
	}

	/**
	 * Indicates whether or not to show the font name combo box.
	 * 
	 * @param show
	 *            whether or not to show the font name combo box
	 */
	public void setShowFont(boolean show) {
		simplePanel.setShowFont(show);
	}

	/**
	 * Indicates whether or not to show the font size scaler.
	 * 
	 * @param show
	 *            whether or not to show the font size scaler
	 */
	public void setShowSize(boolean show) {
		simplePanel.setShowSize(show);
	}

	/**
	 * Indicates whether or not to show the style options (bold, italic,
	 * underline).
	 * 
	 * @param show
	 *            whether or not to show the style options
	 */
	public void setShowStyle(boolean show) {
		simplePanel.setShowStyle(show);
	}

	/**
	 * Default false. The panel reads it once at construction, and setShowSizeButtons pushes later
	 * changes to it.
	 */
	boolean showSizeButtons = false;

	public boolean isShowingSizeButtons() {
		return showSizeButtons;
	}

	public void setShowSizeButtons(boolean b) {
		showSizeButtons = b;
		if (simplePanel != null)
			simplePanel.setShowSizeButtons(b);
	}

	/**
	 * The minimum font size. At this time, it is determined when a panel is
	 * created and cannot be changed thereafter.
	 */
	protected float getMinFontsize() {
		return 8f;
	}

	/**
	 * The maximum font size. At this time, it is determined when a panel is
	 * created and cannot be changed thereafter.
	 */
	protected float getMaxFontsize() {
		return 150f;
	}
}
