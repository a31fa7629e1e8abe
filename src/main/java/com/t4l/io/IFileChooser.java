package com.t4l.io;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

/**
 * The file chooser that MiscFileDialog shows: the methods of JFileChooser that it uses, so a
 * chooser of another kind can stand in for it.
 */
public interface IFileChooser {
	public void addPropertyChangeListener(PropertyChangeListener listener);

	public FileFilter getAcceptAllFileFilter();

	public File getCurrentDirectory();

	public File getSelectedFile();

	public FileChooserUI getUI();

	/**
	 * Whether the chooser has failed since it was made. MiscFileDialog makes a new one then.
	 */
	public boolean hasHadError();

	public void putClientProperty(Object key, Object value);

	public void rescanCurrentDirectory();

	public void resetChoosableFileFilters();

	public void setCurrentDirectory(File dir);

	public void setDialogTitle(String title);

	public void setFileFilter(FileFilter filter);

	public void setFileSelectionMode(int mode);

	public void setLocale(Locale locale);

	public void setSelectedFile(File file);

	public void setSelectedFiles(File[] files);

	public int showOpenDialog(Component parent);

	public int showSaveDialog(Component parent);

	public void updateUI();
}
