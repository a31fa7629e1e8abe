/*
 * A font chooser panel that edits a working copy of an AttributeSet through a font-name tree,
 * bold, italic and underline checkboxes, a size slider with step buttons, a size text field and a
 * live sample preview. The static getAttributeSet path reuses one shared instance: setAttributeSet
 * copies the caller's set into a new SimpleAttributeSet (mySet) and keeps the caller's set as
 * oldSet, load() syncs the checkboxes and tree selection, and showDialog decides whether mySet is
 * returned. Every control routes its change through setAttribute, which records it in mySet, keeps
 * the slider and size field in step and redraws the preview. The editingSlider and editingField
 * flags stop the slider and size field from re-triggering each other. getFont wraps the same path,
 * converting a Font to an attribute set and back.
 */
package com.t4l.swing;

import com.t4l.awt.FontUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/*******************************************************************************
 * This provides a font chooser pane for the user.
 * <h3>Use Instructions</h3>
 *
 * To use this panel to choose a font:
 * <pre>
 * Font result = com.t4l.swing.FontAttributeSetChooser.getFont(frame, currentFont, title);
 * if (result != null) component.setFont(result);
 * </pre>
 *
 * To use this panel to select any kind of AttributeSet, you'd do this:
 *
 * <pre>
 *   SimpleAttributeSet myAttributes = new SimpleAttributeSet();
 *   ...customize the attribute set any way you like
 *
 *   AttributeSet newAttributes = FontAttributeSetChooser.getAttributeSet(myFrame, myAttributes, title);
 * </pre>
 *
 * This version of the font chooser works on an AttributeSet instead of
 * just a font.
 *******************************************************************************
 */
public class FontAttributeSetChooser extends SaveablePanel {

    /**
     * This is the single chooser dialog that is used each time.
     */
    private static FontAttributeSetChooser globalDialog = null;

    /**
     * This gets a font using this Font Chooser dialog.
     */
	public static Font getFont(JFrame owner, Font thisFont, String title) {
        AttributeSet		thisAttributeSet = FontUtilities.getAttributeSet(thisFont);
        // Modal, not resizable, and with the underline checkbox hidden, since load() reads
        // supportsUnderline to set its visibility.
        AttributeSet		resultAttributeSet = getAttributeSet(owner, thisAttributeSet, title, true, false, false);
        Font			result = com.t4l.text.BasicElement.getFont(resultAttributeSet);

        return result;
    }

    public static AttributeSet getAttributeSet(JFrame owner,
    		AttributeSet thisAttributeSet, String title) {
        // Same as the full overload with modal true, resizable false and the underline checkbox
        // shown.
        return getAttributeSet(owner, thisAttributeSet, title, true, false, true);
    }

    /**
     * Does not support revert ability, so this returns null;
     */
    protected String getRevertText() {	return null; }

    /**
     * The first call builds the shared chooser from thisAttributeSet; every call then reloads it
     * from thisAttributeSet. Only a showDialog result of 1 yields the working set; any other
     * result gives null.
     */
    public static AttributeSet getAttributeSet(JFrame owner,
    		AttributeSet thisAttributeSet, String title, boolean modal,
    		boolean resizable, boolean supportsUnderline) {
    	if (globalDialog == null) {
    		globalDialog = new FontAttributeSetChooser(thisAttributeSet);
    	}

    	// Runs even right after construction, because it replaces mySet with a fresh copy, so
    	// edits left over from an earlier cancelled showing do not carry into this one.
    	globalDialog.setAttributeSet(thisAttributeSet);
    	// Must be set before load(), which shows or hides the underline checkbox from this flag.
    	globalDialog.supportsUnderline = supportsUnderline;
    	try {
    		// A failure here is only printed; the dialog is still shown with whatever state the
    		// panel has.
    		globalDialog.load();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	int result = globalDialog.showDialog(owner,
    			title,modal,resizable);

    	if (result == 1) {
    		// This is the panel's working set itself; the next getAttributeSet call replaces mySet
    		// with a new object instead of clearing it, so the returned set is not reset by later
    		// sessions.
    		return globalDialog.getCurrentSet();
    	} else	return null;
    }
    /**
     * Both step buttons carry the same text; the fonts set on them further down are what tell them
     * apart.
     */
    LabelButton smallButton = new LabelButton(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.ButtonText"));
    LabelButton largeButton = new LabelButton(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.ButtonText"));

    JTree tree;
    StyledTextBoxComponent textArea = new StyledTextBoxComponent(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.SampleLabel"));
    JLabeledTextField textField = new JLabeledTextField(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.PointSizeLabel"), 4);
    /**
     * The 8 to 150 range is also the limit the small and large buttons clamp to.
     */
    JSlider slider = new BetterSlider(8, 150);
    JCheckBox boldButton = new JCheckBox(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.Bold"));
    JCheckBox italicButton = new JCheckBox(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.Italic"));
    JCheckBox underlineButton = new JCheckBox(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.Underline"));
    JScrollPane textScrollList;
    JLabel styleLabel = new JLabel(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.StyleLabel"));
    JLabel sizeLabel = new JLabel(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.SizeLabel"));
    /**
     * Hidden root whose children are the font rows; setRootVisible(false) below keeps it off
     * screen.
     */
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root", true);
    String fontList[];

    private FontAttributeSetChooser(AttributeSet thisAttributeSet) {
        FontUtilities.initFonts(null,null,null);
        fontList = FontUtilities.getAllFonts();        // Listing all fonts.

        // Each name becomes a leaf directly under root, so this tree is flat and its nodes hold
        // String user objects.
        for (int i=0;i<fontList.length;i++) {
    		DefaultMutableTreeNode node = new DefaultMutableTreeNode(fontList[i]);
    		root.add(node);
        }

        tree = new JTree(root);

        setLayout(new GridBagLayout());

        Insets regularInsets = new Insets(4,4,4,4);

        JScrollPane scrollingList = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        GridBagConstraints c = new GridBagConstraints();
        {
            Dimension d = scrollingList.getPreferredSize();
            // Caps the list at 200 by 200 so a long font list does not stretch the dialog; the
            // capped size is also used as the minimum.
            d.height = Math.min(200,d.height);
            d.width = Math.min(200,d.width);
            scrollingList.setMinimumSize(d);
            scrollingList.setPreferredSize(d);
        }
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = regularInsets;
        add(scrollingList, c);

        // Overrides the minimum just set, so the list may shrink to 100 wide but keeps 200 of
        // height.
        scrollingList.setMinimumSize(new Dimension(100,200));

        // Row 0, right column: the panel holding the style and size controls.
        c.gridx = c.gridx + 1;
        JPanel panel = new JPanel(new GridBagLayout());
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.5;
        add(panel, c);

        // Row 1 spans both columns with the sample preview.
        c.gridy = 1;
        c.gridx = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 2;
        c.weightx = 1;
        c.gridwidth = 2;
        textScrollList = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        {
            Dimension d = textScrollList.getPreferredSize();
            d.height = Math.min(300,d.height);
            d.width = Math.min(500,d.width);
            textScrollList.setPreferredSize(d);
        }
        // The preview row has vertical weight and the top row has none, so extra dialog height
        // goes to the preview.
        c.weighty = 1;
        add(textScrollList, c);


        textArea.setFont(new Font("Default", Font.PLAIN, 12));
        textArea.setMinimumSize(new Dimension(400,200));

        Insets tabbedInsets = new Insets(4,20,4,4);

        // The same constraints object is reused for the inner panel, so each field is reset here;
        // otherwise values such as gridwidth 2 would carry over from the outer layout.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = regularInsets;
        c.anchor = GridBagConstraints.NORTHWEST;
        // Each control takes a whole row of the inner panel.
        c.gridwidth = GridBagConstraints.REMAINDER;

        panel.add(styleLabel, c);
        c.gridy = c.gridy + 1;
        // The 20-pixel left inset indents the checkboxes under the style heading.
        c.insets = tabbedInsets;
        panel.add(boldButton, c);
        c.gridy = c.gridy + 1;
        panel.add(italicButton, c);
        c.gridy = c.gridy + 1;
        panel.add(underlineButton, c);
        c.gridy = c.gridy + 1;
        c.insets = regularInsets;
        panel.add(sizeLabel, c);
        c.gridy = c.gridy + 1;
        c.insets = tabbedInsets;
        c.anchor = GridBagConstraints.WEST;

        // One row of small button, slider and large button.
        JPanel flow = new JPanel(new FlowLayout());
        flow.add(smallButton);
        flow.add(slider);
        flow.add(largeButton);
        panel.add(flow, c);
        c.gridy = c.gridy + 1;
        panel.add(textField, c);


        // 11 and 18 point fonts mark the buttons as the smaller and larger steps, since their text
        // is the same.
        smallButton.setFont(smallButton.getFont().deriveFont(11f));
        largeButton.setFont(largeButton.getFont().deriveFont(18f));

        {
            tree.setCellRenderer(new FontTreeCellRenderer(this));
            // With the root hidden and root handles shown, each font name appears as a top-level
            // row.
            tree.setRootVisible(false);
            tree.setShowsRootHandles(true);
            DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
            // Single selection, so the tree listener always reads exactly one path.
            selectionModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
            tree.setSelectionModel(selectionModel);
        }

        tree.addTreeSelectionListener(treeSelectionListener);
        smallButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Steps down by 10, clamped to the slider minimum: at 15 it goes to 8, not 5. The
                // slider change then reaches setAttribute through changeListener.
                int current = slider.getValue();
                slider.setValue(Math.max(slider.getMinimum(), current - 10));
            }
        });
        largeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int current = slider.getValue();
                // Steps up by 10, clamped to the maximum: at 145 it goes to 150.
                slider.setValue(Math.min(slider.getMaximum(), current + 10));
            }
        });
        boldButton.addActionListener(styleListener);
        italicButton.addActionListener(styleListener);
        underlineButton.addActionListener(styleListener);
        slider.addChangeListener(changeListener);

        textField.addDocumentListener(documentListener);
        textField.addFocusListener(focusListener);

        // Field initializers have already run at this point, so textArea is set and the early
        // return in setAttributeSet does not apply.
        setAttributeSet(thisAttributeSet);

        // Replaces the capped preferred size computed for the preview earlier.
        textScrollList.setPreferredSize(new Dimension(200,100));
    }
    /**
     * Each checkbox writes its own Boolean attribute from its current selected state.
     */
    ActionListener styleListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == boldButton) {
                setAttribute(com.t4l.text.BasicElement.Bold, new Boolean(boldButton.isSelected()));
            } else if (source == italicButton) {
                setAttribute(com.t4l.text.BasicElement.Italic, new Boolean(italicButton.isSelected()));
            } else if (source == underlineButton) {
                setAttribute(com.t4l.text.BasicElement.Underline, new Boolean(underlineButton.isSelected()));
            }
        }
    };
    /**
     * True while a slider change is being pushed into setAttribute, so setAttribute leaves the
     * slider alone and documentListener ignores the text it writes into the field.
     */
    private boolean editingSlider;
    ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            // Ignores slider moves that setAttribute makes while the user is typing a size.
            if (editingField)	return;	//no infinite loops

            synchronized(changeListener) {
                editingSlider = true;
                int size = slider.getValue();
                // Slider sizes are stored as Integer, while typed sizes are stored as Double, so
                // readers of FontSize must treat it as a Number.
                setAttribute(com.t4l.text.BasicElement.FontSize, new Integer(size));
                editingSlider = false;
            }
        }
    };
    /**
     * Read by load() to show or hide the underline checkbox.
     */
    boolean supportsUnderline = true;

    /**
     * Redraws only when both family and size are present; the sample sentence is built from
     * localized pieces, the whole working set is applied across it, and the view scrolls back to
     * the top.
     */
    public void updateTextPreview() {
        AttributeSet currentSet = getCurrentSet();
        if (currentSet != null && currentSet.getAttribute(com.t4l.text.BasicElement.FontFamily) != null && currentSet.getAttribute(com.t4l.text.BasicElement.FontSize) != null) {
            String family = (String)currentSet.getAttribute(com.t4l.text.BasicElement.FontFamily);
            // Casting to Number accepts both the Integer and Double forms; a typed 12.5 shows as
            // 12 in the sentence.
            int size = ((Number)currentSet.getAttribute(com.t4l.text.BasicElement.FontSize)).intValue();
            textArea.setText(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.SampleText1") + family + com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.SampleText2") + " " + size + ".");

            textArea.setAttributes(0,textArea.getTextLength(),currentSet);
            textScrollList.getViewport().setViewPosition(new Point(0,0));
        }
    }
    /**
     * True while typed text is being turned into a size, so the slider's resulting change event is
     * ignored and the field is not rewritten under the user.
     */
    private boolean editingField = false;
    DocumentListener documentListener = new DocumentListener() {
        public void changedUpdate(DocumentEvent evt) {
            // Ignores the text setAttribute writes into the field while the slider is the source.
            if (editingSlider)	return;	//no infinite loops please

            synchronized(documentListener) {
                editingField = true;
                String s = textField.getText();

                try {
                    // "12.5" stores Double 12.5 and moves the slider to 12 without rewriting the
                    // field; "0", "-3", "abc" and an empty field leave the size unchanged.
                    double value = Double.parseDouble(s);
                    if (value > 0) {
                        setAttribute(com.t4l.text.BasicElement.FontSize, new Double(value));
                    }
                } catch (NumberFormatException e) {
                    // non-numeric input is ignored
                }
                editingField = false;
            }
        }
        // Insertions and removals are handled the same way as attribute changes.
        public void insertUpdate(DocumentEvent evt) {
            changedUpdate(evt);
        }
        public void removeUpdate(DocumentEvent evt) {
            changedUpdate(evt);
        }
    };
    FocusListener focusListener = new FocusListener() {
        public void focusGained(FocusEvent e) {
        }
        public void focusLost(FocusEvent e) {
        }
    };

    /**
     * Shows a Vector node by its first font's family, a Font by its stripped name, a String as is,
     * and anything else by its class name; icons are removed so rows are plain text.
     */
    static class FontTreeCellRenderer extends DefaultTreeCellRenderer {
        final FontAttributeSetChooser chooser;
        public FontTreeCellRenderer(FontAttributeSetChooser chooser) {
            this.chooser = chooser;
            setClosedIcon(null);
            setOpenIcon(null);
            setLeafIcon(null);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if (value instanceof DefaultMutableTreeNode) {
                value = ((DefaultMutableTreeNode)value).getUserObject();
            }

            if (value instanceof Vector) {
                Vector vector = (Vector)value;
                return super.getTreeCellRendererComponent(tree, ((Font)vector.get(0)).getFamily(), selected, expanded, leaf, row, hasFocus);
            } else if (value instanceof Font) {
                String name = FontUtilities.stripFontName((Font)value);
                return super.getTreeCellRendererComponent(tree, name, selected, expanded, leaf, row, hasFocus);
            } else if (value instanceof String){
                String s = (String) value;
                return super.getTreeCellRendererComponent(tree, s, selected, expanded, leaf, row, hasFocus);
            } else {
                return super.getTreeCellRendererComponent(tree, value.getClass().getName(), selected, expanded, leaf, row, hasFocus);
            }
        }
    }

    /**
     * Turns the selected node into the FontFamily attribute of the working set.
     */
    TreeSelectionListener treeSelectionListener = new TreeSelectionListener() {
        public void valueChanged(TreeSelectionEvent e) {
            TreePath path = tree.getSelectionPath();
            if (path != null) {
                Object obj = path.getLastPathComponent();
                String family = "Default";
                if (obj instanceof DefaultMutableTreeNode) {
                    obj = ((DefaultMutableTreeNode)obj).getUserObject();
                }
                if (obj instanceof Vector) {
                    Vector vector = (Vector)obj;
                    family = ((Font)vector.get(0)).getFamily();
                    // A probe font; the checks below compare what it resolved to against the
                    // requested family.
                    Font f = new Font(family,Font.PLAIN,14);	//we just use this later to see if we're on the right font

                    // If the lookup silently substituted Helvetica, fall back to the current family.
                    if (family.toLowerCase().indexOf("helvetica") == -1 && f.getFamily().toLowerCase().indexOf("helvetica") != -1) {
                        f = FontUtilities.findFont((String)mySet.getAttribute(com.t4l.text.BasicElement.FontFamily));
                    }
                    // When the resolved name does not match the family, the first font in the
                    // node's list is used.
                    if (!f.getName().equalsIgnoreCase(family)) {
                        f = (Font)vector.get(0);	//just take the FIRST font then
                    }
                    setAttribute(com.t4l.text.BasicElement.FontFamily, f.getName());
                } else if (obj instanceof Font) {
                    setAttribute(com.t4l.text.BasicElement.FontFamily, ((Font)obj).getName());
                } else if (obj instanceof String) {
                    // Nodes built by this constructor hold Strings, so this branch stores the
                    // selected name directly as the family.
                    setAttribute(com.t4l.text.BasicElement.FontFamily, obj);
                } else {
                    System.err.println("What was I supposed to do with an object of type " + obj.getClass().getName());
                }
            }
        }
    };
    /**
     * Working copy edited by the controls; null until setAttributeSet or setAttribute creates it.
     */
    SimpleAttributeSet mySet = null;
    /**
     * Evaluated during field initialization, when mySet is still null, so oldSet starts null until
     * setAttributeSet assigns it.
     */
    AttributeSet oldSet = getCurrentSet();

    /**
     * Only attributes that BasicElement supports are copied, each through setAttribute, so a
     * FontSize in the input also moves the slider and size field.
     */
    public void setAttributeSet(AttributeSet a) {
        if (textArea == null) {	//not initialized yet
            return;
        }

        // Thrown before mySet is replaced, so the previous working set stays intact.
        if (a == null)	throw new NullPointerException();

        // A new object each time, so a set handed out earlier by getCurrentSet is not changed by
        // this reset.
        mySet = new SimpleAttributeSet();
        {
            Enumeration enumeration = a.getAttributeNames();
            while (enumeration.hasMoreElements()) {
                Object attributeName = enumeration.nextElement();
                Object attribute = a.getAttribute(attributeName);
                if (com.t4l.text.BasicElement.supportsAttribute(attributeName)) {
                    setAttribute(attributeName, attribute);
                }
            }
        }

        // Keeps the caller's set by reference, not a copy; isDirty compares the working set
        // against it.
        oldSet = a;
        updateTextPreview();
    }

    /**
     * Creates the working set lazily. For FontSize it also syncs the size field and slider,
     * skipping whichever one is the source of the change.
     */
    public void setAttribute(Object attributeName, Object value) {
        if (mySet == null)	mySet = new SimpleAttributeSet();

        mySet.addAttribute(attributeName, value);

        if (attributeName.equals(com.t4l.text.BasicElement.FontSize)) {
            // Fractional sizes are truncated for the controls: 12.7 shows as 12 in the field and
            // on the slider, while mySet keeps 12.7.
            int size = ((Number)value).intValue();
            // don't overwrite the field while the user is editing it
            if (!textField.hasFocus() && !editingField) {
                textField.setText(size+"");
            }
            // Skipped when the slider itself is the source.
            if (!editingSlider)	slider.setValue(size);
        }
        updateTextPreview();
    }

    /**
     * This is the original.
     */
    public AttributeSet getAttributeSet()						{	return oldSet; }
    /**
     * This is what the user has selected on this dialog. You can start using this before closing this panel.
     */
    public AttributeSet getCurrentSet()							{	return mySet;	}

    /**
     * Needs the original set to have been assigned; it refreshes the checkboxes and tree from that
     * original, then applies underline visibility.
     */
    public void load()
    throws Exception {
        if (oldSet == null) {
            throw new NullPointerException(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.FontLoadingError"));
        }

        loadAttributeSet(oldSet);

        underlineButton.setVisible(supportsUnderline);
    }

    protected void loadAttributeSet(AttributeSet a) {
        // A missing or non-Boolean style attribute counts as false.
        boolean	bold = false, italic = false, underline = false;
        if (a.getAttribute(com.t4l.text.BasicElement.Bold) instanceof Boolean) {
            bold = ((Boolean)a.getAttribute(com.t4l.text.BasicElement.Bold)).booleanValue();
        }
        if (a.getAttribute(com.t4l.text.BasicElement.Italic) instanceof Boolean) {
            italic = ((Boolean)a.getAttribute(com.t4l.text.BasicElement.Italic)).booleanValue();
        }
        if (a.getAttribute(com.t4l.text.BasicElement.Underline) instanceof Boolean) {
            underline = ((Boolean)a.getAttribute(com.t4l.text.BasicElement.Underline)).booleanValue();
        }

        boldButton.setSelected(bold);
        italicButton.setSelected(italic);
        underlineButton.setSelected(underline);

        // Selecting a tree row fires treeSelectionListener, which writes FontFamily back into the
        // working set.
        loadTree((String)a.getAttribute(com.t4l.text.BasicElement.FontFamily));
    }

    /**
     * Selects the tree node whose font family matches the given family.
     */
    protected void loadTree(String myFamily) {
        {
            // Scans the top-level rows and compares each row's font family, case-sensitively, with
            // myFamily. Selection is set on every match, and with single selection the last
            // matching row is the one left selected.
            for (int i=0;i<root.getChildCount();i++) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt(i);
                Font nodeFont = null;  /* we use this to get the FontFamily */
                if (node.getUserObject() instanceof Vector) {
                    Vector vector = (Vector)node.getUserObject();
                    nodeFont = (Font)vector.get(0); // First font in list
                } else if (node.getUserObject() instanceof String) {
                    // For String rows a 14-point font is built from the name, so a row matches
                    // when that font's family equals myFamily.
                    nodeFont = new Font((String)node.getUserObject(),Font.PLAIN,14);
                }
                if (nodeFont.getFamily().equals(myFamily)) {	// The font family IS in the category/node
                    if (node.isLeaf()) {
                        tree.setSelectionPath(new TreePath(node.getPath()));
                    } else {
                        if (myFamily.equalsIgnoreCase(myFamily)) {
                            tree.setSelectionPath(new TreePath(node.getPath()));
                        } else {
                            // go through the sub-tree and find it
                            for (int j=0;j<node.getChildCount();j++) {
                                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)node.getChildAt(j);
                                Font f = (Font)childNode.getUserObject();
                                if (f.getName().equals(myFamily)) {
                                    tree.setSelectionPath(new TreePath(childNode.getPath()));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dirty when there is no original, or when the original's equals reports it differs from the
     * working set.
     */
    public boolean isDirty() {
    	if (oldSet == null)	return true;

    	if (getAttributeSet().equals(getCurrentSet()))
    		return false;
    	else
    		return true;
    }

    public boolean save()
    throws Exception {
    	AttributeSet current = getCurrentSet();
    	// A copy is kept so further edits to mySet do not also change oldSet; without it isDirty
    	// would stay false after any later edit.
    	oldSet = (current == null) ? null : current.copyAttributes();
    	return true;
    }

    /**
     * This should fix the locale on the font chooser.
     */
    public static void updateStaticLocale(Locale l) {
    	com.t4l.util.Strings.getDefaultStrings();
    	// Updated even when no chooser exists yet, so a chooser built later picks up the new
    	// strings in its field initializers.
    	com.t4l.util.Strings.updateLocale(l);

    	if (globalDialog == null) return;

    	globalDialog.updateLocale(l);
    	// Labels are fixed at construction, so each control of the existing chooser is relabelled
    	// here.
    	globalDialog.smallButton.setText(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.ButtonText"));
    	globalDialog.largeButton.setText(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.ButtonText"));
        // Puts the localized sample label into the preview; the next updateTextPreview call
        // replaces it with the sample sentence.
        globalDialog.textArea.setText(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.SampleLabel"));
        globalDialog.textField.setLabel(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.PointSizeLabel"));
        globalDialog.boldButton.setText(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.Bold"));
        globalDialog.italicButton.setText(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.Italic"));
        globalDialog.underlineButton.setText(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.Underline"));
        globalDialog.styleLabel.setText(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.StyleLabel"));
        globalDialog.sizeLabel.setText(com.t4l.util.Strings.getDefaultStrings().getString("FontChooser.SizeLabel"));
    }
}
