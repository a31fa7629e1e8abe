package com.t4l.doc;

import com.t4l.Tech4Learning;
import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileSaveable;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Properties;

/**
 * A Document Editor is an object which is granted access to a
 * portion of the Preference Manager, has an associated Action
 * Manager, and can add Document objects to a given Document Space.
 *
 */
public abstract class FileDocumentEditor extends SimpleDocumentEditor implements FileSaveable, VisualDocumentEditor, Nameable {
	private File file;
	VisualCanvasPanel vcp;
	FileLock fileLock;
	private String theName;

	public static PreferenceManager makeEmptyPreferences() {
		PreferenceManager filePrefs = new PreferenceManager("File Preferences", new Properties());
		filePrefs.addBackup(PreferenceManager.roaming);
		return filePrefs;
	}

	public FileDocumentEditor(DocumentManager manager, SelectionModel selectionModel, ActionManager actionManager, Repaintable repaintable, File file, VisualCanvasPanel vcp) {
		this(manager, selectionModel, actionManager, makeEmptyPreferences(), repaintable, file, vcp);
	}

	public FileDocumentEditor(DocumentManager manager, SelectionModel selectionModel, ActionManager actionManager, PreferenceManager preferences, Repaintable repaintable, File file, VisualCanvasPanel vcp) {
		super(manager, selectionModel, actionManager, preferences, repaintable);
		this.file = file;
		setVisualCanvasPanel(vcp);
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}

	public void setVisualCanvasPanel(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	public VisualCanvas getCanvas() {
		if (vcp != null) {
			return vcp.getCanvas();
		}
		return null;
	}

	/**
	 * The key under which get() returns the canvas shown for this document.
	 */
	public static final String VISUAL_CANVAS_KEY = "VisualCanvas";

	public Object get(Object key, Object defaultValue) {
		if (VISUAL_CANVAS_KEY.equals(key)) {
			VisualCanvas c = getCanvas();
			return (c == null) ? defaultValue : c;
		}
		return super.get(key, defaultValue);
	}

	/**
	 * Returns the union of the bounds of the given visual components, or an
	 * empty rectangle if there are none.
	 */
	public Rectangle2D getBounds(DocumentNode[] nodes) {
		Rectangle2D r = null;
		for (int a = 0; nodes != null && a < nodes.length; a++) {
			if (nodes[a] instanceof VisualComponent) {
				Rectangle2D b = ((VisualComponent)nodes[a]).getBounds().getBounds2D();
				if (r == null) {
					r = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
				} else {
					r.add(b);
				}
			}
		}
		if (r == null) {
			return new Rectangle2D.Double();
		}
		return r;
	}

	/**
	 * Returns whether or not this document has been modified
	 * since it was last saved.
	 */
	public boolean isDirty() {
		if (actionManager == null) {
			return false;
		}
		return actionManager.isDirty();
	}

	/**
	 * Saves the given document.  Returns whether or not the
	 * document was successfully saved.
	 */
	public boolean save() {
		boolean wasLocked = false;
		if (fileLock != null && fileLock.isValid()) {
			wasLocked = true;
			setFileLocking(file, false);
		}
		Frame f = getRootFrame();
		if (f instanceof ApplicationFrame) {
			((ApplicationFrame)f).removeOutlyingMembers();
		}
		try {
			if ( !this.saveFile() ) {
				return false;
			}
		} catch(IOException e) {
			return false;
		} finally {
			if (wasLocked && (fileLock==null || !fileLock.isValid())) {
				setFileLocking(file, true);
			}
		}
		actionManager.savePerformed();
		ActionManager.cleanMemory();
		if (f instanceof ApplicationFrame) {
			((ApplicationFrame)f).updateMenus();
		}
		return true;
	}

	public abstract boolean saveFile() throws IOException;

	/**
	 * Returns the file associated with this document.
	 */
	public File getSavedFile() {
		return file;
	}

	/**
	 * Sets the file which is associated with this document.
	 */
	public void setSavedFile(File file) {
		if (this.file != null && (file == null || this.file.getAbsolutePath().equals(file.getAbsolutePath()))) {
			setFileLocking(this.file, false);
		}
		this.file = file;
		setFileLocking(this.file, true);
	}

	protected synchronized void setFileLocking(File file, boolean lock) {
		if (file == null) {
			return;
		}
		if (!file.canWrite()) {
			return;
		}
		if (lock) {
			RandomAccessFile raf = null;
			try {
				if (fileLock != null && fileLock.isValid()) {
					fileLock.release();
					fileLock.channel().close();
				}
				boolean isTemplate = Tech4Learning.getTech4LearningTemplateFileFilter().accept(file.getParentFile(), file.getName());
				if (isTemplate) {
					raf = new RandomAccessFile(file, "r");
				} else {
					raf = new RandomAccessFile(file, "rw");
				}
				fileLock = raf.getChannel().lock(0, Long.MAX_VALUE, true);
			} catch (IOException e) {
				ErrorManager.println(e);
				if (raf != null) {
					try {
						raf.getChannel().close();
					} catch (IOException e1) {
						ErrorManager.println(e1);
					}
				}
				fileLock = null;
			}
		} else if (fileLock != null) {
			try {
				if (fileLock.isValid()) {
					fileLock.release();
					fileLock.channel().close();
				}
			} catch (IOException e) {
				ErrorManager.println(e);
			} finally {
				fileLock = null;
			}
		}
	}

	protected FileLock getFileLock() {
		return fileLock;
	}

	/**
	 * Instructs the class to throw away the changes since the file
	 * was last saved, and revert to the contents of that file.
	 */
	public abstract void revertFile() throws IOException;

	public boolean setName(String s) {
		if (s == null && theName == null) {
			return false;
		}
		String oldName = theName;
		theName = s;
		if (s == null || oldName == null) {
			return true;
		}
		return !oldName.equals(s);
	}

	static int untitledCtr = 1;

	/**
	 * Returns the name which is associated with this document.
	 */
	public String getName() {
		if (file == null) {
			if (theName == null) {
				if (untitledCtr == 1) {
					setName(Strings.getDefaultStrings().get("FileDocumentEditor.UntitledDocument"));
				} else {
					setName(Strings.getDefaultStrings().get("FileDocumentEditor.UntitledDocument")
							+ " " + untitledCtr);
				}
				untitledCtr++;
			}
			return theName;
		}
		String fileName = MiscIO.getFileNameWithoutSuffix(file.getName());
		return fileName;
	}

	boolean template = false;

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean b) {
		template = b;
	}

	public void reset() {
		super.reset();
		setFileLocking(file, false);
		file = null;
	}

	public void release() {
		super.release();
		setFileLocking(file, false);
	}

	public File getLastSavedFile() {
		return lastSavedFile;
	}

	File lastSavedFile = null;

	public void setLastSavedFile(File file) {
		lastSavedFile = file;
	}
}
