/*
 * Lets the user pick either a theme or an existing share file from a theme chooser dialog.
 * getCategories builds the category list from the media Themes folder, and getLowerLeftPanel
 * builds a toolbar whose open button calls openFile. openFile and browseFile each store the choice
 * in fileToLoad or currentTheme, set ret to 1 and hide the dialog. getFileToOpen then returns the
 * chosen share file, or null if none was picked.
 */
package com.t4l.wb.share;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.plaf.mac.SquareButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.swing.ToolbarButton;
import com.t4l.themes.ThemeChooser;
import com.t4l.util.Strings;
import com.t4l.wb.WebBlender;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Use this class to choose a theme from the resources and return the File or URL to it
 * 
 *  
 */
public class WBShareThemeChooser extends ThemeChooser {
 
    public WBShareThemeChooser() {
 
    }

    public WBShareThemeChooser(File[] sourceList) {
        super(sourceList);
 
    }
    /**
     * A list of all the categories.
     * 
     * @return java.util.Vector
     */
    protected Collection getCategories() {
        // Yields at most one category, and the list stays empty when the Photo Galleries folder is
        // missing or unreadable.
        Vector categories = new Vector();
        File themesDir = MiscIO.getMediaDirectory("Themes");

        // Labels come from index.properties in the Themes folder when that file exists; otherwise
        // the default strings are used.
        File file = new File(themesDir + File.separator + "index.properties");
        Strings strings = Strings.getDefaultStrings();
        if (file.exists()) {
            strings = Strings.getLoadStrings(file, null);
        }
        
        File pg = new File(themesDir, "Photo Galleries");
        if (pg.isDirectory() && pg.canRead()) {
            categories.add(new ThemesCategoryLabel(this, pg, strings));

        }
       
        return categories;
    }

    /**
     * Constructs the panel at the lower left of the dialog that holds the
     * button for opening an existing site.
     * 
     * @return javax.swing.JComponent
     */
    protected JComponent getLowerLeftPanel() {
           
        ImageIcon browseIcon = ImageUtilities.getIcon(WebBlender.class.getResource("resources/buttonBrowseFiles.png"));   //$NON-NLS-1$
        // The field is assigned here, so openButton is null until this panel has been built.
        openButton = new ToolbarButton(browseIcon,null,null); 
        openButton.addActionListener(new java.awt.event.ActionListener() { 
                public void actionPerformed(java.awt.event.ActionEvent e) { 
                    openFile();
                } 
            } ); 
        openButton.setHorizontalTextPosition(SwingConstants.TRAILING);
        openButton.setVerticalTextPosition(SwingConstants.CENTER);
        openButton.setText(Strings.getDefaultStrings().getString("themeChooserOpenExistingSite")+ "...");
        openButton.setToolTipText(Strings.getDefaultStrings().getString("themeChooserBrowseButtonTooltip"));
        JToolBar sweeToolbar = new JToolBar();
        sweeToolbar.setFloatable(false); 
        sweeToolbar.setBorder(new EmptyBorder(0,0,0,0));
        openButton.setOpaque(false);

        
        sweeToolbar.add(openButton);
        // The idler component inherited from the chooser sits after the open button in the same
        // toolbar.
        sweeToolbar.add(idler); 
        sweeToolbar.setOpaque(false);
        // Mac gets a square button UI; elsewhere a rounded XP-style UI with an empty border
        // replaces the toolbar button look.
        if(OSTricks.usingMac)
    		openButton.setUI(new SquareButtonUI(openButton,false,false));
    	else
    	{
    	    	openButton.setUI(new RoundedXPButtonUI());
    	    	openButton.setBorder(BorderFactory.createEmptyBorder());
    	}
        
        return sweeToolbar;
    }
    /**
     * Null until openFile or browseFile accepts a share file, and nothing here clears it
     * afterwards.
     */
    File fileToLoad = null;
        
    public File getFileToOpen(){
        return(fileToLoad);
    }
    
    /**
     * Launches a dialog for choosing files 
     * 
     */
    protected void openFile() {
       File file = MiscFileDialog.openFileDialog(null,host,Tech4Learning.getWBShareFileFilter(),"Share Files");
       // A cancelled dialog throws before any state changes, so fileToLoad, ret and the dialog's
       // visibility stay as they were.
       if(file == null){
           throw(new UserCancelledException());
       }
       fileToLoad = file;
       ret = 1;
       dialog.setVisible(false);
       return;
    }
    /**
     * Lets the user pick either a share file to open or a WebBlender file
     * to use as the current theme.
     */
    protected void browseFile() {
        File file = MiscFileDialog.openFileDialog(null,host,Tech4Learning.getWBFileFilter(),"WebBlender Files");
        if(file == null){
            throw(new UserCancelledException());
        }
        // The suffix decides the outcome. A share-file suffix, compared without regard to case, is
        // kept for opening, and any other file becomes the current theme as a file URL.
        String ext = MiscIO.getSuffix(file);
        if(ext.equalsIgnoreCase(Tech4Learning.WEBBLENDERSHARE_FILE)){
            fileToLoad = file;
            ret = 1;
            dialog.setVisible(false);
        }
        else{
            URL url;
            try {
                url = file.toURI().toURL();
                currentTheme = url; 
                ret = 1;      
                dialog.setVisible(false);
            } catch (Exception e) {
                ErrorManager.println(e);
            } 
        }
        return;
    }

JButton openButton;
}
