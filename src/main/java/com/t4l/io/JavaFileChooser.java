package com.t4l.io;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * The Swing file chooser. A failure inside it (the shell folders of some systems make it throw)
 * is remembered, so hasHadError tells MiscFileDialog to make a new chooser; the failed dialog
 * reports ERROR_OPTION.
 */
public class JavaFileChooser extends JFileChooser implements IFileChooser {
	private static final long serialVersionUID = 1L;

	private boolean hadError = false;

	public JavaFileChooser() {
		super();
	}

	public JavaFileChooser(FileSystemView view) {
		super(view);
	}

	public boolean hasHadError() {
		return hadError;
	}

	private void failed(RuntimeException e) {
		hadError = true;
		com.t4l.error.ErrorManager.println(e);
	}

	public int showOpenDialog(Component parent) {
		try {
			return super.showOpenDialog(parent);
		} catch (java.awt.HeadlessException e) {
			throw e;
		} catch (RuntimeException e) {
			failed(e);
			return ERROR_OPTION;
		}
	}

	public int showSaveDialog(Component parent) {
		try {
			return super.showSaveDialog(parent);
		} catch (java.awt.HeadlessException e) {
			throw e;
		} catch (RuntimeException e) {
			failed(e);
			return ERROR_OPTION;
		}
	}

	public void setCurrentDirectory(File dir) {
		try {
			super.setCurrentDirectory(dir);
		} catch (RuntimeException e) {
			failed(e);
			throw e;
		}
	}

	public void rescanCurrentDirectory() {
		try {
			super.rescanCurrentDirectory();
		} catch (RuntimeException e) {
			failed(e);
			throw e;
		}
	}
}
