/*
 * Wraps one file or directory, following a symbolic link when there is one, as a resource for a
 * library panel. It reports whether the resource is a container, lists and counts its children
 * through the library's supported-filename filter, and finds display names and weights in the
 * index.properties file beside it. It also searches files by weighted keyword matching.
 * listChildren and the search methods either add each result straight to a SortedListModel as it
 * is found or collect results into a returned array. searchChildren stores the caller's
 * Cancellable in a field for the length of the search, so the recursive helpers can stop early.
 * Directories handed out by getObject are wrapped in TrimmedDirectory, which hides index icon
 * files from listings.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.ExternalResourceBundle;
import com.t4l.util.StringSearch;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each instance wraps one file plus an optional link target; the strings and weight fields are
 * filled lazily from the parent directory's index.properties the first time getName or getWeight
 * needs them.
 */
public class FileLibraryObject implements ResourceObject {

    /**
     * Set once loading the parent's index.properties has been tried, so a missing or unreadable
     * file is not retried on every call; formatText and getWeight share this flag.
     */
    boolean stringsLoaded = false;
    /**
     * May be null, in which case getName returns an empty string, hashCode returns 0 and toString
     * reports file=null.
     */
    BetterFile file;
    /**
     * If linkFile != null then file is a symbolic file link and linkFile is
     * the file the link points to.
     */
    BetterFile linkFile;
    /**
     * Given by the constructor or created lazily and cached by getParentObject.
     */
    ResourceObject parent;
    /**
     * Localized names and weights for this file and its siblings, keyed by file name; supplied by
     * the caller or loaded lazily.
     */
    Strings strings;
    BufferedImage thumbnail;
    /**
     * Supplies the filename filter, list insertion and media-server setting; equals compares it by
     * identity, so objects from different panels are never equal.
     */
    LibraryPanel library;

    public FileLibraryObject(LibraryPanel library, File file) {
        this(library, file, null, null);
    }

    public FileLibraryObject(LibraryPanel library, File file, Strings strings) {
        this(library, file, strings, null);
    }

    /**
     * linkFile is set only when the given file is a link, to its resolved target; the link check
     * is skipped for a null file.
     */
    public FileLibraryObject(LibraryPanel library, File file, Strings strings,
            ResourceObject parent) {
        super();
        this.file = BetterFile.getBetterFile(file);
        this.strings = strings;
        this.library = library;
        this.parent = parent;
        if (file != null && MiscIO.isLink(file)) {
            linkFile = BetterFile.getBetterFile(MiscIO.resolveLink(file));
        }
    }

    /**
     * Two objects are equal only when they share the same library instance and either both have no
     * file or their files are equal; hashCode uses only the file, which keeps the two consistent.
     */
    public boolean equals(Object o) {
        if (!(o instanceof FileLibraryObject)) {
            return false;
        }
        FileLibraryObject that = (FileLibraryObject) o;
        if (this.library != that.library) {
            return false;
        }

        // Exactly one null file means unequal; this check also guarantees that file.equals below
        // never runs on a null file.
        if (this.file == null && that.file != null || this.file != null
                && that.file == null) {
            return false;
        }

        if (this.file == null && that.file == null || this.file.equals(that.file)) {
            return true;
        }

        return false;
    }

    public int hashCode() {
        return file == null ? 0 : file.hashCode();
    }

    /**
   * Returns true if this object represents a collection of sub-resources that
   * may be displayed in a library/category.
   */
    public boolean isResourceContainer() {
        // The resolved link target takes precedence over the link file itself.
        if (linkFile != null)
            return linkFile.isDirectory();
        if (file != null)
            return file.isDirectory();
        return false;
    }

    /**
   * Return an array of sub-resources, or null if the listing was cancelled. <br>
   * If a non null SortedListModel lm is supplied in the parameters the objects
   * are added to the list as they are discovered instead of being returned
   * in the array.
   */
    public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
        // Collects children only when no list model is given. With a model, file and special
        // children go straight to the list, so the returned array holds only the media server
        // results, which are always added here.
        Vector children = new Vector();
        File[] list = null;
        if (linkFile != null) {
            // Listing follows the link to its target; a null listing, as File.listFiles gives for
            // a non-directory or an I/O error, skips the file loop.
            list = linkFile.listFiles();
        } else
            list = file.listFiles();

        // Lowercased names of every file and special child accepted so far, passed on to the media
        // server listing below.
        Vector ignorableNames = new Vector();
        Vector linkFiles = new Vector();
        /**
     * First process the actual files
     */
        if (list != null) {
            // Sorting before the loop makes children reach the model or the array in that
            // comparator's order.
            Arrays.sort(list, new NaturalFileComparator(true));
            for (int i = 0; i < list.length; i++) {
                // Cancellation is checked before and after each entry so a long listing stops
                // promptly; a cancelled listing returns null, never a partial array.
                if (cancellable.isCancelled()) {
                    return (null);
                }
                File f = list[i];
                // Checks run against the link target when f is a link, but the child is built from
                // f itself, and its constructor resolves the link again. If resolution gives null,
                // the entry is skipped.
                File checkf = f;
                if (MiscIO.isLink(f))
                    checkf = MiscIO.resolveLink(f);
                String name = f.getName();
                // Hidden entries, the folder's index icon file and bundles are excluded. Of the
                // rest, directories are always kept and plain files only when the library filter
                // accepts the target's parent and name.
                if (checkf != null && !checkf.isHidden() &&
                        !name.equals(FileLabel.INDEX_ICON) && !MiscFile.isBundle(checkf)) {
                    if (checkf.canRead()
                            && (checkf.isDirectory() || library.getSupportedFilenameFilter()
                                    .accept(checkf.getParentFile(), checkf.getName()))) {
                        // Each child gets this object as its parent, so its getParentObject needs
                        // no lookup.
                        ResourceObject lo = new FileLibraryObject(library, f, null, this);
                        if (lm != null && !cancellable.isCancelled()) {
                            // With a model, the child is inserted at once so the display fills in
                            // while the listing is still running.
                            library.addToList(lm, lo, null);
                        } else {
                            children.add(lo);
                        }
                        ignorableNames.add(name.toLowerCase());
                    }
                }
                if (cancellable.isCancelled()) {
                    return (null);
                }
            }
        }
        if (cancellable.isCancelled()) {
            return (null);
        }
        // Children registered through addChildResource are added after the files on every listing,
        // whether or not anything on disk matches them.
        for (int i = 0; i < specialChidren.size(); i++) {
            ResourceObject ro = (ResourceObject) specialChidren.get(i);
            String name = ro.getName();
            if (lm != null && !cancellable.isCancelled()) {
                library.addToList(lm, ro, null);
            } else {
                children.add(ro);
            }
            ignorableNames.add(name.toLowerCase());
        }
        if (cancellable.isCancelled()) {
            return (null);
        }
        /**
     * Now process the special case of the media server.
     */
        if (library.allowMediaServer()) {
            // The media server listing receives the model, the cancellable and the names already
            // accepted; its non-null result is appended to the array.
            ResourceObject[] mlo = MediaServer.listChildren(library, file, this, lm,
                    cancellable, ignorableNames);
            if (mlo != null)
                for (int i = 0; i < mlo.length; i++) {
                    children.add(mlo[i]);
                }
        }
        /**
     * Now process any directory links.
     */
        for (int i = 0; i < linkFiles.size(); i++) {
            if (cancellable.isCancelled()) {
                return (null);
            }
            File f = (File) linkFiles.get(i);
            File checkf = MiscIO.resolveLink(f);
            if (checkf == null) {
                checkf = f;
            }
            if (cancellable.isCancelled()) {
                return (null);
            }
            String name = f.getName();
            if (checkf != null && !checkf.isHidden() &&
                    !name.equals(FileLabel.INDEX_ICON) && !MiscFile.isBundle(checkf)) {
                if (checkf.canRead()
                        && (checkf.isDirectory() || ImageUtilities.accepts(checkf)
                                || library.getSupportedFilenameFilter()
                                        .accept(checkf.getParentFile(), checkf.getName()))) {
                    ResourceObject lo = new FileLibraryObject(library, f, null, this);
                    if (lm != null && !cancellable.isCancelled()) {
                        library.addToList(lm, lo, null);
                    } else {
                        children.add(lo);
                    }
                }
            }
            if (cancellable.isCancelled()) {
                return (null);
            }
        }
        return ((ResourceObject[]) children.toArray(new ResourceObject[children.size()]));
    }

    /**
   * holds references to ResourceObjects for resources that should always be
   * added to a list when listChildren is called.
   */
    Vector specialChidren = new Vector();

    /**
     * Accepts only children whose getParentObject is this very instance, compared by identity.
     * Adding an equal child twice has no effect, because contains uses equals.
     */
    public void addChildResource(ResourceObject child) {
        if (child.getParentObject() != this) {
            throw new IllegalArgumentException(
                    "Cannot add a child resource that does not have this object as it's parent.");
        }
        if (!specialChidren.contains(child))
            specialChidren.add(child);
    }

    /**
     * Removal matches by equals, so an equal but distinct object removes the stored child.
     */
    public void removeChildResource(ResourceObject child) {
        specialChidren.remove(child);
    }

    /**
   * Return -1 if this object is not a container otherwise the number of
   * children. Media server files are not counted.
   */
    public int getChildCount() {
        // Non-containers report -1 so callers can tell them apart from an empty or unreadable
        // directory, which gives 0.
        if (!this.isResourceContainer()) {
            return (-1);
        }
        int children = 0;
        File[] list = file.listFiles();
        if (list == null)
            return 0;
        for (int i = 0; i < list.length; i++) {
            File f = list[i];
            String name = f.getName();
            // These rules differ from listChildren: images accepted by ImageUtilities count even
            // if the library filter rejects them, a bundle is excluded only through the directory
            // branch, a null library filter is tolerated, and links are not resolved.
            if (!f.isHidden() && !name.equals(FileLabel.INDEX_ICON)
                    && ((f.isDirectory() && !MiscFile.isBundle(f))
                            || ImageUtilities.accepts(f)
                            || (library.getSupportedFilenameFilter() != null
                                    && library.getSupportedFilenameFilter()
                                            .accept(f.getParentFile(), f.getName()))))
                children++;
        }
        return (children);
    }

    /**
   * Return the name of this resource - this should be a description of the
   * resource. I.E. "Algebra" or "Supervisor Comments for Week 1"
   */
    public String getName() {
        if (file == null) {
            return ("");
        }
        // The absolute path is the fallback text when the name yields no usable text after its
        // suffix is removed.
        return (formatText(file.getName(), file.getAbsolutePath()));
    }

    /**
     * Picks the display text in this order: an entry for the raw name in the index.properties
     * strings, then MiscIO's localized name, then the name (without its suffix unless the file is
     * a directory), and finally def.
     */
    private String formatText(String name, String def) {
        // Loading runs at most once per object and only when no strings were supplied; a failure
        // is logged to stderr and leaves strings null, so lookups fall through to the defaults.
        if (strings == null && file != null && !stringsLoaded) {
            stringsLoaded = true;
            // The properties file is read from the parent directory, so one index.properties
            // supplies names for all siblings, keyed by their file names.
            File test = new BetterFile(file.getParentFile(), "index.properties");
            if (test.exists() && test.canRead()) {
                try {
                    strings = Strings.getLoadStrings(test, null);
                } catch (Exception e) {
                    System.err.println("Unable to create Strings from "
                            + test + " for file "
                            + file.getAbsolutePath());
                    e.printStackTrace(System.err);
                }
            }
        }
        if (strings != null) {
            // try to load the strings if they exist
            String localized = strings.get(name);
            if (localized != null)
                return localized;
        }
        // Default value
        String mtest = MiscIO.getLocalizedName(name);
        if (mtest != null) {
            return mtest;
        }
        String text = name;
        // Only non-directories have their suffix stripped, so a directory name that contains a dot
        // is kept whole.
        if (!file.isDirectory()) {
            text = MiscIO.getFileNameWithoutSuffix(name);
        }
        if (text == null || text.length() <= 0) {
            text = def;
        }
        return text;
    }

    public File getFile() {
        return file;
    }

    /**
     * A directory, reached through the link when there is one, is wrapped in TrimmedDirectory so
     * its listings leave out index icon files; bundles and plain files are returned as the File
     * itself, which is null when there is no file.
     */
    public Object getObject() {
        File file = this.file;
        if (linkFile != null)
            file = linkFile;
        if (file != null && file.isDirectory() && !MiscFile.isBundle(file)) {
            return new TrimmedDirectory(this, file);
        }
        return (file);
    }

    /**
   * Return the parent object that this resource is a child of or null if this
   * resource has no parent.
   */
    public ResourceObject getParentObject() {
        if (parent != null)
            return parent;
        if (file == null) {
            return (null);
        }
        // The lazily created parent has no strings and no parent of its own; it is cached, so
        // later calls return the same instance.
        parent = new FileLibraryObject(library, file.getParentFile());
        return (parent);
    }

    /**
     * Label that keeps a reference to the object that created it and initializes itself from the
     * represented object's file, passing null as the second argument.
     */
    static class FileLibraryFileLabel extends LibraryFileLabel {

        final FileLibraryObject owner;

        public FileLibraryFileLabel(FileLibraryObject object, FileLibraryObject lo) {
            super(lo, object.library);
            owner = object;
            this.initialize(lo.getFile(), null);
        }
    }

    public ResourceLabel getResourceLabel() {

        // Each call builds a new label, with this object as both owner and represented resource.
        return new FileLibraryFileLabel(this, this);

    }

    /**
     * Set only while searchChildren runs, so the recursive search helpers can check it without
     * passing it down; while it is null the helpers never stop early.
     */
    Cancellable cancellable = null;

    public ResourceObject[] searchChildren(String query, SortedListModel lm,
            boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
        Vector children = new Vector();
        this.cancellable = cancellable;
        // set internal cancellable
        if (useSearchCache) {
            SearchCache.SearchEntry entry = SearchCache.getSearchEntry(getFile()
                    .getAbsolutePath());
            if (entry != null) {
                cachedWeightedFileFind(children, getFile().getAbsolutePath(), query,
                        lm, recursive, exactMatchesOnly, new Vector());
                this.cancellable = null;
                // clear it
                return ((ResourceObject[]) children.toArray(new ResourceObject[children
                        .size()]));
            }
        }
        // A fresh fileList records the absolute paths already reported, so a file reached twice
        // during recursion is listed once.
        weightedFileFind(children, getFile(), query, lm, recursive, exactMatchesOnly,
                new Vector());
        this.cancellable = null;
        // clear it
        return ((ResourceObject[]) children.toArray(new ResourceObject[children
                .size()]));
    }

    /**
     * While this is false, searchChildren always walks the file system.
     */
    boolean useSearchCache = false;

    /**
     * Created on first use by getSortOrderForChildren and reused afterward.
     */
    Comparator defaultComparator;

    /**
     * Walks SearchCache entries by path instead of the disk: each entry supplies its search words
     * and child paths, and the method recurses into every child path, stopping at paths with no
     * entry.
     */
    protected void cachedWeightedFileFind(Vector foundFiles, String base, String query,
            SortedListModel lm, boolean recursive, boolean exactMatchesOnly,
            Vector fileList) {
        if (base == null) {
            return;
        }
        if (query == null) {
            return;
        }
        if (foundFiles == null) {
            return;
        }
        if (cancellable != null && cancellable.isCancelled()) {
            return;
        }
        SearchCache.SearchEntry entry = SearchCache.getSearchEntry(base);
        if (entry == null) {
            return;
        }
        String[] children = entry.getChidrenKeys();
        File f = new File(base);
        // An entry with child keys is always scored; a leaf is scored only if the library filter
        // accepts its path.
        boolean accepts = (children != null)
                || library.getSupportedFilenameFilter()
                        .accept(f.getParentFile(), f.getName());
        if (!accepts) {
            return;
        }
        int weight = StringSearch.weightedSearch(query, entry.getSearchWords(), true);
        // A weight of 0 counts as an exact match and a negative weight as no match. For example,
        // weight 3 passes a normal search but not an exact-only one.
        if ((exactMatchesOnly && (weight == 0))
                || (!exactMatchesOnly && (weight >= 0))) {
            // setWeight also marks the weight as checked, so a later getWeight keeps the search
            // score instead of reading index.properties.
            ResourceObject lo = new FileLibraryObject(library, f);
            lo.setWeight(weight);
            if (lm != null && library != null) {
                library.addToList(lm, lo, null);
            } else {
                foundFiles.add(lo);
            }
            fileList.add(f.getAbsolutePath());
        }
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                cachedWeightedFileFind(foundFiles, children[i], query, lm, recursive,
                        exactMatchesOnly, fileList);
            }
            return;
        }
    }

    /**
     * Scores the base and, for a non-bundle directory, each of its direct entries against words
     * taken from index.properties or from the file's own name; when recursive is set, matching
     * directories are searched the same way.
     */
    protected void weightedFileFind(Vector foundFiles, File base, String query,
            SortedListModel lm, boolean recursive, boolean exactMatchesOnly,
            Vector fileList) {
        if (base == null) {
            return;
        }
        if (!base.exists()) {
            return;
        }
        if (query == null) {
            return;
        }
        if (foundFiles == null) {
            return;
        }
        if (cancellable != null && cancellable.isCancelled()) {
            return;
        }
        // search the base object
        ResourceBundle res = null;
        // The base is scored along with its entries; the !f.equals(base) test below stops it from
        // recursing into itself.
        Vector fv = new Vector();
        fv.add(base);
        if (base.isDirectory() && !MiscFile.isBundle(base)) {
            try {
                // Any listing failure is swallowed, including the exception Arrays.asList throws
                // for a null listing, which leaves only the base to check.
                fv.addAll(Arrays.asList(base.listFiles()));
            } catch (Throwable e) {
            }
            // Only the index.properties inside the directory being searched is read, in the
            // preferred locale, so its names and keys apply to that directory's entries; when base
            // is a plain file, res stays null.
            File rf = new BetterFile(base, "index.properties");
            if (rf.exists() && rf.canRead()) {
                res = ExternalResourceBundle.getBundle(rf, Strings.preferenceLocale);
            }
        }
        // First process the actual files
        for (int i = 0; i < fv.size(); i++) {
            File f = (File) fv.get(i);
            String filename = f.getName();
            // A candidate is skipped if it was already reported, is rejected by the library
            // filter, is hidden, starts with a dot, is unreadable or is an index icon file.
            // Recursion happens only inside this branch, so a directory the filter rejects is
            // neither reported nor searched.
            boolean shouldSearch = !fileList.contains(f.getAbsolutePath())
                    && library.getSupportedFilenameFilter()
                            .accept(f.getParentFile(), f.getName()) && !f.isHidden()
                    && !f.getName().startsWith(".") && f.canRead()
                    && !filename.equalsIgnoreCase("index_icon.png")
                    && !filename.equalsIgnoreCase("index_icon.hng");
            if (shouldSearch) {
                String name = MiscIO.getFileNameWithoutSuffix(filename);
                Vector searchWords = new Vector();
                boolean addedFilename = false;
                if (res != null) {
                    try {
                        // ResourceBundle.getString throws MissingResourceException for an absent
                        // key, so each lookup has its own try block and the ".keys" list is read
                        // even when the file has no entry of its own.
                        if (res.getString(filename) != null) {
                            searchWords.add(filename);
                            searchWords.add(res.getString(filename));
                            addedFilename = true;
                        }
                    } catch (Throwable e) {
                    }
                    try {
                        // A key such as algebra.pdf.keys with the value "equations, graphs" adds
                        // equations and graphs as trimmed search words.
                        if (res.getString(
                                filename + ".keys") != null) {
                            String keys = res.getString(filename + ".keys");
                            StringTokenizer st = new StringTokenizer(keys, ",");
                            while (st.hasMoreTokens()) {
                                searchWords.add(st.nextToken().trim());
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
                // Without a localized name, the words are the file name, the name without suffix
                // and that name split on spaces and on underscores. For a name Week_1 Notes, the
                // splits add Week_1 and Notes, then Week and 1 Notes.
                if (!addedFilename) {
                    searchWords.add(filename);
                    searchWords.add(name);
                    if (name.indexOf(" ") != -1) {
                        StringTokenizer st = new StringTokenizer(name, " ");
                        while (st.hasMoreTokens()) {
                            searchWords.add(st.nextToken().trim());
                        }
                    }
                    if (name.indexOf("_") != -1) {
                        StringTokenizer st = new StringTokenizer(name, "_");
                        while (st.hasMoreTokens()) {
                            searchWords.add(st.nextToken().trim());
                        }
                    }
                }
                int weight = StringSearch.weightedSearch(query, searchWords, true);
                // Same acceptance rule as the cached search: 0 is exact and any non-negative
                // weight is a match.
                if ((exactMatchesOnly && (weight == 0))
                        || (!exactMatchesOnly && (weight >= 0))) {
                    ResourceObject lo = new FileLibraryObject(library, f);
                    lo.setWeight(weight);
                    if (lm != null && library != null) {
                        library.addToList(lm, lo, null);
                    } else {
                        foundFiles.add(lo);
                    }
                    fileList.add(f.getAbsolutePath());
                }
                // if it is a directory and recursive search is it
                if (!f.equals(base) && f.isDirectory() && !MiscFile.isBundle(f)
                        && recursive) {
                    // Recursion shares foundFiles and fileList, so results from every depth
                    // collect in one place and duplicates stay suppressed.
                    weightedFileFind(foundFiles, f, query, lm, recursive,
                            exactMatchesOnly, fileList);
                }
            }
        }
    }

    /**
     * Unweighted search that matches the query against file names and against the comma-separated
     * values of any index.properties met among the entries, reporting the sibling file named by
     * each matching key.
     */
    protected void simpleFileFind(Vector foundFiles, File base, String query,
            SortedListModel lm, boolean recursive, Vector fileList) {
        if (base == null) {
            return;
        }
        if (!base.exists()) {
            return;
        }
        if (query == null) {
            return;
        }
        if (foundFiles == null) {
            return;
        }
        if (cancellable != null && cancellable.isCancelled()) {
            return;
        }
        // search the base object
        Vector fv = new Vector();
        fv.add(base);
        if (base.isDirectory() && !MiscFile.isBundle(base)) {
            // Neither the library filter nor hidden status is applied to candidates here.
            File[] list = base.listFiles();
            if (list != null) {
                fv.addAll(Arrays.asList(list));
            }
        }
        // First process the actual files
        for (int i = 0; i < fv.size(); i++) {
            File f = (File) fv.get(i);
            if (!fileList.contains(f.getAbsolutePath())) {
                boolean find = StringSearch.search(query, f.getName(), true);
                if (find) {
                    ResourceObject lo = new FileLibraryObject(library, f);
                    if (lm != null && library != null) {
                        library.addToList(lm, lo, null);
                    } else {
                        foundFiles.add(lo);
                    }
                    fileList.add(f.getAbsolutePath());
                }
            }
            if (cancellable != null && cancellable.isCancelled()) {
                return;
            }
            // Only the file named index.properties is read as a bundle, in the preferred locale;
            // each non-empty value is searched as a comma-separated list.
            if (f.getName().equals("index.properties")) {
                ResourceBundle res = ExternalResourceBundle.getBundle(f,
                        Strings.preferenceLocale);
                Enumeration e = res.getKeys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String value = res.getString(key);
                    if (value != null && value.length() > 0) {
                        boolean find = StringSearch.search(query, value, ",", true);
                        if (find) {
                            if (key.indexOf(".keys") != -1) {
                                // Five is the length of .keys, so a key algebra.pdf.keys maps back
                                // to the file algebra.pdf.
                                key = key.substring(0, key.length() - 5);
                            }
                            // The reported file is the key's name resolved beside the properties
                            // file; its existence is not checked.
                            File keyFile = new File(f.getParentFile(), key);
                            if (!fileList.contains(keyFile.getAbsolutePath())) {
                                ResourceObject lo = new FileLibraryObject(library, keyFile);
                                if (lm != null && library != null) {
                                    library.addToList(lm, lo, null);
                                } else {
                                    foundFiles.add(lo);
                                }
                                fileList.add(keyFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            // if it is a directory and recursive search is it
            if (!f.equals(base) && f.isDirectory() && !MiscFile.isBundle(f)
                    && recursive) {
                simpleFileFind(foundFiles, f, query, lm, recursive, fileList);
            }
        }
    }

    /**
     * File view of a directory that always reports itself as a directory and leaves index_icon.png
     * and index_icon.hng out of its listings, matched ignoring case; path, name, existence and
     * permission queries go to the wrapped file.
     */
    static class TrimmedDirectory extends File {

        File file;
        final FileLibraryObject owner;

        public TrimmedDirectory(FileLibraryObject object, File file) {
            // Built from the wrapped file's parent and name, so inherited File methods that are
            // not overridden still describe the same path.
            super(file.getParentFile(), file.getName());
            owner = object;
            this.file = file;
        }

        /**
         * Always true: getObject wraps only files it has already found to be non-bundle
         * directories.
         */
        public boolean isDirectory() {
            return true;
        }

        public File[] listFiles() {
            return (trimFiles(file.listFiles()));
        }

        public File[] listFiles(FileFilter filter) {
            return (trimFiles(file.listFiles(filter)));
        }

        public File[] listFiles(FilenameFilter filter) {
            return (trimFiles(file.listFiles(filter)));
        }

        /**
         * A null listing stays null, so callers get the same failure signal as from
         * File.listFiles; other entries keep their order.
         */
        public File[] trimFiles(File[] list) {
            if (list == null) {
                return null;
            }
            Vector v = new Vector();
            for (int i = 0; i < list.length; i++) {
                File f = list[i];
                String name = f.getName();
                if (!name.equalsIgnoreCase("index_icon.png")
                        && !name.equalsIgnoreCase("index_icon.hng")) {
                    v.add(f);
                }
            }
            return ((File[]) v.toArray(new File[v.size()]));
        }

        public boolean canRead() {
            return file.canRead();
        }

        public boolean canWrite() {
            return file.canWrite();
        }

        public boolean exists() {
            return file.exists();
        }

        public File getAbsoluteFile() {
            return file.getAbsoluteFile();
        }

        public String getAbsolutePath() {
            return file.getAbsolutePath();
        }

        public File getCanonicalFile() throws IOException {
            return file.getCanonicalFile();
        }

        public String getCanonicalPath() throws IOException {
            return file.getCanonicalPath();
        }

        public String getName() {
            return file.getName();
        }

        public String getParent() {
            return file.getParent();
        }

        public File getParentFile() {
            return file.getParentFile();
        }
    }

    /**
     * Created on first use, so every caller shares one comparator instance.
     */
    public Comparator getSortOrderForChildren() {
        if (defaultComparator == null) {
            defaultComparator = new LibraryFileLabelComparator();
        }
        return defaultComparator;
    }

    public boolean isMissing() {
        return !file.exists();
    }

    /**
     * Stays -1 unless setWeight is called, directly or from a parsed .weight entry.
     */
    int weight = -1;

    /**
     * Once true, getWeight returns the stored weight without consulting the strings.
     */
    boolean weightChecked = false;

    /**
     * The weight comes from a name.weight entry in the parent's index.properties; for example,
     * week1.pdf.weight=5 gives 5. A value that fails to parse stores -1, and with no entry the
     * weight stays -1 unchecked, so the lookup repeats on later calls.
     */
    public int getWeight() {
        if (!weightChecked) {
            // Shares the load-once guard with formatText through stringsLoaded.
            if (strings == null && file != null && !stringsLoaded) {
                stringsLoaded = true;
                File test = new BetterFile(file.getParentFile(), "index.properties");
                if (test.exists() && test.canRead()) {
                    try {
                        strings = Strings.getLoadStrings(test, null);
                    } catch (Exception e) {
                        System.err
                                .println("Unable to create Strings from "
                                        + test + " for file "
                                        + file.getAbsolutePath());
                        e.printStackTrace(System.err);
                    }
                }
            }
            if (strings != null) {
                // try to load the strings if they exist
                String w = strings.get(file.getName() + ".weight");
                if (w != null) {
                    int i = -1;
                    try {
                        i = Integer.parseInt(w);
                    } catch (Exception e) {
                    }
                    setWeight(i);
                }
            }
        }
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
        this.weightChecked = true;
    }

    public String toString() {
        if (file == null) {
            return ("FileLibraryObject[ file=null]");
        }
        // Each call checks the file system again for container and missing status.
        return ("FileLibraryObject[ file=" + file.getAbsolutePath() + " isContainer="
                + isResourceContainer() + " isMissing=" + isMissing() + "]");
    }
}
