package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetNetcastAction;
import com.t4l.visual.netcast.VisualNetcast;

import javax.swing.JPanel;

/**
 * Enables the editing of the {@link com.t4l.visual.netcast.VisualNetcast}
 * object(s) in the selection model, such as whether their subscription
 * links are visible.<p>
 */
public class NetcastEditor
    extends Editor {

  /**
   * Edits every netcast reached from the selection, for example whether subscription links are
   * visible.
   */
  DocumentManager docManager;

  public NetcastEditor(SelectionModel model, DocumentManager docManager) {
    super(model);
    this.docManager = docManager;
  }

  public boolean acceptsObject(Object obj) {
    if (obj instanceof VisualNetcast) {
      return true;
    }
    // Anything that is not a VisualNetcast must be a non-null DocumentNode here.
    DocumentNode node = (DocumentNode)obj;

    if (node.isDescendantOf(VisualNetcast.class)) {
      return true;
    }
    return false;
  }

  public JPanel getPanel() {
    return null;
  }

  public boolean shouldShow() {
    // Leaf objects are checked rather than the raw selection. Every leaf must be accepted, and no
    // leaves gives false.
    Object[] obj = getSelectionModel().getLeafObjects();
    for (int i=0; i<obj.length; i++) {
      if (!acceptsObject(obj[i])) {
        return false;
      }
    }
    if (obj.length > 0) {
      return true;
    }
    return false;
  }

  /**
   * Maps each selected node to its nearest VisualNetcast ancestor and drops nodes with none.
   * Duplicates are kept: two episodes of one netcast return that netcast twice.
   */
  public VisualNetcast[] getNetcasts() {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    Object[] obj = docEditor.getSelectionModel().getSelection();

    // try to find the netcast for each of these objects in the selection
    int ctr = 0;
    for (int i=0; i<obj.length; i++) {
      DocumentNode node = (DocumentNode) obj[i];
      while (node != null && !(node instanceof VisualNetcast)) {
        node = node.getParent();
      }
      if (node != null) {
        // parent netcast found
        obj[i] = node;
        ctr++;
      } else {
        // netcast not found
        obj[i] = null;
      }
    }

    // obj has a list of selected objects, which may be null
    // now tack the objects into the netcast array so we don't
    // have any nulls
    VisualNetcast[] netcasts = new VisualNetcast[ctr];
    // The counter is reused as the write index. Its first pass gave the exact array length, so no
    // nulls remain.
    ctr = 0;
    for (int i=0; i<obj.length; i++) {
      if (obj[i] == null) {
        continue;
      }
      netcasts[ctr++] = (VisualNetcast) obj[i];
    }

    return netcasts;
  }

  public void updatePanel() {}

  public void setSubscriptionLinksVisible(boolean value) {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

    DocumentNode[] objs = docEditor.getSelectionModel().getSelection();
    if (objs.length < 1) { // shouldn't happen
      return;
    }

    // The leading object is the only one checked. All selected nodes go to the action.
    DocumentNode lead = selectionModel.getLeadingSelection();
    if (!acceptsObject(lead)) {
      // this also should never happen
      // since shouldShow() should take care of this
      return;
    }

    try {
      Long key = new Long(System.currentTimeMillis());
      SetNetcastAction ta = new SetNetcastAction(
          docEditor, objs, value, key);
      docEditor.getActionManager().perform(ta);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}
