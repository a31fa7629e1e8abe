/*
 * Edits the channel of a netcast selection: each public setter sends one field type and its text
 * through a SetNetcastChannelAction over the whole selection. addEpisode and removeEpisode perform
 * AddAction and RemoveAction on the selected document editor. A node is accepted when it or any
 * ancestor is a netcast, channel or episode, and the editor shows only when every selected node is
 * accepted. getChannel resolves the leading selection to its channel. After an add, remove or
 * channel action, a document manager listener queues updatePanel on the Swing event thread.
 */
package com.t4l.editor;

import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.SetNetcastChannelAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Enables the editing of the attributes of the &lt;channel&gt; tag, that is,
 * the name, author, copyright, description, image, link, email and
 * pubdate information, and the adding and removing of episodes.<p>
 */
public class NetcastChannelEditor
    extends Editor {

  public DocumentManager docManager;

  public NetcastChannelEditor(SelectionModel model, DocumentManager docManager) {
    super(model);
    this.docManager = docManager;
    docManager.addActionListener(new ActionListener() {

      // Created once per listener and reused for every queued refresh.
      Runnable updateRunnable = new Runnable() {
        public void run() {
          updatePanel();
        }};

      public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src instanceof AddAction ||
            src instanceof SetNetcastChannelAction ||
            src instanceof RemoveAction) {
          SwingUtilities.invokeLater(updateRunnable);
        }
      }
    });
  }

  public boolean acceptsObject(Object obj) {

    // Walks up the parent chain, so a node nested anywhere under a netcast, channel or episode is
    // accepted. A null gives false, and a non-DocumentNode throws ClassCastException.
    while (obj != null) {
        if (obj instanceof VisualNetcast ||
            obj instanceof VisualNetcastChannel ||
            obj instanceof VisualNetcastEpisode) {
          return true;
        }
        DocumentNode node = (DocumentNode) obj;
        obj = node.getParent();
    }
    return false;
  }

  public JPanel getPanel() {
    return null;
  }

  public boolean shouldShow() {
    Object[] obj = getSelectionModel().getSelection();
    for (int i=0; i<obj.length; i++) {
      if (obj[i] instanceof VisualScrollPane) {
        // shouldn't have more than one child, but grab
        // the first one and use it anyway
        obj[i] = ((VisualScrollPane) obj[i]).getChildAt(0);
      }
      if (!acceptsObject(obj[i])) {
        return false;
      }
    }
    // The loop lets an empty selection through, so this length check keeps the editor hidden when
    // nothing is selected.
    if (obj.length > 0) {
      return true;
    }
    return false;
  }

  public void updatePanel() {}

  public void setName(String value) {
    set(SetNetcastChannelAction.TYPE_NAME, value);
  }

  public void setAuthor(String value) {
    set(SetNetcastChannelAction.TYPE_AUTHOR, value);
  }

  public void setCopyright(String value) {
    set(SetNetcastChannelAction.TYPE_COPYRIGHT, value);
  }

  public void setDescription(String value) {
    set(SetNetcastChannelAction.TYPE_DESCRIPTION, value);
  }

  public void setNetcastImage(String value) {
    set(SetNetcastChannelAction.TYPE_NETCASTIMAGE, value);
  }

  public void setNetcastLink(String value) {
    set(SetNetcastChannelAction.TYPE_NETCASTLINK, value);
  }

  public void setEmail(String value) {
    set(SetNetcastChannelAction.TYPE_EMAIL, value);
  }

  public void setPubdate(String value) {
    set(SetNetcastChannelAction.TYPE_PUBDATE, value);
  }

  /**
   * Returns silently on an empty selection or an unaccepted lead. Otherwise every selected object,
   * accepted or not, goes to the action, and a failure only prints its stack trace.
   */
  private void set(int type, String value) {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

    Object[] objs = selectionModel.getSelection();
    if (objs.length < 1) { // shouldn't happen
      return;
    }

    Object lead = selectionModel.getLeadingSelection();
    if (!acceptsObject(lead)) {
      // this also should never happen
      // since shouldShow() should take care of this
      return;
    }

    try {
      // The current time in milliseconds is passed as the action's key.
      Long key = new Long(System.currentTimeMillis());
      SetNetcastChannelAction ta = new SetNetcastChannelAction(
          docEditor, objs, type, value, key);
      docEditor.getActionManager().perform(ta);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void addEpisode(VisualNetcastChannel channel,
                         VisualNetcastEpisode episode) {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    // Only LockedException is caught; it is printed and the channel is left unchanged.
    try {
      AddAction action = new AddAction(docEditor, channel, episode, 0, false, 0);
      docEditor.getActionManager().perform(action);
    }
    catch (LockedException e) {
      e.printStackTrace();
    }
  }

  protected void removeEpisode(VisualNetcastEpisode episode) {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    try {
      RemoveAction action = new RemoveAction(docEditor, new DocumentNode[] {episode});
      // These casts assume the episode sits in a channel, inside a scroll pane, inside a netcast.
      // Any other parent chain throws ClassCastException before the action is performed.
      VisualNetcastChannel channel = (VisualNetcastChannel) episode.getParent();
      VisualScrollPane      scroll = (VisualScrollPane)     channel.getParent();
      VisualNetcast         netcast= (VisualNetcast)        scroll.getParent();
      // After the removal, the selection moves to the channel and its enclosing scroll pane and
      // netcast.
      action.setSelectionAfterAction(new DocumentNode [] {channel, scroll, netcast});
      docEditor.getActionManager().perform(action);
    }
    catch (LockedException e) {
      e.printStackTrace();
    }
  }

  public VisualNetcastChannel getChannel() {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

    Object[] objs = selectionModel.getSelection();
    if (objs.length < 1) { // shouldn't happen
      return null;
    }

    Object lead = selectionModel.getLeadingSelection();
    if (!acceptsObject(lead)) {
      // this also should never happen
      // since shouldShow() should take care of this
      return null;
    }

    // A netcast or an episode resolves to its channel, and a channel passes both tests unchanged.
    // Any other accepted lead, such as a node nested below an episode, is reported and yields
    // null.
    if (lead instanceof VisualNetcast) {
      lead = ((VisualNetcast) lead).getChannel();
    }

    if (lead instanceof VisualNetcastEpisode) {
      lead = ((VisualNetcastEpisode) lead).getChannel();
    }

    if (!(lead instanceof VisualNetcastChannel)) {
      System.err.println("Expecting a VisualNetcastChannel, but I got a " +
                       lead);
      return null;
    }
    return (VisualNetcastChannel) lead;
  }

}
