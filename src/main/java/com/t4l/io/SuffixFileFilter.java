/*
 * Filters files by name suffix through one accept rule that serves Swing file choosers,
 * java.io.File listings and AWT file dialogs. Directories pass unless MiscFile reports them as
 * bundles. Any other file passes when the suffix that MiscIO extracts from its name equals one of
 * the suffixes, ignoring case. The static getSuffixes walks nested combined filters to collect the
 * suffixes of a whole filter tree.
 */
package com.t4l.io;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Used to indicate that only files with the specified suffixes should be
 * displayed in a dialog or finder window.
 * 
 * <p>For example:
 * </p>
 * <blockquote><pre><small>
 * FileDialog fd = new FileDialog(new Frame());
 * fd.setFilenameFilter(new SuffixFileFilter(new String[]{"txt"}));
 * fd.show();
 * </small></pre></blockquote>
 */
public class SuffixFileFilter extends FileFilter implements java.io.FileFilter, FilenameFilter {

	/**
	 * Only the two-array constructor stores caller values here; the other constructors set an
	 * empty array.
	 */
	String[] macFileTypes;
	String[] suffixes;

	/**
	 * Returns the distinct suffixes of a filter in the order they are found. For example,
	 * combining {"jpg","jpeg"} with {"jpg","png"} gives jpg, jpeg, png.
	 */
	public static String[] getSuffixes(Object obj) {
		Vector v = new Vector();
		getSuffixes(obj, v);
		String[] strings = new String[v.size()];
		v.copyInto(strings);
		return strings;
	}

	/**
	 * Recurses into the arrays of CombinedFileFilter and CombinedFilenameFilter. Duplicates are
	 * removed by case-sensitive equality, so "JPG" and "jpg" both stay. Any other type is skipped
	 * with a console note, and a null obj throws.
	 */
	private static void getSuffixes(Object obj, Vector dest) {
		if(obj instanceof SuffixFileFilter) {
			SuffixFileFilter filter = (SuffixFileFilter)obj;
			for(int i = 0; i < filter.suffixes.length; i++) {
				if(!dest.contains(filter.suffixes[i])) {
					dest.add(filter.suffixes[i]);
				}
			}
		} else if(obj instanceof CombinedFileFilter) {
			CombinedFileFilter filter = (CombinedFileFilter)obj;
			for(int i = 0; i < filter.array.length; i++) {
				getSuffixes(filter.array[i], dest);
			}
		} else if(obj instanceof CombinedFilenameFilter) {
			CombinedFilenameFilter filter = (CombinedFilenameFilter)obj;
			for(int i = 0; i < filter.array.length; i++) {
				getSuffixes(filter.array[i], dest);
			}
		} else {
			System.out.println("Missing filter: " + obj.getClass().getName());
		}
	}

	/**
	 * Opens a dialog limited to jpeg and jpg files, prints the chosen name (null if cancelled) and
	 * exits.
	 */
	public static void main(String[] args) {
		FileDialog fd = new FileDialog(new Frame());
		fd.setFilenameFilter(new com.t4l.io.SuffixFileFilter(new String[]{"jpeg", "jpg"}, "Supported JPEGs"));
		fd.show();
		System.out.println(fd.getFile());
		System.exit(0);
	}
	
	/**
	 * When this is null, getDescription builds the text from the suffixes.
	 */
	String description = null;
	
	public SuffixFileFilter(String suffix) {
		this(new String[] {suffix});
	}
	
	public SuffixFileFilter(String[] suffixMap, String description) {
		this(suffixMap);
		this.description = description;
	}
	
	public SuffixFileFilter(String[] suffixMap) {
		macFileTypes = new String[0];
		this.suffixes = suffixMap;
	}
	
	/**
	 * Without an explicit description, {"jpg","jpeg"} gives "jpg, jpeg Files", the single suffix
	 * "txt" gives "txt Files", and no suffixes give "".
	 */
	public String getDescription() {
		if(description != null) {
			return description;
		} else {
			String description = "";
			if(suffixes == null || suffixes.length == 0) {
				return description;
			}
			if(suffixes.length == 1) {
				return suffixes[0] + " Files";
			}
			description = suffixes[0];
			for(int i = 1; i < suffixes.length; i++) {
				description += ", " + suffixes[i];
			}
			
			description += " Files";
			return description;
		}
	}
	
	/**
	 * @param suffixes what type to look for
	 * @param macFileTypes what types are acceptable
	 */
	public SuffixFileFilter(String[] suffixes, String[] macFileTypes) {
		this.macFileTypes = macFileTypes;
		this.suffixes = suffixes;
	}
	
	/**
	 * For example, {"jpeg","jpg"} gives "Suffixes: jpeg, jpg".
	 */
	public String toString() {
		String returnString = "Suffixes: ";
		for(int i = 0; i < suffixes.length; i++) {
			if(i == suffixes.length - 1) {
				returnString += suffixes[i];
			} else {
				returnString += suffixes[i] + ", ";
			}
		}
		
		return returnString;
	}
	
	/**
	 * Joins the directory and the name so that both filter interfaces share one accept rule.
	 */
	public boolean accept(File directory, String filename) {
		return accept(new File(directory, filename));
	}
		
	public boolean accept(File target) {
		// directories are accepted unless they are bundles
		if(target.isDirectory()) {
			if(MiscFile.isBundle(target)) {
				return false;
			} else {
				return true;
			}
		} else {
			String targetFilename = MiscIO.getSuffix(target.getName(), true, 10);
			
			for(int i = 0; i < suffixes.length; i++) {
				// A file is accepted only when a stored suffix equals the extracted suffix
				// ignoring case, so suffixes must be stored in the same form that MiscIO.getSuffix
				// returns.
				if(suffixes[i].equalsIgnoreCase(targetFilename)) {
					return true;
				}
			}
			
			return false;
		}			
	}
	
	
	/**
	 * Returns whether the given extension is one of the accepted suffixes,
	 * ignoring case.
	 */
	public boolean acceptsExtension(String ext) {
		// Suffixes are compared exactly apart from case, so "txt" matches a stored "txt" while
		// ".txt" does not.
		for(int i = 0; i < suffixes.length; i++) {
			if(suffixes[i].equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}
	
}
