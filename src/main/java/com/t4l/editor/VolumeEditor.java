/*
 * Provides the base for volume editing of audio entries in the frame's selection. It shows only
 * for a non-empty selection made up entirely of audio entries. It reads the volume from one entry,
 * and writes a new volume to all selected entries as one action run by the document editor's
 * action manager. The panel is refreshed whenever the document manager reports an event whose
 * source is that change action.
 */
package com.t4l.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class VolumeEditor extends Editor {

  ApplicationFrame frame;

  public VolumeEditor(ApplicationFrame f) {
    super(f.getSelectionModel());
    frame = f;


    // Other document events are ignored here, so only events raised by an audio-entry change
    // action trigger updatePanel.
    frame.getDocumentManager().addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src instanceof ChangeAudioEntryAction) {
          updatePanel();
        }
      }
    });

  }

  public boolean shouldShow() {
    Object[] obj = getSelectionModel().getSelection();

    for (int i=0; i<obj.length; i++) {
      if (!acceptsObject(obj[i])) {
        return false;
      }
    }

    if (obj.length>0) {
      return true;
    } else {
      return false;
    }

  }

  public boolean acceptsObject(Object obj) {
    return obj instanceof AudioEntry;
  }

  // we prioritize volume based on whether the leadingselection is
  // an audio entry. If it isn't, we start looking through the list of
  // ents and return the first one we find.
  public AudioEntry getAudioEntry() {
    Object obj = getSelectionModel().getLeadingSelection();

    if (obj instanceof AudioEntry) {
      return (AudioEntry) obj;
    } else {
      Object[] selection = getSelectionModel().getSelection();

      for (int i=0; i<selection.length; i++) {
        if (selection[i] instanceof AudioEntry) {
          return (AudioEntry) selection[i];
        }
      }
    }

    return null;
  }


  /**
   * With no audio entry selected, 1.0 is returned as the default volume.
   */
  public float getVolume() {
    AudioEntry entry = getAudioEntry();

    if (entry==null) {
      return 1.0f;
    }

    float volume = entry.getVolume();
    return volume;
  }

  /**
   * Counts the matches first to size the array exactly, then fills it. For a selection of entry,
   * text box, entry, the count is 2 and the result holds both entries in selection order.
   */
  public AudioEntry[] getAudioEntries() {
    Object[] selection = selectionModel.getSelection();
    int count = 0;

    for (int i=0; i<selection.length; i++) {
      if (selection[i] instanceof AudioEntry) {
        count ++;
      }
    }

    AudioEntry[] entries = new AudioEntry[count];

    count = 0;
    for (int i=0; i<selection.length; i++) {
      if (selection[i] instanceof AudioEntry) {
        entries[count++] = (AudioEntry) selection[i];
      }
    }

    return entries;
  }

  /**
   * A failure to build or perform the action is printed and otherwise ignored.
   */
  public void setVolume(float v) {
    DocumentEditor docEditor = frame.getDocumentEditor();

    AudioEntry[] e = getAudioEntries();

    try {
      ChangeAudioEntryAction action = new ChangeAudioEntryAction(docEditor, e, v);
      docEditor.getActionManager().perform(action);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
