package com.t4l.swing;

import com.t4l.animation.Animation;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A component that plays an Animation, frame after frame, each frame shown
 * for its own length.
 */
public class AnimationPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	protected Animation animation;
	protected boolean looping;
	protected boolean scaling;
	protected int frame = 0;
	private Timer timer;

	/**
	 * @param looping whether the animation starts again after its last frame.
	 * @param scaling whether the frames are scaled to fit the panel (keeping their shape);
	 * otherwise they are shown at their own size.
	 */
	public AnimationPanel(Animation animation, boolean looping, boolean scaling) {
		this.looping = looping;
		this.scaling = scaling;
		setOpaque(false);
		timer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nextFrame();
			}
		});
		timer.setRepeats(false);
		setAnimation(animation);
	}

	public Animation getAnimation() {
		return animation;
	}

	/** Shows the first frame of a new animation; start() plays it. */
	public void setAnimation(Animation a) {
		stop();
		animation = a;
		frame = 0;
		revalidate();
		repaint();
	}

	public int getFrame() {
		return frame;
	}

	/** Plays from the first frame. */
	public void start() {
		timer.stop();
		frame = 0;
		repaint();
		if (animation == null || animation.getFrameCount() <= 1) return;
		schedule();
	}

	public void stop() {
		if (timer != null) timer.stop();
	}

	public boolean isPlaying() {
		return timer.isRunning();
	}

	private void schedule() {
		// Lengths are asked for in the animation's own time scale, which some animations insist on.
		int scale = animation.getPreferredTimeScale();
		int ms = (int)(animation.getFrameLength(frame, scale) * 1000L / scale);
		timer.setInitialDelay(Math.max(10, ms));
		timer.restart();
	}

	private void nextFrame() {
		if (animation == null) return;
		int count = animation.getFrameCount();
		if (frame + 1 < count) {
			frame++;
		} else if (looping) {
			frame = 0;
		} else {
			return;
		}
		repaint();
		schedule();
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || animation == null) return super.getPreferredSize();
		return new Dimension(animation.getWidth(), animation.getHeight());
	}

	protected void paintComponent(Graphics g) {
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (animation == null || animation.getFrameCount() == 0) return;
		int w = animation.getWidth();
		int h = animation.getHeight();
		if (w <= 0 || h <= 0) return;
		double scale = 1;
		if (scaling) scale = Math.min(((double)getWidth()) / w, ((double)getHeight()) / h);
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.translate((getWidth() - w * scale) / 2, (getHeight() - h * scale) / 2);
		g2.scale(scale, scale);
		// The frame is drawn off screen first, because an animation may set an absolute transform
		// on the graphics it is given.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D ig = image.createGraphics();
		ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		animation.paint(ig, Math.min(frame, animation.getFrameCount() - 1));
		ig.dispose();
		g2.drawImage(image, 0, 0, null);
		g2.dispose();
	}
}
