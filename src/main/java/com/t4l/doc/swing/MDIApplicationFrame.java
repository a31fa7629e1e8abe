package com.t4l.doc.swing;

import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.TabbedDocumentPanel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.swing.tabs.JTab;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A frame that holds many documents in tabs. Files dropped on the empty target are opened; other
 * dropped objects go to drop(Object).
 */
public abstract class MDIApplicationFrame extends ApplicationFrame {

  /**
   * Constant indicating that the application is being shown in a slideshow.
   */
  public static final String SLIDE_MODE = "MDI_APPLICATION_FRAME_SLIDE_MODE";
  
  /**
   * This is built only by initializeMDI, whose null check lets getSimpleDocumentManager build it
   * early without building it twice.
   */
  private SimpleDocumentManager myDocumentManager;
  private TabbedDocumentPanel tabs;

  /**
   * Constructs a new initially invisible frame
   * with the specified title.
   */
  public MDIApplicationFrame(String title) {
    super(title);
    initializeMDI();
  }
  
  /**
   * Returns the VisualCanvases for all of the documents
   * currently open.
   */
  public VisualCanvas[] getCanvases() {
    DocumentManager docManager = getDocumentManager();
    // The array is empty when no documents are open. The cast assumes every editor is a
    // VisualDocumentEditor; any other type throws ClassCastException.
    VisualCanvas[] canvases = new VisualCanvas[docManager.getDocumentEditorCount()];
    for (int i = 0; i < canvases.length; i++) {
      VisualDocumentEditor docEditor = (VisualDocumentEditor)docManager.getDocumentEditor(i);
      canvases[i] = docEditor.getVisualCanvasPanel().getCanvas();
    }
    return canvases;
  }
  
  /**
   * Returns the TabbedDocumentPanel responsible for
   * maintaining documents in tabs.
   */
  public TabbedDocumentPanel getTabbedDocumentPanel() {
    return tabs;
  }
  
  /**
   * Returns null.
   */
  public EditingPanel getSlideEditingPanel() {
    return null;
  }
  
  /**
   * Constructs a new frame with no title.  This
   * frame will not be visible until it is
   * explicitly set to visible.
   */
  public MDIApplicationFrame() {
    super();
    initializeMDI();
  }
  
  /**
   * Initializes some components related to the MDI aspects of the application.
   */
  private void initializeMDI() {
    // The field has no initializer, so a manager built while the super constructor runs is kept
    // and not rebuilt here.
    if(this.myDocumentManager == null){
      this.myDocumentManager = new SimpleDocumentManager(this, 50);
      // This panel is given to the tabs as their drop target, so drops there go through
      // EmptyDroppableTarget.
      EmptyDroppableTarget c = new EmptyDroppableTarget(this);
      this.tabs = new TabbedDocumentPanel(this.myDocumentManager, c);
      this.myDocumentManager.addChangeListener(new ChangeListener(){
        public void stateChanged(ChangeEvent e){
          // With caching turned off, selection changes leave every canvas as it is.
          if(MDIApplicationFrame.this.isCachingInactiveDocuments() == false){
            return;
          }
          //Get the index of the document editor that was just selected.
          int selectedIndex = MDIApplicationFrame.this.myDocumentManager.getSelectedDocumentEditorIndex();
          for(int i = 0; i < MDIApplicationFrame.this.myDocumentManager.getDocumentEditorCount(); i++){
            DocumentEditor de = MDIApplicationFrame.this.myDocumentManager.getDocumentEditor(i);
            if(de instanceof VisualDocumentEditor){
              VisualCanvasPanel vcp = ((VisualDocumentEditor)de).getVisualCanvasPanel();
              VisualCanvas vc = vcp.getCanvas();
              //In the default mode, the selected canvas is uncached.
              if("DEFAULT_APPLICATION_FRAME_MODE".equals(MDIApplicationFrame.this.getMode()) &&
                 vc != null &&
                 i == selectedIndex){
                vc.uncache();
              }
              else{ //Otherwise we will want to cache it.
                //Don't cache it if it's already cached.
                if(vc != null){
                  // The job checks the selection again when it runs, because the user may select
                  // this document before the job starts.
                  if(vc.isCached() == false){
                    JobManager.background.addJob(new CacheCanvasJob(vc));
                  }
                }
              }
            }
          }//End for loop
        } //End stateChanged method
      }); //End specification of anonymous class
    }//End if document manager is null
  } //End initializeMDI method
  
  /**
   * Returns true if an MDIApplicationFrame automatically tries to cache documents and put outstanding
   * cache changes into effect when it is in the DEFAULT_MODE and the selected tab changes.
   */
  public boolean isCachingInactiveDocuments(){
    return true;
  }

  /**
   * Caches the canvas of every document except the selected one, so they hold
   * less memory while documents are being opened.
   */
  public void hibernate(){
    DocumentEditor selected = this.myDocumentManager.getSelectedDocumentEditor();
    for(int i = 0; i < this.myDocumentManager.getDocumentEditorCount(); i++){
      DocumentEditor de = this.myDocumentManager.getDocumentEditor(i);
      if(de != selected && de instanceof VisualDocumentEditor){
        VisualCanvasPanel vcp = ((VisualDocumentEditor)de).getVisualCanvasPanel();
        VisualCanvas vc = (vcp == null) ? null : vcp.getCanvas();
        if(vc != null && vc.isCached() == false){
          vc.cache();
        }
      }
    }
  }
  
  /**
   * This job caches a VisualCanvas in the background, but skips the
   * caching if the canvas belongs to the currently selected document.
   */
  class CacheCanvasJob implements Job {
    VisualCanvas vc;
    /**
     * Creates a Job that attempts to cache the visual canvas on a deferred basis.
     */
    public CacheCanvasJob(VisualCanvas vc) {
      // A null canvas is rejected here, so the failure shows in the caller, not later on the
      // background job thread.
      if(vc == null) throw new NullPointerException();
      this.vc = vc;
    }
    /**
     * Return priority at background level.
     */
    public int getPriority(){
      return 50;
    }
    /**
     * Try to cache the visual member on a background, deferred, basis.
     * Skip the caching if its document is currently selected.
     */
    public void run() {
      // The selection is read when the job runs, not when it was queued.
      VisualCanvas currentSelectedCanvas = null;
      DocumentEditor de = MDIApplicationFrame.this.myDocumentManager.getSelectedDocumentEditor();
      if(de instanceof VisualDocumentEditor){
        currentSelectedCanvas = ((VisualDocumentEditor)de).getVisualCanvasPanel().getCanvas();
      }
      //Don't continue if this document is the selected one.
      if(currentSelectedCanvas == this.vc){
        return;
      }
      //Perform the caching operation, since the user didn't select it.
      this.vc.cache();
    } //End run method
  } //End CacheCanvasJob class
  
  /**
   * Returns true if this frame is in slideshow mode.
   * A MDIApplicationFrame is in slideshow mode if the String SLIDE_MODE is returned
   * from the getMode() method.
   */
  public boolean isInSlideShow(){
    return SLIDE_MODE.equals(this.getMode());
  }
  
  /**
   * MDIApplicationFrames always support multiple documents.
   */
  public boolean supportsTabbedDocuments(){
    return true;
  }
  
  /**
   * Update the frame title just like it is updated by our parent.
   */
  public String updateFrameTitle(){
    // The same title computed by the parent is also shown on the current document's tab.
    String superTitle =  super.updateFrameTitle();
    //Update the tab title, just like the title bar.
    this.updateTabTitle(superTitle);
    return superTitle;
  }
  
  /**
   * Update the tab title based on the current state of the document.
   * This is useful if an event has taken place that would have changed the
   * outcome of the getOpenDocumentName() method.
   */
  public void updateTabTitle(){
    this.updateTabTitle(this.getOpenDocumentName());
  }
  
  /**
   * Return the document name for this application frame,
   * or null while in slideshow mode.
   */
  public String getOpenDocumentName(){
    if(this.isInSlideShow()){
      // Since this returns null, updateTabTitle() never sets a name during a slideshow.
      return null; //Never display a tab title while in slideshow mode.
    }
    return super.getOpenDocumentName();
  }
  
  /**
   * Sets the title of the tab belonging to the
   * current document.
   */
  public void updateTabTitle(String displayName) {
    if(this.isInSlideShow()){
      //Tab titles are not updated in slideshow mode.
      return;
    }
    //We weren't in slide show mode.
    DocumentEditor de = this.getDocumentEditor();
    if(de != null){
      // Each editor stores its tab under "tabbedPanel.tabKey". Editors without a tab are left
      // untitled.
      JTab tab = (JTab) de.get("tabbedPanel.tabKey",null);
      if(tab != null){
        this.getTabbedDocumentPanel().setTabName(tab, displayName);
      }
    }
  } //End updateTabTitle method

  /**
   * Returns the VisualCanvasPanel that currently has focus in the application.
   */
  public VisualCanvasPanel getVisualCanvasPanel() {
    // This returns null when nothing is selected. A selected editor of any other type throws
    // ClassCastException.
    VisualDocumentEditor vde = (VisualDocumentEditor)this.myDocumentManager.getSelectedDocumentEditor();
    if(vde == null) return null;
    VisualCanvasPanel vcp = vde.getVisualCanvasPanel();
    return vcp;
  }
  
  /**
   * Return the DocumentManager used by this application frame.
   */
  public SimpleDocumentManager getSimpleDocumentManager(){
    if(this.myDocumentManager == null){
      this.initializeMDI();
    }
    return this.myDocumentManager;
  }
  
  /**
   * Set the selected canvas to the specified item.  A
   * RuntimeException will be thrown if the
   * canvas is not in any of the open documents.
   */
  public void setSelectedCanvas(VisualCanvas vc) {
    // The lookup throws before the selection changes, so an unknown canvas leaves the selection as
    // it was.
    DocumentEditor de = getDocumentEditor(vc);
    this.myDocumentManager.setSelectedDocumentEditor(de);
  }
  /**
   * Find the DocumentEditor that corresponds
   * to the canvas.  A RuntimeException
   * will be thrown if the canvas is not in this
   * document manager.
   */
  protected VisualDocumentEditor getDocumentEditor(VisualCanvas vc){
    // Canvases are matched by identity, not equals. Editors with no canvas panel are skipped.
    for (int i = 0; i < this.myDocumentManager.getDocumentEditorCount(); i++) {
      VisualDocumentEditor de = (VisualDocumentEditor) this.myDocumentManager.getDocumentEditor(i);
      if (de.getVisualCanvasPanel() != null) {
        if (de.getVisualCanvasPanel().getCanvas() == vc) {
          return de;
        }
      }
    }
    throw new RuntimeException("The canvas \"" + vc + "\" was not found in any of the open documents.");
  }
  /**
   * Drops the object onto the user interface.  Note that it
   * will only be called if the object is not a file because
   * files are automatically processed by this class.
   */
  public abstract void drop(Object obj);


  /**
   * Accepts drops of any flavor VisualMember accepts, and shades itself while a drag hovers over
   * it.
   */
  static class EmptyDroppableTarget extends JPanel implements DropTargetListener {
    boolean dropEnabled;
    DropTarget dropTarget;
    private boolean isDraggingOver;
    final MDIApplicationFrame frame;

    Color shadow;
    public EmptyDroppableTarget(MDIApplicationFrame frame){
      this.frame = frame;
      this.dropEnabled = true;
      this.isDraggingOver = false;
      // Gray at alpha 55 of 255 shades about 22% over the panel.
      this.shadow = new Color(100,100,100,55);
      this.initializeDropTarget();
    }
    
    public void paint(Graphics g){
      // The shade is painted after super.paint so it covers the children too.
      super.paint(g);
      if(this.isDraggingOver){
        g.setColor(this.shadow);
        g.fillRect(0,0, this.getWidth(), this.getHeight());
      }
    }
    
    /**
     * Ensure that this panel accepts and is ready to drop.
     */
    public void dragEnter(DropTargetDragEvent e) {
      if(this.isDropEnabled() == false){
        e.rejectDrag();
        return;
      }
      // dragEnter applies the same flavor and action checks as dragOver.
      this.dragOver(e);
    }
    /**
     * Ensure that when the drag exits this panel, the
     * drag highlight is cleared.
     */
    public void dragExit(DropTargetEvent e) {
      if(this.isDropEnabled() == false){
        return;
      }
      this.setDraggingOver(false);
    }
    /**
     * Accepts the drag if its data flavors are supported by
     * VisualMember, and rejects it otherwise.
     */
    public void dragOver(DropTargetDragEvent e) {
      if(this.isDropEnabled() == false){
        e.rejectDrag();
        return;
      }
      try{
      DataFlavor[] df = e.getCurrentDataFlavors();
      boolean dataFlavorAccepted = VisualMember.accepts( df );
      if (dataFlavorAccepted == false) {
        this.setDraggingOver(false);
        e.rejectDrag();
        return;
      }
      //Get the action requested
      int preferredAction = e.getDropAction();
      // A move is kept as a move. Every other action, such as link, is accepted as a copy.
      if (preferredAction == DnDConstants.ACTION_MOVE) {
        e.acceptDrag(DnDConstants.ACTION_MOVE);
      }
      else {
        e.acceptDrag(DnDConstants.ACTION_COPY);
      }
      this.setDraggingOver(true);
      }
      catch(RuntimeException ex){
        this.setDraggingOver(false);
        throw ex;
      }
    }
    
     public boolean isDropEnabled(){
      return this.dropEnabled;
    }
    
    public void setDropEnabled(boolean isEnabled){
      this.dropEnabled = isEnabled;
    }
    /**
     * Processes the dropped objects.  Files are opened; other
     * objects are passed on to the frame.
     */
    public void drop(DropTargetDropEvent e) {
      if(this.isDropEnabled() == false){
        e.rejectDrop();
        return;
      }
      DataFlavor[] df = e.getCurrentDataFlavors();
      boolean dataFlavorAccepted = VisualMember.accepts( df );
      if (dataFlavorAccepted == false) {
        this.setDraggingOver(false);
        e.rejectDrop();
        return;
      }
      //Get the drop action requested
      int preferredAction = e.getDropAction();
      if (preferredAction == DnDConstants.ACTION_MOVE) {
        e.acceptDrop(DnDConstants.ACTION_MOVE);
      }
      else {
        e.acceptDrop(DnDConstants.ACTION_COPY);
      }
      // The highlight is cleared here because the drop ends the drag over this panel.
      this.setDraggingOver(false);
      Transferable t = e.getTransferable();
      Object obj = ClipboardManager.decodeTransferable(t, new String[0]);
      Point whereDropped = e.getLocation();
      boolean dropSucceeded = true;
      try {
        Vector objs = new Vector();
        if(obj instanceof List){
          //Sort the list of objects before dropping them in sequence.
          List list = (List)obj;
          // The list is sorted in place, so Files drop in path order. Elements that are not
          // mutually Comparable throw before any item drops, and that is caught below.
          Collections.sort(list);
          //Iterate through the list and drop each item.
          for(int i = 0; i < list.size(); i++){
            Object o = list.get(i);
            this.drop(o);
          } //End for loop
        } //End if over list
        else{
          this.drop(obj); //For dropping single items onto this panel
        }
      }catch (Exception ex) {
        ex.printStackTrace();
        dropSucceeded = false;
      }
      e.dropComplete(dropSucceeded);
   } //End drop method
   /**
    * Handle files by opening a document.  Other
    * objects are passed onto the
    * frame.drop method.
    */
   public void drop(Object obj) throws Exception {
     // Files open as documents; everything else goes to the frame's abstract drop(Object).
     if (obj instanceof File) {
       File f = (File) obj;
       frame.openDocument(f);
     }
     else {
       frame.drop(obj);
     }
   } //End drop method

    public void dropActionChanged(DropTargetDragEvent e) {
      if(this.isDropEnabled() == false){
        e.rejectDrag();
        return;
      }
      //Fulfill our requirement to restrict dragover actions in exactly the same
      //way as in the drop method.
      this.dragOver(e);
    }

    protected void initializeDropTarget(){
      // This panel serves both as the target component and as its listener. getDropTarget below
      // returns this instance.
      this.dropTarget = new DropTarget(this, this);
    }
    public DropTarget getDropTarget(){
      return this.dropTarget;
    }
    /**
     * Returns true if something is being dragged over this panel.
     */
    public boolean isDraggingOver(){
      return this.isDraggingOver;
    }
    
    /**
     * Call this method if something is being dragged over this panel.
     */
    public void setDraggingOver(boolean isDraggingOver){
      // dragOver fires continuously, so a repaint is done only when the state actually changes.
      if(this.isDraggingOver == isDraggingOver){
        //bail out since there is no change in any graphics
        return;
      }
      this.isDraggingOver = isDraggingOver;
      this.repaint();
    }
  }
}
