package com.t4l.frames;

import com.t4l.error.ErrorManager;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.List;

/**
 * Accepts files dragged in from the system onto a window's timeline and hands them to a
 * FileDropWorker: sounds are added to the audio tracks, folders and other files become frames.
 */
final class FileDropHandler implements DropTargetListener {
	
	final FRTimeline owner;
	
	FileDropHandler(FRTimeline owner) {
		this.owner = owner;
	}
	
	public void dragEnter(DropTargetDragEvent e) {
		dragOver(e);
	}
	
	public void dragOver(DropTargetDragEvent e) {
		if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			e.acceptDrag(DnDConstants.ACTION_COPY);
		} else {
			e.rejectDrag();
		}
	}
	
	public void dropActionChanged(DropTargetDragEvent e) {
		dragOver(e);
	}
	
	public void dragExit(DropTargetEvent e) {
	}
	
	/**
	 * The files are added on a worker thread, so the drop completes at once.
	 */
	public void drop(DropTargetDropEvent e) {
		if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			e.rejectDrop();
			return;
		}
		e.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			List list = (List) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			new FileDropWorker(this, list).start();
			e.dropComplete(true);
		} catch (Exception ex) {
			ErrorManager.println(ex);
			e.dropComplete(false);
		}
	}
	
}
