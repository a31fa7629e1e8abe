/*
 * Renders a paintable to a temporary image file through the selected image toolkit editor and, on
 * save, copies that file to a location the user picks. Changes to the paintable, the selected
 * editor index or any editor's settings call updatePreview. updatePreview either reuses a cached
 * temporary file or queues an ExportThread on the shared job manager. Each cached file is keyed by
 * suffix, export size and settings. ExportThread calls export and announces the result through the
 * current-file property. _save blocks until the cache holds the matching key, then copies the file
 * and clears the cache through setPaintable(null).
 */
package com.t4l.image.export;

import com.t4l.Cancellable;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.awt.Paintable;
import com.t4l.awt.ScalablePaintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.Localizable;
import com.t4l.image.GifImageToolkit;
import com.t4l.image.ImageIOToolkit;
import com.t4l.image.ImageToolkit;
import com.t4l.image.JimiImageToolkit;
import com.t4l.image.PngImageToolkit;
import com.t4l.image.SVGImageToolkit;
import com.t4l.image.TiffImageToolkit;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;

import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

abstract public class ExportDialog extends JDialog implements Localizable {
	static public final String PROPERTY_SELECTED_EDITOR_INDEX = "selected editor index";
	static public final String PROPERTY_CURRENT_FILE = "current file";
	static public final String PROPERTY_PAINTABLE = "paintable";
	static public final String PROPERTY_SIZE = "size";	
	
	/**
	 * Prefix for the stored selection preference, e.g. "export" gives the key
	 * "export.selectedIndex".
	 */
	String preferenceKey;
	
	/**
	 * Index into editors, where -1 means nothing is selected.
	 */
	int selectedIndex = -1;	
	Vector listeners;
	
	Paintable paintable;
	File file;
	/**
	 * Any property change on a registered editor, such as a settings edit, recomputes the preview.
	 */
	private PropertyChangeListener editorListener = new PropertyChangeListener(){

		public void propertyChange(PropertyChangeEvent e) {
			updatePreview();
		}
		
	};
	/**
	 * Static, so calling cancelAll from any dialog instance affects the jobs queued by every
	 * instance.
	 */
	protected static JobManager manager = new JobManager("Export");

	
	public ExportDialog(Frame parent, Paintable p){
		this(parent, "export", p);
	}
	
	protected WatchableVector editors = new WatchableVector();
	
	public ExportDialog(Frame parent, String key, Paintable p){
		super(parent);
		setModal(true);
		
		manager.setActive(true);
		
		preferenceKey = key;
		
		// Restores the last saved selection, or -1 when no value is stored.
		selectedIndex = PreferenceManager.roaming.getInt(key + ".selectedIndex", -1);
		
		// Registered before setPaintable below so the initial paintable already triggers a
		// preview.
		addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				String s = evt.getPropertyName();
				if(s != null && (s.equals(PROPERTY_PAINTABLE) || s.equals(PROPERTY_SELECTED_EDITOR_INDEX))){
					updatePreview();
				}
			}
			
		});
		
		setPaintable(p);
		
		editors.addListDataListener(new ListDataListener(){
			Vector handled = new Vector();
			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);				
			}

			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);				
			}

			// Each list change restores saved settings for every editor, not only the added ones.
			public void contentsChanged(ListDataEvent e) {
				for(int a = 0; a < editors.size(); a++){
					ImageToolkitEditor e2 = (ImageToolkitEditor)editors.get(a);
					e2.restoreSavedSettings();
					
					if(!handled.contains(e2)){
						e2.addPropertyChangeListener(editorListener);
						
						// The first jpg or jpeg editor is chosen only when no index was restored.
						// For example, if png and then jpg are added with selectedIndex -1, index
						// 1 is selected and later jpeg editors are not.
						if((e2.getFileSuffix().equalsIgnoreCase("jpg") || e2.getFileSuffix().equalsIgnoreCase("jpeg")) && selectedIndex == -1){
							setSelectedEditorIndex(a);
						}
					}
				}
			}
			
		});		
	}
	
	public Paintable getPaintable(){
		return paintable;
	}
	
	public void setPaintable(Paintable p){
		// Cache keys do not include the paintable, so every cached temp file is deleted here to
		// keep an image of the old paintable from being reused.
		synchronized(cachedFiles){
			Iterator i = cachedFiles.keySet().iterator();
			while(i.hasNext()){
				Object key = i.next();
				File file = (File)cachedFiles.get(key);
				file.delete();
			}
			cachedFiles.clear();
		}
			
		Paintable lastValue = paintable;
		paintable = p;
		firePropertyChangeListeners(PROPERTY_PAINTABLE, lastValue, paintable);
	}
	
	Dimension exportDimension = null;

	public void setExportSize(Dimension d){
		Dimension lastValue = exportDimension;
		// Storing a copy stops later edits to the caller's object from changing the size or the
		// cache key.
		d = (Dimension)d.clone(); // clone because the user may modify it later
		exportDimension = d;
		firePropertyChangeListeners(PROPERTY_SIZE, lastValue, d);
		
		// refresh when the size is first set or it changed
		if(lastValue == null || !lastValue.equals(d)){
			updatePreview();
		}
	}
	
	public Dimension getExportSize(){
		// With no size set, the paintable's own size is used, so paintable must not be null here.
		if(exportDimension == null) return new Dimension(paintable.getWidth(), paintable.getHeight());
		return (Dimension)exportDimension.clone();
	}
	
	public ImageToolkitEditor getSelectedEditor(){
		int i = getSelectedEditorIndex();
		
		if(i == -1) return null;
		// Guards against a restored index that exceeds the current list, e.g. index 3 when only 2
		// editors exist.
		if(i >= editors.size() || i < 0) return null;
		
		return (ImageToolkitEditor)editors.get(i);
	}
	
	public int getSelectedEditorIndex(){
		return selectedIndex;
	}
	
	/**
	 * Keeps its own listener list, adding each listener at most once; only listeners added here
	 * receive the events fired below.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l){
		if(listeners == null) listeners = new Vector();
		if(listeners.contains(l)) return;
		
		listeners.add(l);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener l){
		if(listeners == null) return;
		listeners.remove(l);
	}
	
	protected void firePropertyChangeListeners(String property, Object oldValue, Object newValue){
		if(listeners == null) return;
		
		for(int a = 0; a < listeners.size(); a++){
			PropertyChangeListener l = (PropertyChangeListener)listeners.get(a);
			// Each listener gets its own event, and an exception from one is printed so the
			// remaining listeners are still called.
			try{
				l.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public boolean setSelectedEditorIndex(final int i){
		// An unchanged index fires nothing and returns false; the index is not range-checked,
		// which getSelectedEditor handles.
		if(i==selectedIndex) return false;
		
		final int oldValue = selectedIndex;
		selectedIndex = i;
		firePropertyChangeListeners(PROPERTY_SELECTED_EDITOR_INDEX, new Integer(oldValue), new Integer(i));
				
		return true;
	}
	
	public File getFile(){
		return file;
	}
	
	protected synchronized void updatePreview(){
		File lastFileValue = file;
		
		ImageToolkitEditor editor = getSelectedEditor();
		
		if(editor == null){
			/*
				no editor is selected yet (e.g. before any editors are added),
				so wait in the background until one is and update then
			 */
			
			if(waitingThread == null){
				// The daemon thread polls every 50 ms and does not keep the JVM alive.
				waitingThread = new java.lang.Thread(){
					public void run(){	
						while(getSelectedEditor() == null){
							try{
								Thread.sleep(50);
							}catch(Exception e){
							}
						}
						updatePreview();
					}
				};
				waitingThread.setDaemon(true);
				waitingThread.start();
			}
			return;
		}
		
		
		Map settings;
		String key = null;
		
		if(editor != null){
			settings = editor.getSettings();
			// The same key format is used by export and _save, e.g. "png null {…}" when no size
			// was set, because a null Dimension prints as "null".
			key = editor.getFileSuffix() + " " + exportDimension + " " + settings.toString();
			
			synchronized(cachedFiles){
				file = (File)cachedFiles.get(key);
				if(file != null){
					// On a cache hit, listeners are told only when the cached file is a different
					// object from the previous one.
					if(file != lastFileValue) firePropertyChangeListeners(PROPERTY_CURRENT_FILE, lastFileValue, file);
					return;
				}
			}
		}else{
			file = null;
		}

		// On a cache miss file is now null, so listeners are told there is no current file until
		// the new export finishes.
		if(lastFileValue != null) firePropertyChangeListeners(PROPERTY_CURRENT_FILE, lastFileValue, file);

		Thread exportThread = new ExportThread(this);
		// Cancelling first leaves only the newest settings being exported.
		manager.cancelAll(true);
		manager.addJob(exportThread);
	}
	
	static class ExportThread extends Thread implements Cancellable {
		boolean cancelled;
		volatile boolean finished;
		FeedbackMonitor m;
		final ExportDialog dialog;
		public ExportThread(ExportDialog dialog){
			this.dialog = dialog;
		}
		
		public void run(){
			// A job cancelled before it starts stops immediately.
			if(cancelled) throw new UserCancelledException();

			// The feedback panel is a Swing component, so it is built on the event thread, and the
			// loop below polls for it.
			Runnable r = new Runnable(){
				public void run(){
					m = new FeedbackPanel("", 0, 100);
				}
			};
			
			SwingUtilities.invokeLater(r);
			
			long start = System.currentTimeMillis();
			
			do{
				if(m != null){
					File t = dialog.export(m);
					// Marked before publishing so _save's polling sees completion even when export
					// returned null.
					finished = true;
					
					File oldFile = dialog.file;
					dialog.file = t;
					dialog.firePropertyChangeListeners(PROPERTY_CURRENT_FILE, oldFile, dialog.file);
					return;
				}
				
				try{
					Thread.sleep(50);
				}catch(InterruptedException e){
					Thread.yield();
				}
			}while(System.currentTimeMillis() - start <= 10000);
			
			finished = true;
			// After about 10 seconds with no monitor, the job fails with an exception and no file
			// is produced.
			throw new NullPointerException();
		}
		
		public void cancel(){
			cancelled = true;
		}
		public boolean isCancelled(){
			return cancelled;
		}
		
	}
	
	/**
	 * Requires a selected editor, since editor is used without a null check.
	 */
	public void saveSettings(){
		ImageToolkitEditor editor = getSelectedEditor();
		
	  editor.saveSettings();
		PreferenceManager.roaming.setInt(preferenceKey + ".selectedIndex", selectedIndex);
	}
	
	public void save(){
		Runnable r = new Runnable(){
			public void run(){
				_save();
			}
		};
		// _save blocks on invokeAndWait and on sleep polling, and invokeAndWait cannot be called
		// on the event thread, so on that thread the work moves to a new thread.
		if(SwingUtilities.isEventDispatchThread()){
			Thread t = new Thread(r, "Exporting");
			t.start();
		}else{
			r.run();
		}
	}
	
	public void _save(){
		ImageToolkitEditor editor = getSelectedEditor();
		String suffix = editor.getFileSuffix();
		final JFrame frame = (JFrame)getOwner();

		
		// write to temporary file, copy to file chosen by user
		String default_name = Strings.getDefaultStrings().get("ExportDialog.DefaultExportImageName");
		if(paintable instanceof Nameable){
			default_name = ((Nameable)paintable).getName();
		}
		
		// The file chooser runs inside a Runnable, so its result is passed out through this field.
		dialog_file = null;
		
		final String name = default_name;
		
		Runnable r = new Runnable(){
			public void run(){
				dialog_file = MiscFileDialog.saveFileDialog(null,
							frame,
							name, suffix.toLowerCase());				
			}
		};
		
		try{
			SwingUtilities.invokeAndWait(r);
		}catch(Exception e1){
			e1.printStackTrace();
		}
		
		File file = dialog_file;
		if(file == null){
			// A null result means the user dismissed the save dialog.
			throw new UserCancelledException();
		}

		Map settings = editor.getSettings();
		String key = editor.getFileSuffix() + " " + exportDimension + " " + settings.toString();
		FeedbackPanel saveMonitor = null;		
		ExportThread thread = null; 
		
		// This job is added without cancelling the preview jobs, so a preview export for the same
		// key can also fill the cache first.
		if(!cachedFiles.containsKey(key)){
			thread = new ExportThread(this);
			manager.addJob(thread);			

			String initialText = Strings.getDefaultStrings().get("ExportDialog.SavingProgressTitle");
			String dialogTitle = Strings.getDefaultStrings().get("ExportDialog.ExportTitle");
			if(frame instanceof ApplicationFrame){
				ApplicationFrame af = (ApplicationFrame)frame;
				saveMonitor = af.showFeedbackMonitor(initialText, dialogTitle);
				saveMonitor.setIndeterminate(true);
			} else {
				saveMonitor = new FeedbackPanel(initialText, 0, 100);
				saveMonitor.createDialog(frame, dialogTitle, 400);
			}

			while(true){
				if(!cachedFiles.containsKey(key)){
					try{
						Thread.sleep(50);
					}catch(Exception e){}
				}else{
					break;
				}
				
				// A finished job with no cache entry means the export failed or returned null, so
				// the save is abandoned and the monitor closed.
				if((thread.finished || thread.isCancelled()) && !cachedFiles.containsKey(key)){
					saveMonitor.finish();
					throw new UserCancelledException();
				}
				
				// The loop keeps waiting while neither the export's monitor nor the save monitor
				// has been cancelled.
				if((thread.m == null || !thread.m.isCancelled()) && !saveMonitor.isCancelled()){
					continue;
				}
				
				// if we get here, the export was cancelled
				throw new UserCancelledException();
			}
		}
			
		File dataFile = (File)cachedFiles.get(key);
		// The cached temp file is copied rather than moved because setPaintable(null) below
		// deletes all cached files.
		MiscIO.copyFile(dataFile, file);
		editor.saveSettings();
		if(saveMonitor != null) saveMonitor.finish();

		PreferenceManager.roaming.setInt(preferenceKey + ".selectedIndex", selectedIndex);

		setVisible(false);
		setPaintable(null);
	}
	
	/**
	 * Maps the suffix, size and settings key to its temporary image file.
	 */
	Hashtable cachedFiles = new Hashtable();
	private Thread waitingThread;
	
	protected static void export(Paintable paintable, FeedbackMonitor monitor, File dest, ImageToolkitEditor editor) throws IOException{
		Map settings = editor.getSettings();
		
		String suffix = editor.getFileSuffix().toLowerCase();
		
		ImageToolkit imageToolkit;
		
		// The suffix is lowercased first, so "JPG" and "jpg" choose the same toolkit.
		if(suffix.equals("jpeg") || suffix.equals("jpg")){
			imageToolkit = ImageIOToolkit.instance;
		}else if(suffix.equals("png")){
			imageToolkit = PngImageToolkit.instance;
		}else if(suffix.equals("gif")){
			imageToolkit = GifImageToolkit.instance;
	    }else if(suffix.equals("bmp")){
	       // for java 1.5 use imageIOToolkit which supports bmp. For earlier versions, use JimiImageToolkit
	       if (SystemConfiguration.getJavaVersion() >= 1.5f) {
	       	imageToolkit = ImageIOToolkit.instance;
	       } else {
	       	imageToolkit = JimiImageToolkit.instance;
	       }
		}else if(suffix.equals("svg")){
			imageToolkit = SVGImageToolkit.instance;
		}else if(suffix.equals("tif") || suffix.equals("tiff")){
			imageToolkit = TiffImageToolkit.instance;			
		}else if(suffix.equals("pict") || suffix.equals("pct")){
			imageToolkit = JimiImageToolkit.instance;
		}
		else{
			// Suffixes not handled above fail with a localized unsupported-suffix message.
			throw new RuntimeException(Strings.getDefaultStrings().get("UNSUPPORTED_SUFFIX_ERROR", suffix));
		}
		
		if(monitor != null){
			// A cancelled monitor stops the export before any writing starts.
			if(monitor.isCancelled()) throw new UserCancelledException();
		}
		
		imageToolkit.writeImage(paintable, dest, suffix, settings, monitor);
	}
	
	public File export(FeedbackMonitor monitor){
		ImageToolkitEditor editor = getSelectedEditor();
		if(editor == null) return null;
		
		Map settings = editor.getSettings();
		
		String suffix = editor.getFileSuffix();

		String key = suffix + " " + exportDimension + " " + settings.toString();
		
		File file = (File)cachedFiles.get(key);
		// A cache hit returns the existing temp file without writing again.
		if(file != null) return file;
		
		try{
			file = FileManager.createTempFile(null, "image", suffix, false);
			Paintable toExport = paintable;
			
			if(exportDimension != null){
				// stretch
				ScalablePaintable scaled = new ScalablePaintable(paintable, exportDimension);
				toExport = scaled;
			}
			
			export(toExport, monitor, file, editor);
			
			synchronized(cachedFiles){
				cachedFiles.put(key, file);
			}
		}catch(Exception e){
			// Any failure, including a user cancel, returns null and adds no cache entry, which
			// _save detects as a failed export.
			return null;
		}
		
		return file;
	}



    File dialog_file ;
}
