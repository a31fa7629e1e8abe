/*
 * Shows a single button that copies the selected visual members onto every other unlocked canvas
 * of the frame's canvas group. When the button is clicked, actionListener cleans the selection,
 * collects the target canvases and clones, and performs one AddToMultipleAction.
 * SimplePanel.updatePanel enables the button only when the selection is not a text box being
 * edited and at least one other canvas is unlocked. shouldShow and acceptsObject decide which
 * selections offer the editor at all.
 */
package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasFont;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.AddToMultipleAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.wb.WebBlenderFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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

// PURPOSE:  This class manages interaction for the Add To All Canvas button
public class WBAddToAllEditor extends Editor
{
  SimplePanel simplePanel;
  DocumentManager docManager;
  SelectionModel selectionModel;
  Repaintable repaintable;
  /**
   * Read by updatePanel and acceptsObject; actionListener instead looks the frame up again through
   * docManager.getRootFrame().
   */
  WebBlenderFrame frame;

  Object eventKey;

  // Each mouse or key gesture starts a new event key.
  MouseListener eventKeyMouseListener = new MouseAdapter() {
    // A new Object is unequal by identity to every earlier key, so each press yields a distinct
    // key.
    public void mousePressed(MouseEvent e) { eventKey = new Object(); }
  };

  KeyListener eventKeyKeyListener = new KeyAdapter() {
    public void keyPressed(KeyEvent e) { eventKey = new Object(); }
  };
  // PURPOSE: This constructor initializes the class
  public WBAddToAllEditor(SelectionModel selectionModel, DocumentManager docManager, Repaintable repaintable, WebBlenderFrame frame)
  {
    super(selectionModel);

    this.docManager = docManager;
    this.selectionModel = selectionModel;
    this.repaintable = repaintable;
    this.frame = frame;

    // actionListener is a field initializer, so it already exists here and SimplePanel can attach
    // it to the button.
    simplePanel = new SimplePanel(this);
  }
  ActionListener actionListener = new ActionListener()
  {
    // PURPOSE: This method executes when something is performed
    // PARAM: a - ActionEvent
    // RETURN: void
    public void actionPerformed(ActionEvent a)
    {
      // An empty selection does nothing.
      if (selectionModel.getSelectionSize() <= 0) return;

      DocumentNode[] nodes = DocumentNodeUtils.sort(selectionModel.getSelection());

      Vector cleaned = new Vector();

      for (int i = 0, n = nodes.length; i < n; i++)
      {
        // Assumes every selected node is a VisualMember; any other node throws ClassCastException.
        VisualMember vc = (VisualMember)nodes[i];

        // Members for which isDescendantOf reports a VisualGroup or VisualScrollPane ancestor are
        // skipped, leaving only nodes outside those containers.
        if (vc.isDescendantOf(VisualGroup.class)) continue;

        if (vc.isDescendantOf(VisualScrollPane.class)) continue;

        // Vector.contains uses equals, so a node listed twice is kept once.
        if (cleaned.contains(vc))
        {
          continue;
        }

        cleaned.add(vc);
      }

      nodes = (DocumentNode[])cleaned.toArray(new DocumentNode[cleaned.size()]);

      JFrame frame = docManager.getRootFrame();

      // A root frame of any other type ends the action silently.
      if (frame instanceof WebBlenderFrame == false) return;

      WebBlenderFrame f = (WebBlenderFrame)frame;

      VisualCanvasGroup group = f.getGroup();

      int canvasCount = group.getCanvasCount();
      VisualCanvas curCanvas = f.getCanvas();

      Vector v = new Vector();

      // For example, with 4 canvases, the current one at index 1 and index 3 locked, the targets
      // are indexes 0 and 2.
      for (int i = 0; i < canvasCount; i++)
      {
        VisualCanvas canvas = group.getCanvas(i);

        if (curCanvas != canvas && !canvas.isLocked())
        {
          v.add(canvas);
        }
      }

      DocumentNode[] canvases = (DocumentNode[])v.toArray(new DocumentNode[v.size()]);

      // Also reached when the group holds only the current canvas; the exception propagates out of
      // actionPerformed.
      if (canvases.length == 0)
      {
        throw new RuntimeException(Strings.getDefaultStrings().get("WebBlender.addToAllEditorCanvasLockedError"));
      }

      DocumentNode[] stn = new DocumentNode[nodes.length];

      for (int i = 0, n = nodes.length; i < n; i++)
      {
        // The copies are made before the action is performed; the originals are passed separately
        // as the selection to restore afterwards.
        stn[i] = ((VisualMember)nodes[i]).cloneNode();
      }

      try
      {
        DocumentEditor docEditor = f.getDocumentEditor();

        if (docEditor == null)
        {
          // Thrown inside the try, but only LockedException is caught, so this propagates to the
          // caller.
          throw new NullPointerException(Strings.getDefaultStrings().get("WebBlender.addToAllEditorNoOpenDocsError"));
        }

        AddToMultipleAction addAction = new AddToMultipleAction(docEditor, canvases, stn, -1, false, 2);
        addAction.setSelectionAfterAction(nodes);

        // A LockedException from building or performing the action is swallowed, leaving every
        // canvas unchanged and showing no message.
        docEditor.getActionManager().perform(addAction);
      }
      catch (LockedException le)
      {
      }
    } // end of actionPerformed()
  }; // end of actionListener

  // PURPOSE: This class manages the panel for buttons
  static class SimplePanel extends JPanel implements Localizable
  {
    JButton editButton;
    final WBAddToAllEditor owner;

    // PURPOSE: This method updates the language
    // PARAM: l - Locale
    // RETURN: void
    public void updateLocale(Locale l)
    {
      // A null locale keeps the current locale of the shared Strings, which is how the constructor
      // sets the initial text.
      if (l != null)
      {
        Strings.getDefaultStrings().setLocale(l);
      }

      editButton.setText(Strings.getDefaultStrings().get("WebBlender.addToAllEditorAddToAllButton"));
      editButton.setToolTipText(Strings.getDefaultStrings().get("WebBlender.addToAllEditorAddToAllTooltip"));
    }

    // PURPOSE: This method updates the panel
    // RETURN: void
    public void updatePanel()
    {
      Object obj = owner.selectionModel.getLeadingSelection();

      if (obj instanceof VisualScrollPane)
      {
        // Unwraps a scroll pane to its first child so that a text box inside one is still checked
        // for editing.
        obj = ((VisualScrollPane)obj).getChildAt(0);
      }

      boolean enabled = true;

      if (obj instanceof VisualTextBox)
      {
        VisualTextBox t = (VisualTextBox)obj;
        enabled = !t.isEditing();
      }

      // Any missing link in the frame, canvas, parent chain disables the button.
      if (owner.frame == null || owner.frame.getCanvas() == null || owner.frame.getCanvas().getParent() == null)
      {
        enabled = false;
      }

      if (enabled)
      {
        // A lone canvas has no other canvas to copy to.
        enabled = ((VisualCanvasGroup)owner.frame.getCanvas().getParent()).getCanvasCount() > 1;
      }

      // Look over each canvas to see if all are locked
      if (enabled)
      {
        VisualCanvasGroup group = owner.frame.getGroup();

        int canvasCount = group.getCanvasCount();
        VisualCanvas curCanvas = owner.frame.getCanvas();

        // Starts at 1 to count the current canvas alongside the locked others. With 3 canvases,
        // both others locked gives 3, which disables the button; one other unlocked gives 2, which
        // enables it.
        int count = 1;

        for (int i = 0; i < canvasCount; i++)
        {
          VisualCanvas canvas = group.getCanvas(i);

          if (curCanvas != canvas)
          {
            if (canvas.isLocked()) count++;
          }
        }

        enabled = count != canvasCount;
      }

      editButton.setEnabled(enabled);
      // The tooltip is refreshed on every update, not only on a locale change.
      editButton.setToolTipText(Strings.getDefaultStrings().get("WebBlender.addToAllEditorAddToAllTooltip"));
    }

    // PURPOSE: This constructor initializes the class
    // PARAM: editor - WBAddToAllEditor
    public SimplePanel(WBAddToAllEditor editor)
    {
      super(new GridBagLayout());

      owner = editor;

      editButton = new JButton();
      GridBagConstraints c = new GridBagConstraints();

      c.fill = GridBagConstraints.NONE;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 0;

      c.anchor = GridBagConstraints.CENTER;
      c.insets = Editor.normalInsets;
      // The button sits alone in a centered, non-stretching cell.
      add(editButton, c);

      editButton.setFont(preferedFont);

      // Hook up event listeners
      editButton.addActionListener(editor.actionListener);
      // This sets the initial button text and tooltip using the current shared locale.
      updateLocale(null);
    }
  }

  public JPanel getPanel()
  {
    return simplePanel;
  }

  public void updatePanel()
  {
    simplePanel.updatePanel();
  }

  /**
   * Returns true only when the selection is non-empty and every item passes acceptsObject; an
   * empty selection returns false.
   */
  public boolean shouldShow()
  {
    Object[] selection = getSelectionModel().getSelection();

    for (int i = 0; i < selection.length; i++)
    {
      if (!acceptsObject(selection[i]))
      {
        return false;
      }
    }

    if (selection.length > 0) return true;

    return false;
  }

  public boolean acceptsObject(Object item)
  {
    // Animations are rejected unless they are GIF animations, and this check runs before the
    // share-mode check.
    if (item instanceof VisualAnimationMember && !(item instanceof VisualGIFAnimationMember)) return false;

    // In share mode, only VisualGroup items whose isButton is true are accepted.
    if (frame.isShareMode())
    {
      if (item instanceof VisualGroup)
      {
        return ((VisualGroup)item).isButton();
      }

      return false;
    }

    // Non-DocumentNode items would throw ClassCastException here.
    DocumentNode node = (DocumentNode)item;

    if (node.isDescendantOf(VisualTable.class)) return false;

    if (item instanceof HeavyweightVisualMember) return false;

    if (item instanceof VisualCanvas) return false;

    if (item instanceof VisualNetcast) return false;

    if (item instanceof VisualNetcastChannel) return false;

    if (item instanceof VisualNetcastEpisode) return false;

    // Any remaining VisualMember is accepted; everything else falls through to false.
    if (item instanceof VisualMember) return true;

    return false;
  }

  protected boolean postEvent(HasFont[] fonts)
  {
    // Always returns false, whatever fonts are passed in.
    return false;
  }
}
