/*
 * Builds a settings panel that picks which built-in locations a library browser shows and which
 * extra folders it lists. Checkboxes for the built-in locations are kept in a TreeSet ordered by
 * their visible text and laid out in columns. Folders the user adds are kept both in libraryVector
 * and in the JList model, and the two must change together. load fills both from the roaming
 * preference store, and save writes them back.
 */
package com.t4l.prefs.general;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.novel.NovelLibraryPanel;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Until load runs, every checkbox is unchecked and the folder list is empty, because the
 * constructor only builds the widgets.
 */
public class UserFilechooserPreference extends Preference {
  
  /**
   * Shared by every instance; updatePreferenceLocale changes its locale, which also changes the
   * missing-folder suffix the renderer fetches on each paint.
   */
  static Strings strings = Strings.getDefaultStrings();

  LocalizedLabel addLibraryLabel = new LocalizedLabel(strings, "prefsAddLibrariesLabel");
  LocalizedButton addLibraryButton = new LocalizedButton(strings, "prefsAdd");
  LocalizedButton deleteLibraryButton = new LocalizedButton(strings, "prefsDelete");
  /**
   * The model holds absolute folder paths as Strings; the renderer casts each value to String.
   */
  JList libraryList = new JList(new DefaultListModel()); 

  /**
   * Mirrors the list model. save reads this vector rather than the model, so Add and Delete update
   * both. load skips duplicate paths, while Add appends without checking.
   */
  Vector libraryVector = new Vector();

  JPanel panel;
  ApplicationFrame frame;

  /**
   * Ordered by visible text, which fixes the order in librarySet and so the layout. Two boxes with
   * equal text compare equal, and a TreeSet keeps only the first one added.
   */
  static class LibraryCheckBox extends JCheckBox implements Comparable {
    String key;
    final UserFilechooserPreference owner;
    public LibraryCheckBox(UserFilechooserPreference preference, String key) {
      super(preference.getLocalizedName(key));
      owner = preference;
      this.key = key;
      this.setToolTipText(preference.getLocalizedTooltip(key));
    }
    public String getKey() {
      return key;
    }
    public int compareTo(Object obj) {
      String s1 = this.getText();
      String s2 = ((LibraryCheckBox)obj).getText();
      return s1.compareTo(s2);
    }
  }
  /**
   * Shows only the last path segment of each folder. A folder that no longer exists is drawn in
   * italics with a localized suffix.
   */
  static class LibraryFileRenderer extends DefaultListCellRenderer {
    Font defaultFont = null;
    Font italicFont = null;
    final UserFilechooserPreference owner;
    LibraryFileRenderer(UserFilechooserPreference preference) {
      super();
      owner = preference;
    }
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      String path = (String)value;
      String myString = path;
      
      // For "/home/u/Music" the last separator is at 7, so "Music" is shown. For a path ending in
      // a separator the full path is kept. With no separator, lastIndexOf gives -1 and
      // substring(0) is the whole path.
      int separatorIndex = path.lastIndexOf(File.separator);
      if ((separatorIndex + 1) < path.length()) {
        myString = path.substring(separatorIndex + 1);
      }
      File file = new BetterFile(value.toString());
      if (!file.exists()) {
        myString = myString + " " + strings.get("prefsMissingLibraryResource");
      }
      JLabel label =(JLabel) super.getListCellRendererComponent(list, myString, index, isSelected, cellHasFocus);
      // Both fonts are taken from the first rendered label and reused for every later cell.
      if (defaultFont == null) {
        defaultFont = label.getFont();
        italicFont = defaultFont.deriveFont(Font.ITALIC);
      }
      if (!file.exists()) {
        label.setFont(italicFont);
      }
      else {
        label.setFont(defaultFont);
      }
      return label;
    }
  }
  /**
   * Built-in keys get fixed names or a localized label. Folder keys use the folder's own name,
   * replaced by MiscIO's localized name when one exists. An unknown key, or a folder that is not
   * found, falls back to the key itself.
   */
  public String getLocalizedName(String key) {
    if (key.equals(LibraryPanel.KEY_ITUNES)) return "iTunes";
    if (key.equals(LibraryPanel.KEY_IPHOTO)) return "iPhoto";
    if (key.equals(LibraryPanel.KEY_RECENT)) return strings.get("prefsRecentLabel");
    if (key.equals(LibraryPanel.KEY_MYDOCUMENTS)) {
      File f = new BetterFile(SystemConfiguration.mydocuments);
      if (f != null && f.exists()) {
        String name = f.getName();
        String l = MiscIO.getLocalizedName(name);
        if (l != null) name = l;
        return name;
      }
    }
    if (key.equals(LibraryPanel.KEY_DESKTOP)) {
      File f = new BetterFile(SystemConfiguration.desktop);
      if (f != null && f.exists()) {
        String name = f.getName();
        String l = MiscIO.getLocalizedName(name);
        if (l != null) name = l;
        return name;
      }
    }
    if (key.equals(LibraryPanel.KEY_MYPICTURES)) {
      File f = new BetterFile(SystemConfiguration.mypictures);
      if (f != null && f.exists()) {
        String name = f.getName();
        String l = MiscIO.getLocalizedName(name);
        if (l != null) name = l;
        return name;
      }
    }
    if (key.equals(LibraryPanel.KEY_MYVIDEOS)) {
      File f = new BetterFile(SystemConfiguration.myvideos);
      if (f != null && f.exists()) {
        String name = f.getName();
        String l = MiscIO.getLocalizedName(name);
        if (l != null) name = l;
        return name;
      }
    }
    return key;
  }
  public String getLocalizedTooltip(String key) {
    // The localized name is inserted into a template string from the shared Strings.
    return strings.get("prefsLibraryObjectLabelTooltip", getLocalizedName(key));
  }
  public UserFilechooserPreference(ApplicationFrame frame) {
    super(strings.get("Preference.UserMedia"), PreferenceGroup.FILECHOOSER_GROUP);
    this.frame = frame;
    panel = new JPanel(new GridBagLayout());
    
    // A folder entry is added only when its configured path is set and exists, so the set of boxes
    // depends on the machine.
    if (SystemConfiguration.mydocuments != null &&
        (new BetterFile(SystemConfiguration.mydocuments)).exists()) {
      librarySet.add(new LibraryCheckBox(this, LibraryPanel.KEY_MYDOCUMENTS));
    }
    
    if (SystemConfiguration.desktop != null &&
        (new BetterFile(SystemConfiguration.desktop)).exists()) {
      librarySet.add(new LibraryCheckBox(this, LibraryPanel.KEY_DESKTOP));
    }
    // Pictures is offered only off Mac and iPhoto only on Mac; Recent is always offered.
    if (!OSTricks.usingMac &&
        SystemConfiguration.mypictures != null &&
        (new BetterFile(SystemConfiguration.mypictures)).exists()) {
      librarySet.add(new LibraryCheckBox(this, LibraryPanel.KEY_MYPICTURES));
    }

    if (OSTricks.usingMac) librarySet.add(new LibraryCheckBox(this, LibraryPanel.KEY_IPHOTO));
    librarySet.add(new LibraryCheckBox(this, LibraryPanel.KEY_RECENT));
    
    libraryList.setValueIsAdjusting(true);
    // Single selection, so Delete removes exactly one entry.
    libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    LibraryFileRenderer myListCellRenderer = new LibraryFileRenderer(this);
    libraryList.setCellRenderer(myListCellRenderer);
    
    addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
    deleteLibraryButton.setToolTipText(strings.get("prefsDeleteTooltip"));
    addLibraryButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The dialog is hosted on getHost()'s frame. Cancelling throws UserCancelledException out
        // of the listener before anything is added.
        File file = MiscFileDialog.openFolderDialog(null, (Frame)getHost(), null);
        if (file == null) throw new UserCancelledException();
        libraryVector.add(file.getAbsolutePath());
        DefaultListModel model = (DefaultListModel)libraryList.getModel();
        model.addElement(file.getAbsolutePath());
      }
    });
    deleteLibraryButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // With no selection this is null, and both removals change nothing; the button is normally
        // disabled then anyway.
        Object obj = libraryList.getSelectedValue(); 
        String k = (String)obj;
        libraryVector.remove(k);
        DefaultListModel model = (DefaultListModel)libraryList.getModel();
        model.removeElement(obj);
      }
    });
    libraryList.addListSelectionListener( new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Keeps Delete enabled only while a row is selected.
        deleteLibraryButton.setEnabled(libraryList.getSelectedIndex() > -1);
      }
    });
    libraryList.setVisibleRowCount(5);
    JScrollPane scrollingList = new JScrollPane(libraryList);
    scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    // A preferred width of 5 stops long paths from widening the panel. The list still grows
    // through fill BOTH and its weights below.
    scrollingList.setPreferredSize(new Dimension(5,scrollingList.getPreferredSize().height));
    
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(3, 3, 3, 3);
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(3,6,3,6);
    
    // A new column starts after (int)(size*0.33)+1 boxes. With 5 boxes the limit is 1, so two
    // boxes go in each column: (0,0),(0,1),(1,0),(1,1),(2,0). With 3 boxes the limit is 0, so
    // there is one box per column.
    int setSize = librarySet.size();
    Iterator iter = librarySet.iterator();
    int ctr = 0;
    // my counts every downward step in all columns (4 for 5 boxes). That is at least the height of
    // the tallest column, so the rows below never overlap the checkboxes. GridBagLayout gives the
    // unused rows in between no height.
    int my = 1;   
    while (iter.hasNext()) {
      LibraryCheckBox b = (LibraryCheckBox)iter.next();
      panel.add(b, c);
      if (ctr++ == (int)(setSize * 0.33)) {
        c.gridx++;
        c.gridy = 0;
        ctr = 0;
      }
      else {
        c.gridy++;
        my++;
      }
    }
    
    c.gridy = my+1;
    c.gridx = 0;
    // Spans the checkbox columns so the label, list and buttons sit under all of them.
    c.gridwidth = 3;
    c.insets = new Insets(3,3,3,3);
    panel.add(addLibraryLabel, c);
    c.insets = new Insets(3,6,3,6);
    c.gridy++;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;
    panel.add(scrollingList, c);
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets(3,3,3,3);
    c.gridy++;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0;
    c.weighty = 0;
    JPanel cpanel = new JPanel(new GridLayout(1,0,3,3));
    cpanel.add(deleteLibraryButton);
    cpanel.add(addLibraryButton);
    panel.add(cpanel, c);
  }

  /**
   * Field initializers run before the constructor body, so this set exists when the constructor
   * fills it, even though it is declared here.
   */
  TreeSet librarySet = new TreeSet();
  public void load() throws Exception {
    Iterator iter = librarySet.iterator();
    while (iter.hasNext()) {
      LibraryCheckBox b = (LibraryCheckBox)iter.next();
      // A missing key defaults to true, so each location is shown until the user turns it off.
      b.setSelected(PreferenceManager.roaming.getBoolean(NovelLibraryPanel.getNovelKey(b.getKey()), true));
    }
    // The list is rebuilt with nothing selected, so Delete starts disabled.
    deleteLibraryButton.setEnabled(false);
    libraryVector.clear();
    DefaultListModel model = (DefaultListModel)libraryList.getModel();
    model.removeAllElements();
    // Every entry in this family holds one folder path as its value. Properties gives no defined
    // order, so the list order can differ from the order saved.
    Properties props = PreferenceManager.roaming.getFamily(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_DIRECTORIES));
    Enumeration e = props.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      String value = props.getProperty(key);
      key = key.substring(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_DIRECTORIES).length() + 1);
      File f2 = new BetterFile(value);
      // Normalising to an absolute path lets the contains check catch the same folder stored in
      // two forms.
      value = f2.getAbsolutePath();
      if (!libraryVector.contains(value)) {
        libraryVector.add(value);
        model.addElement(value);
      }
    }
  }

  public boolean save() throws Exception {
    Iterator iter = librarySet.iterator();
    while (iter.hasNext()) {
      LibraryCheckBox b = (LibraryCheckBox)iter.next();
      PreferenceManager.roaming.setBoolean(NovelLibraryPanel.getNovelKey(b.getKey()), b.isSelected());
    }
    // The whole family is deleted first so that removed folders do not survive. Each path is then
    // written under "<family key>.<path>", with the path as value, which is what load reads back.
    PreferenceManager.roaming.deleteFamily(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_DIRECTORIES));
    Enumeration e2 = libraryVector.elements();
    while (e2.hasMoreElements()) {
      String key = (String)e2.nextElement();
      PreferenceManager.roaming.setString(NovelLibraryPanel.getNovelKey(LibraryPanel.KEY_DIRECTORIES) + "." + key, key);
    }
    return true;
  }
  
  public boolean isDirty() {
    return false;
  }
  public JPanel getPanel() {
    return panel;
  }
  /**
   * Only the label and buttons are relabelled. The checkbox captions and tooltips keep the text
   * they were built with.
   */
  public void updatePreferenceLocale(Locale l) {
    strings.setLocale(l);
    addLibraryLabel.setText(strings.get("prefsAddLibrariesLabel"));
    addLibraryButton.setText(strings.get("prefsAdd"));
    deleteLibraryButton.setText(strings.get("prefsDelete"));
    addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
    deleteLibraryButton.setToolTipText(strings.get("prefsDeleteTooltip"));
  }
}
