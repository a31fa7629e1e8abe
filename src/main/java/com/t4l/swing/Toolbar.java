/*
 * Provides a toolbar that builds ToolbarButtons from actions, forwards their action events to
 * listeners registered on the toolbar, and lets callers enable, select, restyle or separate its
 * buttons. A container listener attaches one shared forwarding listener to each ToolbarButton as
 * it is added and detaches it once the button is no longer a child. Action lookups search the
 * direct children and then each ToolbarButton's popup menu items. Disabling the whole bar saves
 * each button's enabled state in a client property, so enabling it again restores that state.
 */
package com.t4l.swing;

import com.t4l.OSTricks;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class Toolbar
    extends JToolBar
{

    /**
     * Adding the button fires the container listener, which hooks it into the toolbar's forwarding
     * listener.
     */
    public JButton add( Action action )
    {
	JButton button = new ToolbarButton( action );
	add( button );
	return button;
    }

    public Toolbar(  )
    {
	this( HORIZONTAL );
    }

    /**
     * Notified in registration order; a listener added twice is called twice, and removal drops
     * only its first occurrence.
     */
    protected Vector listeners = new Vector(  );

    /**
     * One instance is attached to every ToolbarButton, and it passes the original event on, so
     * getSource is the button or menu item.
     */
    private ActionListener actionListener =
	new ActionListener(  )
	    {
		public void actionPerformed( ActionEvent e )
		{
		    for ( int i = 0; i < listeners.size(  ); i++ )
		    {
			 ( (ActionListener) listeners.elementAt( i ) ).actionPerformed( e );
		    }
		}
	    };

    private ContainerListener containerListener =
	new ContainerListener(  )
	    {
		// Guards against attaching the forwarder twice when the same button is added again.
		Vector objectsBeingListenedTo = new Vector(  );

		public void componentAdded( ContainerEvent e )
		{
		    Component child = e.getChild(  );
		    if ( child instanceof ToolbarButton &&
			 ( !objectsBeingListenedTo.contains( child ) ) )
		    {
			objectsBeingListenedTo.add( child );
			ToolbarButton button = (ToolbarButton) child;
			button.addActionListener( actionListener );
		    }
		}

		public void componentRemoved( ContainerEvent e )
		{
		    // The index advances only for kept entries, because remove(i) shifts the next entry
		    // into slot i; with [a, b] and a gone, b moves to index 0 and is checked next.
		    for ( int i = 0; i < objectsBeingListenedTo.size(  ); )
		    {
			Component c = (Component) objectsBeingListenedTo.get( i );
			if ( contains( c ) || ( !( c instanceof ToolbarButton ) ) )
			{
			    i++;
			    continue;
			}
			ToolbarButton button = (ToolbarButton) c;
			button.removeActionListener( actionListener );
			objectsBeingListenedTo.remove( i );
		    }

		}

	    };

    /**
     * Compares by identity and looks only at direct children, not at nested components.
     */
    public boolean contains( Component c )
    {
	for ( int i = 0; i < getComponentCount(  ); i++ )
	{
	    if ( getComponent( i ) == c )
	    {
		return true;
	    }
	}

	return false;
    }

    /**
     * The container listener is registered before any child exists, so every later ToolbarButton
     * gets the forwarder.
     */
    public Toolbar( int orientation )
    {
	super( orientation );
	addContainerListener( containerListener );
	setFloatable( false );
	setBorder( null );
	setFocusable( false );
    }

    public void addActionListener( ActionListener listener )
    {
	listeners.add( listener );
    }

    public void removeActionListener( ActionListener listener )
    {
	listeners.remove( listener );
    }

    /**
     * The first match wins: a child button whose action equals the argument comes before its own
     * popup items; returns null when nothing matches.
     */
    protected AbstractButton findButton( Action action )
    {
	for ( int index = 0;
	      index < getComponentCount(  );
	      ++index )
	{
	    Component c = getComponent( index );
	    if ( c instanceof AbstractButton )
	    {
		AbstractButton ab = (AbstractButton) c;
		if ( ab.getAction(  ) != null && ab.getAction(  ).equals( action ) )
		{
		    return ab;
		}
	    }

	    if ( c instanceof ToolbarButton )
	    {
		JPopupMenu pop = ( (ToolbarButton) c ).getPopupMenu(  );

		if ( pop != null )
		{
		    for ( int i = 0; i < pop.getComponentCount(  ); i++ )
		    {
			Component pc = pop.getComponent( i );
			if ( pc instanceof AbstractButton )
			{
			    AbstractButton pab = (AbstractButton) pc;
			    if ( pab.getAction(  ) != null && pab.getAction(  ).equals( action ) )
			    {
				return pab;
			    }
			}
		    }
		}
	    }

	}
	return null;
    }

    /**
     * Returns false when no button or popup item carries the action.
     */
    public boolean setEnabled( Action action, boolean enabled )
    {
	AbstractButton b = findButton( action );
	if ( b != null )
	{
	    b.setEnabled( enabled );
	    return true;
	}
	else
	{
	    return false;
	}
    }

    public boolean setSelected( Action action, boolean selected )
    {
	AbstractButton b = findButton( action );
	if ( b != null )
	{
	    b.setSelected( selected );
	    return true;
	}
	else
	{
	    return false;
	}
    }

    /**
     * Tracks the last whole-bar state, so repeated calls with the same value return early and do
     * not overwrite the saved states.
     */
    private boolean overallEnabled = true;

    public void setEnabled( boolean enabled )
    {
	// Runs before the early return, so the toolbar's own flag is always updated.
	super.setEnabled( enabled );
	if ( overallEnabled == enabled )
	{
	    return;
	}

	overallEnabled = enabled;

	// Only direct AbstractButton children are toggled; popup menu items are left as they are.
	for ( int i = 0; i < getComponentCount(  ); i++ )
	{
	    Component c = getComponent( i );
	    if ( c instanceof AbstractButton )
	    {
		AbstractButton ab = (AbstractButton) c;
		if ( enabled )
		{
		    Object obj = ab.getClientProperty( "last enabled state" );
		    if ( obj instanceof Boolean )
		    {
			Boolean lastState = (Boolean) obj;
			ab.setEnabled( lastState.booleanValue(  ) );
		    }
		    else
		    {
			// A button with no saved state, never disabled through this method, becomes enabled.
			ab.setEnabled( true );
		    }
		}
		else
		{
		    // For example, with A disabled and B enabled, disabling the bar saves false and true,
		    // and enabling it restores A as disabled and B as enabled.
		    Boolean lastState = new Boolean( ab.isEnabled(  ) );
		    ab.putClientProperty( "last enabled state", lastState );
		    ab.setEnabled( false );
		}
	    }
	}

    }

    private static final String LAST_ENABLED_STATE = "last enabled state";

    public JComponent addToolbarSeparator(  )
    {
	JComponent sep;
	if ( OSTricks.usingMac )
	{
	    sep = new MacSeparator( this );
	}
	else
	{
	    sep = new JToolBar.Separator(  );
	}

	add( sep );
	return sep;
    }

    /**
     * Routes the inherited no-argument call to the platform-specific separator.
     */
    public void addSeparator(  )
    {
	addToolbarSeparator(  );
    }

    public void addSeparator( GridBagConstraints c )
    {
	if ( OSTricks.usingMac )
	{
	    add( new MacSeparator( this ), c );
	}
	else
	{
	    add( new JToolBar.Separator(  ), c );
	}
    }

    static class MacSeparator
	extends JPanel
    {

	/**
	 * Read at paint time, but the sizes are set once in the constructor, so they follow the
	 * orientation at creation.
	 */
	final Toolbar toolbar;

	public MacSeparator( final Toolbar toolbar )
	{
	    this.toolbar = toolbar;
	    setBackground( null );
	    if ( toolbar.getOrientation(  ) == JToolBar.HORIZONTAL )
	    {
		// Thin across the toolbar's direction: 3 px wide, preferring 10 px tall and growing to at
		// most 90.
		setPreferredSize( new Dimension( 3, 10 ) );
		setMaximumSize( new Dimension( 3, 90 ) );
	    }
	    else
	    {
		setPreferredSize( new Dimension( 10, 3 ) );
		setMaximumSize( new Dimension( 90, 3 ) );
	    }

	    setRequestFocusEnabled( false );
	    setFocusable( false );
	}

	public void paintComponent( Graphics g )
	{
	    super.paintComponent( g );
	    g.setColor( Color.gray );
	    if ( toolbar.getOrientation(  ) == JToolBar.HORIZONTAL )
	    {
		// Centred line, inset 6 px from each end; for a height of 30 it runs from 6 to 24.
		int x = getWidth(  ) / 2;
		g.drawLine( x, 6, x, getHeight(  ) - 6 );
	    }
	    else
	    {
		int y = getHeight(  ) / 2;
		g.drawLine( 6, y, getWidth(  ) - 6, y );
	    }
	}
    }

    /**
     * Only ToolbarButton children already present are changed; buttons added later keep their own
     * setting.
     */
    public void setTextVisible( boolean visible )
    {
	for ( int i = 0; i < getComponentCount(  ); i++ )
	{
	    Component c = getComponent( i );
	    if ( c instanceof ToolbarButton )
	    {
		ToolbarButton buttons = (ToolbarButton) c;
		buttons.setTextVisible( visible );
	    }
	}
    }

    public void setLargeIcon( boolean large )
    {
	for ( int i = 0; i < getComponentCount(  ); i++ )
	{
	    Component c = getComponent( i );
	    if ( c instanceof ToolbarButton )
	    {
		ToolbarButton button = (ToolbarButton) c;
		button.setLargeIcon( large );
	    }
	}
    }

    public void setFontSize( float size )
    {
	for ( int i = 0; i < getComponentCount(  ); i++ )
	{
	    Component c = getComponent( i );
	    if ( c instanceof ToolbarButton )
	    {
		ToolbarButton button = (ToolbarButton) c;
		// deriveFont(float) keeps the style and changes only the size.
		button.setFont( button.getFont(  ).deriveFont( size ) );
	    }
	}
    }
}
