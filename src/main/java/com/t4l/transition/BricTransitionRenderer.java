/*
 * Builds a fixed catalog of Transition2D effects, each wrapped in a BricTransition, and paints
 * whichever one the caller picks. The constructor fills the transitions Vector, and getTransitions
 * returns a copy of it in the order the entries were added. Painting casts the given Transition to
 * BricTransition and asks it for the Transition2D matching the chosen option. It then paints from
 * the old image toward the new one at the given progress and reports the old image's full bounds
 * as changed. The Paintable overload first draws both paintables into checked-out buffers and
 * always returns them afterwards. prepareTransition and finishedTransition keep no state, and
 * isOpaque always answers true.
 */
package com.t4l.transition;

import com.bric.image.transition.Transition2D;
import com.bric.image.transition.spunk.CollapseTransition2D;
import com.bric.image.transition.spunk.DotsTransition2D;
import com.bric.image.transition.spunk.FlurryTransition2D;
import com.bric.image.transition.spunk.GooTransition2D;
import com.bric.image.transition.spunk.HalftoneTransition2D;
import com.bric.image.transition.spunk.KaleidoscopeTransition2D;
import com.bric.image.transition.spunk.LevitateTransition2D;
import com.bric.image.transition.spunk.RefractiveTransition2D;
import com.bric.image.transition.spunk.ScribbleTransition2D;
import com.bric.image.transition.spunk.SpiralTransition2D;
import com.bric.image.transition.spunk.SquareRainTransition2D;
import com.bric.image.transition.spunk.SquaresTransition2D;
import com.bric.image.transition.spunk.StarsTransition2D;
import com.bric.image.transition.spunk.SwivelTransition2D;
import com.bric.image.transition.spunk.TossTransition2D;
import com.bric.image.transition.spunk.WaveTransition2D;
import com.bric.image.transition.spunk.WeaveTransition2D;
import com.bric.image.transition.spunk.ZoomTransition2D;
import com.bric.image.transition.vanilla.BarsTransition2D;
import com.bric.image.transition.vanilla.BatTransition2D;
import com.bric.image.transition.vanilla.BlendTransition2D;
import com.bric.image.transition.vanilla.BlindsTransition2D;
import com.bric.image.transition.vanilla.BoxTransition2D;
import com.bric.image.transition.vanilla.CheckerboardTransition2D;
import com.bric.image.transition.vanilla.CircleTransition2D;
import com.bric.image.transition.vanilla.CurtainTransition2D;
import com.bric.image.transition.vanilla.DiamondsTransition2D;
import com.bric.image.transition.vanilla.DocumentaryTransition2D;
import com.bric.image.transition.vanilla.DropTransition2D;
import com.bric.image.transition.vanilla.MotionBlendTransition2D;
import com.bric.image.transition.vanilla.PivotTransition2D;
import com.bric.image.transition.vanilla.PushTransition2D;
import com.bric.image.transition.vanilla.RadialWipeTransition2D;
import com.bric.image.transition.vanilla.RevealTransition2D;
import com.bric.image.transition.vanilla.RotateTransition2D;
import com.bric.image.transition.vanilla.ScaleTransition2D;
import com.bric.image.transition.vanilla.SlideTransition2D;
import com.bric.image.transition.vanilla.SplitTransition2D;
import com.bric.image.transition.vanilla.StarTransition2D;
import com.bric.image.transition.vanilla.WipeTransition2D;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageUtilities;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class BricTransitionRenderer implements com.t4l.transition.TransitionRenderer {
	/**
	 * These five entries are static, so one instance is shared by every renderer. The constructor
	 * adds these same objects to each renderer's list rather than building new copies.
	 */
	public static final BricTransition MOTION_BLEND = new BricTransition("bricTransitions.motionBlend", new MotionBlendTransition2D() );
	public static final BricTransition BLEND = new BricTransition("bricTransitions.blend", new BlendTransition2D() );
	/**
	 * Entries with choices take two parallel arrays of the same length: one option key per
	 * Transition2D, listed in matching order (here IN with the "in" key, OUT with the "out" key).
	 */
	public static final BricTransition CIRCLE = new BricTransition("bricTransitions.circle", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Transition2D[] { new CircleTransition2D(Transition2D.IN), new CircleTransition2D(Transition2D.OUT) } );
	public static final BricTransition PUSH = new BricTransition("bricTransitions.push", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Transition2D[] { new PushTransition2D(Transition2D.LEFT), new PushTransition2D(Transition2D.RIGHT), new PushTransition2D(Transition2D.UP), new PushTransition2D(Transition2D.DOWN) } );
	/**
	 * Split crosses two arguments, orientation and a boolean, to make four variants; each option
	 * key names one pairing (true goes with the "In" keys, false with the "Out" keys).
	 */
	public static final BricTransition SPLIT = new BricTransition("bricTransitions.split", new String[] { "bricTransitions.options.horizontalIn", "bricTransitions.options.horizontalOut", "bricTransitions.options.verticalIn", "bricTransitions.options.verticalOut" }, new Transition2D[] { new SplitTransition2D(Transition2D.HORIZONTAL, true), new SplitTransition2D(Transition2D.HORIZONTAL, false), new SplitTransition2D(Transition2D.VERTICAL, true), new SplitTransition2D(Transition2D.VERTICAL, false) } );

	/**
	 * Raw Vector of BricTransition entries. The order of the add calls in the constructor is the
	 * order getTransitions reports.
	 */
	Vector transitions = new Vector();

	/**
	 * Adds the entries from the spunk package first, then, from the bars entry on, the vanilla
	 * package. The static constants are inserted among the vanilla entries at their alphabetical
	 * places.
	 */
	public BricTransitionRenderer() {
		transitions.add(new BricTransition("bricTransitions.collapse", new CollapseTransition2D() ));
		transitions.add(new BricTransition("bricTransitions.dots", new DotsTransition2D() ));
		transitions.add(new BricTransition("bricTransitions.flurry", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Transition2D[] { new FlurryTransition2D(Transition2D.IN), new FlurryTransition2D(Transition2D.OUT) } ));
		transitions.add(new BricTransition("bricTransitions.goo", new GooTransition2D() ));
		transitions.add(new BricTransition("bricTransitions.halftone", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Transition2D[] { new HalftoneTransition2D(Transition2D.IN), new HalftoneTransition2D(Transition2D.OUT) } ));
		// Some entries (kaleidoscope, refractive, wave, diamonds) pass a leading int to a
		// different BricTransition constructor. getEstimatedPerformance later returns each entry's
		// performance field.
		transitions.add(new BricTransition( 2, "bricTransitions.kaleidoscope", new KaleidoscopeTransition2D() ));
		transitions.add(new BricTransition("bricTransitions.levitate", new LevitateTransition2D() ));
		transitions.add(new BricTransition( 2, "bricTransitions.refractive", new RefractiveTransition2D() ));
		// Scribble and spiral choose their variant through a boolean argument rather than a
		// direction constant. The false instance is paired with the first key listed.
		transitions.add(new BricTransition("bricTransitions.scribble", new String[] { "bricTransitions.options.once", "bricTransitions.options.twice" }, new Transition2D[] { new ScribbleTransition2D(false), new ScribbleTransition2D(true) } ));
		transitions.add(new BricTransition("bricTransitions.spiral", new String[] { "bricTransitions.options.plain", "bricTransitions.options.sprawl" }, new Transition2D[] { new SpiralTransition2D(false), new SpiralTransition2D(true) } ));
		transitions.add(new BricTransition("bricTransitions.squareRain", new SquareRainTransition2D() ));
		transitions.add(new BricTransition("bricTransitions.squares", new SquaresTransition2D() ));
		transitions.add(new BricTransition("bricTransitions.stars", new String[] { "bricTransitions.options.left", "bricTransitions.options.right" }, new Transition2D[] { new StarsTransition2D(Transition2D.LEFT), new StarsTransition2D(Transition2D.RIGHT) } ));
		transitions.add(new BricTransition("bricTransitions.swivel", new String[] { "bricTransitions.options.clockwise", "bricTransitions.options.counterClockwise" }, new Transition2D[] { new SwivelTransition2D(Transition2D.CLOCKWISE), new SwivelTransition2D(Transition2D.COUNTER_CLOCKWISE) } ));
		transitions.add(new BricTransition("bricTransitions.toss", new String[] { "bricTransitions.options.left", "bricTransitions.options.right" }, new Transition2D[] { new TossTransition2D(Transition2D.LEFT), new TossTransition2D(Transition2D.RIGHT) } ));
		transitions.add(new BricTransition( 1, "bricTransitions.wave", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Transition2D[] { new WaveTransition2D(Transition2D.LEFT), new WaveTransition2D(Transition2D.RIGHT), new WaveTransition2D(Transition2D.UP), new WaveTransition2D(Transition2D.DOWN) } ));
		transitions.add(new BricTransition("bricTransitions.weave", new WeaveTransition2D() ));
		transitions.add(new BricTransition("bricTransitions.zoom", new String[] { "bricTransitions.options.left", "bricTransitions.options.right" }, new Transition2D[] { new ZoomTransition2D(Transition2D.LEFT), new ZoomTransition2D(Transition2D.RIGHT) } ));

		// Both bars variants pass true as the second argument; only the orientation differs
		// between them.
		transitions.add(new BricTransition("bricTransitions.bars", new String[] { "bricTransitions.options.horizontal", "bricTransitions.options.vertical" }, new Transition2D[] { new BarsTransition2D(Transition2D.HORIZONTAL, true), new BarsTransition2D(Transition2D.VERTICAL, true) }));
		transitions.add(new BricTransition("bricTransitions.bat", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Transition2D[] { new BatTransition2D(Transition2D.IN), new BatTransition2D(Transition2D.OUT) } ));
		// The shared static BLEND and MOTION_BLEND instances are added here, so the list and the
		// constants refer to the same objects.
		transitions.add(BLEND);
		transitions.add(MOTION_BLEND);
		transitions.add(new BricTransition("bricTransitions.blinds", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Transition2D[] { new BlindsTransition2D(Transition2D.LEFT), new BlindsTransition2D(Transition2D.RIGHT), new BlindsTransition2D(Transition2D.UP), new BlindsTransition2D(Transition2D.DOWN) } ));
		transitions.add(new BricTransition("bricTransitions.box", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Transition2D[] { new BoxTransition2D(Transition2D.IN), new BoxTransition2D(Transition2D.OUT) } ));
		transitions.add(new BricTransition("bricTransitions.checkerboard", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Transition2D[] { new CheckerboardTransition2D(Transition2D.LEFT), new CheckerboardTransition2D(Transition2D.RIGHT), new CheckerboardTransition2D(Transition2D.UP), new CheckerboardTransition2D(Transition2D.DOWN) } ));
		transitions.add(CIRCLE);
		transitions.add(new BricTransition("bricTransitions.curtain", new CurtainTransition2D() ));
		// The three diamond variants differ only in their int argument, given in the same order as
		// the tiny, small and big keys.
		transitions.add(new BricTransition(2, "bricTransitions.diamonds", new String[] { "bricTransitions.options.tiny", "bricTransitions.options.small", "bricTransitions.options.big" }, new Transition2D[] { new DiamondsTransition2D(20), new DiamondsTransition2D(55), new DiamondsTransition2D(100) } ));
		transitions.add(new BricTransition("bricTransitions.documentary", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Transition2D[] { new DocumentaryTransition2D(Transition2D.LEFT), new DocumentaryTransition2D(Transition2D.RIGHT), new DocumentaryTransition2D(Transition2D.UP), new DocumentaryTransition2D(Transition2D.DOWN) }));
		transitions.add(new BricTransition("bricTransitions.drop", new DropTransition2D() ));
		transitions.add(PUSH);
		transitions.add(new BricTransition("bricTransitions.reveal", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Transition2D[] { new RevealTransition2D(Transition2D.LEFT), new RevealTransition2D(Transition2D.RIGHT), new RevealTransition2D(Transition2D.UP), new RevealTransition2D(Transition2D.DOWN) } ));
		// All four pivot variants pass true; they differ only in which corner constant they use.
		transitions.add(new BricTransition("bricTransitions.pivot", new String[] { "bricTransitions.options.topLeft", "bricTransitions.options.topRight", "bricTransitions.options.bottomLeft", "bricTransitions.options.bottomRight" }, new Transition2D[] { new PivotTransition2D(Transition2D.TOP_LEFT, true), new PivotTransition2D(Transition2D.TOP_RIGHT, true), new PivotTransition2D(Transition2D.BOTTOM_LEFT, true), new PivotTransition2D(Transition2D.BOTTOM_RIGHT, true) } ));
		transitions.add(new BricTransition("bricTransitions.slide", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Transition2D[] { new SlideTransition2D(Transition2D.LEFT), new SlideTransition2D(Transition2D.RIGHT), new SlideTransition2D(Transition2D.UP), new SlideTransition2D(Transition2D.DOWN) } ));
		transitions.add(new BricTransition("bricTransitions.radial", new String[] { "bricTransitions.options.clockwise", "bricTransitions.options.counterClockwise" }, new Transition2D[] { new RadialWipeTransition2D(Transition2D.CLOCKWISE), new RadialWipeTransition2D(Transition2D.COUNTER_CLOCKWISE) } ));
		transitions.add(new BricTransition("bricTransitions.rotate", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Transition2D[] { new RotateTransition2D(Transition2D.IN), new RotateTransition2D(Transition2D.OUT) } ));
		transitions.add(SPLIT);
		transitions.add(new BricTransition("bricTransitions.star", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Transition2D[] { new StarTransition2D(Transition2D.IN), new StarTransition2D(Transition2D.OUT) } ));
		transitions.add(new BricTransition("bricTransitions.scale", new String[] { "bricTransitions.options.in", "bricTransitions.options.out" }, new Transition2D[] { new ScaleTransition2D(Transition2D.IN), new ScaleTransition2D(Transition2D.OUT) } ));
		transitions.add(new BricTransition("bricTransitions.wipe", new String[] { "bricTransitions.options.left", "bricTransitions.options.right", "bricTransitions.options.up", "bricTransitions.options.down" }, new Transition2D[] { new WipeTransition2D(Transition2D.LEFT), new WipeTransition2D(Transition2D.RIGHT), new WipeTransition2D(Transition2D.UP), new WipeTransition2D(Transition2D.DOWN) } ));
	}
	
	/**
	 * Left empty because prepareTransition allocates nothing that would need releasing here.
	 */
	@Override
	public void finishedTransition(Transition transition, TransitionOption options, Dimension screenSize) {
	}
	
	/**
	 * Returns the value stored on each BricTransition entry. Any other Transition type gets a
	 * fixed 2.
	 */
	@Override
	public int getEstimatedPerformance(Transition transition, TransitionOption options) {
		if(transition instanceof BricTransition) {
			return ((BricTransition)transition).performance;
		} else {
			return 2;
		}
	}

	/**
	 * The util flag is not consulted. Each call builds a new array sized to the current list, so
	 * callers changing the array do not change the list.
	 */
	@Override
	public Transition[] getTransitions(boolean util) {
		return (Transition[])transitions.toArray( new Transition[transitions.size()] );
	}

	/**
	 * Always true, whatever the transition or option is, so callers never need to paint a
	 * background under these effects.
	 */
	@Override
	public boolean isOpaque(Transition transition, TransitionOption options) {
		return true;
	}

	/**
	 * Takes no account of forceRepaintEntireScreen. Every call paints the whole frame through the
	 * Transition2D and reports the whole area.
	 */
	@Override
	public Rectangle paintTransition(Graphics2D g, BufferedImage oldImage, BufferedImage newImage, Transition transition, TransitionOption options, float progress, boolean forceRepaintEntireScreen) {
		// Throws ClassCastException if the transition did not come from a BricTransition. Entries
		// from getTransitions always satisfy this cast.
		BricTransition bt = (BricTransition)transition;
		// The option picks which of the entry's Transition2D variants is used. For the
		// single-effect entries there is only one variant.
		Transition2D tr = bt.getTransition2D(options);
		tr.paint(g, oldImage, newImage, progress);
		// The bounds come from the old image alone and start at the origin. For example, a 640x480
		// old image yields Rectangle(0, 0, 640, 480), whatever size the new image has.
		return new Rectangle(0, 0, oldImage.getWidth(), oldImage.getHeight());
	}

	@Override
	public Rectangle paintTransition(Graphics2D g, Paintable oldImage, Paintable newImage, Transition transition, TransitionOption options, float progress, boolean forceRepaintEntireScreen) {
		// render both paintables into temporary images, then paint the transition between them
		BufferedImage bi0 = ImageUtilities.checkoutImage(oldImage.getWidth(), oldImage.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		BufferedImage bi1 = ImageUtilities.checkoutImage(newImage.getWidth(), newImage.getHeight(), BufferedImage.TYPE_INT_ARGB, true);

		// Each Graphics2D is disposed before the next is created, so only one context is open at a
		// time and none is left behind.
		Graphics2D g2 = bi0.createGraphics();
		oldImage.paint(g2, true);
		g2.dispose();
		
		g2 = bi1.createGraphics();
		newImage.paint(g2, true);
		g2.dispose();
		
		// The finally block returns both buffers even if painting throws. It runs only after the
		// image overload has finished with them, so they are never checked in while still in use.
		try {
			Rectangle out = paintTransition(g, bi0, bi1, transition, options, progress, forceRepaintEntireScreen);
			return out;
		} finally {
			ImageUtilities.checkinImage(bi0);
			ImageUtilities.checkinImage(bi1);
		}
	}

	/**
	 * Does nothing: the Transition2D objects are built once in the constructor and need no per-run
	 * setup.
	 */
	@Override
	public void prepareTransition(Transition transition, TransitionOption options, Dimension screenSize) {
	}
}
