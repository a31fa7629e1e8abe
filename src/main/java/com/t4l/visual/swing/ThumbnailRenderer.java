/*
 * Renders every list cell with the single ThumbnailComponent it installs as the list's
 * rendererComponent, setting that component's node, selection and focus before returning it.
 */
package com.t4l.visual.swing;

import com.t4l.awt.EmptyIcon;
import com.t4l.tree.DocumentNode;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class ThumbnailRenderer implements ListCellRenderer {
	
	private final VCGList list;

	public ThumbnailRenderer(VCGList list) {
		this.list = list;
		this.list.rendererComponent = new ThumbnailComponent(this.list);
	}

	Icon emptyIcon = new EmptyIcon(1, 1);

	public Component getListCellRendererComponent(JList list, Object obj, int index, boolean isSelected, boolean hasFocus) {
		DocumentNode v = (DocumentNode) obj;

		this.list.rendererComponent.setObject(v);
		this.list.rendererComponent.setSelected(isSelected);
		this.list.rendererComponent.setFocused(hasFocus);
		// A fixed 20 by 20 preferred size is set on every call, replacing the one setObject sets.
		this.list.rendererComponent.setPreferredSize(new Dimension(20, 20));

		return this.list.rendererComponent;
	}
}
