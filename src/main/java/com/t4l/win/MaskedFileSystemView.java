package com.t4l.win;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * A FileSystemView for file choosers that shows only the real file system.
 * It masks what the system's own view adds on top of it: items that are not
 * files on disk (virtual shell folders), and archives such as zip files that
 * the Windows shell presents as folders. Only real directories can be opened,
 * and hidden files stay hidden while file hiding is on. Everything else is
 * left to the system's view.
 */
public class MaskedFileSystemView extends FileSystemView {
	private final FileSystemView fsv;

	public MaskedFileSystemView() {
		this(FileSystemView.getFileSystemView());
	}

	public MaskedFileSystemView(FileSystemView fsv) {
		this.fsv = fsv;
	}

	/**
	 * Only real directories can be opened; archives stay files.
	 */
	public Boolean isTraversable(File f) {
		if (f == null)
			return Boolean.FALSE;
		if (f.isDirectory())
			return Boolean.TRUE;
		// a root such as an empty drive still has to be listed as a folder
		if (isRoot(f))
			return fsv.isTraversable(f);
		return Boolean.FALSE;
	}

	public File[] getFiles(File dir, boolean useFileHiding) {
		File[] files = fsv.getFiles(dir, useFileHiding);
		if (files == null)
			return new File[0];
		Vector v = new Vector(files.length);
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f == null || !f.exists())
				continue;
			if (useFileHiding && fsv.isHiddenFile(f))
				continue;
			v.add(f);
		}
		return (File[]) v.toArray(new File[v.size()]);
	}

	public File createNewFolder(File containingDir) throws IOException {
		return fsv.createNewFolder(containingDir);
	}

	public boolean isRoot(File f) {
		return fsv.isRoot(f);
	}

	public File[] getRoots() {
		return fsv.getRoots();
	}

	public File getHomeDirectory() {
		return fsv.getHomeDirectory();
	}

	public File getDefaultDirectory() {
		return fsv.getDefaultDirectory();
	}

	public File getParentDirectory(File dir) {
		return fsv.getParentDirectory(dir);
	}

	public File getChild(File parent, String fileName) {
		return fsv.getChild(parent, fileName);
	}

	public File createFileObject(File dir, String filename) {
		return fsv.createFileObject(dir, filename);
	}

	public File createFileObject(String path) {
		return fsv.createFileObject(path);
	}

	public String getSystemDisplayName(File f) {
		return fsv.getSystemDisplayName(f);
	}

	public String getSystemTypeDescription(File f) {
		return fsv.getSystemTypeDescription(f);
	}

	public Icon getSystemIcon(File f) {
		return fsv.getSystemIcon(f);
	}

	public boolean isParent(File folder, File file) {
		return fsv.isParent(folder, file);
	}

	public boolean isFileSystem(File f) {
		return fsv.isFileSystem(f);
	}

	public boolean isHiddenFile(File f) {
		return fsv.isHiddenFile(f);
	}

	public boolean isFileSystemRoot(File dir) {
		return fsv.isFileSystemRoot(dir);
	}

	public boolean isDrive(File dir) {
		return fsv.isDrive(dir);
	}

	public boolean isFloppyDrive(File dir) {
		return fsv.isFloppyDrive(dir);
	}

	public boolean isComputerNode(File dir) {
		return fsv.isComputerNode(dir);
	}
}
