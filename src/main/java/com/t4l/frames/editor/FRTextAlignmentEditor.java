/*
 * Text alignment editor for the frames window; it stays hidden in capture mode and otherwise
 * follows the inherited shouldShow.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicTextAlignmentEditor;
import com.t4l.frames.FRWindow;

public class FRTextAlignmentEditor extends BasicTextAlignmentEditor {
  FRWindow frw ;
  public FRTextAlignmentEditor(FRWindow f) {
    super(f) ;
    this.frw = f ;
  }
  public boolean shouldShow() {
    if(frw.isCaptureMode()) return false ;
    return super.shouldShow() ;
  } 

 
}
