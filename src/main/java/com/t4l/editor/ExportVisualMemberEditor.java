package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.io.File;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * An ExportVisualMemberEditor allows the user to export VisualMembers
 * to files (like snippet files, button files, etc).
 * This can be used to export any single selected VisualMember; if
 * several are selected, copies of them are grouped and exported together.
 */
public class ExportVisualMemberEditor extends Editor {
	SelectionModel model;

	protected LocalizedMenuItem exportItem;
	protected com.t4l.doc.DocumentManager docManager;

	/** Writer threads started by the batch tool; null outside of it. */
	private static java.util.List<Thread> batchThreads = null;
 
	
	/**
	 * Creates an editor that exports one, or several, VisualMembers at a time.
	 * @param model   The selection model that is being listened to.
	 * @param m		  The DocumentManager, used to get the frame of the DocumentEditor.
	 */
	public ExportVisualMemberEditor(SelectionModel model, DocumentManager m, 
		String menuItemName, Strings strings, String nameKey) { 
		super(model);
		exportItem = new LocalizedMenuItem(strings, nameKey);
		selectionModel = model;
		docManager = m;
		
		exportItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					DocumentNode[] s = selectionModel.getSelection();
					// Only the result of filterRootObjects is exported.
					s = DocumentNodeUtils.filterRootObjects(s);
		
		  			// A single VisualMember is exported as it is, not copied or grouped.
		  			if (s.length == 1 && s[0] instanceof VisualMember) {
						export((VisualMember)s[0]);
						return;
					}
					
					if (s.length == 1)
						throw new RuntimeException(Strings.getDefaultStrings().getString("ExportVisualMemberEditor.ExportTypeError")+
							s[0].getClass().getName()+Strings.getDefaultStrings().getString("ExportVisualMemberEditor.1"));

					// Several objects are sorted and their VisualMembers cloned; other entries
					// become null. A second pass packs the clones into an array of the exact size
					// for grouping.
					DocumentNode[] s2 = s;
					s2 = DocumentNodeUtils.sort(s2);
					int ctr = 0;
					for (int i = 0; i < s2.length; i++)
						if (s2[i] instanceof VisualMember) {
							ctr++;
							s2[i] = ((VisualMember)s2[i]).cloneNode();
						} else s2[i] = null;

					VisualMember[] s3 = new VisualMember[ctr];

					ctr = 0;
					for (int i = 0; i < s2.length; i++)
						if (s2[i] instanceof VisualMember)
							s3[ctr++] = (VisualMember)s2[i];
						
					VisualGroup g = VisualGroup.group(s3);
					export(g);
			}});
	}
	/**
	 * This static object is used as the name of the dialog box
	 * in "save as" dialogs, etc.
	 */
	static String exportAs = Strings.getDefaultStrings().getString("ExportVisualMemberEditor.ExportDialogTitle");


	/**
	 * Gets the default directory to save files to. If this returns null,
	 * no default directory is set for the save dialog.
	 */
	public java.io.File getDefaultSaveDirectory() {
		return CoolShapes.findDefaultDirectory();
	}
	
	
	/**
	 * Gets a string value that is used to know what type of file
	 * a VisualMember would like to be saved as.
	 */
	protected String exportType(VisualMember m) {
		return Strings.getDefaultStrings().getString("ExportVisualMemberEditor.3");
	}
	
	/**
	 * Performs the export operation.
	 * @param v The VisualMember to export
	 * @param dest The location to export the file to, or null.
	 * If this is null, the user is asked where to save the file.
	 * @param host the parent frame that should be used in the
	 * dialog box(es).
	 */
	protected void export(VisualMember v, java.io.File dest, JFrame host) {
		String type = exportType(v);

		// The check ignores case: any export type ending in "button" is converted by fixFile
		// first.
		if (type.toLowerCase().endsWith("button")) {
			v = fixFile(v, true);
		}

		export(v, dest, host, getDefaultSaveDirectory(), type);
	}
	
	/**
	 * Walks a directory tree recursively and returns how many .button and .snippet files were
	 * rewritten in place.
	 */
	static protected int fixFiles(File f, JFrame frame, boolean changeSuffixToButton) throws Exception {
		int sum = 0;
		if (f.isDirectory()) {
			File[] f2 = f.listFiles();
			for (int i = 0; f2 != null && i < f2.length; i++) {
				sum += fixFiles(f2[i], frame, changeSuffixToButton);
			}
		}
		
		String s = f.getName().toLowerCase();
		
		if (changeSuffixToButton && s.endsWith(".snippet")) {
			// Rename the file to end with ".button":
			int i = s.lastIndexOf('.');
			// The new name is built from the lowercased name, so "Logo.Snippet" becomes
			// "logo.button".
			s = s.substring(0, i)+".button";
			File f2 = new File(f.getParentFile(), s);
			if (f.renameTo(f2))
				f = f2;
		}
		
		s = f.getName().toLowerCase();
		if (s.endsWith(".button") || s.endsWith(".snippet")) {
			System.out.println(">> "+f.getAbsolutePath());
			VisualMember[] m = VisualMember.createVisualMember(f, null);
			// Each file must hold exactly one member.
			if (m.length > 1)
				throw new RuntimeException("Unexpected format in \""+f.getName()+"\"");
			
			m[0] = fixFile(m[0], s.endsWith("button"));
			
			// dest is the file itself, so no dialog appears. The type is the extension: "x.button"
			// gives "button".
			export(m[0], f, frame, CoolShapes.findDefaultDirectory(),
					s.substring(s.lastIndexOf(".")+1));
			sum++;
		}
		return sum;
	}
	
	/**
	 * Stand-alone batch tool that rewrites every snippet and button file under a chosen directory.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		
		JFileChooser fc = new JFileChooser();
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.showOpenDialog(frame);
		
		File f = fc.getSelectedFile();
		
		int i = JOptionPane.showConfirmDialog(frame, Strings.getDefaultStrings().getString("ExportVisualMemberEditor.ConvertSnippetsToButtons"));

		// Cancelling, or choosing no directory, stops here.
		if (i == JOptionPane.CANCEL_OPTION || f == null) {
			System.out.println("Cancelled");
			return;
		}
		
		boolean convert;
		// Any answer other than Yes, including closing the dialog, means files are rewritten but
		// not renamed.
		if (i == JOptionPane.YES_OPTION) convert = true;
		else convert = false;
		System.out.println("Convert: "+convert);
		
		if (f != null) {
			batchThreads = new java.util.ArrayList<Thread>();
			try {
				int n = fixFiles(f, frame, convert);
				for (Thread t : batchThreads) t.join();
				JOptionPane.showMessageDialog(frame, Strings.getDefaultStrings().getString("ExportVisualMemberEditor.SuccessfullyUpdated") + n + Strings.getDefaultStrings().getString("ExportVisualMemberEditor.Files"));     
			} catch (Throwable e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame,Strings.getDefaultStrings().getString("ExportVisualMemberEditor.Error")+e.getMessage());
			} finally {
				for (Thread t : batchThreads) {
					try { t.join(); } catch (InterruptedException e) {}
				}
				System.out.println("Finished.");
				// Runs after success or failure, ending the process.
				System.exit(0);
			}
		}
	}
	
	protected static VisualGroup fixFile(VisualMember member, boolean shouldConvertToButton) {
		// A non-group is wrapped in a new group holding a clone; a group that is passed in is
		// changed directly.
		if (!(member instanceof VisualGroup))
			member = VisualGroup.createGroup(new VisualMember[] { (VisualMember)member.cloneNode() });
		
		VisualGroup g = (VisualGroup)member;
		
		System.out.println("Created "+g.getClass().getName());
		
		if (shouldConvertToButton) {
			Area outline = null;
			
			// Find the total area of the groups, shapes and images in the group:
			for (int i = 0; i < g.getChildCount(); i++) {
				VisualMember m = (VisualMember)g.getChildAt(i);
				if ((m instanceof VisualGroup) || (m instanceof VisualShape) ||
					(m instanceof VisualImage)) {
					if (outline == null) outline = new Area(m.getOutline(true));
					else			 	 outline.add(new Area(m.getOutline(true)));
				}
			}
			
			if (outline != null) {
				// Now clip any text boxes that are too big:
				for (int i = g.getChildCount() -1; i >= 0; i--) {
					VisualMember m = (VisualMember) g.getChildAt(i);
					if ((m instanceof VisualScrollPane) ||
						(m instanceof VisualTextBox)) {
						// Only text that reaches outside the outline gets clipped to it.
						if (!outline.contains(MiscAWT.getBounds(m.getOutline(true), null,null))) {
							m.setClipping(outline);
						}
					}
				}
			}
			g.setValue("button", Boolean.TRUE);
		}
		
		// The cache is cleared and the outline recomputed so the group reflects the new clipping
		// and flag.
		g.clearCachedInfo(true, true);
		g.getOutline(true);
		return g;
	}
	
	public static void export(VisualMember v, File dest, JFrame host, File saveDirectory, String exportType) {
	
		// Preview support is turned on for the write; the previous setting is put back after
		// writer.run().
		boolean prev = v.supportsPreview();
		v.setSupportsPreview(true);
		
		try {
			File destination = dest; // may be null, in which case the user is asked to chose one
			String name = v.getName();
			
			if (destination == null) {
				// saveDirectory only seeds the dialog while no directory is remembered under the
				// exportAs title.
				if (MiscFileDialog.getDefaultDirectory(exportAs) == null) {
					File d = saveDirectory;
					if (d != null)  {
						MiscFileDialog.setDefaultDirectory(exportAs, d);
					}
				}		
		
				destination = MiscFileDialog.saveFileDialog(destination, host, exportAs, name, exportType);
			}
			
			// No destination counts as a cancel and is silently caught below.
			if (destination == null) throw new UserCancelledException();
			
			final File save = destination;

			// The file is written on a new thread. Errors from it are reported here, because
			// export has already returned.
			Thread t = new Thread() {
				public void run() {
					FeedbackMonitor fm = null;
					try {
						XMLZipWriter writer = new XMLZipWriter(save, new XMLDocumentWrapper(
							v, save.getName(), save.getPath()));
						// A progress monitor is shown only for ApplicationFrame hosts; otherwise
						// the writer gets null.
						if (host instanceof ApplicationFrame) {
							String message = Strings.getDefaultStrings().get("ExportVisualMemberEditor.ExportMessage");
							fm = ((ApplicationFrame)host).showFeedbackMonitor(message, message);
						}
						writer.setFeedbackMonitor(fm);
						writer.run();
						
						CoolShapes.global.updateFiles();
					} catch (UserCancelledException e) {
					} catch (Exception e) {
						ErrorManager.showErrorDialog(Strings.getDefaultStrings().get("ExportVisualMemberEditor.ExportSaveError")+e.getLocalizedMessage());
						ErrorManager.println(e);
					} finally {
						v.setSupportsPreview(prev);
						if (fm != null) fm.finish();
					}
				}
			};
			t.start();
			if (batchThreads != null) batchThreads.add(t);
		} catch (UserCancelledException e) {
		} catch (Exception e) {
			ErrorManager.showErrorDialog(Strings.getDefaultStrings().getString("ExportVisualMemberEditor.ExportSaveError")+e.getLocalizedMessage());
			ErrorManager.println(e);
		}
	}

	protected void export(VisualMember v) {
		DocumentEditor docEditor = null;
		docEditor = docManager.getSelectedDocumentEditor();
		// Without a selected document editor there is no frame to use, so nothing is exported.
		if (docEditor == null) return;
		export(v, null, docEditor.getRootFrame());
	}
	
	/**
	 * Returns true if all the selected objects can be exported, and
	 * if there is something to export.
	 */
	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();
		for (int i = 0; i < obj.length; i++)
			if (!acceptsObject(obj[i])) return false;
		
		// An empty selection hides the editor even though nothing was rejected.
		if (obj.length > 0) return true;
		return false;
	}


	/**
	 * Returns true if this editor will export obj.
	 * Basically, returns trues if obj is a VisualMember
	 * and false otherwise.
	 */
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualMember) return true;
		return false;
	}

	/**
	 * Returns null - the ExportVisualMemberEditor doesn't add anything
	 * to the panel.
	 */
	public JPanel getPanel() {
		return null;
	}

	/**
	 * Updates the export item to reflect the selected objects: it is
	 * only enabled if at least one VisualMember is selected.
	 */
	public void updatePanel() {
		Object[] obj = selectionModel.getSelection();
		int visualMemberCount = 0;
		
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualMember) visualMemberCount++;
		
		exportItem.setEnabled (visualMemberCount > 0);
		
	}

	/**
	 * Adds 'exportItem' to the end of the menu, after a
	 * separator line if the menu already has items.
	 */
	public void updateObjectMenu(JMenu menu) {
		if (menu.getItemCount() > 0) menu.addSeparator();
		menu.add(exportItem);
		
	}
	
	/**
	 * This replaces the panel-based default; only the menu item is localized.
	 */
	public void updateEditorLocale(Locale l) {
		exportItem.updateLocale(l);
	}
}
