/*
 * Marks the owning panel's cache as fully dirty whenever a component it listens to is resized,
 * then repaints the panel's contents.
 */
package com.t4l.visual.swing;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class VisualCanvasPanelResizeListener extends ComponentAdapter
{
  final VisualCanvasPanel owner;
  VisualCanvasPanelResizeListener(VisualCanvasPanel panel) { owner = panel; }
    
  public void componentResized(ComponentEvent e)
  {
	owner.cacheDirty = true;
	owner.cacheCompletelyDirty = true;
	// Repaints only after both flags are set, so this repaint already sees the dirty cache.
	owner.contents.repaint();
  }
}
