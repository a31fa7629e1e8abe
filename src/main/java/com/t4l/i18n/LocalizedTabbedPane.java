package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JTabbedPane;
import javax.swing.plaf.TabbedPaneUI;

/**
 * Dynamically-determined (language-selectable) tabbed pane
 * Uses double "get" routines to locate proper name.
 */
public class LocalizedTabbedPane extends JTabbedPane implements Localizable {
        Strings strings;

    public LocalizedTabbedPane( Strings strings )
    {
        this.strings = strings;
    }

    /**
     * Use resource string identified to localize the title.
     * @param index tab index
     * @return name in current locale
     */
    public String getTitleAt( int index )
    {
        // The stored title is either a displayed text registered in tabsHash, mapped back to its
        // key, or taken as a key itself; either way it is resolved in the current locale, and the
        // stored title is returned when no translation is found.
        String key = super.getTitleAt( index );
        if( key != null )
            {
                String name = tabsHash.containsKey( key ) ? strings.get( (String)tabsHash.get( key ) ) : strings.get( key );
                return ( name != null && name.length() > 0 ) ? name : key;
            }

        return null;
    }

    /**
     * Use keyed properties to find new tool tip
     * @param e MouseEvent that triggered the tooltip request
     * @return translated text
     */
    public String getToolTipText( MouseEvent e )
    {
        // The stored tip is treated as a resource key and translated on every request.
        String key = super.getToolTipText( e );
        if( key != null )
            {
                return strings.get( key );
            }

        return null;
    }

    /**
     * Use keyed properties to find new tool tip
     * @param index item in question
     * @return tip in new locale
     */
    public String getToolTipTextAt( int index )
    {
        String key = super.getToolTipTextAt( index );
        if( key != null )
            {
                return strings.get( key );
            }

        return null;
    }

    /**
     * Reset names of all items specifying new locale and instantiating
     * change to all items.
     * @param l new locale to begin using
     */
    public void updateLocale( Locale l )
    {
        strings.setLocale( l );

        String key;
        int tabCount = getTabCount();

        for( int index=0; index < tabCount; index++ )
            {
                key = super.getTitleAt( index );
                if( tabsHash.containsKey( key ) )
                    {
                        String enKey = (String)tabsHash.get( key );
                        String localizedName = strings.get(enKey);

                        if( localizedName!=null && localizedName.length()>0 )
                            {
                                tabsHash.put( localizedName, enKey );
                                // The title is stored as the resource key itself, which getTitleAt
                                // resolves on each call.
                                setTitleAt( index, enKey );
                            }
                    }
            }

        return;
    }

    /**
     * Maps each displayed title back to the resource key it was resolved from. Entries are only
     * added, never removed.
     */
    Hashtable tabsHash = new Hashtable();
    public void addTab( String key, Component c )
    {
        if( key != null )
            {
                // An empty or unresolved name leaves the key as the title. Only this addTab
                // overload records titles in tabsHash.
                String localizedname = strings.get( key );
                if( localizedname != null && localizedname.length() > 0 )
                    {
                        tabsHash.put( localizedname, key );
                        key = localizedname;
                    }
            }
        super.addTab( key, c );
    }

    public void setUI( TabbedPaneUI ui )
    {
        TabbedPaneUI currUI = getUI();

        // Once a UI whose class is in com.t4l is installed, only another such UI may replace it;
        // any other, including null, is refused with a message.
        if( currUI != null && currUI.getClass().getName().startsWith( "com.t4l" ) )
            {
                if( ui == null || !(ui.getClass().getName().startsWith( "com.t4l" ) ) )
                    {
                        System.out.println( "Not switching LocalizedTabbedPane UI to " + ui );
                        return;
                    }
            }

        super.setUI( ui );
    }
}
