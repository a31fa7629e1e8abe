package com.t4l.swing;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/*******************************************************************************
 * A combo box that survives items its renderer cannot handle.<P>
 *
 * <pre>
 *   If getPreferredSize() fails:
 *
 *   - Catch the exception.
 *   - Go through ALL the elements, one by one.
 *   - Add just that one element and test getPreferredSize()
 *   - if a failure occurs, drop it, if it doesn't fail, keep it
 *   - Put the kept elements back and tell the user once per session.
 * </pre>
 *******************************************************************************
 */
public class FontSafeComboBox extends JComboBox {

	public FontSafeComboBox(ComboBoxModel m) {
		super(m);
	}

	public FontSafeComboBox(Object i[]) {
		super(i);
	}

	public FontSafeComboBox(Vector v) {
		super(v);
	}

	public FontSafeComboBox() {
		super();
	}

	/**
	 * Nonzero while item events are suppressed.
	 */
	int editingEverything = 0;

	/**
	 * Suppresses item events while editingEverything is nonzero.
	 */
	protected void fireItemStateChanged(ItemEvent e) {
		// Item events are dropped while the recovery in getPreferredSize empties and refills the
		// list.
		if (editingEverything > 0)	return;

		super.fireItemStateChanged(e);
	}

	/**
	 * If sizing fails, each item is tried alone. Items that fail are dropped for good, and the
	 * size is recomputed from the items that remain.
	 */
	public Dimension getPreferredSize() {
        try {
			return super.getPreferredSize();
    	} catch (Throwable t) {
            com.t4l.error.ErrorManager.println(t);
        	System.err.println("The above error occurred and was intercepted.  The contents of the JComboBox were:");
			Vector list = new Vector();
			for (int i=0;i<getItemCount();i++) {
				Object obj = getItemAt(i);
				System.err.println(i+"/"+getItemCount() + ": (" + obj.getClass().getName() + ") " + obj);
				list.add(obj);
			}

			//Check the objects one at a time to find which ones fail
			Vector bad = new Vector();
			Vector good = new Vector();

			// Suppress item events while the items are swapped around.
			Object selected = getSelectedItem();
			editingEverything++;
			try {
				for (int i=0;i<list.size();i++) {
					this.removeAllItems();
					Object obj = list.get(i);
					this.addItem(obj);
					try {
						// Calls the superclass directly so that a failure here does not start this
						// recovery again.
						super.getPreferredSize();	//call the super immediately
						good.add(obj);
					} catch (Throwable t2) {
						bad.add(obj);
						System.err.println("An error occurred for this item: " + obj);
					}
				}
				// Now add the good stuff back
				this.removeAllItems();
				for (int i=0;i<good.size();i++) {
					this.addItem(good.get(i));
				}
				if (selected != null && good.contains(selected)) dataModel.setSelectedItem(selected);

				// No single item failed, so the full list has been restored and the original error
				// is passed on. A checked error is replaced by a plain RuntimeException.
				if (bad.size() == 0) {
					System.err.println("After adding each item separately, no error was encountered.");
					if (t instanceof RuntimeException)
					{
						throw (RuntimeException)t;
					}
					else
					{
						throw new RuntimeException();
					}
				}
			} finally {
				editingEverything--;
			}
			if (selected != null && getSelectedItem() != selected) {
				fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, selected, ItemEvent.DESELECTED));
				if (getSelectedItem() != null) fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getSelectedItem(), ItemEvent.SELECTED));
			}

            // Reporting is deferred to the event queue, so no dialog opens in the middle of a size
            // calculation.
            SwingUtilities.invokeLater(new ReportProblemRunnable(bad));
			return super.getPreferredSize();
        }
    }

	/**
	 * Set once the problem has been reported, so it is shown only once per session.
	 */
	static boolean reportedOnceThisSessionAlready = false;

	/**
	 * Reports the problem to the user once per session.
	 */
	class ReportProblemRunnable implements Runnable {
		Vector items;
		public ReportProblemRunnable(Vector list) {
			this.items = list;
		}

		public void run()
		{
			// The flag is static, so only one report is shown per session across all instances.
			if (reportedOnceThisSessionAlready)	return;
			reportedOnceThisSessionAlready = true;

			// Check whether every dropped item is a Font or a font name
			boolean allFonts = (items.size() > 0);
			for (int i=0;i<items.size();i++) {
				if (!(items.get(i) instanceof Font) && ! (items.get(i) instanceof String)) allFonts = false;
			}

			java.awt.Frame frame = null;
			java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(FontSafeComboBox.this);
			// The dialog has no owner unless the combo box sits inside a Frame.
			if (w instanceof Frame) frame = (java.awt.Frame)w;

			if (allFonts) {
				String list = "";
				// One name per line: a Font shows its name, and a String is shown as it is.
				for (int i=0;i<items.size();i++) {
					if (items.get(i) instanceof Font) {
						Font font = (Font)items.get(i);
						if (i == 0)	list = font.getName();
						else		list = list + "\n" + font.getName();
					} else {
						if (i == 0)	list = items.get(i).toString();
						else		list = list + "\n" + items.get(i).toString();
					}
				}

				String text = com.t4l.util.Strings.getDefaultStrings().getString("FontComboBox.missingFonts");
				MessageDialog.showWarningDialog(frame, text, list, "missingFontsList", false);
			} else {
				System.err.println("This combobox does not contain all Font objects.");
				com.t4l.error.ErrorManager.showErrorDialog(new RuntimeException(), false, true);
			}
		}
	}
}
