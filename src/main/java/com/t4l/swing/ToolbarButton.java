package com.t4l.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.CompositeIcon;
import com.t4l.i18n.LocalizedButton;
import com.t4l.plaf.AbstractButtonUI;
import com.t4l.plaf.mac.SquareButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * JButton that can be put on toolbars.  Supports popup menu behavior with
 * icons and mouseover features.
 *
 * @see com.t4l.swing.Toolbar
 */
public class ToolbarButton
    extends LocalizedButton
{

    /**
     * Large means unscaled. Small shows icons at 0.66 and shrinks the margin to 1 px.
     */
    public void setLargeIcon( boolean large )
    {
	if ( large )
	{
	    setIconScale( (float) 1.0 );
	}
	else
	{
	    setIconScale( (float) .66 );
	}
    }

    /**
     * Icon most recently assigned to this button.
     */
    private Icon originalIcon;
    private boolean buttonScale = true;
    private boolean showText = true;
    private String originalText;

    /**
     * Color value for ui shadows ; between 0 and 1
     */
    public float selectedShadow = 0.5f;

    /**
     * Color value for ui shadows ; between 0 and 1
     */
    public float focusedShadow = 0.40f;

    /**
     * Color value for ui shadows ; between 0 and 1
     */
    public float indicatedShadow = 0.30f;

    private boolean borderAlwaysPainted = false;

    /**
     * Create a new button based on an action.
     *
     * @param action The action of the button.
     */
    public ToolbarButton( Action action )
    {
	this( action, defaultInset, false, false );
    }

    /**
     * Constructor for the ToolbarButton
     *
     * @param action               Action to associate with button
     * @param inset                How much space around button.
     * @param borderAlwaysPainted  Whether to always paint border.
     * @param toggle               Whether to create a toggle button
     */
    public ToolbarButton( Action action, int inset,
			  boolean borderAlwaysPainted, boolean toggle )
    {
	this( action, inset, borderAlwaysPainted, toggle, false );
    }

    /**
     * Constructor for the ToolbarButton
     *
     * @param action               Action to associate with button
     * @param inset                How much space around button.
     * @param borderAlwaysPainted  Whether to always paint border.
     * @param toggle               Whether to create a toggle button
     * @param minimizeInSmallScreenMode  Whether to request low-res mode
     */
    public ToolbarButton( Action action, int inset,
			  boolean borderAlwaysPainted, boolean toggle,
			  boolean minimizeInSmallScreenMode )
    {
	// The action must not be null, since its name, small icon and short description are read
	// straight from it.
	super( action );
	initialize( (String) action.getValue( Action.NAME ),
		    (Icon) action.getValue( Action.SMALL_ICON ),
		    (String) action.getValue( Action.SHORT_DESCRIPTION ),
		    inset, borderAlwaysPainted, toggle,
		    minimizeInSmallScreenMode );
    }

    /**
     * Creates a new ToolbarButton instance with regular margins (defined by
     * defaultInset).
     *
     * @param imageFile   Resource name to create icon for button.
     * @param text        Text to display next to icon.
     * @param tip         Tooltip text.
     */
    public ToolbarButton( String imageFile, String text, String tip )
    {
	this( imageFile, text, tip, defaultInset, false, false );
    }

    public ToolbarButton( String imageFile, String text, String tip, int inset,
			  boolean borderAlwaysPainted, boolean toggle )
    {
	ImageIcon icon = null;
	// A null or empty name gives a button with no icon. The name is first resolved relative to
	// this class, then through Tech4Learning.getIcon. Any failure there is rethrown as a
	// NullPointerException naming the file.
	if ( ( imageFile != null ) && ( imageFile.length(  ) > 0 ) )
	{
	    URL url = getClass(  ).getResource( imageFile );
	    if ( url == null )
	    {
		try
		{
		    icon = Tech4Learning.getIcon( imageFile );
		}
		catch ( Throwable t )
		{
		    throw new NullPointerException( "No resource named " + '"' +
						    imageFile + '"' +
						    " was found." );

		}
	    }
	    else
	    {
		icon = new ImageIcon( url );
	    }
	}

	initialize( text, icon, tip, inset, borderAlwaysPainted, toggle,
		    false );
    }

    /**
     * Creates a new ToolbarButton instance with regular margins (defined by
     * defaultInset).
     *
     * @param icon     Icon for button.
     * @param tip      tooltip text.
     */
    public ToolbarButton( Icon icon, String tip )
    {
	this( icon, null, tip );
    }

    /**
     * Constructor for the ToolbarButton
     *
     * @param icon   Icon for button.
     * @param text   Text beside icon.
     * @param tip    Tooltip text for button.
     */
    public ToolbarButton( Icon icon, String text, String tip )
    {
	this( icon, text, tip, defaultInset, false, false );
    }

    /**
     * Constructor for the ToolbarButton
     *
     * @param icon                 Icon for button.
     * @param text                 Text beside icon.
     * @param tip                  Tooltip text for button.
     * @param inset                How much space around button.
     * @param borderAlwaysPainted  Whether to always paint border.
     * @param btoggle                Whether this is a toggle button
     */
    public ToolbarButton( Icon icon, String text, String tip, int inset,
			  boolean borderAlwaysPainted, boolean btoggle )
    {
	initialize( text, icon, tip, inset, borderAlwaysPainted, btoggle,
		    false );
    }

    /**
     * Sets up text, icon, margins, UI and listeners of the button.
     *
     * @param text                       text label; may be null.
     * @param icon                       primary icon; may be null.
     * @param tip                        tool tip; may be null.
     * @param inset                      dimension of empty area around button.
     * @param borderAlwaysPainted        border button even when off?
     * @param toggle                     whether this button is a toggle
     * @param minimizeInSmallScreenMode  whether to minimize button
     */
    private void initialize( String text, Icon icon, String tip, int inset,
			     boolean borderAlwaysPainted,
			     boolean toggle,
			     boolean minimizeInSmallScreenMode )
    {
	showText = true;
	buttonScale = true;
	setRequestFocusEnabled( false );
	// In low-resolution mode text is hidden and the margins drop to zero. Clearing buttonScale
	// keeps the text hidden even after a later setTextVisible(true).
	if ( minimizeInSmallScreenMode &&
	     Application.LOW_RESOLUTION_MODE )
	{
	    setTextVisible( false );
	    inset = 0;
	    showText = buttonScale = false;
	}

	setIcon( icon );
	// Must be set before setLargeIcon(true) below, which resets all four margins to this value.
	originalInsets = inset;
	originalIcon = icon;
	setText( text );
	rollover =
	    new ComponentIndicator( this, true, true, new int[0] );
	Font f = getFont(  );
	// A font of 12 becomes 11, and one of 16 becomes 14. A font of exactly 14 becomes 11.
	float prefSize = 11f;
	if ( f.getSize2D(  ) > 14 )
	{
	    prefSize = 14;
	}

	setFont( f.deriveFont( prefSize ) );

	setLargeIcon( true );

	setOpaque( false );
	setVerticalTextPosition( SwingConstants.BOTTOM );
	setHorizontalTextPosition( SwingConstants.CENTER );
	setToolTipText( tip );
	int fix = 0;
	if ( OSTricks.usingMac )
	{
	    fix = 2;
	}
	// On Mac the top margin gets 2 px extra, so inset 5 gives (7,5,5,5). A later
	// setLargeIcon(true) or setIconScale(1) sets the top back to 5.
	setMargin( new Insets( inset + fix, inset, inset, inset ) );
	setBorderAlwaysPainted( borderAlwaysPainted );
	originalIcon = icon;
	if ( OSTricks.usingMac )
	{
	    setUI( new SquareButtonUI( this, false, false ) );
	}
	else
	{
	    setUI( new RoundedXPButtonUI( ) );
	}
	AbstractButtonUI.installDarkenedIcons( this );
	setOpaque( false );
	if ( toggle )
	{
	    // Replaces the default model, so the selection stays on between clicks.
	    setModel( new JToggleButton.ToggleButtonModel( ) );
	}

	// isHorizontal depends on the parent, so the popup arrow is rebuilt whenever the button moves
	// in or out of a toolbar.
	addHierarchyListener(
	    new HierarchyListener( )
	    {
		public void hierarchyChanged( HierarchyEvent e )
		{
		    updateIcon(  );
		}
	    }
	);

    }

    /**
     * Sets the default icon for this button and remembers it.
     *
     * @param defaultIcon  The new default icon value.
     */
    public void setIcon( Icon defaultIcon )
    {
	if ( originalIcon != defaultIcon )
	{
	    originalIcon = defaultIcon;
	}
	super.setIcon( defaultIcon );
    }

    /**
     * Returns whether the border is always painted.
     *
     * @return The borderAlwaysPainted value.
     */
    public boolean isBorderAlwaysPainted(  )
    {
	return borderAlwaysPainted;
    }

    /**
     * Sets whether the border is always painted.
     *
     * @param alwaysPainted  The new borderAlwaysPainted value.
     */
    public void setBorderAlwaysPainted( boolean alwaysPainted )
    {
	borderAlwaysPainted = alwaysPainted;
	setBorderPainted( alwaysPainted );
    }

    /**
     * Adds the listener to the popup menu items if a popup menu is set,
     * otherwise to this button.
     *
     * @param listener The new actionListener value
     */
    public void addActionListener( ActionListener listener )
    {
	// Items added to the popup after this call don't get the listener, and with a popup set the
	// button itself never calls it.
	if ( popupMenu != null )
	{
	    for ( int i = 0; i < popupMenu.getComponentCount(  ); i++ )
	    {
		if ( popupMenu.getComponent( i )
		    instanceof JMenuItem )
		{
		    ( (JMenuItem) popupMenu.getComponent( i ) )
			.addActionListener( listener );
		}
	    }
	    return;
	}

	super.addActionListener( listener );
    }

    private JPopupMenu popupMenu;

    /**
     * Sets makes this button a trigger for a popup. MAKE SURE TO CALL ONLY
     * AFTER SPECIAL ACTION LISTENER ISN'T NECESSARY!!!
     *
     * @param pop  The popup
     */
    public void setPopupMenu( JPopupMenu pop )
    {
	popupMenu = pop;
	updateIcon(  );
	repaint(  );

	// pop must not be null. Each call adds another PopupListener without removing earlier ones.
	super.addActionListener( new PopupListener( pop ) );
    }

    public JPopupMenu getPopupMenu(  )
    {
	return popupMenu;
    }

    class PopupListener
	implements ActionListener
    {

	JPopupMenu popup;

	PopupListener( JPopupMenu popupMenu )
	{
	    popup = popupMenu;
	    popup.addPopupMenuListener(
		new PopupMenuListener(  )
		{
		    // Holds the button selected while the menu is up, with rollover off. Hiding or
		    // cancelling the menu releases it and re-enables the button.
		    public void popupMenuWillBecomeVisible(
			PopupMenuEvent e )
		    {
			setSelected( true );
			setRolloverEnabled( false );
		    }

		    public void popupMenuWillBecomeInvisible(
			PopupMenuEvent e )
		    {
			setRolloverEnabled( true );
			setSelected( false );
			setEnabled( true );
		    }

		    public void popupMenuCanceled(
			PopupMenuEvent e )
		    {
			setRolloverEnabled( true );
			setSelected( false );
			setEnabled( true );
		    }

		}

	    );
	}

	public void actionPerformed( ActionEvent e )
	{
	    // A click while the menu is showing closes it and fires the currently selected item, if
	    // there is one.
	    if ( popup.isShowing(  ) )
	    {
		boolean consumed = false;
		for ( int index = 0;
		      index < popup.getComponentCount(  );
		      ++index )
		{
		    Component c = popup.getComponent( index );
		    if ( c instanceof JMenuItem )
		    {
			JMenuItem i = (JMenuItem) c;
			if ( i.isSelected(  ) )
			{
			    popup.setVisible( false );
			    i.doClick(  );
			    consumed = true;
			}
		    }
		}

		if ( !consumed )
		{
		    popup.setVisible( false );
		}
		return;
	    }
	    // Otherwise the menu opens below the button on a horizontal toolbar and to its right on a
	    // vertical one. It shows popupMenu, the most recently set menu.
	    ToolbarButton.this.setSelected( true );
	    if ( isHorizontal(  ) )
	    {
		popupMenu.show( (JButton) e.getSource(),
				0,
				( (JButton) e.getSource(  ) ).getHeight(  ) );
	    }
	    else
	    {
		popupMenu.show( (JButton) e.getSource(  ),
				( (JButton) e.getSource(  ) ).getWidth(  ), 0 );
	    }
	}
    }

    public static final int defaultInset = 5;

    private int originalInsets;

    /**
     * Whether toolbar is horizontal; will be false if it's a vertical toolbar.
     *
     * @return   The horizontal value
     */
    public boolean isHorizontal(  )
    {
	// A button with no parent, or in any container other than a vertical JToolBar, counts as
	// horizontal.
	boolean horizontal = true;
	Container container = getParent(  );
	if ( ( container instanceof JToolBar ) &&
	     ( ( (JToolBar) container ).getOrientation(  ) == SwingConstants.VERTICAL ) )
	{
	    horizontal = false;
	}
	return horizontal;
    }

    private static ImageIcon normalPopup;
    private static ImageIcon sidewaysPopup;
    private static ImageIcon normalPopupSmall;
    private static ImageIcon sidewaysPopupSmall;

    /**
     * Rebuilds the displayed icon, adding the popup arrow and applying the
     * icon scale.
     */
    protected void updateIcon(  )
    {
	Icon currentIcon = originalIcon;
	if ( popupMenu != null )
	{
	    String text = getToolTipText(  );
	    // An ImageIcon's description, even a null one, replaces the tool tip as the composite
	    // icon's text.
	    if ( currentIcon instanceof ImageIcon )
	    {
		text = ( (ImageIcon) currentIcon ).getDescription(  );
	    }
	    boolean isSmall = false;
	    // The small arrow is used when the icon is narrower or shorter than the normal arrow. A
	    // null icon gets the normal arrow.
	    if ( currentIcon != null &&
		 ( ( currentIcon.getIconHeight(  ) < normalPopup.getIconHeight(  ) ) ||
		    ( currentIcon.getIconWidth(  ) < normalPopup.getIconWidth(  ) ) ) )
	    {
		isSmall = true;
	    }
	    ImageIcon popupIcon = null;
	    if ( isHorizontal(  ) )
	    {
		popupIcon = isSmall ? normalPopupSmall : normalPopup;
	    }
	    else
	    {
		popupIcon = isSmall ? sidewaysPopupSmall : sidewaysPopup;
	    }

	    currentIcon = new CompositeIcon( currentIcon, popupIcon, text );
	}

	// At scale 1 the icon is left unwrapped.
	if ( ( iconScale != 1.0f ) )
	{
	    currentIcon = new ScaledIcon( currentIcon, iconScale );
	}

	// The inherited setIcon, so originalIcon keeps the bare icon for the next rebuild.
	super.setIcon( currentIcon );
    }

    /**
     * Size multiplier developers can add to get large or small versions of the icon without supplying the art.
     */
    private float iconScale = 1.0f;

    /**
     * Scales this button's icons by the indicated amount.
     *
     * @param scale  The new iconScale value.
     */
    public void setIconScale( float scale )
    {
	iconScale = scale;
	if ( scale == 1.0 )
	{
	    setMargin( new Insets( originalInsets, originalInsets,
				   originalInsets, originalInsets ) );
	}
	else
	{
	    int i = (int) ( (float) defaultInset * scale );
	    setMargin( new Insets( 1, 1, 1, 1 ) );
	}
	updateIcon(  );

	// Popup item icons are wrapped in a ScaledIcon once and rescaled in place after that, so
	// repeated calls don't stack wrappers.
	if ( popupMenu != null )
	{
	    for ( int index = 0;
		  index < popupMenu.getComponentCount(  );
		  ++index )
	    {
		Object obj = popupMenu.getComponent( index );
		if ( obj instanceof JMenuItem )
		{
		    JMenuItem item = (JMenuItem) obj;
		    Icon icon = item.getIcon(  );
		    if ( icon != null )
		    {
			ScaledIcon scaledIcon = null;
			if ( !( icon instanceof ScaledIcon ) )
			{
			    scaledIcon = new ScaledIcon( icon );
			    item.setIcon( scaledIcon );
			}
			else
			{
			    scaledIcon = (ScaledIcon) icon;
			}
			scaledIcon.setScale( scale );
		    }
		}
	    }
	    return;
	}
    }

    /**
     * Sets the textVisible attribute of the ToolbarButton object
     *
     * @param visible  The new textVisible value
     */
    public void setTextVisible( boolean visible )
    {
	// Restores the last text given to setText. Nothing shows while buttonScale is false.
	showText = visible;
	if ( !showText )
	{
	    setText( (String) null );
	}
	else
	{
	    setText( originalText );
	}
    }

    /**
     * Remembers the text and shows it only if text is visible.
     *
     * @param s  The text; null is treated as empty.
     */
    public void setText( String s )
    {
	if ( s == null )
	{
	    s = "";
	}
	// Stored even while hidden, so it is never null and can be shown later.
	originalText = s;

	if ( showText && buttonScale )
	{
	    super.setText( s );
	}
	else
	{
	    super.setText( (String) null );
	}
    }

    /**
     * Gets the textVisible attribute of the ToolbarButton object
     *
     * @return   The textVisible value
     */
    public boolean isTextVisible(  )
    {
	return showText;
    }

    /**
     * Whether the button is on.
     *
     * @return   true if selected or the mouse is pressed on it
     */
    public boolean isSelected(  )
    {
	// rollover is null until initialize has run, and until then only the model decides.
	boolean selected = super.isSelected(  );
	if ( selected )
	{
	    return true;
	}
	if ( rollover == null )
	{
	    return false;
	}
	return rollover.isMousePressed(  );
    }

    /**
     * Sets whether this button is selected by pressing down.
     *
     * @param selected  The new selected value.
     */
    public void setSelected( boolean selected )
    {
	if ( selected == super.isSelected(  ) )
	{
	    return;
	}
	super.setSelected( selected );
    }

    boolean suppressDoubleClickEvents = true;

    public void setSuppressDoubleClickEvents( boolean boo )
    {
	suppressDoubleClickEvents = boo;
    }

    long lastPressed = -1;
    boolean ignoringEvents = false;

    protected void processMouseEvent( MouseEvent e )
    {
	// A press within 500 ms of the last accepted press is dropped, along with the release, click
	// and drag events that follow until the next accepted press. lastPressed moves only on
	// accepted presses: with presses at 0, 300 and 600 ms, the second is dropped and the third is
	// accepted. The initial -1 lets the first press through.
	if ( suppressDoubleClickEvents )
	{
	    if ( e.getID(  ) == MouseEvent.MOUSE_PRESSED )
	    {
		long now = System.currentTimeMillis(  );
		if ( ( now - lastPressed ) <= 500 )
		{
		    ignoringEvents = true;
		    return;
		}
		else
		{
		    lastPressed = System.currentTimeMillis(  );
		    ignoringEvents = false;
		}
	    }
	    else
		if ( ( e.getID(  ) == MouseEvent.MOUSE_RELEASED ) ||
		( e.getID(  ) == MouseEvent.MOUSE_CLICKED ) ||
		( e.getID(  ) == MouseEvent.MOUSE_DRAGGED ) )
	    {
		if ( ignoringEvents )
		{
		    return;
		}
	    }
	}

	super.processMouseEvent( e );
    }

    /**
     * Implements popup menu navigation for macs, where underlying
     * implementation did not provide it.
     *
     * @param e  top level key press event.
     */
    protected void processKeyEvent( KeyEvent e )
    {
	// The key that opens the menu runs across the toolbar: up or down on a horizontal one, left or
	// right on a vertical one. Other keys pass straight through.
	boolean popupTrigger =
	    ( ( e.getKeyCode(  ) == KeyEvent.VK_LEFT ) ||
		( e.getKeyCode(  ) == KeyEvent.VK_RIGHT ) );
	boolean isHorizontal = isHorizontal(  );
	if ( isHorizontal )
	{
	    popupTrigger = ( ( e.getKeyCode(  ) == KeyEvent.VK_UP ) ||
			     ( e.getKeyCode(  ) == KeyEvent.VK_DOWN ) );
	}

	if ( popupTrigger && ( popupMenu != null ) )
	{
	    // While the menu is closed, a press opens it where a click would, and other events for
	    // that key are swallowed.
	    if ( !popupMenu.isShowing(  ) )
	    {
		if ( e.getID(  ) == KeyEvent.KEY_PRESSED )
		{
		    if ( isHorizontal )
		    {
			popupMenu.show( this, 0, getHeight(  ) );
		    }
		    else
		    {
			popupMenu.show( this, getWidth(  ), 0 );
		    }
		}
		return;
	    }
	    else
		if ( OSTricks.usingMac &&
		System.getProperty( "mrj.version", "" ).startsWith( "3." ) )
	    {
		if ( e.getID(  ) == KeyEvent.KEY_PRESSED )
		{
		    for ( int index = 0;
			  index < popupMenu.getComponentCount(  );
			  ++index )
		    {
			Component c = popupMenu.getComponent( index );
			if ( c instanceof JMenuItem )
			{
			    JMenuItem i = (JMenuItem) c;
			    if ( i.isSelected(  ) )
			    {
				if ( e.getKeyCode(  ) == KeyEvent.VK_UP )
				{
				    if (  --index <= -1 )
				    {
					index = popupMenu.getComponentCount(  ) - 1;
				    }
				    i = (JMenuItem) popupMenu.getComponent( index );
				    popupMenu.setSelected( i );
				    return;
				}
				index++;
				if ( index >= popupMenu.getComponentCount(  ) )
				{
				    index = 0;
				}
				i = (JMenuItem) popupMenu.getComponent( index );
				popupMenu.setSelected( i );
				return;
			    }
			}
		    }
		    return;
		}
		else
		{
		    return;
		}
	    }

	}
	super.processKeyEvent( e );
    }


    private static Border focusedBorder;
    private static Border selectedFocusedBorder;
    private static Border indicatedBorder;

    private ComponentIndicator rollover;

    boolean everPainted = false;

    /**
     * Loaded once per class, from resources beside this class. updateIcon compares icon sizes
     * against normalPopup.
     */
    static
    {
	normalPopup =
	    new ImageIcon( ToolbarButton.class.getResource( "resources/popupArrow.png" ) );
	sidewaysPopup =
	    new ImageIcon( ToolbarButton.class.getResource( "resources/sidewaysPopupArrow.png" ) );

	normalPopupSmall =
	    new ImageIcon( ToolbarButton.class.getResource( "resources/popupArrowSmall.png" ) );
	sidewaysPopupSmall =
	    new ImageIcon( ToolbarButton.class.getResource( "resources/sidewaysPopupArrowSmall.png" ) );

	focusedBorder = new LineBorder( new Color( 149, 194, 224 ), 2 );
	selectedFocusedBorder = new LineBorder( new Color( 61, 97, 132 ), 2 );
	indicatedBorder = new LineBorder( new Color( 167, 179, 192 ), 1 );

	// On Windows, stencil borders replace the line borders and selectedFocusedBorder is null.
	if ( OSTricks.usingWindows )
	{
	    focusedBorder = new RoundedStencilBorder( new Color( 122, 152, 175 ) );
	    indicatedBorder = new RoundedStencilBorder( new Color( 122, 152, 175, 200 ) );
	    selectedFocusedBorder = null;
	}
    }

    public void paint( Graphics g )
    {
	super.paint( g );
	everPainted = true;
    }

    /**
     * Until the first paint, repaints go to the top-level ancestor. None is issued while the
     * button is detached, or while it or any ancestor below the top is hidden. After the first
     * paint, repaint behaves as usual.
     */
    public void repaint(  )
    {
	if ( getParent(  ) == null )
	{
	    return;
	}
	if ( !everPainted )
	{
	    Component c = this;
	    while ( c.getParent(  ) != null )
	    {
		if ( !c.isVisible(  ) )
		{
		    return;
		}
		c = c.getParent(  );
	    }
	    if ( c == this )
	    {
		return;
	    }
	    c.repaint(  );
	}
	else
	{
	    super.repaint(  );
	}
    }

    public void setEnabled( boolean enabled )
    {
	super.setEnabled( enabled );
    }

}
