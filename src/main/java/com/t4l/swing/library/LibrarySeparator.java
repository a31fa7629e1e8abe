/*
 * Provides a divider entry for the library list that fills the label interface while doing
 * nothing. It ignores mouse, hover and preview calls and has no text, preview image or extra menu
 * items. Its resource object is created on first request and cached. That object reports itself as
 * a childless container whose object is the separator, and its only state is a settable weight.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Comparator;

import javax.swing.JSeparator;

public class LibrarySeparator extends JSeparator implements LibraryResourceLabel {
	/**
	 * Created lazily by getLibraryObject, so every call returns the same instance.
	 */
	LibrarySeparatorResourceObject resourceObject;

	public LibrarySeparator() {
		super();
	}

	public LibrarySeparator(int orientation) {
		super(orientation);
	}

	public void dispatchEvent(MouseEvent me) {
	}

	public ResourceObject getLibraryObject() {
		if (resourceObject == null) resourceObject = new LibrarySeparatorResourceObject(this);
		return resourceObject;
	}

	public BufferedImage getPreview() {
		return null;
	}

	public String getText() {
		return null;
	}

	public void setPreviewing(boolean b) {
	}
	/**
	 * Calls to listChildren and searchChildren return null rather than an empty array, and
	 * getName, getParentObject and getResourceLabel also return null.
	 */
	public class LibrarySeparatorResourceObject implements ResourceObject {
		LibrarySeparator librarySeparator;

		public LibrarySeparatorResourceObject(LibrarySeparator librarySeparator) {
			this.librarySeparator = librarySeparator;
		}

		public int getChildCount() {
			return 0;
		}

		public String getName() {
			return null;
		}

		public Object getObject() {
			return librarySeparator;
		}

		public ResourceObject getParentObject() {
			return null;
		}

		public ResourceLabel getResourceLabel() {
			return null;
		}

	    public Comparator getSortOrderForChildren() {
	    	return null;
	    }
	    /**
	     * Starts at 0 and changes only through setWeight.
	     */
	    int weight = 0;
        public int getWeight()
        {
              return weight;
        }
		/**
		 * Reports true even though getChildCount is always 0.
		 */
		public boolean isResourceContainer() {
			return true;
		}

		public boolean isMissing() {
			return false;
		}

		public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancelable) {
			return null;
		}

		public ResourceObject[] searchChildren(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
			return null;
		}

	    public void setWeight(int weight)
	    {
	       this.weight = weight;
	    }
	}
    /*
     * Separators have no additional contextual menu items.
     */
    public LocalizedMenuItem[] getContextualMenuItems()
    {
      return null;
    }

    /*
     * A separator has no buttons to hover over.
     */
    public void setPointer(Point p)
    {
    }
	   
}
