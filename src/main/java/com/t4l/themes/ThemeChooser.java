/*
 * Lets the user pick a theme in a modal dialog and reports the choice as a URL. Themes are grouped
 * into categories: the chooser wraps each category from its ThemeList model in a
 * ThemesCategoryLabel and lists them in a combo box, which loads that category's themes into a
 * wrapping icon list. Choosing a list entry, double-clicking it or browsing to a file sets
 * currentTheme. The OK, Cancel and browse handlers set ret and hide the dialog, which unblocks
 * showDialog. The model is given this chooser as its consumer, so its update callbacks drive the
 * idler animation and repaint the list.
 */
package com.t4l.themes;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.border.RoundedBorder;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.ComboBoxRenderer;
import com.t4l.plaf.mac.SquareButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.JIdler;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.StyleConstants;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

public class ThemeChooser extends JPanel implements ThemeList.ThemeListConsumer 
{
	protected String THEME_TITLE = Strings.getDefaultStrings().get("themeChooserTitle");
  protected String THEME_MSG = Strings.getDefaultStrings().get("themeChooserMessage");
  protected String THEME_LABEL = Strings.getDefaultStrings().get("themeChooserLabel");
  protected String CANCEL = Strings.getDefaultStrings().get("themeChooserCancel");
  protected String OK = Strings.getDefaultStrings().get("themeChooserOK");  
  
  /**
   * A 14x14 copy of the directory icon, built in the constructor; every File category label uses
   * it as its icon.
   */
  private BufferedImage FOLDER_IMAGE;
  
  
  protected JIdler idler = new JIdler();
  
  
  public JDialog dialog;
  RoundedBorder roundedBorder;
  Color bkgnd;
  protected Font font;
  
  
  public JFrame host;
  JButton cancelButton;
  public JButton okButton;
  JButton browseButton;
  boolean isAcceptedFile = false;
  boolean isEmpty = false;
  /**
   * Set to 4 on every action event; nothing shown here reads it.
   */
  int msg;
  JScrollPane scrollingList;
  JList themesList;
  ThemeList themeListModel;
  ThemeReader reader;
  public File sourceDir;
  public File [] sourceList;
  JComboBox categoryList;
  boolean includeTitle = true;
  /**
   * Result read by showDialog: 1 after OK or a browsed file, -1 after Cancel or when the dialog is
   * closed any other way.
   */
  public int ret = -1;
  /**
   * Index of the category whose themes are loaded, so that reselecting the same category does not
   * reload it.
   */
  private int currentIndex = -1;
  
  ActionListener actionListener = new ActionListener()
  {
  	public void actionPerformed(ActionEvent e)
  	{
  		Object obj = e.getSource();
      msg = 4;
      if (obj == cancelButton) {
      	ret = -1;
      	dialog.setVisible(false);
      } else if (obj == okButton) {
      	ret = 1;
      	dialog.setVisible(false);
      } else if (obj == categoryList) { 
      	int index = categoryList.getSelectedIndex();
      	if (index != currentIndex) {
      		currentIndex = index;
          themeListModel.loadThemes(((ThemesCategoryLabel)categoryList.getSelectedItem()).category);
      		PreferenceManager.roaming.setInt("last.theme.category", index);
      	}
      } else if (e.getSource() == browseButton) {
      	browseFile();
      }
  	}
  };

  /**
   * Uses the chosen file's URL as the theme and closes the dialog like OK. A cancelled file dialog
   * throws UserCancelledException instead of returning, so ret and the dialog are left as they
   * were.
   */
  protected void browseFile() {
    File file = MiscFileDialog.openFileDialog(null, host, Tech4Learning
                              .getWBTemplateFileFilter(), "WebBlender Files");
    if (file == null) {
      throw new UserCancelledException();
    }
    try {
      URL url = file.toURI().toURL();
  		currentTheme = url;
      ret = 1;
      dialog.setVisible(false);
    } catch (Exception e2) {
      ErrorManager.println(e2);
    }    	
  }
  
  ListSelectionListener listSelectionListener = new ListSelectionListener()
  {
    public void valueChanged(ListSelectionEvent e) {
      listSelected();
    }
  };
  
  
  /**
   * Called on every selection change and on double-click. A File is preferred to the label's URL.
   * If the URL cannot be built, or the value is not a FileLabel, currentTheme keeps its old value.
   */
  final void listSelected() {
  	Object obj = themesList.getSelectedValue();
  	if (obj instanceof FileLabel) {
  		FileLabel f = (FileLabel) obj;
  		File file = f.getFile();
  		URL url = f.getURL();
  		try {
  			if (file != null) {
  				url = file.toURI().toURL();
  			}
  			currentTheme = url;
  		} catch (Exception ex) {
  		}
  	}
    // OK stays usable as long as some theme has ever been chosen, even if the list selection has
    // since been cleared.
    okButton.setEnabled(currentTheme != null);
  }
  
  
  public ThemeChooser() {
  	this(null);
  }
  
  /**
   * Builds only the parts that survive between dialogs; the dialog's contents are rebuilt by each
   * showDialog.
   */
  public ThemeChooser(File [] sourceList) {
  	this.sourceList = sourceList;
    themeListModel = new ThemeList(this, Strings.getDefaultStrings(), false);
    font = new Font("Dialog", Font.PLAIN, 12);
    // The font size comes from the roaming preference, 12 points if it is not set.
    font = font.deriveFont(PreferenceManager.roaming.getFloat("dialog.font.size", 12f));
    reader = new ThemeReader((URL)null, (File)null);
    cancelButton = new JButton(CANCEL);
    okButton = new JButton(OK);
    cancelButton.addActionListener(actionListener);
    okButton.addActionListener(actionListener);
    // Field initializers run before this body, so currentTheme is still null here and OK starts
    // disabled.
    okButton.setEnabled(currentTheme != null);
    
    bkgnd = MiscAWT.getDarkenedBackgroundColor();
    roundedBorder = new RoundedBorder(bkgnd);
    FOLDER_IMAGE = 
      ImageUtilities.createScaledImage(FileLabel.getDirectoryImage(null), 14, 14, true, false);
    ImageIcon browseIcon = 
      ImageUtilities.getIcon(ThemeChooser.class.getResource("resources/buttonBrowseFiles.png")); 
    browseButton = new ToolbarButton(browseIcon, null, null);
    browseButton.addActionListener(actionListener);
    browseButton.
      setToolTipText(Strings.getDefaultStrings().getString("themeChooserBrowseButtonTooltip"));
  }
  
  
  /**
   * Blocks until the user closes the dialog and returns ret: 1 for a chosen theme, -1 for cancel.
   * Throws a RuntimeException when there are no categories.
   */
  public int showDialog(final JFrame frame) {
  	// Off the event dispatch thread: show the dialog there and wait for its result
  	if (!SwingUtilities.isEventDispatchThread()) {
  		final int [] k = new int[1];
  		final RuntimeException [] err = new RuntimeException[1];
  		// -99 marks "no result yet". This thread polls every 50 ms until the event-thread call
  		// stores a result, and rethrows any RuntimeException that call raised.
  		k[0] = -99;
  		javax.swing.SwingUtilities.invokeLater(new Runnable() {
  			public void run() {
  				try {
  					k[0] = showDialog(frame);
  				} catch (RuntimeException e) {
  					err[0] = e;
  					k[0] = -1;
  				}
        }
  		});
  		while (k[0] == -99) {
  			try {
  				Thread.sleep(50);
  			} catch (Exception e) {
  				Thread.yield();
  			}
  		}
  		if (err[0] != null) {
  			throw err[0];
  		}
  		return k[0];
  	}
    // The JDialog is reused across calls, but its content pane is cleared and rebuilt below, so
    // the combo box and list are new each time.
    if (dialog == null) {
      dialog = new JDialog(frame, THEME_TITLE, true);
    }
    host = frame;
    ret = -1;
    dialog.getContentPane();
    
    
    GridBagConstraints gbc;
    
    Container p = dialog.getContentPane();
    p.removeAll();
    p.setLayout(new GridBagLayout());
    
    SimpleTextBox messageTextBox = new SimpleTextBox(font, THEME_MSG, Color.black, true);
    messageTextBox.setAlignment(StyleConstants.ALIGN_LEFT);
    JComponent messageTextBoxComponent =
      new SimpleTextBoxComponent(messageTextBox, 350f);
    

    categoryList = new JComboBox();
    categoryList.setRenderer(new ComboBoxRenderer());
    Collection categories = 
      getCategories();
    Object [] catArray = categories.toArray();
    // Categories are sorted for display with the same comparator ThemeList uses for theme labels.
    Arrays.sort(catArray, new ThemeList.ThemeFileLabelComparator()); 
    for (int i = 0; i < catArray.length; i++) {
      categoryList.addItem(catArray[i]);
    }
     
    themesList = new FixedJList(themeListModel);
    ResourceLabelListCellRenderer renderer = new ResourceLabelListCellRenderer();
    // Cells are three quarters as tall as they are wide; an iconSize of 80 gives 80 by 60.
    renderer.setRenderingSize(new Dimension(themeListModel.iconSize, 3 * themeListModel.iconSize / 4));
    renderer.setGrowImageToFit(false);
    renderer.setPaintUnselectedFrame(true);
    renderer.setShowAddHotspot(false);
    themesList.setCellRenderer(renderer);
    // A visible row count of -1 with HORIZONTAL_WRAP lets the list fill as many icons per row as
    // the scroll pane's width allows.
    themesList.setVisibleRowCount(-1);
    themesList.setValueIsAdjusting(true);
    themesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    themesList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    themesList.addListSelectionListener(listSelectionListener);
    themesList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        // A double-click selects and accepts in one step, but only if the clicked entry gave a
        // usable theme.
        if (e.getClickCount() == 2) {
        	listSelected();
        	if (currentTheme != null) {
            okButton.doClick();
        	}
        }
      }
    });
    
    
    scrollingList = new JScrollPane(themesList);
    scrollingList.setPreferredSize(new Dimension(550, 400));
    // Wrapping needs a fixed width, so only the vertical scroll bar is used.
    scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    if (categoryList.getItemCount() > 0) {
    	// A saved index beyond the current categories falls back to the first; for example, a
    	// stored 5 with three categories becomes 0.
    	int last_cat = PreferenceManager.roaming.getInt("last.theme.category", 0);
    	if (last_cat > categoryList.getItemCount() - 1) {
    		last_cat = 0;
    	}
    	currentIndex = last_cat;
    	categoryList.setSelectedIndex(last_cat);
    	// The first load is started here because the action listener is attached only after the
    	// selection is set, so setting the selection fires no reload.
    	Object sel = ((ThemesCategoryLabel)categoryList.getItemAt(last_cat)).category;
      themeListModel.loadThemes(sel);
      
      
      JToolBar sweeToolbar = new JToolBar();
      sweeToolbar.setFloatable(false);
      sweeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
      browseButton.setOpaque(false);
      sweeToolbar.add(browseButton);
  		sweeToolbar.setOpaque(false);
  		
  		if (OSTricks.usingMac) {
  			browseButton.setUI(new SquareButtonUI(browseButton, false, false));
  		} else {
  			browseButton.setUI(new RoundedXPButtonUI());
  			browseButton.setBorder(BorderFactory.createEmptyBorder());
  		}

      
      gbc = new GridBagConstraints();
    
      gbc.anchor = GridBagConstraints.NORTH;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(3, 5, 3, 5);
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 0;
      gbc.weighty = 0;
      
      gbc.gridwidth = 3;
      p.add(messageTextBoxComponent, gbc);
      
      // The category label and combo box are shown only when there is a choice. With one category,
      // a blank panel fills those two columns so the browse toolbar still lands in column 2.
      if (categoryList.getItemCount() > 1) {
	      gbc.anchor = GridBagConstraints.EAST;
	      gbc.fill = GridBagConstraints.NONE;
	      gbc.gridy++;
        gbc.gridwidth = 1;
		    p.add(new JLabel(THEME_LABEL + ":"), gbc);
		    gbc.anchor = GridBagConstraints.WEST;
		    gbc.gridx++;
		    gbc.weighty = 1;
		    p.add(categoryList, gbc);
      } else {
	      gbc.anchor = GridBagConstraints.EAST;
	      gbc.fill = GridBagConstraints.NONE;
	      gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.weighty = 1;
		    p.add(new JPanel(), gbc);
		    gbc.gridwidth = 1;
		    gbc.gridx++;
      }
      gbc.anchor = GridBagConstraints.SOUTHEAST;
      gbc.gridx++;
      p.add(sweeToolbar, gbc);
	    
	    
	    
	    
  
      // The theme list spans all three columns on its own row. The row below puts
      // getLowerLeftPanel in columns 0 and 1 and the OK/Cancel panel in column 2.
      gbc.insets = new Insets(0, 5, 5, 5);
      gbc.weighty = 1;
      gbc.gridwidth = 3;
      gbc.gridy++;
      gbc.gridx = 0;
      gbc.anchor = GridBagConstraints.NORTH;
      gbc.fill = GridBagConstraints.BOTH;
      p.add(scrollingList, gbc);
  
      gbc.gridy++;
      gbc.gridwidth = 2;
      gbc.weighty = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.NONE;
      p.add(getLowerLeftPanel(), gbc);
      
      gbc.gridx++;
      gbc.gridx++;
      gbc.gridwidth = 1;
      gbc.weighty = 1;
      gbc.anchor = GridBagConstraints.EAST;
      p.add(buttonPanel(), gbc);
      
      // Enter triggers OK, which stays disabled until a theme is chosen.
      dialog.getRootPane().setDefaultButton(okButton);
      
      categoryList.addActionListener(actionListener);
      Editor.setFont(dialog.getRootPane(), Editor.preferedFont, null);
      
      dialog.pack();
      dialog.pack();
      dialog.setResizable(false);
      WindowManager.centerWindow(dialog);
      // The dialog is modal, so this call returns only after an action handler hides it, and ret
      // then holds the outcome.
      dialog.setVisible(true);

      return ret;
    } else {
    	throw new RuntimeException("The themes folder on this computer is not sorted into subfolders.");
    }
  }
  
  /**
   * Wraps each raw category from the model in a ThemesCategoryLabel, which needs this chooser for
   * its folder icon.
   */
  protected Collection getCategories() {
    Vector rawCategories = this.themeListModel.getCategories();
    return CollectionUtils.collect(rawCategories, new Transformer() {
      public Object transform(Object o) {
        return new ThemesCategoryLabel(ThemeChooser.this, o, Strings.getDefaultStrings());
      }
    }); 
  }
  
  /**
   * Subclasses may override this to place another component in the lower-left cell; by default it
   * is the idler that startUpdate and completeUpdate animate.
   */
  protected JComponent getLowerLeftPanel() {
    return idler;
  }
  
  public URL getURL() {
    return currentTheme;
  }

  public boolean getIncludeTitlePage() {
    return includeTitle;
  }
  
  public File getSourceDirectory() {
    return sourceDir;
  }
  
  public File [] getSourceList() {
    return sourceList;
  }

  /**
   * Column 1 has the only nonzero weightx, so the blank panel takes the extra width and pushes
   * Cancel and OK to the right.
   */
  protected JPanel buttonPanel() {
    JPanel p = new JPanel(new GridBagLayout());
    
    GridBagConstraints gbc;
    gbc = new GridBagConstraints();
    
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0;
    gbc.weighty = 0;
    
    
    gbc.gridx++;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    p.add(new JPanel(), gbc);
  
    gbc.gridx++;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    p.add(cancelButton, gbc);
    
    gbc.gridx++;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    p.add(okButton, gbc);

    return p;
  }
  
  private static boolean searchedYet = false;
  protected URL currentTheme = null;

  public void reset() {
    // Scrolls the list back to its top-left corner.
    themesList.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
  }
  
  public void startUpdate() {
    idler.start();
  }
  
  /**
   * A negative index repaints the whole list; otherwise only that cell's bounds are repainted.
   */
  public void handleUpdate(final int index) {
    try {
      MiscAWT.runInEventDispatchThread(true, new Runnable() {
        public void run() {
          themesList.updateUI();
          if (index < 0) {
            themesList.repaint();
          } else {
            Rectangle r = themesList.getCellBounds(index, index);
            themesList.repaint(r);
          }
        }
      });
    } catch (Exception e) {
      ErrorManager.println(e);  
    }
  }
  
  public void completeUpdate() {
    idler.stop();
  }
  
  /**
   * Combo box entry for one category: the raw category is kept in category for loading, and the
   * label gives its display text, icon and a weight. Weight stays -1 when none is given or the
   * value does not parse, and a category that is neither a File nor an ExtendedURL gets no text or
   * icon.
   */
  public static class ThemesCategoryLabel extends JLabel
  {
    Object category;
    Strings strings;
    int weight;
    final ThemeChooser chooser;
    
    public ThemesCategoryLabel(ThemeChooser chooser, Object category, Strings strings) {
      super();
      this.chooser = chooser;
      this.weight = -1;
      this.category = category;
      this.strings = strings;
      if (category instanceof File) {
        File f = (File) category;
        String name = f.getName();
        // The strings argument only acts as a switch here; the names and weights are looked up in
        // the default strings. A folder named "Business" shows the translation stored under
        // "Business" if there is one, and takes its weight from "Business.weight".
        if (strings != null && Strings.getDefaultStrings().get(name) != null) {
          name = Strings.getDefaultStrings().get(name);  
        }
        setText(name);
        setIcon(new ImageIcon(chooser.FOLDER_IMAGE));
        setHorizontalAlignment(TRAILING);
        if (strings != null) {
          String w = Strings.getDefaultStrings().get(f.getName() + ".weight");
          if (w != null) {
            int i = -1;
            try {
              i = Integer.parseInt(w);
            } catch (Exception e) {
            }
            weight = i;
          }
        }
      } else if (category instanceof ExtendedURL) {
        ExtendedURL eurl = (ExtendedURL) category;
        String name = eurl.getName();
        setText(name);
        setIcon(new ImageIcon(LibraryFileLabel.webResourceIcon14));
        setHorizontalAlignment(TRAILING);
        // For web categories the weight comes from the URL's own "weight" property instead of the
        // strings table.
        if (eurl.get("weight") != null) {
          int i = -1;
          try {
            i = Integer.parseInt((String) eurl.get("weight"));
          } catch (Exception e) {
          }
          weight = i;
        }
      }
    }
  }
}
