/*
 * Loads one chosen file on a background thread while an indeterminate feedback monitor is shown,
 * then adds the result as the top member of the window. Files that ImageUtilities accepts are
 * decoded, resized by the window, marked as JPEG or not, and wrapped with their file and base
 * name. Any other file goes through VisualMember.createVisualMember, and several results are
 * wrapped in one group. The monitor is finished on every path, including an empty result and an
 * exception.
 */
package com.t4l.frames;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.image.BufferedImage;
import java.io.File;

final class AddImageThread extends Thread {
	
	final ActionHandler handler;
	
	private final File file;
	
	AddImageThread(ActionHandler handler, File file) {
		this.handler = handler;
		this.file = file;
	}
	
	public void run() {
		FeedbackMonitor monitor = handler.window.showFeedbackMonitor(0f, Strings.getDefaultStrings().get("LoadingFile"),
		Strings.getDefaultStrings().get("LoadingFileDialogTitle"));
		
		try {
			monitor.setIndeterminate(true);
			
			if (ImageUtilities.accepts(file)) {
				BufferedImage bi = ImageUtilities.createBufferedImage(file);
				
				monitor.setNote(Strings.getDefaultStrings().get("Resizing"));
				bi = handler.window.resizeImage(bi, true);
				
				monitor.setNote(Strings.getDefaultStrings().get("Adding"));
				String type = MiscIO.getFileType(file, true);
				// Only the types "jpeg" and "jpg" count as JPEG.
				boolean isJPEG = (type.equals("jpeg") || type.equals("jpg"));
				VisualImage vi = new VisualImage(bi, isJPEG);
				vi.setOriginalFile(file);
				vi.setName(MiscIO.getFileNameWithoutSuffix(file));
				
				handler.window.add(vi, 0, true, true);
				
			} else {
				VisualMember[] m = VisualMember.createVisualMember(file, monitor);
				
				monitor.setNote(Strings.getDefaultStrings().get("Adding"));
				
				// An empty result adds nothing and closes the monitor.
				if (m.length == 0) {
					monitor.finish();
					return;
				}
				
				VisualMember m2;
				if (m.length == 1) {
					m2 = m[0];
				} else {
					m2 = VisualGroup.group(m);
				}
				
				handler.window.add(m2, 0, true, true);
			}
			
			monitor.finish();
		} catch (Exception e) {
			monitor.finish();
			e.printStackTrace();
		}
		
	}
	
}
