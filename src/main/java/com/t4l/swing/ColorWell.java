/*
 * A color swatch button hosted in a non-floatable toolbar that holds one opaque color and tells
 * its action listeners whenever that color changes. When built clickable, a press on the button
 * waits out a double-click delay and then opens a palette popup. A second press inside that delay
 * opens a modal chooser dialog instead. Dragging from the button samples the screen pixel under
 * the pointer, and arrow keys or space open the popup or the dialog. Chooser panels are shared per
 * window through a static table, and each window's entry is removed when that window closes.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicToolBarUI;

public class ColorWell extends JToolBar
{
	protected AbstractButton              button;
	protected JPopupMenu                  popup;

	protected Color myColor;
	/**
	 * Default swatch size in pixels. The four-argument constructor replaces either value only when
	 * it is given a number above -1.
	 */
	protected int iconWidth = 25;
	protected int iconHeight = 15;
	/**
	 * Created lazily by addActionListener. It stays null until then, and fireActionEvent returns
	 * early while it is null.
	 */
	protected Vector listeners;
	/**
	 * Decides whether the mouse and key handlers, the popup and the palette are built at all. When
	 * it is false, popup and palette stay null.
	 */
	protected boolean clickable;

	public ColorGrid palette;

	/**
	 * Delegates with clickable set to true.
	 */
	public ColorWell(Color c)
	{
		this(c, true);
	}

	/**
	 * The swatch paints faded and the click paths return early when the button is disabled, so the
	 * button must follow the toolbar's state.
	 */
	@Override
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		button.setEnabled(b);
	}

	/**
	 * Only the button gets the tip; super is not called, so the toolbar itself keeps none.
	 */
	@Override
	public void setToolTipText(String s)
	{
		button.setToolTipText(s);
	}

	public ColorWell(Color c, boolean clickable)
	{
		this(c, clickable, -1, -1);
	}

	/**
	 * setColor runs before the button exists. listeners is still null at that point, so no event
	 * fires for the starting color.
	 */
	public ColorWell(Color c, boolean clickable, int iWidth, int iHeight)
	{
		this.clickable = clickable;

		if( iHeight > -1 )
			iconHeight = iHeight;

		if( iWidth > -1 )
			iconWidth = iWidth;

		setColor(c);

		Icon icon = new Icon()
		{
			@Override
			public int getIconWidth()
			{
				return iconWidth;
			}

			@Override
			public int getIconHeight()
			{
				return iconHeight;
			}

			@Override
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				// The swatch is inset by the toolbar's margins. With a width of 25 and zero
				// margins, fillRect gets a width of 24, and drawRect at that width covers 25
				// pixels.
				Insets i = getMargin();

				// Remember the current Composite so it can be restored after painting.
				Graphics2D g2 = (Graphics2D)g;
				Composite oldComposite = g2.getComposite();

				// c is the component being painted. When it is disabled, everything is drawn at
				// 30% opacity over what is already there.
				if( c != null && !c.isEnabled() )
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3F)); // Set the composite for the disabled button

				g.setColor(getColor());
				g.fillRect(x + i.left, y + i.top, getIconWidth() - 1 - i.left - i.right, getIconHeight() - 1 - i.top - i.bottom);

				g.setColor(Color.darkGray);
				g.drawRect(x + i.left, y + i.top, getIconWidth() - 1 - i.left - i.right, getIconHeight() - 1 - i.top - i.bottom);

				g2.setComposite(oldComposite); // Restore the composite
			}
		};

		// The inset is 2, or 4 on Mac when the reported Java version is above 1.3999.
		int inset = 2;

		if( OSTricks.usingMac && SystemConfiguration.getJavaVersion() > 1.3999 )
			inset = 4;

		button = createButton(icon, inset);

		add(button);

		setFloatable(false);

		if( (clickable) )
		{
			// Both listeners are attached only in clickable mode, so a non-clickable well ignores
			// presses and drags.
			button.addMouseListener(mouseListener);
			button.addMouseMotionListener(mouseMotionListener);

			popup = new JPopupMenu("Color Wheel");
			palette = new ColorGrid(20, 10, 9, 9);

			palette.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setColor(palette.getColor());
				}
			});
			// The palette sits first, with a blank label below it as spacing.
			popup.insert(palette, 0);
			popup.insert(new JLabel(" "), 1);
			// The palette shares mouseListener, so releasing the mouse on it closes the popup.
			palette.addMouseListener(mouseListener);

			palette.setRequestFocusEnabled(true);
			// Losing palette focus also closes the popup, so clicking elsewhere dismisses it.
			palette.addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					// Nothing to do
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					popup.setVisible(false);

					if( deselectButton() )
						button.setSelected(false);
				}
			});

			// While the popup shows, space or Enter closes it and every other key is re-targeted
			// to the palette. Otherwise an arrow key opens the popup and space opens the dialog.
			button.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					if( popup.isVisible() )
					{
						if( e.getKeyChar() == ' ' || e.getKeyCode() == KeyEvent.VK_ENTER )
							popup.setVisible(false);
						else
							palette.processKeyEvent(new KeyEvent(palette, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar()));
					}
					else if( e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_RIGHT )
						showPopup();
					else if( e.getKeyChar() == ' ' )
						showDialog();
				}
			});
		}

		// On Windows the basic toolbar UI replaces the platform look.
		if( OSTricks.usingWindows )
			setUI(new BasicToolBarUI());
	}

	/**
	 * The null check comes first, so removing a listener is a silent no-op until something has
	 * been added.
	 */
	public void removeActionListener(ActionListener a)
	{
		if( listeners == null )
			return;

		if( !clickable )
			throw new UnsupportedOperationException("Illegal attempt to assign an ActionListener to a ColorWell that does not initiate actions.  When this ColorWell was constructed, it was constructed with \"false\" as one of its parameters.  Use \"true\" instead.");

		listeners.remove(a);
	}

	/**
	 * The vector is created before the clickable check, so it exists even when the add then
	 * throws.
	 */
	public void addActionListener(ActionListener a)
	{
		if( listeners == null )
			listeners = new Vector();

		if( !clickable )
			throw new UnsupportedOperationException("Illegal attempt to assign an ActionListener to a ColorWell that does not initiate actions.  When this ColorWell was constructed, it was constructed with \"false\" as one of its parameters.  Use \"true\" instead.");

		listeners.add(a);
	}

	/**
	 * Each registered listener gets its own new event with id 0, in the order the listeners were
	 * added.
	 */
	protected void fireActionEvent()
	{
		if( listeners == null )
			return;

		for( int a = 0; a < listeners.size(); a++ )
			((ActionListener)listeners.elementAt(a)).actionPerformed(new ActionEvent(this, 0, "Color changed", 0));
	}

	/**
	 * The drag point is converted to screen coordinates and the pixel there becomes the new color.
	 * Read failures are ignored, and the same Point is reused on every drag.
	 */
	MouseMotionListener mouseMotionListener = new MouseMotionAdapter()
	{
		Point p = new Point();
		@Override
		public void mouseDragged(MouseEvent e)
		{
			// Events recorded in muteEvents, such as the press that showDialog posts, are skipped.
			if( muteEvents.contains(e) )
				return;

			if( (e.getSource() == button) )
			{
				if( !button.isEnabled() )
					return;

				p.setLocation(e.getPoint());

				SwingUtilities.convertPointToScreen(p, button);

				try
				{
					Color c = MiscAWT.getScreenPixelColor(p.x, p.y);

					setColor(c);
				}
				catch( Exception e2 )
				{
					// Do nothing; the screen pixel could not be read.
				}
			}
		}
	};

	/**
	 * A hook for subclasses. Returning false keeps the button selected after the popup or dialog
	 * closes.
	 */
	protected boolean deselectButton()
	{
		return true;
	}

	MouseListener mouseListener = new MouseAdapter()
	{
		Point p = new Point();

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if( muteEvents.contains(e) )
				return;

			if( (e.getSource() == palette) )
			{
				popup.setVisible(false);

				if( deselectButton() )
					button.setSelected(false);
			}
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			if( muteEvents.contains(e) )
				return;

			// A press counts only inside the button's bounds. Its wall-clock time drives the
			// single- or double-click decision in doClick(long).
			if( (e.getSource() == button) && (button.contains(e.getPoint())) )
				doClick(System.currentTimeMillis());
		}
	};

	public void deactivate()
	{
		popup.setVisible(false);
	}

	public Color getColor()
	{
		return myColor;
	}

	/**
	 * All three shadow amounts are zeroed, and double clicks are passed through because
	 * doClick(long) tells single and double presses apart.
	 */
	public AbstractButton createButton(Icon icon, final int inset)
	{
		ToolbarButton b = new ToolbarButton(icon, null, null, inset, true, false);

		b.indicatedShadow = 0;
		b.selectedShadow = 0;
		b.focusedShadow = 0;

		b.setSuppressDoubleClickEvents(false);

		return b;
	}

	public AbstractButton getButton()
	{
		return button;
	}

	@Override
	public void addMouseListener(MouseListener m)
	{
		super.addMouseListener(m);

		// button is null until the constructor builds it, so earlier calls reach only the toolbar.
		if( button != null )
			button.addMouseListener(m);
	}

	@Override
	public void addMouseMotionListener(MouseMotionListener m)
	{
		super.addMouseMotionListener(m);

		if( button != null )
			button.addMouseMotionListener(m);
	}

	@Override
	public void addKeyListener(KeyListener m)
	{
		super.addKeyListener(m);

		if( button != null )
			button.addKeyListener(m);
	}

	/**
	 * A null color is ignored and alpha is dropped. For example, (255,0,0,128) is stored as opaque
	 * red, and a later setColor(Color.red) then neither repaints nor fires.
	 */
	public void setColor(Color c)
	{
		if( c != null )
		{
			// Drop any alpha so only opaque colors are stored.
			c = new Color(c.getRed(), c.getGreen(), c.getBlue());

			if( !c.equals(myColor) )
			{
				myColor = c;

				repaint();

				fireActionEvent();
			}
		}
	}

	/**
	 * Walks up the parent chain. It returns null if the well is not inside a window.
	 */
	public Window getWindow()
	{
		Container c = this;

		while( !(c instanceof Window) && c != null )
			c = c.getParent();

		return (Window)c;
	}

	/**
	 * Presses the button directly and skips the timed single-click and double-click logic.
	 */
	public void doClick()
	{
		if( !button.isEnabled() )
			return;

		button.doClick();
	}

	/**
	 * mousePressedAt is the time of the last timed press. mouseClickCount counts the extra presses
	 * that landed within DOUBLE_CLICK_DELAY milliseconds.
	 */
	private long mousePressedAt = 0;
	private int mouseClickCount = 0;
	private long DOUBLE_CLICK_DELAY = 350;

	/**
	 * Requeues itself until 350 ms have passed since the last press, then shows the popup only if
	 * no second press came. For example, a press at t=1000 followed by a second at t=1200 opens
	 * the dialog, and the runnable then finds a count of 1 at t=1550 and does nothing.
	 */
	private Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			long t = System.currentTimeMillis();

			if( t - mousePressedAt < DOUBLE_CLICK_DELAY )
			{
				SwingUtilities.invokeLater(this);

				Thread.yield();
			}
			else if( mouseClickCount == 0 )
			{
				showPopup();
			}
		}
	};

	/**
	 * The palette is synced first. The popup is placed just below the button's bottom-left corner,
	 * and x is pulled left so that neither the popup's width nor the palette's width passes the
	 * window's right edge. For example, with a button at x 900, a window edge at 1000 and a width
	 * of 200, x becomes 800.
	 */
	public void showPopup()
	{
		palette.setColor(getColor());

		Point p = new Point(0, button.getHeight());
		SwingUtilities.convertPointToScreen(p, button);

		Window window = SwingUtilities.getWindowAncestor(this);
		Rectangle windowBounds = window.getBounds();

		Point bottomRight = new Point(windowBounds.width, windowBounds.height);
		SwingUtilities.convertPointToScreen(bottomRight, window);

		p.x = Math.min(p.x, bottomRight.x - popup.getWidth());
		p.x = Math.min(p.x, bottomRight.x - palette.getWidth());

		SwingUtilities.convertPointFromScreen(p, button);
		popup.show(button, p.x, p.y);
	}

	public void doClick(long when)
	{
		if( !button.isEnabled() )
			return;

		// A press within the delay of the previous one is a double click and opens the dialog. Any
		// other press resets the count and queues the runnable.
		if( when - mousePressedAt < DOUBLE_CLICK_DELAY )
		{
			mousePressedAt = when;
			mouseClickCount++;

			if( deselectButton() )
				button.setSelected(false);
			showDialog();
		}
		else
		{
			mousePressedAt = when;
			mouseClickCount = 0;

			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Shared by all wells and keyed by window. Components outside any window use nullKey, because
	 * a Hashtable rejects null keys.
	 */
	static Hashtable colorChooserTable = new Hashtable();
	static Object nullKey = new Object();

	/**
	 * Creates at most one panel per key. The window listener drops that window's entry on close
	 * and then unregisters itself.
	 */
	private static SimpleColorChooserPanel getColorChooserPanel(JComponent c)
	{
		Window w = SwingUtilities.getWindowAncestor(c);
		Object hashKey = w;

		if( hashKey == null )
			hashKey = nullKey;

		SimpleColorChooserPanel p = (SimpleColorChooserPanel)colorChooserTable.get(hashKey);

		if( p == null )
		{
			p = new SimpleColorChooserPanel(Color.black);
			colorChooserTable.put(hashKey, p);

			if( w != null )
			{
				w.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowClosed(WindowEvent e)
					{
						colorChooserTable.remove(e.getWindow());
						e.getWindow().removeWindowListener(this);
					}
				});
			}
		}

		return p;
	}

	/**
	 * Applies the panel's color live while the modal dialog is open. The listener is registered
	 * only for the length of a showDialog call.
	 */
	ChangeListener dialogListener = new ChangeListener()
	{
		@Override
		public void stateChanged(ChangeEvent e)
		{
			Object src = e.getSource();

			if( src instanceof SimpleColorChooserPanel )
				setColor(((SimpleColorChooserPanel)src).getColor());
		}
	};

	/**
	 * Holds at most one event at a time: the press most recently posted by showDialog.
	 */
	public Vector muteEvents = new Vector();

	/**
	 * The dialog starts from the current color. showDialog returns once the modal dialog closes,
	 * and the panel's saved color is then applied. This order leaves dialogListener attached only
	 * while the dialog is up.
	 */
	public void showDialog()
	{
		popup.setVisible(false);

		SimpleColorChooserPanel colorChooserPanel = getColorChooserPanel(this);

		Color oldColor = getColor();

		colorChooserPanel.setSavedColor(oldColor);

		colorChooserPanel.addChangeListener(dialogListener);

		colorChooserPanel.showDialog(getWindow(), colorChooserPanel.getDialogTitle(), true, false);

		setColor(colorChooserPanel.getSavedColor());

		colorChooserPanel.removeChangeListener(dialogListener);

		// Post a mouse event that is "known" to the ColorWell, so it
		// won't be acted upon when it makes its way home.
		EventQueue e = Toolkit.getDefaultToolkit().getSystemEventQueue();
		// The synthetic press is recorded before it is posted, so the contains checks in the mouse
		// handlers already see it when it is dispatched.
		MouseEvent m = new MouseEvent(this, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 0, 0, 1, false);

		muteEvents.clear();
		muteEvents.add(m);
		e.postEvent(m);
	}
} // end class ColorWell
