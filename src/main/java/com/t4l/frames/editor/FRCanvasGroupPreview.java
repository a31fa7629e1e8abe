/*
 * Shows a looping animated thumbnail and a frame count for the one selected canvas group. On each
 * run, PreviewPanel's repainter works out how far into the group the current time falls, asks the
 * group for the canvas at that offset and repaints it scaled to fit. updatePanel restarts playback
 * and rereads the group's duration and canvas count. The first updatePanel also registers a
 * document listener that repeats the refresh after any SetDurationAction, so playback follows
 * duration edits.
 */
package com.t4l.frames.editor;

import com.t4l.action.ActionManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetDurationAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * An editor for previewing a Canvas Group.
 */
public class FRCanvasGroupPreview extends Editor
{
	static class PreviewPanel extends JPanel
	{
		/**
		 * startTime is the wall-clock start of the current loop in milliseconds; groupDuration is
		 * the group's length in milliseconds.
		 */
		long startTime, groupDuration;
		VisualCanvasGroup vcg;
		/**
		 * Canvas picked by the latest repainter run; paintComponent draws it.
		 */
		VisualCanvas vc;
		final FRCanvasGroupPreview owner;
		Runnable repainter;
		public PreviewPanel(FRCanvasGroupPreview owner)
		{
			this.owner = owner;
			 repainter = new Runnable()
			{
				public void run()
				{
					// With no group, the repainter leaves vc and the display as they are.
					if(vcg == null)
						return;
					long curTime = System.currentTimeMillis();
					long displayTime = curTime - startTime;
					// loop back to the start once the whole group has played
					if(displayTime > groupDuration)
					{
						// For example, with groupDuration 3000, a run at 3001 ms elapsed starts a
						// new loop and shows the canvas at offset 0.
						startTime = curTime;
						displayTime = 0;
					}
					vc = vcg.getVisualCanvasMS(displayTime);
					repaint();
				}
			};
			// The repainter is handed to ActionManager's timed scheduling with 50, and it reads
			// vcg, startTime and groupDuration as updatePanel last set them.
			ActionManager.scheduleTimedRunnable(repainter, 50);
		}

		public Dimension getPreferredSize()
		{
			return new Dimension(100, 100);
		}

		public void updatePanel()
		{
			// Resetting the start time restarts the animation from the beginning on every refresh.
			startTime = System.currentTimeMillis();
			vcg = owner.getVisualCanvasGroup();
			if(vcg == null)
				return;
			// Seconds become milliseconds, so a 2.5 second group gives 2500.
			groupDuration = (long)(vcg.getDuration()*1000);
		}
		protected void paintComponent(Graphics g) 
		{
			super.paintComponent(g);
			if(vc == null)
				return;
			BufferedImage bi = vc.getThumbnail(null, null, false);
			Graphics2D g2 = (Graphics2D)g;
			float wRatio = ((float)getWidth()-4) / (float)bi.getWidth();
			float hRatio = ((float)getHeight()-4) / (float)bi.getHeight();
			// The smaller ratio keeps the whole thumbnail inside a 2-pixel margin. For example, a
			// 104×84 panel and a 200×100 thumbnail give 0.5 and 0.8, so 0.5 is used and the image
			// is drawn 100×50 at (2,2).
			float ratio = Math.min(wRatio, hRatio);
			AffineTransform oldTransform = g2.getTransform();
			g2.translate(2, 2);
			g2.scale(ratio, ratio);
			g2.drawImage(bi, 0, 0, null);
			ImageUtilities.checkinImage(bi);
			// The transform is restored so the groove is drawn in unscaled panel coordinates, 4
			// pixels larger than the image: 104×54 in that example.
			g2.setTransform(oldTransform);
			int w2 = (int)(bi.getWidth() * ratio);
			int h2 = (int)(bi.getHeight() * ratio);
			BasicGraphicsUtils.drawGroove(g, 0, 0, 
				w2+4, h2+4,
				Color.gray, Color.lightGray);
		}
	}
	
	static class SimplePanel extends JPanel
	{
		PreviewPanel preview;
		JLabel previewLabel, frameCountLabel;
		JLabel frameCount;
		public SimplePanel(FRCanvasGroupPreview owner)
		{
			super(new GridBagLayout());
			this.owner = owner;
			preview = new PreviewPanel(owner);
			previewLabel = new JLabel(Strings.getDefaultStrings().get("PREVIEW_LABEL"));
			frameCountLabel = new JLabel(Strings.getDefaultStrings().get("FRAME_COUNT_LABEL"));
			frameCount = new JLabel();
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0; c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.NONE; c.weightx = 0; c.weighty = 0;
			c.insets = normalInsets;
			add(frameCountLabel, c);
			c.gridy++;
			add(previewLabel, c); 
			c.gridx++; c.weightx = 1; c.gridy = 0;
			c.fill = GridBagConstraints.BOTH;
			add(frameCount, c);
			c.gridy++;
			add(preview, c);
			Editor.setFont(this, preferedFont, null);
			preview.setToolTipText(Strings.getDefaultStrings().get("PREVIEW_TIP"));
		}
		public void updatePanel()
		{
			// The preview restarts first; both it and the count read the same current selection
			// through the owner.
			preview.updatePanel();
			vcg = owner.getVisualCanvasGroup();
			// There are three text forms: no group, exactly one canvas, or the count passed into
			// the FRAME_COUNT string.
			if(vcg == null)
				frameCount.setText(Strings.getDefaultStrings().get("FRAME_COUNT_0"));
			else if(vcg.getCanvasCount() == 1)
				frameCount.setText(Strings.getDefaultStrings().get("FRAME_COUNT_1"));
			else
				frameCount.setText(Strings.getDefaultStrings().get("FRAME_COUNT", vcg.getCanvasCount()));
		}
		final FRCanvasGroupPreview owner;
		VisualCanvasGroup vcg;
	}

	SimplePanel simplePanel = new SimplePanel(this);
	FRWindow frw;
	SelectionModel sm;
	boolean addedListener;

	public FRCanvasGroupPreview(FRWindow f)
	{
		super(f.getSelectionModel());
		this.frw = f;
		sm = f.getSelectionModel();
	}
	public boolean acceptsObject(Object o)
	{
		return o instanceof VisualCanvasGroup;
	}
	public JPanel getPanel()
	{
		return simplePanel;
	}
	/**
	 * Shown only outside capture mode and only when exactly one object, a VisualCanvasGroup, is
	 * selected, matching the test in getVisualCanvasGroup.
	 */
	public boolean shouldShow()
	{
		if(frw.isCaptureMode())
			return false;
		Object[] obj = sm.getSelection();
		if(obj.length != 1)
			return false;
		return obj[0] instanceof VisualCanvasGroup;
	}
	public void updatePanel()
	{
		simplePanel.updatePanel();
		// addedListener makes the document listener get added on the first refresh only.
		if(!addedListener)
		{
			addedListener = true;
			frw.getDocumentManager().addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Only duration changes refresh the preview, which restarts playback with the
					// new length.
					if(e.getSource() instanceof SetDurationAction)
					{
						updatePanel();
					}
				}
			});
		}
	}
	public VisualCanvasGroup getVisualCanvasGroup()
	{
		Object[] obj = sm.getSelection();
		if(obj.length != 1 || !(obj[0] instanceof VisualCanvasGroup))
			return null;
		else
			return (VisualCanvasGroup)obj[0];
	}
}
