package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.action.SetValueAction;

import java.util.Vector;

/**
 * Edits how the selected animation plays: looping, showing its controls, and starting by
 * itself.
 */
public abstract class AnimationMemberEditor extends Editor {

	DocumentManager docManager;

	public AnimationMemberEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
	}

	public DocumentManager getDocumentManager() {
		return docManager;
	}

	/**
	 * The leading selection when it is an animation, else null.
	 */
	public VisualAnimationMember getAnimation() {
		DocumentNode lead = getLeadingSelection();
		if (lead instanceof VisualAnimationMember)
			return (VisualAnimationMember) lead;
		return null;
	}

	public boolean shouldShow() {
		return getAnimation() != null;
	}

	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualAnimationMember;
	}

	/**
	 * Sets the three settings of the current animation as one undoable step; only the settings
	 * that change are written. Returns false when nothing changed or the animation is locked.
	 */
	public boolean setAnimationSettings(DocumentEditor docEditor, boolean loop, boolean showControls, boolean autoplay) {
		VisualAnimationMember anim = getAnimation();
		if (anim == null || docEditor == null)
			return false;
		Object[] target = new Object[] { anim };
		Vector actions = new Vector();
		try {
			if (loop != anim.isLooping())
				actions.add(new SetValueAction(docEditor, target, VisualAnimationMember.LOOPING_KEY, Boolean.valueOf(loop), null));
			if (showControls != anim.isShowingControls())
				actions.add(new SetValueAction(docEditor, target, VisualAnimationMember.CONTROLS_KEY, Boolean.valueOf(showControls), null));
			if (autoplay != anim.isAutoplay())
				actions.add(new SetValueAction(docEditor, target, VisualAnimationMember.AUTOPLAY_KEY, Boolean.valueOf(autoplay), null));
			if (actions.size() == 0)
				return false;
			Action action = actions.size() == 1 ? (Action) actions.get(0) : new CombinedAction(actions);
			docEditor.getActionManager().perform(action);
			return true;
		} catch (LockedException e) {
			return false;
		}
	}
}
