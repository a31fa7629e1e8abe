package com.t4l.awt;

import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.net.AuthenticatingURL;
import com.t4l.visual.VisualMember;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The library of ready-made shapes: the ones the program ships with (.snippet resources) and the
 * ones the user saved in the shapes directory. Shapes load in a background thread; listeners
 * hear about each change of the list.
 */
public class CoolShapes {

    /** The shapes of this session. */
    public static final CoolShapes global = new CoolShapes();

    /** The name of the user's shapes directory, in the roaming preferences folder. */
    private static final String DIRECTORY_NAME = "Shapes";

    Vector members = new Vector();
    /** The URL or File each member came from, at the same index. */
    Vector sources = new Vector();
    Vector listeners = new Vector();

    public void addChangeListener(ChangeListener l) {
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    private void fireChangeListeners() {
        Runnable r = new Runnable() {
            public void run() {
                ChangeEvent e = new ChangeEvent(CoolShapes.this);
                for (int a = 0; a < listeners.size(); a++) {
                    ((ChangeListener) listeners.get(a)).stateChanged(e);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }

    /** Returns the shapes loaded so far. */
    public synchronized VisualMember[] getVisualMembers() {
        return (VisualMember[]) members.toArray(new VisualMember[members.size()]);
    }

    /** Loads the shapes at the URLs before returning, in order, so the popups that are sized
     * from the count right after see them. Null URLs (missing resources) and URLs that cannot be
     * read are skipped.
     */
    public void add(final URL[] urls) {
        Thread t = new Thread("Loading Shapes") {
            public void run() {
                for (int a = 0; a < urls.length; a++) {
                    if (urls[a] == null) continue;
                    try {
                        add(urls[a], VisualMember.createVisualMember(new AuthenticatingURL(urls[a]), null));
                    } catch (Exception e) {
                        System.err.println("The shape \"" + urls[a] + "\" could not be loaded: " + e.getMessage());
                    }
                }
            }
        };
        t.run();
    }

    private void add(Object source, VisualMember[] m) {
        synchronized (this) {
            if (sources.contains(source)) return;
            for (int a = 0; a < m.length; a++) {
                members.add(m[a]);
                sources.add(source);
            }
        }
        fireChangeListeners();
    }

    /** Loads the shape files in the default directory that are not loaded yet, and drops the
     * shapes whose files were deleted.
     */
    public void updateFiles() {
        final File dir = findDefaultDirectory();
        if (dir == null) return;
        Thread t = new Thread("Loading Shapes") {
            public void run() {
                FilenameFilter filter = Tech4Learning.getSnippetFileFilter();
                File[] files = dir.listFiles(filter);
                if (files == null) files = new File[0];
                boolean removed = false;
                synchronized (CoolShapes.this) {
                    for (int a = sources.size() - 1; a >= 0; a--) {
                        Object source = sources.get(a);
                        if (source instanceof File && !((File) source).exists()) {
                            sources.remove(a);
                            members.remove(a);
                            removed = true;
                        }
                    }
                }
                if (removed) fireChangeListeners();
                for (int a = 0; a < files.length; a++) {
                    if (files[a].isDirectory()) continue;
                    synchronized (CoolShapes.this) {
                        if (sources.contains(files[a])) continue;
                    }
                    try {
                        add(files[a], VisualMember.createVisualMember(files[a], null));
                    } catch (Exception e) {
                        System.err.println("The shape \"" + files[a] + "\" could not be loaded: " + e.getMessage());
                    }
                }
            }
        };
        t.start();
    }

    /** Returns the directory the user's shapes are saved in (created if needed), or null if it cannot be made. */
    public static File findDefaultDirectory() {
        String parent = SystemConfiguration.roamingPreferencesFolder;
        if (parent == null) parent = System.getProperty("user.home");
        File dir = new File(parent, DIRECTORY_NAME);
        if (!dir.exists() && !dir.mkdirs()) return null;
        if (!dir.isDirectory()) return null;
        return dir;
    }
}
