package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.geom.AffineTransform;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Image Size dialog of a Frames window: it gives every frame of the animation a new size in
 * one undoable step, scaling each frame's contents to fit.
 */
public class FRCanvasDimensionEditor extends SaveablePanel {

	final FRWindow window;
	JLabel label = new JLabel(Strings.getDefaultStrings().get("ChangeDimensions"));
	JLabel byLabel = new JLabel("x");
	JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(800, 1, 4000, 1));
	JSpinner heightSpinner = new JSpinner(new SpinnerNumberModel(600, 1, 4000, 1));
	JCheckBox constrain = new JCheckBox(Strings.getDefaultStrings().get("ConstraintProportions"), true);
	/** Set while one spinner is changed to follow the other. */
	int adjusting = 0;
	/** The size shown by load, whose proportions the spinners keep. */
	Dimension loaded = new Dimension(800, 600);

	public FRCanvasDimensionEditor(FRWindow window) {
		super(new GridBagLayout());
		this.window = window;

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.WEST;
		c.insets = Editor.normalInsets;
		add(label, c);
		c.gridwidth = 1;
		c.gridy++;
		add(widthSpinner, c);
		c.gridx++;
		add(byLabel, c);
		c.gridx++;
		add(heightSpinner, c);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 3;
		add(constrain, c);

		ChangeListener proportions = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0 || !constrain.isSelected() || loaded.width <= 0 || loaded.height <= 0)
					return;
				adjusting++;
				try {
					if (e.getSource() == widthSpinner) {
						int w = getSelectedWidth();
						heightSpinner.setValue(new Integer(Math.max(1, (int) (w * (double) loaded.height / loaded.width + .5))));
					} else {
						int h = getSelectedHeight();
						widthSpinner.setValue(new Integer(Math.max(1, (int) (h * (double) loaded.width / loaded.height + .5))));
					}
				} finally {
					adjusting--;
				}
			}
		};
		widthSpinner.addChangeListener(proportions);
		heightSpinner.addChangeListener(proportions);
	}

	int getSelectedWidth() {
		return ((Number) widthSpinner.getValue()).intValue();
	}

	int getSelectedHeight() {
		return ((Number) heightSpinner.getValue()).intValue();
	}

	/**
	 * Loads the current size and shows the dialog over the window.
	 * @return 1 if the new size was applied, 0 otherwise.
	 */
	public int showDialog() {
		load();
		return showDialog(window, Strings.getDefaultStrings().get("Frames.resize"));
	}

	public void load() {
		loaded = window.getDefaultDimension();
		adjusting++;
		try {
			widthSpinner.setValue(new Integer(loaded.width));
			heightSpinner.setValue(new Integer(loaded.height));
		} finally {
			adjusting--;
		}
	}

	public boolean isDirty() {
		return getSelectedWidth() != loaded.width || getSelectedHeight() != loaded.height;
	}

	public boolean save() throws Exception {
		if (!isDirty())
			return true;
		VisualCanvas[] canvases = window.visualRoot.getCanvases();
		if (canvases.length == 0)
			return true;
		DocumentEditor docEditor = window.getDocumentEditor();
		ResizeCanvasesAction action = new ResizeCanvasesAction(docEditor, canvases, getSelectedWidth(), getSelectedHeight());
		docEditor.getActionManager().perform(action);
		return true;
	}

	/**
	 * Gives every canvas the same size, scaling its contents by the change of each side. Undo
	 * restores each canvas's own size and contents.
	 */
	public static class ResizeCanvasesAction extends Action {
		public static final long serialVersionUID = -4451930027L;

		int width, height;
		/** Canvas ID to its size from before the first run. */
		Hashtable originals;

		public ResizeCanvasesAction(DocumentEditor docEditor, VisualCanvas[] canvases, int width, int height) throws LockedException {
			super(docEditor, canvases);
			if (width <= 0 || height <= 0)
				throw new IllegalArgumentException("The size (" + width + "x" + height + ") must be positive.");
			this.width = width;
			this.height = height;
			setSelectionAfterAction(getSelectionBeforeAction());
		}

		protected boolean concatenateAfter(Action earlierAction) {
			return false;
		}

		protected void doWork() throws Exception {
			Object[] obj = getChangedObjects();
			if (originals == null) {
				originals = new Hashtable();
				for (int i = 0; i < obj.length; i++) {
					VisualCanvas vc = (VisualCanvas) obj[i];
					originals.put(new Long(vc.getID()), new Dimension(vc.getWidth(), vc.getHeight()));
				}
			}
			for (int i = 0; i < obj.length; i++) {
				setSize((VisualCanvas) obj[i], width, height);
			}
		}

		protected void undoWork() throws Exception {
			Object[] obj = getChangedObjects();
			for (int i = 0; i < obj.length; i++) {
				VisualCanvas vc = (VisualCanvas) obj[i];
				Dimension d = (Dimension) originals.get(new Long(vc.getID()));
				if (d != null)
					setSize(vc, d.width, d.height);
			}
		}

		/**
		 * A canvas without a size, or given none, only gets the size; its contents have nothing to scale from or to.
		 */
		static void setSize(VisualCanvas vc, int w, int h) {
			int oldW = vc.getWidth();
			int oldH = vc.getHeight();
			if (oldW == w && oldH == h)
				return;
			if (oldW > 0 && oldH > 0 && w > 0 && h > 0)
				vc.transformContents(AffineTransform.getScaleInstance((double) w / oldW, (double) h / oldH));
			vc.setWidth(w);
			vc.setHeight(h);
		}
	}
}
