/*
 * Backs the shadow controls of a window's editing area with two views of the same shadow state
 * inherited from ShadowEditor: a compact panel with an on/off checkbox and an edit button, and a
 * detailed panel with on/off buttons, opacity and blur sliders, a displacement angle control and a
 * global checkbox. updatePanel records the shadow of the leading selection and then reloads both
 * panels from it. The edit button asks the editing panel to show the detailed panel, which is
 * registered under the key "shadow" in the constructor. The object menu item opens a separate,
 * non-live detailed panel as a dialog.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.editor.ShadowEditor;
import com.t4l.frames.FRWindow;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

public class FRShadowEditor extends ShadowEditor {
    SimplePanel simplePanel;

    /**
     * Editing panel passed to the constructor; the edit button uses it to switch to the registered
     * detailed panel.
     */
    DisplaysPanels displayer ;
    Object eventKey;

    MouseListener eventKeyMouseListener =new EventKeyMouseListener(this);
    KeyListener eventKeyKeyListener = new EventKeyKeyListener(this);
    DetailedPanel detailedPanel; // registered with the editing panel
    SelectionModel selectionModel;
    FRWindow frw;

    /**
     * Compact view returned by getPanel: a shadow checkbox on the left and an edit button on the
     * right.
     */
    static class SimplePanel extends JPanel{

        final FRShadowEditor editor;
        JCheckBox shadowButton;
        JButton editButton;
        /**
         * True only while load writes the checkbox, so a selection change made by load can be told
         * apart from one made by the user.
         */
        boolean adjustingControls;
        ItemListener itemListener;
        ActionListener actionListener;

        public void load(){
            adjustingControls = true;
            shadowButton.setSelected(editor.isShadowActive( ));
            adjustingControls = false;
        }

        public SimplePanel(FRShadowEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            adjustingControls  = false;
            itemListener = new SimplePanelItemListener(this);
            // Shows the detailed panel with the same key and display name it was registered under
            // in the FRShadowEditor constructor.
            actionListener = new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    SimplePanel.this.editor.displayer.showPanel(SimplePanel.this.editor.detailedPanel,
                        "shadow", Strings.getDefaultStrings().get("SHADOW_DISPLAY_NAME"));
                }
            };


            editButton = new JButton(Strings.getDefaultStrings().get("SHADOW_EDIT_BUTTON"));
            editButton.setToolTipText( Strings.getDefaultStrings().get("SHADOW_EDIT_BUTTON_TIP"));
            editButton.setFont(preferedFont);

            // On Mac the edit button gets the pad-button look with no border.
            if (OSTricks.usingMac) {
                editButton.setUI(new PadButtonUI());
                editButton.setBorder(null);
            }
            editButton.setText( Strings.getDefaultStrings().get("SHADOW_EDIT_BUTTON"));

            // Both controls get weightx 1.0, so they split the row's spare width; the WEST and
            // EAST anchors push them to opposite edges.
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.anchor = GridBagConstraints.WEST;
            c.insets = normalInsets;
            shadowButton = new JCheckBox(Strings.getDefaultStrings().get("SHADOW_BUTTON"));
            shadowButton.setToolTipText(Strings.getDefaultStrings().get("SHADOW_BUTTON_TIP"));
            add(shadowButton, c);
            c.gridx++;

            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            add(editButton, c);

            shadowButton.addItemListener(itemListener);
            editButton.addActionListener(actionListener);
            Editor.setFont(this, preferedFont, null);
        }
    }

    /**
     * The simple panel is built before the detailed panel and the panel registration, so the edit
     * button's listener only reads detailedPanel and displayer when clicked, after both are set.
     */
    public  FRShadowEditor(FRWindow f,EditingPanel ep){
        super(f.getSelectionModel(), f.getDocumentManager());
       frw = f;
        simplePanel = new SimplePanel(this);
        detailedPanel = new DetailedPanel(this, true);

        ep.registerPanel(detailedPanel, "shadow", Strings.getDefaultStrings().get("SHADOW_DISPLAY_NAME"));

        displayer = ep;
        selectionModel =f.getSelectionModel();


    }


    /**
     * recordShadow must run first so that both load calls read the shadow values of the current
     * leading selection.
     */
    public void updatePanel( ){
        recordShadow(selectionModel.getLeadingSelection());
        detailedPanel.load();
        simplePanel.load();


    }

    /**
     * Hidden whenever the window is in capture mode, whatever the inherited test would return.
     */
    public boolean shouldShow() {
        if (frw.isCaptureMode())
            return false;

        return super.shouldShow();
    }

    public JPanel getPanel(){
        return simplePanel;
    }





/**
 * Full shadow editor: each control maps to one shadow property, load copies the editor's values
 * into the controls, and save writes all of them back in one setShadow call.
 */
static class DetailedPanel extends SaveablePanel  {
    final FRShadowEditor editor;
    /**
     * A counter rather than a flag: load raises it on entry and lowers it on exit, so it is above
     * zero while load is writing controls.
     */
    int adjustingControls;

    JCheckBox globalCheckbox;

    JLabel onLabel;
    JRadioButton onButton;
    JRadioButton offButton;

    JLabel transparencyLabel;
    JSlider transparencySlider;

    JLabel diffusionLabel;
    JSlider diffusionSlider;

    JLabel angleLabel;
    AnglePanel anglePanel;

    ItemListener itemListener;
    ChangeListener changeListener;

    /**
     * True for the panel registered with the editing panel, false for the one opened from the
     * object menu.
     */
    boolean liveInteraction;

    /**
     * Two passes over the selection: the first counts HasDropShadow objects to size the array, the
     * second fills it in order. An empty selection gives an empty array.
     */
    private HasDropShadow[] getSelectedShadowedObjects(){
        Object obj[] = editor.selectionModel.getSelection();
        int ctr = 0;
        for (int a = 0; a < obj.length; a++)
            if( obj[a] instanceof HasDropShadow)
                ctr++;
        HasDropShadow h[] = new HasDropShadow[ctr];
        ctr = 0;
        for (int a = 0; a < obj.length; a++)
            if( obj[a] instanceof HasDropShadow)
                h[ctr++] = (HasDropShadow) obj[a];

        return h;
    }

    public DetailedPanel(
        FRShadowEditor editor,
        boolean liveInteraction
    ) {
        this.editor = editor ;
        adjustingControls = 0;

        globalCheckbox = new JCheckBox(Strings.getDefaultStrings().get("SHADOW_GLOBAL_CHECKBOX"));

        onLabel = new JLabel( Strings.getDefaultStrings().get("SHADOW_LABEL"));
        onButton = new JRadioButton(Strings.getDefaultStrings().get("SHADOW_ON_BUTTON"));
        offButton = new JRadioButton( Strings.getDefaultStrings().get("SHADOW_OFF_BUTTON"));

        transparencyLabel = new JLabel( Strings.getDefaultStrings().get("SHADOW_OPACITY_LABEL"));
        transparencySlider = new BetterSlider(0, 100);

        diffusionLabel = new JLabel( Strings.getDefaultStrings().get("SHADOW_BLUR_LABEL"));
        diffusionSlider = new BetterSlider(0, 100);

        angleLabel = new JLabel( Strings.getDefaultStrings().get("SHADOW_DISPLACEMENT_LABEL"));
        anglePanel = new AnglePanel(true);

        itemListener = new DetailedPanelItemListener(this);


        changeListener = new DetailedPanelChangeListener(this);

        this.liveInteraction = liveInteraction;

        BufferedImage grayGradient =
            new BufferedImage(200, 25, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = grayGradient.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.lightGray, grayGradient.getWidth(), 0, Color.black));
        g.fillRect(0,0,grayGradient.getWidth(),grayGradient.getHeight());

        this.setLayout( new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty= 1.0;
        c.fill=GridBagConstraints.NONE;
        c.insets = new Insets(1,3,1,3);


        // row 1 on/off
        ButtonGroup group = new ButtonGroup();
        // Grouping the radio buttons makes on and off mutually exclusive.
        group.add(onButton);
        group.add(offButton);

        JPanel row1 = new JPanel(new GridBagLayout());
        c.weightx = 0.0;

        row1.add(onLabel,c);
        c.gridx++;
        row1.add(onButton,c);
        c.gridx++;
        row1.add(offButton,c);
        c.gridx++;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        // An empty panel with horizontal fill and weight 1.0 takes the spare width, keeping the
        // label and buttons packed on the left.
        row1.add( new JPanel(),c);

        c.gridx = 0;
        c.fill=GridBagConstraints.NONE;


        // row 2: OPACITY
        JPanel row2 = new JPanel(new GridBagLayout());
        c.weightx = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;


        row2.add( transparencyLabel,c);
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;

        // Both sliders get a preferred width of 100 while keeping the opacity slider's preferred
        // height.
        Dimension d = transparencySlider.getPreferredSize();
        d.width = 100;
        c.weightx = 1.0;

        transparencySlider.setPreferredSize(d);
        diffusionSlider.setPreferredSize(d);
        row2.add(transparencySlider,c);
        c.gridx = 0;
        c.fill = GridBagConstraints.NONE;

        JComponent row5 = angleLabel;
        JComponent row6 = anglePanel;
        anglePanel.setPreferredSize(new Dimension(100,100));

        JComponent row7 = diffusionLabel;
        JComponent row8 = diffusionSlider;

        // combine rows

        JPanel contents=this;

        // Stacks the rows into one column at gridy 0 to 6, each filled horizontally.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets= new Insets(3,3,3,3);
        contents.add(row1, c);
        c.gridy++;
        contents.add(row2, c);
        c.gridy++;
        contents.add(row5, c);
        c.gridy++;
        contents.add(row6, c);
        c.gridy++;
        contents.add(row7, c);
        c.gridy++;
        contents.add(row8, c);
        c.gridy++;
        contents.add(globalCheckbox, c);

        // The sliders and the angle panel also feed the editor's shared mouse and key listeners,
        // in addition to the change listener added below.
        transparencySlider.addMouseListener(editor.eventKeyMouseListener);
        transparencySlider.addKeyListener(editor.eventKeyKeyListener);

        diffusionSlider.addMouseListener(editor.eventKeyMouseListener);
        diffusionSlider.addKeyListener(editor.eventKeyKeyListener);

        anglePanel.addMouseListener(editor.eventKeyMouseListener);
        anglePanel.addKeyListener(editor.eventKeyKeyListener);

        transparencySlider.addChangeListener(changeListener);
        diffusionSlider.addChangeListener(changeListener);
        anglePanel.addChangeListener(changeListener);

        onButton.addItemListener(itemListener);
        offButton.addItemListener(itemListener);
        globalCheckbox.addItemListener(itemListener);

        Editor.setFont(this, preferedFont, null);
        onButton.setToolTipText(Strings.getDefaultStrings().get("SHADOW_ON_BUTTON_TIP"));
        offButton.setToolTipText(Strings.getDefaultStrings().get("SHADOW_OFF_BUTTON_TIP"));
        transparencySlider.setToolTipText(Strings.getDefaultStrings().get("SHADOW_OPACITY_TIP"));
        diffusionSlider.setToolTipText( Strings.getDefaultStrings().get("SHADOW_BLUR_TIP"));
        anglePanel.setToolTipText( Strings.getDefaultStrings().get("ROTATE_ANGLEPANEL_TIP"));
        globalCheckbox.setToolTipText( Strings.getDefaultStrings().get("SHADOW_GLOBAL_TIP"));
    }



    public void load() {
        adjustingControls++;

        boolean isOn = editor.isShadowActive();

        onButton.setSelected(isOn);
        offButton.setSelected(!isOn);

        MiscAWT.setEnabled(this, isOn, new Component[] { onButton, offButton, onLabel } );
        // The blur slider shows diffusion times 4, rounded: a diffusion of 12.5 gives 50.5,
        // truncated to 50.
        diffusionSlider.setValue( (int) (4.0f * editor.getShadowDiffusion() + 0.5f));

        // Opacity is shown as a percentage, rounded: an alpha of 0.374 gives 37.9, truncated to
        // 37.
        transparencySlider.setValue( (int) (100.0f * editor.getShadowAlpha() + 0.5f));

        globalCheckbox.setSelected(editor.isGlobal());
        anglePanel.setAngle(editor.getShadowTheta());
        // The angle panel's displacement is the shadow offset divided by 50, so an offset of 25
        // shows as 0.5.
        anglePanel.setDisplacement(editor.getShadowOffset() / 50.f);
        adjustingControls--;



    }

    /**
     * Every control is written in one call. The color is kept, since no control edits it.
     */
    public boolean save() {
        // Each conversion reverses one in load: opacity 37 becomes alpha 0.37, blur 50 becomes
        // diffusion 12.5, and displacement 0.5 becomes offset 25.
        editor.setShadow(globalCheckbox.isSelected(), onButton.isSelected(),
            transparencySlider.getValue() / 100.0f,
            diffusionSlider.getValue() * 25.0f / 100.0f,
            editor.getShadowColor(),
            anglePanel.getAngle(),
            anglePanel.getDisplacement() * 50.0f,
            null);
       return true;
}


  /**
   * Always reports unsaved changes, so callers that check it will always save.
   */
  public boolean isDirty(){ return true;}



}



    /**
     * Adds a separator first only when the menu already has items, so the shadow item never sits
     * below a leading separator.
     */
    public void updateObjectMenu(JMenu objectMenu) {
        if (objectMenu.getItemCount() > 0)
            objectMenu.addSeparator();
        // The menu item and its listener are created once and reused each time the menu is
        // rebuilt.
        if ( shadowItem == null ) {
            shadowItem = new JMenuItem(Strings.getDefaultStrings().get("SHADOW_MENU_ITEM"));
            shadowItem.addActionListener(
                new ActionListener()  {

            // Built on first use and kept, so every later menu choice reuses the same dialog
            // panel.
            DetailedPanel dp;

            public void actionPerformed(ActionEvent e) {

                // Passes false for liveInteraction; load runs before each display so the dialog
                // shows the editor's current values.
                if (dp==null)
                    dp = new DetailedPanel( FRShadowEditor.this, false);

                dp.load();
                dp.showDialog( frw, Strings.getDefaultStrings().get("SHADOW_DIALOG_TITLE"));

            }
                }
            );
        }
        objectMenu.add(shadowItem);
    }
    JMenuItem shadowItem;
}
