/*
 * Keeps a sorted Swing list of theme labels that are filled from a local directory, the media
 * server, or both. A call to loadThemes(Object) starts a loader thread, which clears the model on
 * the event thread, adds the optional default themes, and adds labels in batches through
 * invokeAndWait. Each label is then pushed onto a shared stack, which a separate icon thread
 * drains, so thumbnails appear after the labels do. The consumer hears each phase. The strings
 * field is replaced whenever an index.properties file is read, and it supplies both label text and
 * sort weights.
 */
package com.t4l.themes;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalStringComparator;
import com.t4l.io.SuffixFileFilter;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.SlideSorter;
import com.t4l.swing.FileLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.MediaServer;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;

/**
 *
 * ThemeList is a list model of themes.  It loads themes from a local
 * directory or from the media server and places them in the list model.
 */
public class ThemeList implements ListModel {
    
    /**
     * Callback contract for the loaders and the icon thread. startUpdate and completeUpdate
     * bracket each loader run and each icon pass, and the two may overlap. handleUpdate(-1)
     * follows bulk model changes, handleUpdate(index) follows one label's icon update, and reset
     * runs on the event thread before the old labels are cleared.
     */
    public interface ThemeListConsumer {
        public void reset();
        public void startUpdate();
        public void handleUpdate(int index);
        public void completeUpdate();
    }

    /**
     * Adds a listener that's notified each time a change to the data model occurs.
     * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
     */
    public void addListDataListener(ListDataListener l) {
        model.addListDataListener(l);
    }
    /**
     * Returns the value at the specified index.
     * @see javax.swing.ListModel#getElementAt(int)
     */
    public Object getElementAt(int index) {
        return model.getElementAt(index);
    }
    /**
     * Returns the size of the list.
     * @see javax.swing.ListModel#getSize()
     */
    public int getSize() {
        return model.getSize();
    }
    /**
     * Removes a listener from the list that's notified each time a change to the data model occurs.
     * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
     */
    public void removeListDataListener(ListDataListener l) {
        model.removeListDataListener(l);
    }
    /**
     * Removes all elements from this list. Afterwards the list is empty.
     * @see com.t4l.swing.SortedListModel#removeAllElements()
     */
    public void removeAllElements() {
        // Goes through the override in ImageySortedListModel, so each label is checked in before
        // the list is emptied.
        model.removeAllElements();
    }
    /**
     * Removes element from the list.
     * @see com.t4l.swing.SortedListModel#removeElement(java.lang.Object)
     */
    public boolean removeElement(Object element) {
        // The element is checked in before removal, even when it is not in the list.
        return model.removeElement(element);
    }
    /**
     * Default icon size.
     */
    private static final int DEFAULT_THEME_LIST_ICON_SIZE = 250;

    /**
     * Read by the loader's shouldAddDefaultThemesFor, and decides whether the two built-in themes
     * head every load.
     */
    boolean includeDefaults = false;

    /**
     * The source most recently passed to loadThemes(Object).
     */
    volatile Object currentSource;

    /**
     * The sorted list model we will use work with.
     */
    protected ImageySortedListModel model;
    /**
     * A stack that works with the updateIconRunnable to perform
     * the laborious work of setting the icons on the various
     * theme labels.
     */
    Stack updateIconStack = new Stack();

    /**
     * The preferred icon size
     */
    int iconSize = DEFAULT_THEME_LIST_ICON_SIZE;
    /**
     * The consumer of events.
     */
    ThemeListConsumer consumer;
    /**
     * We localize all of the resource bundle entries related
     * to the theme chooser through this Strings instance.
     */
    Strings strings;

    public ThemeList(ThemeListConsumer consumer, Strings strings, boolean includeDefaults) {
        this(consumer, strings, includeDefaults, DEFAULT_THEME_LIST_ICON_SIZE);
    }

    /**
     * The comparator set here orders labels by weight first and name second. See
     * ThemeFileLabelComparator.
     */
    public ThemeList(ThemeListConsumer consumer, Strings strings, boolean includeDefaults, int iconSize) {
        this.iconSize = iconSize;
        this.consumer = consumer;
        this.strings = strings;
        this.includeDefaults = includeDefaults;
        model = new ImageySortedListModel(this);
        model.setComparator(new ThemeFileLabelComparator());
    }
    /**
     *
     * @return com.t4l.swing.SortedListModel
     */
    public SortedListModel getListModel() {
        // Hands out the internal model itself, so callers that remove items through it still
        // trigger the check-in overrides.
        return model;
    }

    /**
     * Icon worker, started by addLabelToUpdate whenever it pushes onto an empty stack. Two workers
     * can run at once: one may pop the last label, and a new push can then start a second worker
     * before the first has finished. Each pop is therefore done under the stack lock.
     */
    Runnable updateIconRunnable = new Runnable() {
        public void run() {
            boolean updating = true;
            consumer.startUpdate();
            while (updating) {
                // Protect against each thread popping what they
                // believe is the same object...
                FileLabel flabel;
                synchronized (updateIconStack) {
                    // The empty test and the pop share one lock, so no two workers can take the
                    // same label.
                    if (updateIconStack.empty()) {
                        updating = false;
                        break;
                    }
                    else {
                        flabel = (FileLabel) updateIconStack.pop();
                    }
                }
                try {
                    final FileLabel f = flabel;
                    f.updateIcon();
                    // Reports the label's current position, since sorting may have moved it since
                    // it was queued.
                    consumer.handleUpdate(model.indexOf(f));
                }
                catch (Exception e) {
                    // One failing icon is logged and skipped, so the rest of the stack is still
                    // processed.
                    ErrorManager.println(e);
                }
            }
            consumer.completeUpdate();
        }
    };

    public void loadThemes(final Object obj) {
        // Recorded so that a delayed server test can tell whether this source is still the one
        // being shown before it reloads.
        currentSource = obj;
        synchronized (updateIconStack) {
            // Pending icon work from the previous source is dropped. A worker already running
            // finishes its current label, then sees the empty stack and stops.
            updateIconStack.clear();
        }
        Runnable r = new Runnable() {
            public void run() {
                consumer.startUpdate();
                try {
                    // The clearing runs on the event thread and waits there, so the old labels are
                    // gone before any new label is added.
                    if (model.getSize() > 0)
                        SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            consumer.reset();

                            int size = model.getSize();
                            FileLabel l;

                            for (int i = 0; i < size; i++) {
                                l = (FileLabel) model.getElementAt(i);
                                // Each old label is checked in before the model is emptied.
                                l.checkIn();
                            }
                            model.removeAllElements();

                            consumer.handleUpdate(-1);
                        }
                    });
                    // Defaults go in before the source's own themes. Either way the final order
                    // comes from the comparator, not from the order of insertion.
                    addDefaultThemesFor(obj);
                    if (obj instanceof File) {
                        final File f = (File) obj;
                        // The static type File picks the private loadThemes(File) overload, not
                        // this public method, so no new thread is started here.
                        loadThemes(f);
                    }
                    else if (obj instanceof ExtendedURL) {
                        final ExtendedURL f = (ExtendedURL) obj;
                        loadThemes(f);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after an exception too, so the consumer's startUpdate is always matched.
                consumer.completeUpdate();
            }

            // Ignores the source and answers only from includeDefaults.
            protected boolean shouldAddDefaultThemesFor(Object themeSource) {
                return includeDefaults;
            }
            protected void addDefaultThemesFor(Object themeSource) {
                if (shouldAddDefaultThemesFor(themeSource)) {
                    // Both default themes are built the same way. The text comes from the default
                    // Strings when a localized name exists, and otherwise the label keeps what the
                    // constructor gave it.
                    ExtendedURL eurl = new ExtendedURL(SlideSorter.defaultThemeURL);
                    if (Strings.getDefaultStrings().get("SlideShow.DefaultTheme") != null)
                        eurl.setName(
                            Strings.getDefaultStrings().get("SlideShow.DefaultTheme"));
                    ThemesFileLabel label =
                        new ThemesFileLabel(
                            ThemeList.this,
                            eurl,
                            Strings.getDefaultStrings(),
                            true,
                            iconSize,
                            true);
                    // Weight 0 equals the field's starting value. The defaults therefore sort by
                    // name among labels with no weight set, and ahead of any label with a positive
                    // weight.
                    label.setWeight(0);
                    if (eurl.getName() != null && eurl.getName().length() > 0)
                        label.setText(eurl.getName());
                    addToModel(label);

                    eurl = new ExtendedURL(SlideSorter.defaultBlackThemeURL);
                    if (Strings.getDefaultStrings().get("SlideShow.DefaultBlackTheme") != null)
                        eurl.setName(
                            Strings.getDefaultStrings().get("SlideShow.DefaultBlackTheme"));
                    label =
                        new ThemesFileLabel(
                            ThemeList.this,
                            eurl,
                            Strings.getDefaultStrings(),
                            true,
                            iconSize,
                            true);
                    label.setWeight(0);
                    if (eurl.getName() != null && eurl.getName().length() > 0)
                        label.setText(eurl.getName());
                    addToModel(label);
                }
            }
        };
        Thread t = new Thread(r, "Update-Theme List");
        t.start();
    }
    /**
     * Adds one label on the event thread and waits for it. A failure is logged, so the remaining
     * labels are still tried.
     */
    private void addToModel(final Object label) {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    model.add(label);
                }
            });
        }
        catch (Exception e) {
            ErrorManager.println(e);
        }
    }
    /**
     * Load all the themes in the passed directory.
     */
    private void loadThemes(final File themesDir) throws Exception {
        // Runs on the loader thread. It adds local theme files, then, once the media server has
        // been tested, adds the server themes for the category named after this directory, and
        // finally queues every label for icons.
        if (themesDir == null) {
            System.err.println("themesDir was null");
            return;
        }
        File f = new BetterFile(themesDir + File.separator + "index.properties");

        if (f.exists())
            strings = Strings.getLoadStrings(f, null);
        int p = 0;
        final Vector needToAdd = new Vector();
        SuffixFileFilter themesFilter = new SuffixFileFilter(new String[] { Tech4Learning.WEBBLENDER_FILE, Tech4Learning.WEBBLENDER_TEMPLATE } );
        FileLabel label;
        File file;

        // Without this guard listFiles could give null. With it, an unreadable path just logs and
        // goes on with no local labels.
        if (themesDir.canRead() && themesDir.isDirectory()) {
            File[] list = themesDir.listFiles();
            for (int i = list.length - 1; i >= 0; i--) {
                file = list[i];
                    // Subdirectories are skipped here. They appear as separate categories through
                    // getCategories.
                    if (!file.isDirectory() && themesFilter.accept(file.getParentFile(), file.getName())) {
                            label = new ThemesFileLabel(this, file, strings, true, iconSize, true);
                            needToAdd.add(label);
                    }
            }
        }
        else
            System.err.println(
                "themesDir.canRead() = "
                    + themesDir.canRead()
                    + " themesDir.isDirectory() = "
                    + themesDir.isDirectory());
        final Object[] toAdd = needToAdd.toArray();

        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Local files go in as one batch, so the list shows them before the slower server
                // query starts.
                model.addAll(toAdd);
                consumer.handleUpdate(-1);
            }
        });
        // Cleared so that the second batch holds only the server labels.
        needToAdd.clear();

        // On the first load the server has not been checked yet. The check runs off the event
        // thread, with its result ignored here. The public overload then restarts the whole load,
        // but only if the user has not switched to another source in the meantime.
        if (!MediaServer.isTested()) {
            MiscAWT.runOffEventDispatchThread(
                false,
                new Runnable() {
                public void run() {
                    MediaServer.isAvailable();
                    try {
                        if (themesDir.equals(currentSource))
                            loadThemes((Object) themesDir);
                    }
                    catch (Exception e) {
                        ErrorManager.println(e);
                    }
                }
            });
            // The load started above replaces this pass and queues its own icons.
            return;
        }
        if (MediaServer.isAvailable() && allowMediaServer()) {

            try {

                // The category query comes from the directory name, lowercased and escaped by
                // MediaServer.encodeQueryValue. "Kid's Themes" becomes "kid\'s+themes".
                String epath = MediaServer.encodeQueryValue(themesDir.getName().toLowerCase());
                // The server answers with theme entries for this category.
                URL url = new URL(MediaServer.getThemesBase() + "&category=" + epath);
                Vector v = MediaServer.parseURL(url, null);

                for (int i = v.size() - 1; i >= 0; i--) {
                    final ExtendedURL eurl = ((ExtendedURL) v.get(i));
                    // Entries whose URL holds a "?" are category queries, not themes, so they are
                    // left out of a theme list.
                    if (! urlIsQuery(eurl.getURL())) {
                        label = new ThemesFileLabel(this, eurl, strings, true, iconSize, true);
                        if (eurl.getName() != null && eurl.getName().length() > 0)
                            label.setText(eurl.getName());
                        needToAdd.add(label);
                    }
                }
            }
            catch (Exception e) {
                ErrorManager.println(e);
            }
        }

        final Object[] toAdd2 = needToAdd.toArray();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                model.addAll(toAdd2);
                consumer.handleUpdate(-1);
            }
        });

        // Queue every label for an icon update
        int size = model.getSize();
        // Pushing from the last index down to the first makes the stack pop in list order. With 3
        // labels, indices 2, 1, 0 are pushed, and 0 is updated first.
        for (int i = size - 1; i >= 0; i--) {
            addLabelToUpdate(model.getElementAt(i));
        }
    }
    /**
     * Queues one label, ignoring duplicates, and starts a worker only on the empty-to-nonempty
     * step, so a batch of pushes starts one thread.
     */
    void addLabelToUpdate(Object object) {
        synchronized (updateIconStack) {
            boolean wasEmpty = updateIconStack.empty();
            if (! updateIconStack.contains(object))
                updateIconStack.push(object);
            if (wasEmpty) {
                Thread t = new Thread(updateIconRunnable, "Update Icons");
                t.start();
            }
        }
    }

    /**
     * Unlike the File path, this one never starts a server test. If the server is untested or off,
     * nothing is added, and the existing labels are just queued for icons.
     */
    private void loadThemes(final ExtendedURL themesUrl) throws Exception {
        if (themesUrl == null) {
            System.err.println("themesDir was null");
            return;
        }

        if (MediaServer.isTested() && MediaServer.isAvailable() && allowMediaServer()) {
            try {
                Vector v = MediaServer.parseURL(themesUrl.getURL(), null);
                FileLabel label;
                ExtendedURL eurl;
                for (int i = 0; i < v.size(); i++) {
                    eurl = (ExtendedURL) v.get(i);
                    if (! urlIsQuery(eurl.getURL())) {
                        label = new ThemesFileLabel(this, eurl, strings, true, iconSize, true);
                        if (eurl.getName() != null && eurl.getName().length() > 0)
                            label.setText(eurl.getName());

                        // Each server theme costs its own trip to the event thread here, where the
                        // File path sends one batch.
                        addToModel(label);
                    }
                }
            }
            catch (Exception e) {
                ErrorManager.println(e);
            }
        }
        // Queue every label for an icon update
        int size = model.getSize();
        // This rescans the whole model, so labels already updated are queued again unless they are
        // still on the stack.
        for (int i = size - 1; i >= 0; i--) {
            addLabelToUpdate(model.getElementAt(i));
        }
    }

    /**
     * Returns a list of theme categories.
     * Each entry is a <code>File</code> or an <code>ExtendedURL</code>.
     * An <code>ExtendedURL</code> reference is a query. See MediaServer for more details.
     */
    protected Vector getCategories() {

        // Categories are built in three passes: the local Themes folder itself, then its
        // subfolders, then server queries. The order of insertion is the order in which they are
        // returned.
        Vector categories = new Vector();
        File themesDir = MiscIO.getMediaDirectory("Themes");

        /*===========================*
         ? Any files in the themes  ?
         ? dir, goes first!!!       ?
        ?*===========================*/
        File[] localFiles = themesDir.listFiles();
        File file = new BetterFile(themesDir + File.separator + "index.properties");

        if (file.exists())
            strings = Strings.getLoadStrings(file, null);

        for (int i = 0; i < localFiles.length; i++) {
            if (!localFiles[i].isDirectory()
                && localFiles[i].canRead()
                && Tech4Learning.getWBFileFilter().accept(themesDir, localFiles[i].getName())) {
                // The root folder is added once, and only if at least one readable file passes the
                // file filter. The break stops after the first match.
                categories.add(themesDir);
                break;
            }
        }

        /*===========================*
         ? Then go through the      ?
         ? directories...           ?
        ?*===========================*/
        for (int i = 0; i < localFiles.length; i++) {
            // Hidden folders, whose names start with a dot, are left out.
            if (localFiles[i].isDirectory()
                && localFiles[i].canRead()
                && ! localFiles[i].getName().startsWith("."))
                categories.add(localFiles[i]);
            }

        /*===========================*
         ? ...and finally, go to    ?
         ? media server for more    ?
        ?*===========================*/
        if (MediaServer.isTested() && MediaServer.isAvailable() && allowMediaServer()) {
            // Only query URLs become categories, and any whose name matches an existing category
            // is left out. Server errors are ignored, so only the local categories are returned.
            try {
                URL url = new URL(MediaServer.getThemesBase());
                Vector v = MediaServer.parseURL(url, null);
                for (int i = 0; i < v.size(); i++) {
                    ExtendedURL eurl = (ExtendedURL)v.get(i);
                    if (urlIsQuery(eurl.getURL()) && ! categoriesContains(categories, eurl.getName()))
                        categories.add(eurl);
                }
            }
            catch (Exception e) {
            }
        }
        return categories;
    }

    /**
     * A match is a case-insensitive compare against a File or ExtendedURL name, or an exact
     * compare against a category label's text. A server category "holidays" is left out when a
     * local folder "Holidays" exists.
     */
    private boolean categoriesContains(Vector categories, String name) {
        int s = categories.size();
        for (int i = 0; i < s; i++) {
            // Entries may be plain File/ExtendedURL objects or category labels
            Object element = categories.get(i);
            Object obj = element;
            String text = null;
            if (element instanceof ThemeChooser.ThemesCategoryLabel) {
                obj = ((ThemeChooser.ThemesCategoryLabel)element).category;
                text = ((ThemeChooser.ThemesCategoryLabel)element).getText();
            }
            if (obj instanceof File) {
                File f = (File)obj;
                if (f.getName().equalsIgnoreCase(name))
                    return true;
            }
            else if (obj instanceof ExtendedURL) {
                ExtendedURL eurl = (ExtendedURL)obj;
                if (eurl.getName().equalsIgnoreCase(name))
                    return true;
            }
            if (text != null && text.equals(name))
                return true;
        }
    	return false;
    }

    static public boolean allowMediaServer() {
        // Reads the roaming preference, which counts as on when it has never been set.
        return PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_MEDIASERVER, true);
    }
    /**
     *  File label for a theme, with a weight used for sorting.
     */
    static class ThemesFileLabel extends FileLabel {
        /**
         * Sort key: lower values come first, and -1 means last. See ThemeFileLabelComparator.
         */
        int weight = 0;

        final ThemeList themeList;

        public ThemesFileLabel(
            ThemeList list,
            File file,
            Strings strings,
            boolean thumbnails,
            int iconSize,
            boolean caching) {
            super(file, strings, thumbnails, iconSize, caching);
            themeList = list;
            setHorizontalTextPosition(CENTER);
            setVerticalTextPosition(BOTTOM);
            if (strings != null) {
                // The weight key is the file name plus ".weight", so file a.b is looked up as
                // a.b.weight. A value that is present but not a number gives weight 0.
                String w = strings.get(file.getName() + ".weight");
                if (w != null) {
                    int i = 0;
                    try {
                        i = Integer.parseInt(w);
                    }
                    catch (Exception e){
                    }
                    setWeight(i);
                }
            }
        }

        public ThemesFileLabel(
            ThemeList list,
            ExtendedURL url,
            Strings strings,
            boolean thumbnails,
            int iconSize,
            boolean caching) {
            super(url, strings, thumbnails, iconSize, caching);
            themeList = list;
            setHorizontalTextPosition(CENTER);
            setVerticalTextPosition(BOTTOM);
            // The weight comes from the entry's "weight" attribute. A value that is not a number
            // leaves the weight at 0.
            if (url.get("weight") != null) {
                try {
                    int l = Integer.parseInt((String)url.get("weight"));
                    setWeight(l);
                }
                catch (Exception e){
                }
            }
        }

        /**
         * Forces a 4:3 shape on the Dimension passed in, which it changes in place. Dimension
         * rounds a double size up, so width 250 gives height 187.5, which becomes 188.
         */
        public void setIconSize(Dimension dimension) {

            double w = dimension.getWidth();
            double h = (w * .75);
            dimension.setSize(w,h);

            super.setIconSize(dimension);
        }

        protected boolean useLargePreview() {
            return true;
        }

        /**
        * Method getWeight.
        * @return int
        */
        public int getWeight() {
            return weight;
        }

        /**
         * Method setWeight.
         * @param weight The weight to set
         */

        public void setWeight(int weight) {
            this.weight = weight;
        }

        /**
         * The preview bound is twice the icon size. For a 250 by 188 icon, the preview is at most
         * 500 by 376.
         */
        protected int getMaximumPreviewWidth() {

            int w = getIconSize().width;

            return w * 2;
        }

        protected int getMaximumPreviewHeight() {

            int h = getIconSize().height;

            return h * 2;
        }
    }

    /**
     * Checks in the labels as they leave the list.
     */
    static class ImageySortedListModel extends SortedListModel {
        final ThemeList themeList;
        ImageySortedListModel(ThemeList list) {
            themeList = list;
        }
        private void checkIn(Object o) {
            if (o instanceof FileLabel) {
                ((FileLabel) o).checkIn();
            }
        }
        public void removeAllElements() {
            // themeList.model is this same instance, so this walks its own elements before the
            // superclass clears them.
            int s = themeList.model.getSize();
            for (int i = 0; i < s; i++) {
                checkIn(themeList.model.getElementAt(i));
            }
            super.removeAllElements();
        }
        public boolean removeElement(Object element) {
            checkIn(element);
            return super.removeElement(element);
        }
    }

    static class ThemeFileLabelComparator extends NaturalStringComparator {
        public ThemeFileLabelComparator() {
            setCaseSensitive(false);
        }
        /**
         * Theme labels, and likewise category labels, compare by weight and then by their text in
         * natural, case-insensitive order. A weight of -1 maps to Integer.MAX_VALUE: for weights 2
         * and -1, 2 minus MAX_VALUE is negative, so the weight-2 label comes first.
         */
        public int compare(Object obj1, Object obj2) {
            if (obj1 instanceof ThemesFileLabel && obj2 instanceof ThemesFileLabel) {
                ThemesFileLabel o1 = (ThemesFileLabel) obj1;
                ThemesFileLabel o2 = (ThemesFileLabel) obj2;
                int w1 = o1.getWeight();
                int w2 = o2.getWeight();
                if (w1 == -1)
                    w1 = Integer.MAX_VALUE;
                if (w2 == -1)
                    w2 = Integer.MAX_VALUE;
                if (w1 == w2)
                    return super.compare(o1.getText(), o2.getText());
                else
                    return w1 - w2;
            }
            else if (obj1 instanceof ThemeChooser.ThemesCategoryLabel
                && obj2 instanceof ThemeChooser.ThemesCategoryLabel) {
                ThemeChooser.ThemesCategoryLabel o1 = (ThemeChooser.ThemesCategoryLabel) obj1;
                ThemeChooser.ThemesCategoryLabel o2 = (ThemeChooser.ThemesCategoryLabel) obj2;
                int w1 = o1.weight;
                int w2 = o2.weight;
                if (w1 == -1)
                    w1 = Integer.MAX_VALUE;
                if (w2 == -1)
                    w2 = Integer.MAX_VALUE;
                if (w1 == w2)
                    return super.compare(o1.getText(), o2.getText());
                else
                    return w1 - w2;
            }
            else {
                // Mixed or other objects compare by label text when they are JLabels, and by
                // toString otherwise.
                if (obj1 instanceof JLabel)
                    obj1 = ((JLabel) obj1).getText();
                if (obj2 instanceof JLabel)
                    obj2 = ((JLabel) obj2).getText();
                return super.compare(obj1.toString(), obj2.toString());
            }
        }
    }
    
    /**
     * Any "?" in the URL counts as a query, so an address such as base?category=x is a category,
     * while a plain file URL is a theme.
     */
    public static boolean urlIsQuery(URL url) {
        String s = url.toString();
        if (s.indexOf("?") != -1)
            return true;
        return false;
    }
}
