/*
 * Sorts File objects by parent path plus base name, with the suffix removed or a localized name
 * used, through a case-insensitive natural string comparator. On Windows, directories come before
 * files.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Comparator;

public class NaturalFileComparator implements
        Comparator {

    boolean useLocalization = false;

    public NaturalFileComparator() {
        this(false);
    }

    public NaturalFileComparator(boolean localized) {
        nc.setCaseSensitive(false);
        useLocalization = localized;
    }

    NaturalStringComparator nc =
            new NaturalStringComparator();

    public int compare(Object obj1, Object obj2) {
        File f1 = (File) obj1;
        File f2 = (File) obj2;

        // Applies only on Windows. When both or neither are directories, the name comparison below
        // decides.
        if (OSTricks.usingWindows) {
            // sort directories first.
            if (f1.isDirectory() && !f2.isDirectory())
                return -1;
            else if (f2.isDirectory() && !f1.isDirectory())
                return 1;
        }

        // The parent and separator come first, so files in the same folder sort together. A file
        // with no parent starts with the text "null".
        String f1c = f1.getParent() + File.separator;
        if (useLocalization)
            f1c += Strings.getLocalizedFilename(f1);
        else
            f1c += MiscIO.getFileNameWithoutSuffix(f1);

        String f2c = f2.getParent() + File.separator;
        if (useLocalization)
            f2c += Strings.getLocalizedFilename(f2);
        else
            f2c += MiscIO.getFileNameWithoutSuffix(f2);

        return nc.compare(f1c, f2c);
    }

}
