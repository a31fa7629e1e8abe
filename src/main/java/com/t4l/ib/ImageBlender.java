package com.t4l.ib;

import java.awt.Color;

/**
 * The image program. Only what the files of this tree use is here: the
 * colours its panels and toolbars are tinted with.
 */
public class ImageBlender
{
	/** The background of the lower panels, e.g. the slide sorter. */
	public static final Color LIGHT_BLUE = new Color(214, 226, 242);

	/** The tint of the editing toolbars. */
	public static final Color LIGHT_ORANGE = new Color(255, 228, 190);
}
