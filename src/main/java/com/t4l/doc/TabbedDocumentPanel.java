package com.t4l.doc;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.swing.TabbedComponentPanel;
import com.t4l.swing.tabs.ClosableJTab;
import com.t4l.swing.tabs.JTab;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** This class implements a TabbedComponentPanel that uses the MutableDocumen-
  * tManager to control the contents of the tabs in the panel.  This class
  * updates the tabs every time the MutableDocumentManager changes, rather
  * than coordinating with the DocumentEditor's to change the DocumentManager.
  * <br><br>
  * <b>Note:</b>  The {@link #add} method has been disabled.  This component uses
  * the DocumentManager to control the panels interface, rather than directly
  * allowing addition of tabs.
  */
public class TabbedDocumentPanel extends TabbedComponentPanel
{
   /** The key used with the DocumentEditor's set() and get() methods to
     * store the JTab that corresponds to that DocumentEditor.
     */
   public static final String TAB_KEY = "tabbedPanel.tabKey";

   // Client property key under which each tab stores its DocumentEditor.
   private static final String DOCUMENT_EDITOR_KEY = "document editor key";

   MutableDocumentManager docManager;

   public TabbedDocumentPanel( MutableDocumentManager docManager )
   {
      this( docManager, null );
   }

   public TabbedDocumentPanel( MutableDocumentManager docManager, JComponent emptyPanel )
   {
      super( emptyPanel );

      this.docManager = docManager;

      // Field initializers have already run here, so both listener fields are non-null. The sync
      // below builds the initial tabs.
      docManager.addChangeListener( selectionListener );
      docManager.addListDataListener( listListener );

      syncWithDocManager();
   }

   Runnable selectTabRunnable = new Runnable()
      {
         long threshold = 300; // Milliseconds to wait for the tab to exist.

         @Override
public void run()
         {
            // Find the selected document, and move the selection in the tabbed pane to it.
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if( docEditor == null )
               return;

            JTab tab = (JTab) docEditor.get( TAB_KEY, null );
            if( tab == null )
            {
               // The tab may not have been created yet, so wait briefly for it to exist.
               long startTime = System.currentTimeMillis();
               // This polls the editor's TAB_KEY value for up to threshold milliseconds. If it is
               // still missing, no tab is selected.
               while(( tab == null ) && (( System.currentTimeMillis() - startTime ) < threshold ))
               {
                  Thread.yield();
                  tab = (JTab) docEditor.get( TAB_KEY, null );
               }
               if( tab == null )
                  return; // We don't wait forever, just some short interval.
            }

            selectTab( tab );
         }
      };

   ChangeListener selectionListener = new ChangeListener()
      {
         @Override
public void stateChanged( ChangeEvent e )
         {
            // Select the matching tab later, in the event dispatch thread.
            SwingUtilities.invokeLater( selectTabRunnable );
         }
      };

   /** This method makes the DocumentManager change which document is
     * selected.  If the tab's document is already selected, the tab itself
     * is selected.
     */
   @Override
public void selectTab( JTab tab )
   {
      // Determine which DocumentEditor is represented by the tab.
      //   See the putClientProperty( DOCUMENT_EDITOR_KEY, doc ) that is used in the addDocument() method.

      DocumentEditor d = (DocumentEditor) tab.getClientProperty( DOCUMENT_EDITOR_KEY );
      // When another document is selected, only the manager is told. Once the manager reports the
      // change through selectionListener, selectTabRunnable calls this method again, and the else
      // branch then selects the tab itself.
      if( docManager.getSelectedDocumentEditor() != d )
      {
         // Tell the DocumentManager to switch which document is selected.
         docManager.setSelectedDocumentEditor( d );
      }
      else
         super.selectTab( tab );
   }

   ListDataListener listListener = new ListDataListener()
      {
         private Runnable syncRunnable = new Runnable()
            {
               @Override
public void run()
               {
                  syncWithDocManager();
               }
            };

         @Override
public void intervalAdded( ListDataEvent e )
         {  contentsChanged( e );   }

         @Override
public void intervalRemoved( ListDataEvent e )
         {  contentsChanged( e );   }

         @Override
public void contentsChanged( ListDataEvent e )
         {
            // Force this to occur in the event dispatch thread.
            SwingUtilities.invokeLater( syncRunnable );
         }
      };

   /** Updates the tabs to match the current list of files being edited.
     */
   private void syncWithDocManager()
   {
      // tabs[i] corresponds to editor i. Slots stay null for null editors and for editors without
      // a canvas panel, and setTabs receives those nulls.
      VisualDocumentEditor []docEditor = new VisualDocumentEditor[ docManager.getDocumentEditorCount() ];
      JTab []tabs = new JTab[ docEditor.length ];
      DocumentEditor selectedEditor = docManager.getSelectedDocumentEditor();
      
      for( int i = 0 ; i < docEditor.length ; i++ )
      {
         docEditor[i] = (VisualDocumentEditor) docManager.getDocumentEditor( i );
         if( docEditor[i] == null )
            continue;

         tabs[i] = (JTab) docEditor[i].get( TAB_KEY, null );
         // A tab is created once per editor. After that it is found again through the editor's
         // TAB_KEY value.
         if(( tabs[i] == null ) && ( docEditor[i].getVisualCanvasPanel() != null ))
         {
            tabs[i] = addDocument( docEditor[i], docEditor[i].getVisualCanvasPanel() );
         }
         if( tabs[i] == null )
         {   continue;   }

         if( selectedEditor == docEditor[i] )
            tabs[i].setSelected( true );
         else
            tabs[i].setSelected( false );
      }
      setTabs( tabs );
   }

   public JTab getTab( DocumentEditor docEditor )
   {
      JTab []tabs = getTabs();
      for( int i = 0 ; i < tabs.length ; i++ )
      {
         if( (tabs[i] instanceof TabbedDocumentPanel.DocumentTab) &&
             (((DocumentTab) tabs[i]).getDocumentEditor() == docEditor ))
            return tabs[i];
      }
      return null;
   }

   private JTab addDocument( DocumentEditor doc, Component component )
   {
      String chosenName = doc.getName();
      JTab tab = new TabbedDocumentPanel.DocumentTab( this, this, chosenName, doc );
      setTabName( tab, chosenName );

      // So we can find the tab for a given DocumentEditor later, on demand.
      doc.set( TAB_KEY, tab );

      if( doc.getRootFrame() instanceof MDIApplicationFrame )
         ((MDIApplicationFrame) doc.getRootFrame()).updateTabTitle();

      //  We store the DocumentEditor in the JTab so that we can find out which
      //  DocumentEditor a selected tab represents.
      tab.putClientProperty( DOCUMENT_EDITOR_KEY, doc );
      add( tab, component );
      return tab;
   }

   /**  Sets the tab's name to the desired name and returns that name. */
   public String setTabName( JTab tab, String desiredName )
   {
      String chosenName = desiredName;
      tab.setName( chosenName );
      return chosenName;
   }

   /** Unsupported!  Use addDocument() instead!  Throws a
     * UnsupportedOperationException.
     */
   @Override
public Component add( String title, Component component )
   {
      throw new UnsupportedOperationException( "Use the addDocument() method with a TabbedDocumentPanel." );
   }

   static class SimpleClosableJTab extends ClosableJTab
   {
      final TabbedDocumentPanel owner;
      public SimpleClosableJTab( TabbedDocumentPanel panel, TabbedComponentPanel t, String s )
      {
         super( t, s );
         owner = panel;
      }

      /** Closes this tab by removing it from the tabbed panel.
        */
      @Override
public void close()
      {
         owner.removeTab( this );
      }

   }

   /** Overrides the default behavior of a ClosableJTab's close method to ask
     * if it is ok to close the document.
     */
   static class DocumentTab extends ClosableJTab
   {
      DocumentEditor docEditor;
      int closingRequest;
      final TabbedDocumentPanel owner;

      public DocumentTab( TabbedDocumentPanel panel, TabbedComponentPanel t, String chosenName, DocumentEditor docEditor )
      {
         super( t, chosenName );

         owner = panel;
         closingRequest = 0;
         this.docEditor = docEditor;
      }

      public DocumentEditor getDocumentEditor()
      {
         return docEditor;
      }

      /** Closes this tab by asking the user if it is ok to do so when the
        * document is dirty, and then if it is ok, removing this object from
        * the tabbed panel.
        */
      @Override
public synchronized void close()
      {
         // While a close request is pending, further close() calls are ignored. AskToCloseRunnable
         // decrements the counter when it finishes.
         if( closingRequest > 0 )
            return;
         closingRequest++;
         MiscAWT.runOffEventDispatchThread( false, true, askToCloseRunnable );
      }

      /**
       * This is posted to the event dispatch thread, so the tab is removed there.
       */
      protected Runnable closeRunnable = new Runnable()
         { @Override
public void run()
            {   owner.removeTab( DocumentTab.this );   }
         };

      protected Runnable askToCloseRunnable = new AskToCloseRunnable(this);
   } // DocumentTab inner class.
} // outer class.
