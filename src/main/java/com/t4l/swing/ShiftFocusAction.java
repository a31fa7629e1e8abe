package com.t4l.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that moves the keyboard focus to a component: to the component
 * itself if it can take the focus, or else to the first component inside
 * it that can.
 */
public class ShiftFocusAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	protected Component target;

	public ShiftFocusAction(Component target) {
		this.target = target;
	}

	public void actionPerformed(ActionEvent e) {
		Component c = getFocusTarget(target);
		if (c != null) c.requestFocus();
	}

	/**
	 * The component that should take the focus for c, or null if none can. A container hands
	 * the focus on to the first component inside it that takes it.
	 */
	public static Component getFocusTarget(Component c) {
		if (c == null || !c.isShowing() || !c.isEnabled()) return null;
		boolean hasChildren = c instanceof Container && ((Container)c).getComponentCount() > 0;
		if (!hasChildren) return c.isFocusable() ? c : null;
		Container container = (Container)c;
		Container root = container.isFocusCycleRoot() ? container : container.getFocusCycleRootAncestor();
		if (root != null) {
			FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
			if (policy != null) {
				Component first = container.isFocusCycleRoot() ? policy.getFirstComponent(container)
						: policy.getComponentAfter(root, container);
				if (first != null && isInside(first, container)) return first;
			}
		}
		// search the children in order
		for (int a = 0; a < container.getComponentCount(); a++) {
			Component found = getFocusTarget(container.getComponent(a));
			if (found != null) return found;
		}
		return c.isFocusable() ? c : null;
	}

	private static boolean isInside(Component c, Container container) {
		while (c != null) {
			if (c == container) return true;
			c = c.getParent();
		}
		return false;
	}
}
