/*
 * Runs a text-effect preview and applies the effect to frames, keeping state shared across its
 * methods in sourceCanvases, textBox and the adjusting counter. activate fixes the source frames
 * and the text box, shows the panel under TAG and starts the preview. Picking an effect refills
 * the options; changing an option or the duration rebuilds the small preview animation. Apply
 * builds a full-size animation from the same fields and, on a worker thread, turns it into a frame
 * group. That group replaces the source frames through a remove action followed by an add action.
 */
package com.t4l.frames;

import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.editor.Editor;
import com.t4l.swing.AnimationPanel;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FloatPanel;
import com.t4l.text.effects.TextEffectManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.util.TreeNodeComparator;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Chooses and applies a live motion text effect: the text box of the selected frames is played
 * through the effect, and Apply replaces those frames with a group of rendered frames. It is
 * shown in the window's Options tab, with a preview of the effect.
 */
public class FRTextEffectPanel extends JPanel {
	
	/**
	 * updatePreview and the storyboard's toggle check the Options tab for this key to know whether
	 * this panel is the one shown.
	 */
	static final String TAG = "texteffects";
	
	final FRWindow w;
	JList effects = new JList();
	JComboBox options = new JComboBox();
	JLabel effectsLabel = new JLabel(Strings.getDefaultStrings().get("TextEffectsLabel"));
	JLabel optionsLabel = new JLabel(Strings.getDefaultStrings().get("TransitionsOptionsLabel"));
	JLabel durationLabel = new JLabel(Strings.getDefaultStrings().get("TransitionsDurationLabel"));
	JLabel previewLabel = new JLabel(Strings.getDefaultStrings().get("TransitionsPreviewLabel"));
	FloatPanel durationField = new FloatPanel(5, 0.1f, 60f, 2f, 0.1f);
	AnimationPanel preview = new AnimationPanel(null, true, true);
	JButton apply = new JButton(Strings.getDefaultStrings().get("TransitionsApplyButton"));
	
	/** The frames the effect plays over, in tree order, as chosen by the last activate. */
	VisualCanvas[] sourceCanvases = new VisualCanvas[0];
	/** The text box the effect is applied to. */
	VisualTextBox textBox;
	/** While above zero, the list and option listeners ignore events. */
	int adjusting = 0;
	
	public FRTextEffectPanel(FRWindow w) {
		super(new GridBagLayout());
		this.w = w;
		
		effects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		effects.setVisibleRowCount(5);
		effects.setListData(TextEffectManager.getNames());
		
		Insets normal = new Insets(3, 3, 3, 3);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = normal;
		add(effectsLabel, c);
		c.gridx++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		add(new JScrollPane(effects), c);
		c.gridx = 0;
		c.gridy++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		add(optionsLabel, c);
		c.gridx++;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(options, c);
		c.gridx = 0;
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		add(durationLabel, c);
		c.gridx++;
		add(durationField, c);
		c.gridx = 0;
		c.gridy++;
		add(previewLabel, c);
		c.gridx++;
		JPanel previewPanel = new JPanel(new GridBagLayout());
		previewPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.BOTH;
		c2.weightx = 1.0;
		c2.weighty = 1.0;
		previewPanel.add(preview, c2);
		add(previewPanel, c);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.CENTER;
		add(apply, c);
		
		// Guarded so the option refill inside updateOptions does not re-enter it.
		effects.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (adjusting > 0) return;
				updateOptions();
			}
		});
		options.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0) return;
				updatePreview();
			}
		});
		durationField.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updatePreview();
			}
		});
		apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyEffect();
			}
		});
		
		// Selecting the first effect fires the list listener, which fills the options; the preview
		// itself waits, because updatePreview returns while the panel is not shown.
		if (effects.getModel().getSize() > 0) {
			effects.setSelectedIndex(0);
		}
		Editor.setFont(this, Editor.preferedFont, null);
	}
	
	/**
	 * Shows this panel in the window's Options tab for the selected frames. Throws a
	 * UserFriendlyException, before anything is shown, when no frame holds a text box.
	 */
	public void activate() {
		w.deselectText.run();
		// This runs before showPanel, so when no text box is found the exception leaves the tab as
		// it was.
		chooseSources();
		w.editingPanel.showPanel(this, TAG, Strings.getDefaultStrings().get("TextEffectsTitle"));
		updatePreview();
	}
	
	/**
	 * The selected components stand for their frames, and selected groups for their frames; with
	 * nothing usable selected, the shown frame is used. The text box is the first one found on
	 * those frames, looking through scroll panes.
	 */
	void chooseSources() {
		// Duplicate checks keep each frame once; a frame reached through two of its components and
		// through its group still counts once.
		Vector selected = new Vector();
		Object[] selection = w.getSelectionModel().getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualComponent) {
				VisualCanvas vc = ((VisualComponent) selection[i]).getCanvas();
				if (vc != null && !selected.contains(vc)) selected.add(vc);
			} else if (selection[i] instanceof VisualCanvasGroup) {
				VisualCanvas[] vc = ((VisualCanvasGroup) selection[i]).getCanvases();
				for (int j = 0; j < vc.length; j++) {
					if (!selected.contains(vc[j])) selected.add(vc[j]);
				}
			}
		}
		// If nothing usable is selected and no frame is shown, the array is empty, the search
		// finds nothing and the exception is thrown.
		if (selected.size() == 0 && w.vcp.getCanvas() != null) {
			selected.add(w.vcp.getCanvas());
		}
		VisualCanvas[] canvases = (VisualCanvas[]) selected.toArray(new VisualCanvas[selected.size()]);
		// Tree order makes sources[0] the earliest frame, whose position applyEffect uses when
		// inserting the rendered group.
		Arrays.sort(canvases, TreeNodeComparator.comparator);
		
		VisualTextBox found = null;
		// The first frame in tree order that holds a text box wins; later frames are not searched.
		for (int i = 0; i < canvases.length && found == null; i++) {
			found = findTextBox(canvases[i]);
		}
		if (found == null) {
			throw new UserFriendlyException(Strings.getDefaultStrings().get("TextEffectsError1"));
		}
		// These fields are assigned only after a text box is found, so a failed activate keeps the
		// previous sources.
		sourceCanvases = canvases;
		textBox = found;
	}
	
	/**
	 * Only the frame's direct children are examined, in child order; scroll panes are unwrapped,
	 * but other containers are not searched inside.
	 */
	static VisualTextBox findTextBox(VisualCanvas vc) {
		for (int i = 0; i < vc.getChildCount(); i++) {
			VisualMember m = (VisualMember) vc.getChildAt(i);
			// Each pass descends into child 0, so nested scroll panes are unwrapped down to the
			// member they hold.
			while (m instanceof VisualScrollPane) {
				m = (VisualMember) m.getChildAt(0);
			}
			if (m instanceof VisualTextBox) {
				return (VisualTextBox) m;
			}
		}
		return null;
	}
	
	String getEffect() {
		Object o = effects.getSelectedValue();
		return o == null ? null : o.toString();
	}
	
	String getOption() {
		// A disabled box holds only the "none" placeholder, so it passes no option to the effect.
		if (!options.isEnabled() || options.getSelectedItem() == null) return null;
		return options.getSelectedItem().toString();
	}
	
	void updateOptions() {
		// Removing and adding items fires the combo box's action events; raising the counter
		// silences the listener, and one updatePreview runs after the refill.
		adjusting++;
		try {
			Object old = options.getSelectedItem();
			options.removeAllItems();
			String[] names = getEffect() == null ? new String[0] : TextEffectManager.getOptions(getEffect());
			if (names.length == 0) {
				options.setEnabled(false);
				options.addItem(Strings.getDefaultStrings().get("TransitionsOptionsNone"));
			} else {
				options.setEnabled(true);
				for (int i = 0; i < names.length; i++) {
					options.addItem(names[i]);
					// This keeps an option the new effect shares with the old one: old "Left" with
					// new options Right, Left selects index 1.
					if (names[i].equals(old)) options.setSelectedIndex(i);
				}
			}
		} finally {
			// Restored in finally, so a failure while fetching options does not leave the
			// listeners silenced.
			adjusting--;
		}
		updatePreview();
	}
	
	/**
	 * The effect over the source frames, scaled to fit the given size.
	 */
	LiveMotionTextEffectAnimation getAnimation(Dimension size) {
		LiveMotionTextEffectAnimation a = new LiveMotionTextEffectAnimation(sourceCanvases, textBox,
			getEffect(), getOption(), durationField.getFloat());
		VisualCanvas vc = textBox.getCanvas();
		if (vc != null && vc.getWidth() > 0 && vc.getHeight() > 0) {
			// For a 640×480 frame fitted into 100×75, both ratios are 0.15625, so the text is
			// drawn at that scale.
			double scale = Math.min(size.getWidth() / vc.getWidth(), size.getHeight() / vc.getHeight());
			a.setTransform(AffineTransform.getScaleInstance(scale, scale));
		}
		return a;
	}
	
	void updatePreview() {
		// Events that arrive while the panel is hidden do not start a preview.
		if (w.editingPanel == null || !w.editingPanel.isShowing(TAG)) return;
		if (textBox == null || sourceCanvases.length == 0) return;
		preview.setAnimation(getAnimation(new Dimension(100, 75)));
		preview.start();
	}
	
	/**
	 * Renders the effect on its own thread into a group of frames, which takes the place of the
	 * source frames in one undoable step.
	 */
	public void applyEffect() {
		if (textBox == null || sourceCanvases.length == 0) return;
		preview.stop();
		// The sources are copied into a final local, so a later activate during rendering does not
		// change which frames get replaced.
		final VisualCanvas[] sources = sourceCanvases;
		// The animation is built here, on the calling thread, before the worker starts, at the
		// animation's full size.
		final LiveMotionTextEffectAnimation animation = getAnimation(new Dimension(w.visualRoot.getWidth(), w.visualRoot.getHeight()));
		Thread thread = new Thread("text effect") {
			public void run() {
				FeedbackMonitor monitor = w.showFeedbackMonitor(Strings.getDefaultStrings().get("TextEffectsRendering"), Strings.getDefaultStrings().get("TextEffectsTitle"));
				try {
					Dimension size = new Dimension(w.visualRoot.getWidth(), w.visualRoot.getHeight());
					VisualCanvasGroup group = new VisualCanvasGroup(animation, monitor, size, null, null, true);
					monitor.setIndeterminate(true);
					
					// The parent and position are read before the removal, since afterwards the
					// first source is no longer a child.
					DocumentNode parent = sources[0].getParent();
					int index = parent.getIndex(sources[0]);
					Action remove = new RemoveAction(w.getDocumentEditor(), sources);
					w.getActionManager().perform(remove);
					// The add has to wait for the removal to finish; the loop checks the action's
					// state every 15 ms.
					while (remove.getState() != Action.STATE_FINISHED) {
						try {
							Thread.sleep(15L);
						} catch (Exception e) {
							Thread.yield();
						}
					}
					// The group goes in at the position the earliest source frame had.
					AddAction add = new AddAction(w.getDocumentEditor(), parent, group, index, false, 0);
					add.setTransparent(true);
					w.getActionManager().perform(add);
				} catch (LockedException e) {
					e.printStackTrace();
				} finally {
					monitor.finish();
				}
			}
		};
		thread.start();
	}
}
