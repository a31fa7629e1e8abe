package com.t4l.swing.library;

import com.t4l.i18n.LocalizedMenuItem;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/**
 * A Label that describes a component in the Library. 
 */
public interface LibraryResourceLabel 
{
	/**
	 * Returns the resource object this label describes.
	 */
	public ResourceObject getLibraryObject();
	
	/**
	 * It is useful to have a resource label provide a quick name
	 */
	public String getText();
	
	/**
	 * Delivers a mouse event to this label.
	 */
	public void dispatchEvent(MouseEvent me);
	
	/**
	 * Whether this label is enabled.
	 */		
	public boolean isEnabled();	
	
	/**
	 * Returns a preview image of the resource.
	 */	
	public BufferedImage getPreview();
	
	/**
	 * Marks whether this label is being previewed.
 	 */		
	public void setPreviewing(boolean b);

	/**
	 * Tells the label where the pointer is over it, so that it can show the
	 * hover state of its buttons; null when the pointer no longer counts.
	 */
	public void setPointer(Point p);
	
    /*
     * If a library object wants to have additional contextual menu 
     * items to show up, then it should return those menu items when
     * this method is called.
     */
    public LocalizedMenuItem[] getContextualMenuItems();

	

}
