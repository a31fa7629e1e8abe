/*
 * A window menu check box item that stands for either a plain frame or a document editor, never
 * both, since setFrame clears the editor and setDocumentEditor clears the frame. Each setter also
 * refreshes the item's text and enabled state and, outside Mac, its italic font.
 */
package com.t4l.window;

import com.t4l.OSTricks;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.tabs.JTab;

import java.awt.Font;
import java.awt.Frame;

import javax.swing.JCheckBoxMenuItem;

/**
 * A menu item representing a frame or a document editor in the window menu.
 */
 
class SummonJMenuItem extends JCheckBoxMenuItem {
	Frame frame;
	DocumentEditor documentEditor;
	public DocumentEditor getDocumentEditor() {
		return documentEditor;
	}
	public SummonJMenuItem() {
		super();
		setSelected(false);
	}
	public SummonJMenuItem(Frame f) {
		super();		
		setSelected(false);
		setFrame(f);
	}
	
	public void setFrame(Frame newFrame) {
		documentEditor = null;
		frame = newFrame;
		// With no frame, the item is disabled. It shows noDocumentsString if some visible frame
		// has a non-blank name, and noWindowsString otherwise.
		if (newFrame == null) {
			Frame[] list = Frame.getFrames();
			boolean frameOpen = false;
			for (int i = 0; i < list.length; i++)
				if (list[i].isVisible() && list[i].getName().trim().length() > 0) 
					frameOpen = true;
			if (frameOpen)
				setText(WindowMenu.noDocumentsString);
			else
				setText(WindowMenu.noWindowsString);
		}
		else
			setText(newFrame.getTitle());
		setEnabled(newFrame != null);
		if (!OSTricks.usingMac) {
			// Missing or minimized frames are shown in italics
			if (newFrame == null || newFrame.getState() == Frame.ICONIFIED) {
				setFont(getFont().deriveFont(Font.ITALIC));
			}
			else {
				// Plain style is restored only when italic was applied, so a reused item drops its
				// italics once its frame is restored.
				if (getFont().isItalic())
					setFont(getFont().deriveFont(Font.PLAIN));
			}
		}
	}
	
	public void setDocumentEditor(DocumentEditor editor) {
		if (editor == null) {
			setFrame(null);
			return;
		}
		documentEditor = editor;
		frame = null;
		String itemName = editor.getName();
		// A tab stored under tabbedPanel.tabKey supplies the label in place of the editor's own
		// name.
		if (editor.get("tabbedPanel.tabKey", null) != null) {
			JTab tab = (JTab)editor.get("tabbedPanel.tabKey", null);
			itemName = tab.getName();
		}
		setText(itemName);
		setEnabled(true);
		if (!OSTricks.usingMac) {
			Frame rootFrame = editor.getRootFrame();
			if (rootFrame == null || rootFrame.getState() == Frame.ICONIFIED)
				setFont(getFont().deriveFont(Font.ITALIC));
			else {
				if (getFont().isItalic())
					setFont(getFont().deriveFont(Font.PLAIN));
			}
		}
	}
	public Frame getFrame() {
		// An editor's root frame is looked up on each call rather than stored.
		if (documentEditor != null)
			return documentEditor.getRootFrame();
		return frame;
	}
}
