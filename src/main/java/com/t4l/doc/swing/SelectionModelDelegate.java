/*
 * A SelectionModel that forwards each query and edit to the selection model of the document editor
 * the ApplicationFrame currently has selected. It looks that model up again on every call. When no
 * editor is selected, queries return an empty array, zero, null or false, while edits throw
 * NullPointerException. Each model passed to addSelectionModel gets two relay listeners, which
 * pass its change and pre-change events on to the listeners held here. That way a listener
 * attached once hears from every registered document.
 */
package com.t4l.doc.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WeakReferenceKey;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SelectionModelDelegate extends SelectionModel
{
  ApplicationFrame appFrame;

  public SelectionModelDelegate(ApplicationFrame appFrame) {
    this.appFrame = appFrame;
  }

  /**
   * Message for the NullPointerException thrown when an edit finds no editor to forward to.
   */
  String NO_SELECTION_MODEL = "There was no selection model available.";

  Vector listeners = new Vector();

  /**
   * Ignores a listener that is already registered, so it is notified only once per change.
   */
  public void addChangeListener(ChangeListener l)
  {
    if (listeners.contains(l))
      return;

    listeners.add(l);
  }

  /**
   * Notifies change listeners with appFrame as the event source. A Throwable from one listener is
   * printed, and the loop goes on to the next.
   */
  public void fireListeners()
  {
    for (int i = 0; i < listeners.size(); i++) {
      ChangeListener l = (ChangeListener)listeners.get(i);
      try {
        l.stateChanged(new ChangeEvent(appFrame));
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  public int getSelectionSize()
  {
    SelectionModel m = getInnerSelectionModel();
    return m != null ? m.getSelectionSize() : 0;
  }

  public void removeChangeListener(ChangeListener l)
  {
    listeners.remove(l);
  }

  /**
   * Relays a registered model's change event unchanged, so listeners see that model, not appFrame,
   * as the source. Events from every registered model are relayed, not only from the current
   * editor's.
   */
  ChangeListener innerChangeListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {

      for (int i = 0; i < listeners.size(); i++) {

        try {

          ChangeListener l = (ChangeListener)listeners.get(i);

          // don't fire change to itself

          if (l != innerChangeListener) {
            l.stateChanged(e);
          }
        }
        catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
    }
  };

  /**
   * Listeners called before a selection change, kept apart from those called after it, in the list
   * above.
   */
  Vector preListeners = new Vector();

  public void firePreListeners()
  {
    for (int i = 0; i < preListeners.size(); i++) {
      ChangeListener l = (ChangeListener)preListeners.get(i);
      try {
        l.stateChanged(new ChangeEvent(appFrame));
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  public void addPreChangeListener(ChangeListener l)
  {
    if (preListeners.contains(l))
      return;

    preListeners.add(l);
  }

  public void removePreChangeListener(ChangeListener l)
  {
    preListeners.remove(l);
  }

  /**
   * Does for pre-change events what innerChangeListener does for change events.
   */
  ChangeListener innerPreChangeListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {

      for (int i = 0; i < preListeners.size(); i++) {

        try {

          ChangeListener l = (ChangeListener)preListeners.get(i);

          // don't fire change to itself

          if (l != innerPreChangeListener) {
            l.stateChanged(e);
          }
        }
        catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
    }
  };


  /**
   * Returns null when the frame has no selected document editor. Every forwarding method checks
   * for that case.
   */
  private SelectionModel getInnerSelectionModel()
  {
    DocumentEditor docEditor = appFrame.getDocumentManager().getSelectedDocumentEditor();
    if (docEditor == null)
      return null;

    SelectionModel sm = docEditor.getSelectionModel();
    return sm;
  }

  Vector registeredModels = new Vector();

  /**
   * The duplicate check compares a new WeakReferenceKey against the stored ones, so it depends on
   * how that class defines equality. When a match is found, no second pair of relay listeners is
   * added.
   */
  public void addSelectionModel(SelectionModel model) {

    // make sure this model is not already registered
    if (registeredModels.contains(new WeakReferenceKey(model)))
      return;

    model.addChangeListener(innerChangeListener);
    model.addPreChangeListener(innerPreChangeListener);

    registeredModels.add(new WeakReferenceKey(model));
  }

  public boolean contains(DocumentNode[] nodes)
  {
    SelectionModel m = getInnerSelectionModel();
    return m != null ? m.contains(nodes) : false;
  }

  /**
   * Unlike the queries, edits have no sensible fallback without an editor, so they throw instead.
   */
  public boolean setSelection(DocumentNode[] nodes)
  {
    SelectionModel m = getInnerSelectionModel();
    if (m != null) {
      return m.setSelection(nodes);
    }
    throw new NullPointerException(NO_SELECTION_MODEL);
  }

  public DocumentNode[] getSelection()
  {
    SelectionModel m = getInnerSelectionModel();
    return m != null ? m.getSelection() : new DocumentNode[0];
  }

  public DocumentNode[] getLeafObjects()
  {
    SelectionModel m = getInnerSelectionModel();
    return m != null ? m.getLeafObjects() : new DocumentNode[0];
  }

  public DocumentNode getLeadingSelection()
  {
    SelectionModel m = getInnerSelectionModel();
    return m != null ? m.getLeadingSelection() : null;
  }

  public boolean setLeadingSelection(DocumentNode node)
  {
    SelectionModel m = getInnerSelectionModel();
    if (m != null)
      return m.setLeadingSelection(node);
    throw new NullPointerException(NO_SELECTION_MODEL);
  }

  public void addObjects(DocumentNode[] nodes)
  {
    SelectionModel m = getInnerSelectionModel();
    if (m != null)
      m.addObjects(nodes);
    else
      throw new NullPointerException(NO_SELECTION_MODEL);
  }

  public void removeObjects(DocumentNode[] nodes)
  {
    SelectionModel m = getInnerSelectionModel();
    if (m != null)
      m.removeObjects(nodes);
    else
      throw new NullPointerException(NO_SELECTION_MODEL);
  }
}
