package com.t4l.swing;

/**
 * Told by an IconUpdater when the preview of an object is ready, so the
 * view that shows the object can repaint it.
 */
public interface RendererCallback {

	/** Called when the preview of the object has been made. */
	public void update(Object object);

	/** True while the object is still shown, so a preview for it is worth making. */
	public boolean isRenderable(Object object);
}
