package com.t4l.swing;

import com.t4l.animation.Animation;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
		int ms = animation.getFrameLength(frame, 1000);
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
		g2.clipRect(0, 0, w, h);
		animation.paint(g2, Math.min(frame, animation.getFrameCount() - 1));
		g2.dispose();
	}
}
