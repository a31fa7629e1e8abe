/*
 * Library panel for the window: it lists supported media, adds a tutorials folder when the
 * preference allows it, and places chosen items into the document. fileSelected works on a new
 * thread. An audio file goes to the window's addAudioFile, while other files and downloaded URLs
 * become visual members that are unlocked, named, tagged as library members and added at the drop
 * point.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.audio.AudioUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;

public class FRLibraryPanel extends LibraryPanel{
	FRWindow frame;

	/**
	 * Accepts graphics and pictures, audio, and files ending in txt, rtf or m4p.
	 */
	FilenameFilter combinedFilter = new CombinedFilenameFilter(new FilenameFilter[]{ 
		Tech4Learning.getGraphicImageFileFilter(), 
		new SuffixFileFilter(new String[]{"txt", "rtf", "m4p" }), AudioUtilities.getFilenameFilter()
	}, Strings.getDefaultStrings().get("LibraryPanel.SupportedTypesFilter"));
	
	public FRLibraryPanel(FRWindow frame){
		super(frame);
		this.frame = frame;
	}
	
	public boolean isFileSuffixSupported(String suffix){
		// m4p and m4b are rejected in any letter case, and every other suffix is accepted.
		if(suffix.equalsIgnoreCase("m4p") || suffix.equalsIgnoreCase("m4b"))
			return false;
		
		return true;
	}
		
	public void buildSpecialFolders() throws Exception{
		super.buildSpecialFolders();
		
		// The tutorials folder is added only when the preference is on (it defaults to true) and
		// the Frames folder inside the Tutorials media folder exists and can be read.
		if(PreferenceManager.roaming.getBoolean(KEY_TUTORIALS, true)){
				File t = MiscIO.getMediaDirectory("Tutorials");
				File f = new File(t, "Frames");
				if(f != null && f.exists() && f.canRead()){
					addSpecialFolder(createLibraryObject(KEY_TUTORIALS, f));
				}
		}
	}

	public void fileSelected(final String name, final Object obj, final Point2D p2){
		Thread t = new Thread(){
			public void run(){
				try{
					VisualMember[] m = null;
					if(obj instanceof File){
						File f = (File)obj;
						if(AudioUtilities.getFilenameFilter().accept(f)){
							frame.addAudioFile(f, name);
							return;
						} else {
							m = VisualMember.createVisualMember(f, null);
						}
					} else if(obj instanceof ExtendedURL){
						URL url = ((ExtendedURL)obj).getURL();
						// This local name holds only the last path segment, so ".../media/dog.png"
						// gives a monitor title of "dog.png". The members are still named later
						// from the method's name parameter.
						String name = url.getFile();
						if(name.indexOf("/") != -1)
							name = name.substring(name.lastIndexOf("/")+1, name.length());
						FeedbackMonitor pm = 
							frame.showFeedbackMonitor(name, Strings.getDefaultStrings().getString("LibraryDownloadingFileDialogTitle"));
						pm.setProgress(0);
						try{
							m = VisualMember.createVisualMember(url, pm);
							pm.setProgress(0);// reset to zero
						}finally{
							pm.finish();
						}
					}
					// Nothing is added when creation returns null or no members. Names are applied
					// only for a non-null name, and any exception is printed and stops the add.
					if(m != null && m.length > 0){
						if(name != null)
							for(int i=0; i < m.length; ++i){
								m[i].setLocked(false);
								m[i].setName(name);									
								m[i].setValue("library member", "true", true);
							}
						frame.add(m, p2, 0);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
	
	protected String getRegCode(){ return FRRegistrar.global.getCode(false); }
	
	protected FilenameFilter getSupportedFilenameFilter(){ return combinedFilter; }
}
