/*
 * Copies the current canvas's fill onto every other unlocked canvas in the frame's canvas group,
 * using one SetFillAction performed through the document's action manager. The SimplePanel button
 * fires actionListener, which collects the target canvases and performs the action.
 * SimplePanel.updatePanel enables the button only when no text box is being edited, a canvas group
 * exists, and at least one other canvas is unlocked. The editor shows only when the selection is
 * non-empty and every selected object is a VisualCanvas.
 */
package com.t4l.wb.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.HasFont;
import com.t4l.awt.Repaintable;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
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
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Displays a button that, when hit, applies the fill of the current canvas
 * to all other unlocked canvases.
 */
public class WBCanvasApplyToAllEditor extends Editor
{
    SimplePanel simplePanel;
    DocumentManager docManager;
    SelectionModel selectionModel;
    Repaintable repaintable;
    WebBlenderFrame frame;

    /**
     * Event key passed to the fill action.
     */
    Object eventKey;

    /**
     * Clicking a component hands it the focus. Escape, in the key listener below,
     * releases it.
     */
    MouseListener eventKeyMouseListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e)
        {
            ((Component)e.getSource()).requestFocusInWindow();
        }
    };

    KeyListener eventKeyKeyListener = new KeyAdapter() {
        public void keyPressed(KeyEvent e)
        {
            if (e.getKeyCode() == e.VK_ESCAPE)
                KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
        }
    };

    /**
     * Does nothing unless the root frame is a WebBlenderFrame. The targets are every canvas in the
     * group except the current one and any locked one, and a null fill on the current canvas ends
     * the call without change. Any exception while building or performing the action is printed
     * and swallowed.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            JFrame frame = docManager.getRootFrame();
            if (!(frame instanceof WebBlenderFrame))
                return;

            WebBlenderFrame f = (WebBlenderFrame)frame;
            VisualCanvasGroup group = f.getGroup();
            int canvasCount = group.getCanvasCount();
            VisualCanvas curCanvas = f.getCanvas();
            Vector v = new Vector();

            for (int i=0; i<canvasCount; i++) {
                VisualCanvas nc = group.getCanvas(i);
                if (curCanvas != nc && !nc.isLocked())
                    v.add(nc);
            }

            DocumentNode[] canvases = (DocumentNode[])v.toArray(new DocumentNode[v.size()]);

            // Reached when every other canvas is locked or the group has only the current canvas;
            // updatePanel normally disables the button in that state, so the localized message
            // surfaces only if the two checks disagree.
            if (canvases.length == 0)
                throw new RuntimeException(Strings.getDefaultStrings().get("WebBlender.addToAllEditorCanvasLockedError"));

            Paint newPaint = curCanvas.getFill(); // get the fill

            if (newPaint == null)
                return;

            try {
                DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
                SetFillAction fillaction = new SetFillAction(docEditor,
                    canvases, newPaint, eventKey);

                // Makes the selection after the action equal the one before it, so applying the
                // fill leaves the selection untouched.
                fillaction.setSelectionAfterAction(fillaction.getSelectionBeforeAction());
                docEditor.getActionManager().perform(fillaction);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Returns whatever is stored on the component under AudioUtilities.KEY_AUDIO, or null when
     * nothing is stored.
     */
    public AudioEntry getAudioEntry(VisualComponent c)
    {
        Object obj = c.getValue(AudioUtilities.KEY_AUDIO);
        if (obj != null)
            return (AudioEntry)obj;

        return null;
    }

    public WBCanvasApplyToAllEditor(SelectionModel selectionModel, DocumentManager docManager, Repaintable repaintable,
        WebBlenderFrame frame)
    {
        super(selectionModel);
        this.docManager = docManager;
        this.selectionModel = selectionModel;
        this.repaintable = repaintable;
        this.frame = frame;
        simplePanel = new SimplePanel(this);
    }

    /**
     * Test if this editor should show. It will show if all objects are
     * VisualCanvas and if there is a selection.
     */
    public boolean shouldShow()
    {
        // Unlike the button font editor, this checks the raw selection rather than leaf objects;
        // an empty selection gives false.
        Object[] obj = this.getSelectionModel().getSelection();

        for (int i = 0; i < obj.length; i++) {
            if (!acceptsObject(obj[i]))
                return false;
        }

        if (obj.length > 0)
            return true;

        return false;
    }

    /**
     * Tells whether or not this Editor accepts the given Object
     * as a valid Object to edit.
     */
    public boolean acceptsObject(Object obj)
    {
        if (obj instanceof VisualCanvas)
            return true;
        return false;
    }

    /**
     * Panel holding the apply-to-all button.
     */
    static class SimplePanel extends JPanel
        implements Localizable
    {
        final WBCanvasApplyToAllEditor editor;
        JButton edit1;

        /**
         * Sets the locale on the shared default strings, which affects every later lookup, then
         * re-reads the button text and tooltip.
         */
        public void updateLocale(Locale l)
        {
            Strings.getDefaultStrings().setLocale(l);

            edit1.setText(Strings.getDefaultStrings().get("WebBlender.addToAllEditorApplyToAllButton"));
            edit1.setToolTipText(Strings.getDefaultStrings().get("WebBlender.addToAllEditorApplyToAllTooltip"));
        }

        /**
         * Decides whether the apply-to-all button is enabled, mirroring the target rules of
         * actionListener.
         */
        public void updatePanel()
        {
            Object obj = editor.selectionModel.getLeadingSelection();
            if (obj instanceof VisualScrollPane)
                obj = ((VisualScrollPane)obj).getChildAt(0);

            boolean enabled = true;
            // While a selected text box, or one wrapped in a scroll pane, is being edited, the
            // button is disabled.
            if (obj instanceof VisualTextBox) {
                VisualTextBox t = (VisualTextBox)obj;
                enabled = !t.isEditing();
            }

            if (enabled) {
                VisualCanvasGroup group = editor.frame.getGroup();
                if (group != null) {
                    int canvasCount = group.getCanvasCount();
                    VisualCanvas curCanvas = editor.frame.getCanvas();
                    // count starts at 1 for the current canvas and adds each other canvas that is
                    // locked; the button stays enabled only if some canvas is left over. Example:
                    // 3 canvases with one other locked gives count 2, enabled; both others locked
                    // gives 3, disabled; a single canvas gives 1, disabled.
                    int count = 1;
                    for (int i=0; i<canvasCount; i++) {
                        VisualCanvas nc = group.getCanvas(i);
                        if (curCanvas != nc && nc.isLocked())
                            count++;
                    }
                    enabled = count != canvasCount;
                } else
                    enabled = false;
            }

            edit1.setEnabled(enabled);
        }

        public SimplePanel(WBCanvasApplyToAllEditor editor)
        {
            super(new GridBagLayout());
            this.editor = editor;

            edit1 = new JButton(Strings.getDefaultStrings().get("WebBlender.addToAllEditorApplyToAllButton"));
            GridBagConstraints c = new GridBagConstraints();
            c.fill = c.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.anchor = c.CENTER;
            c.insets = Editor.normalInsets;

            add(edit1, c);
            // The button shares the editor's actionListener, so the click logic lives in the outer
            // class.
            edit1.addActionListener(editor.actionListener);

            edit1.setToolTipText(Strings.getDefaultStrings().get("WebBlender.addToAllEditorApplyToAllTooltip"));

            edit1.setFont(preferedFont);
        }
    }

    public JPanel getPanel()
    {
        return simplePanel;
    }

    /**
     * Updates the panel's visual state.
     */
    public void updatePanel()
    {
        simplePanel.updatePanel();
    }

    /**
     * Always returns <code>false</code>.
     */
    protected boolean postEvent(HasFont[] fillables)
    {
        return false;
    }
}
