/*
 * Supplies the rotation controls: a pair of menu items and a small panel with clockwise and
 * counterclockwise buttons plus an optional angle dial, all forwarding to the inherited rotate
 * methods. In incremental mode, pressing a button starts a background thread that keeps queuing
 * small rotations on the Swing event thread until release or exit clears the run flag; a short
 * click does one step on release instead. The panel is built lazily by getPanel. updatePanel
 * pushes the current rotation back into the dial while an adjusting counter makes the dial's
 * listener ignore the echo.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.RotatableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.AnglePanel;
import com.t4l.util.Strings;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class BasicRotatableEditor extends RotatableEditor 
{
	LocalizedMenuItem clockwiseItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "RotateClockwise");
	LocalizedMenuItem counterClockwiseItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "RotateCounterClockwise");

	
	/**
	 * Shared by both menu items; it dispatches on source identity, so any other source does
	 * nothing.
	 */
	ActionListener menuListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object src = e.getSource();
				if (src == clockwiseItem) {
					rotateClockwise();
				}
				else if (src == counterClockwiseItem) {
					rotateCounterClockwise();
				}
			}
		};
		
	/**
	 * rotateRun and rotateThread are written by mouse handlers on the event thread and read by the
	 * rotater thread, hence volatile; rotateRunAngle is the per-tick step handed to rotate, set to
	 * plus or minus 11.25 on press and zeroed on release or exit.
	 */
	protected volatile boolean rotateRun = false;
	volatile Thread rotateThread;
	protected float rotateRunAngle = 0.0f;
	/**
	 * rotateSpeed is the milliseconds between ticks; rotatePause is both the delay before the
	 * first tick and the press length below which a release counts as a single click.
	 */
	int rotateSpeed = 100;
	int rotatePause = 500;
	/**
	 * Sleeps rotatePause first so a quick click ends before any tick fires, then posts one rotate
	 * per rotateSpeed while the flag holds and this thread is still rotateThread; a newer press
	 * replaces rotateThread, so an older loop exits. The posted task checks again because the flag
	 * may be cleared between posting and running. Holding one second with the defaults gives
	 * roughly five or six ticks, the first at 500 ms.
	 */
	Runnable	rotateRunnable = new Runnable()
		{
			public void run()
			{
				try {
					Thread.sleep(rotatePause);
				}
				catch (InterruptedException e) {
					Thread.yield();
				}
				final Thread self = Thread.currentThread();
				while (rotateRun && rotateThread == self) {
					SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								if (rotateRun && rotateThread == self) rotate(rotateRunAngle);
							}
						});
					try {
						Thread.sleep(rotateSpeed);
					}
					catch (InterruptedException e) {
						Thread.yield();
					}
				}
			}
		};		
	
	AnglePanel anglePanel = new AnglePanel();

	SimplePanel simplePanel;

	ApplicationFrame frame;
	
	
/*------------------------------------------------------------------------------------- 
 * Constructor & Simple Initializers
 *------------------------------------------------------------------------------------*/
	boolean showAnglePanel = false;
	boolean incrementalRotate = false;

	/**
	 * Defaults to no angle dial and single-step rotation.
	 */
	public BasicRotatableEditor(ApplicationFrame frame)
	{
		this(frame, false, false);
	}
	
	/**
	 * showAnglePanel is read once when the panel is built and incrementalRotate on every press, so
	 * both must be set before getPanel is first called.
	 */
	public BasicRotatableEditor(ApplicationFrame frame, boolean showAnglePanel, boolean incrementalRotate)
	{
		super(frame);
		this.frame = frame;
		this.showAnglePanel = showAnglePanel;
		this.incrementalRotate = incrementalRotate;
		clockwiseItem.addActionListener(menuListener);
		counterClockwiseItem.addActionListener(menuListener);
	}
	/**
	 * Lays out a label, a toolbar with counterclockwise then clockwise buttons, the optional dial,
	 * and a filler with weightx 1 that takes spare width so the controls stay at the left.
	 */
	static class SimplePanel extends JPanel
	{
		LocalizedButton clockwise;
		LocalizedButton counterClockwise;
		/**
		 * adjusting is above zero while updatePanel sets the dial. eventKey is created at the
		 * first dial event of a gesture and cleared on mouse or key release on the dial.
		 */
		int adjusting;
		Object eventKey;
		
		ActionListener actionListener;
		KeyListener keyListener;
		MouseListener mouseListener;
		
		final BasicRotatableEditor editor;
		
		public SimplePanel(final BasicRotatableEditor editor)
		{
			super(new GridBagLayout());
			this.editor = editor;
			adjusting = 0;
			eventKey = null;
			
			actionListener = new ActionListener()
				{
					public void actionPerformed(ActionEvent e) {
						if (adjusting > 0) return;
						
						Object src = e.getSource();
						if (src == clockwise) {
							editor.rotateClockwise();
						}
						else if (src == counterClockwise) {
							editor.rotateCounterClockwise();
						}
						else if (src == editor.anglePanel) {
							// Every rotate call in one dial gesture gets the same key; the dial
							// angle is in radians and converted to degrees.
							if (eventKey == null) eventKey = new Long(System.currentTimeMillis());
							editor.rotate((float)Math.toDegrees(editor.anglePanel.getAngle()), true, eventKey);
						}
					}
				};
			keyListener = new KeyAdapter() {
							public void keyPressed(KeyEvent e)
							{
								// The explicit call does the rotation; this panel adds no action
								// listener to the buttons.
								if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
									if (e.getSource() == counterClockwise) {
										editor.rotateCounterClockwise();
										counterClockwise.doClick();
									}
									else if (e.getSource() == clockwise) {
										editor.rotateClockwise();
										clockwise.doClick();
									}
								}								
							}
						};
			mouseListener = new MouseListener()
						{
							// Press time from e.getWhen(), which mouseReleased compares against
							// rotatePause.
							long mousePressed; //0 => not pressed
							
						 /**
						  * Invoked when the mouse has been clicked on a component.
						  */
						 public void mouseClicked(MouseEvent e)
						 {
						 }
						
						 /**
						  * Invoked when a mouse button has been pressed on a component.
						  */
						 public void mousePressed(MouseEvent e)
						 {
						 	// Only incremental mode starts a thread; storing it in rotateThread
						 	// before start makes any earlier thread see it was replaced and stop.
						 	if (editor.incrementalRotate) {
								Object src = e.getSource();
								mousePressed = e.getWhen();
							 	editor.rotateRun = true;
							 	//step of pi/16 per tick
							 	if (src == clockwise) {
							 		editor.rotateRunAngle = 11.25f;
							 	}
							 	else if (src == counterClockwise) {
							 		editor.rotateRunAngle = -11.25f;
							 	}
							 	Thread thread = new Thread(editor.rotateRunnable, "rotater");
							 	editor.rotateThread = thread;
							 	thread.start();
							}
						 }
						
						 /**
						  * Invoked when a mouse button has been released on a component.
						  */
						 public void mouseReleased(MouseEvent e)
						 {
						 	editor.rotateRun = false;
						 	// The single step runs when incremental mode is off or the press was
						 	// shorter than rotatePause: a 200 ms click with the default 500 gives
						 	// one step, while a 700 ms hold gives only the thread's ticks. After
						 	// mouseExited zeroes mousePressed, the difference is the whole
						 	// timestamp, so that release gives no step.
						 	if (!editor.incrementalRotate || e.getWhen() - mousePressed < editor.rotatePause) {
								Object src = e.getSource();
								if (src == clockwise) {
									editor.rotateClockwise();
								}
								else if (src == counterClockwise) {
									editor.rotateCounterClockwise();
								}
							}
						 	mousePressed = 0L;
						 	editor.rotateRunAngle = 0.0f;
						 }
						
						 /**
						  * Invoked when the mouse enters a component.
						  */
						 public void mouseEntered(MouseEvent e)
						 {
						 }						
						 public void mouseExited(MouseEvent e)
						 {
							// Leaving the button stops repeating and zeroes the press time, so a
							// later release is not taken as a click.
							editor.rotateRun = false;
						 	mousePressed = 0L;
						 	editor.rotateRunAngle = 0.0f;							 
							
						 }
						};
			LocalizedLabel rotateLabel = new LocalizedLabel(Strings.getDefaultStrings(), "RotateLabel");
			rotateLabel.setFont(preferedFont);
			ImageIcon cwIcon = ImageUtilities.getIcon(BasicRotatableEditor.class.getResource("resources/rotate_cw.png"));
			ImageIcon ccwIcon = ImageUtilities.getIcon(BasicRotatableEditor.class.getResource("resources/rotate_ccw.png"));
			
			clockwise = new LocalizedButton(cwIcon);			
			counterClockwise = new LocalizedButton(ccwIcon);

			clockwise.setOpaque(false);
			counterClockwise.setOpaque(false);

			clockwise.setToolTipText(Strings.getDefaultStrings(), "RotatableEditor.rotateClockwiseTip");
			counterClockwise.setToolTipText(Strings.getDefaultStrings(), "RotatableEditor.rotateCounterClockwiseTip");
			editor.anglePanel.setToolTipText(Strings.getDefaultStrings(), "RotatableEditor.angleDialTip");


			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.add(counterClockwise);
			weeToolbar.add(clockwise);
			GridBagConstraints gbc = new GridBagConstraints();
			
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 1.0;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridwidth = 1;
			gbc.insets = normalInsets;
			
			add(rotateLabel, gbc);
			gbc.gridx++;
			gbc.weightx = 0.0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.WEST;
			add(weeToolbar, gbc);
			
			if (editor.showAnglePanel) {
				gbc.gridx++;
				add(editor.anglePanel, gbc);
			}
			gbc.gridx++;
			gbc.weightx = 1.0;
			add(new JPanel(), gbc);

			// Sizes the dial to match a rotate button so the row stays even.
			editor.anglePanel.setPreferredSize(counterClockwise.getPreferredSize());

			
			editor.anglePanel.addActionListener(actionListener);
			clockwise.addKeyListener(keyListener);
			counterClockwise.addKeyListener(keyListener);
			
			clockwise.addMouseListener(mouseListener);
			counterClockwise.addMouseListener(mouseListener);

			clockwise.setBorderPainted(false);
			counterClockwise.setBorderPainted(false);


			// Clearing eventKey on release gives the next dial gesture a fresh key.
			editor.anglePanel.addMouseListener(new MouseAdapter()
				{
					public void mouseReleased(MouseEvent e)
					{
						eventKey = null;
					}
				});
				
			editor.anglePanel.addKeyListener(new KeyAdapter()
				{
					public void keyReleased(KeyEvent e)
					{
						eventKey = null;
					}
				});				
		}
		
		
		/**
		 * getRotation is converted to radians for the dial; the counter makes the resulting dial
		 * event a no-op.
		 */
		public void updatePanel()
		{
			adjusting++;
			editor.anglePanel.setAngle((float)Math.toRadians(editor.getRotation()));
			adjusting--;
		}
	}

	/**
	 * Built on the first call and reused; updatePanel does nothing until then.
	 */
	public JPanel getPanel()
	{
		if (simplePanel == null) {
			simplePanel = new SimplePanel(this);
		}
		return simplePanel;
	} 
	
	/**
	 * In marquee mode the panel shows only when the marquee has a selection; any mode other than
	 * NO_MODE hides it; with no canvas panel or in NO_MODE it shows.
	 */
	public boolean shouldShow()
	{
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null) {
			int mode = vcp.getMode();
			
			if (mode == VisualCanvasPanel.MARQUEE_MODE) {
				MarqueeListener marqueeListener = (MarqueeListener)frame.getDocumentEditor().get("com.t4l.visual.controls.MarqueeListener", null);

				marqueeListener.hasSelection();
				if (marqueeListener.hasSelection()) {
					return true;
				}
				return false;
			}
			else if (mode != VisualCanvasPanel.NO_MODE) return false;
		}
		return true; //if we can't determine if something is selected, we should show anyways
	}

	public void updatePanel()
	{
		if (simplePanel != null) {
			simplePanel.updatePanel();
		}
	}

	/**
	 * A separator goes in only when the menu already has items, so the rotate items never start a
	 * menu with one.
	 */
	public void updateObjectMenu(JMenu menu)
	{
		if (menu.getItemCount() > 0) {
			menu.addSeparator();
		}
		menu.add(clockwiseItem);
		menu.add(counterClockwiseItem);
	}	

	/**
	 * The menu items belong to this class, so they are relocalized here after the superclass
	 * update.
	 */
	public void updateEditorLocale(Locale locale)
	{
		super.updateEditorLocale(locale);
		clockwiseItem.updateLocale(locale);
		counterClockwiseItem.updateLocale(locale);
	}
	/**
	 * Only toggles visibility; whether the dial is in the panel at all depends on showAnglePanel
	 * when the panel was built.
	 */
	public void setAnglePanelVisible(boolean visible)
	{
		anglePanel.setVisible(visible);
	}	

}
