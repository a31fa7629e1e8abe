package com.t4l.slideshow;

import com.t4l.audio.HasAudioEntry;
import com.t4l.awt.Paintable;

/**An object that can become a slide in a slide show.*/
public interface Slide
	extends Paintable, HasAudioEntry 
{
	/**Arrange things so that this slide will be faster the next time
	it is shown.*/
	public void cache();
	
	/**Throw away caching-related resources.*/
	public void uncache();
	
	/**Determine whether optimized caching resources are being used.*/
	public boolean isCached();
	
	/**@return a unique number denoting the identify of this slide,
	for memory management.*/
	public long getSlideHashCode();
	
	/**A name for user interface.*/
	public String getName();
}
