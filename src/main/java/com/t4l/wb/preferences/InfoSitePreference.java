/*
 * Edits site-wide HTML metadata that is stored on the canvas group of the frame's current visual
 * canvas panel. There are five text fields (title, location, creator, description, keywords) and a
 * two-column table of custom name/content tags. load empties the table and copies the group's
 * values into the fields and rows. save writes them back, storing null for an empty field and
 * replacing every custom-tag key. When the frame has no visual canvas panel, neither method reads
 * or writes the group, though load still empties the table. The add and delete buttons share one
 * listener, and updatePreferenceLocale re-reads every label, button and column header from the
 * default strings.
 */
package com.t4l.wb.preferences;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.HTMLUtils;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class InfoSitePreference extends Preference {

  /**
   * The frame is asked for its visual canvas panel on each load and save, so these always act on
   * whichever panel is current at that moment.
   */
  ApplicationFrame frame;

  static Strings strings = Strings.getDefaultStrings();

  JPanel panel;

  JLabel titleLabel = new JLabel(Strings.getDefaultStrings().get("sitePrefSiteTitle"));

  JLabel creatorLabel = new JLabel(Strings.getDefaultStrings().get("sitePrefSiteCreator"));

  JLabel locationLabel = new JLabel(Strings.getDefaultStrings()
      .get("sitePrefSiteLocation"));

  JLabel keywordsLabel = new JLabel(Strings.getDefaultStrings()
      .get("sitePrefSiteKeywords"));

  JLabel descriptionLabel = new JLabel(Strings.getDefaultStrings().get(
      "sitePrefSiteDescription"));

  JLabel metaTagLabel = new JLabel(Strings.getDefaultStrings()
      .get("sitePrefSiteMetaTag"));

  /**
   * Column 0 holds the tag name and column 1 its content. Every row starts as two strings, which
   * save later casts with (String).
   */
  DefaultTableModel tableModel = new DefaultTableModel();

  JTable metaTagTable;

  JTextField titleField = new JTextField();

  JTextField locationField = new JTextField();

  JTextField creatorField = new JTextField();

  JTextField keywordsField = new JTextField();

  JTextField descriptionField = new JTextField();

  JButton addButton = new JButton(Strings.getDefaultStrings()
      .get("sitePrefSiteMetaTagAdd"));

  JButton deleteButton = new JButton(Strings.getDefaultStrings().get(
      "sitePrefSiteMetaTagDelete"));

  public InfoSitePreference(ApplicationFrame frame) {
    super(strings.get("sitePrefSiteInfo"), new PreferenceGroup(strings,
        "sitePrefSiteInfo"));
    this.frame = frame;

    // The table is built on the model before the columns exist and picks them up as addColumn
    // fires structure events.
    metaTagTable = new JTable(tableModel);

    tableModel.addColumn(strings.get("sitePrefSiteMetaTagName"));
    tableModel.addColumn(strings.get("sitePrefSiteMetaTagContent"));

    metaTagTable.setGridColor(Color.darkGray);
    metaTagTable.setShowHorizontalLines(true);
    metaTagTable.setShowGrid(true);
    // The viewport asks for 300 by 100 pixels, and the name column's preferred width is 50 pixels.
    metaTagTable.setPreferredScrollableViewportSize(new Dimension(300, 100));
    metaTagTable.getColumnModel().getColumn(0).setPreferredWidth(50);
    // actionListener is declared below the constructor but is already set here, because field
    // initializers run before the constructor body.
    addButton.addActionListener(actionListener);

    deleteButton.addActionListener(actionListener);
    panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(3, 3, 3, 3);

    // Rows 0 to 4 each place a right-aligned label in column 0 and a horizontally filling field in
    // column 1.
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 0;
    panel.add(titleLabel, c);

    c.gridx++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    panel.add(titleField, c);

    c.gridx = 0;
    c.gridy++;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 0;
    panel.add(locationLabel, c);

    c.gridx++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    panel.add(locationField, c);

    c.gridx = 0;
    c.gridy++;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 0;
    panel.add(creatorLabel, c);

    c.gridx++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    panel.add(creatorField, c);

    c.gridx = 0;
    c.gridy++;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 0;
    panel.add(descriptionLabel, c);

    c.gridx++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    panel.add(descriptionField, c);

    c.gridx = 0;
    c.gridy++;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 0;
    panel.add(keywordsLabel, c);

    c.gridx++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    panel.add(keywordsField, c);

    // Row 5 holds the custom-tag label, left-aligned in column 0.
    c.gridx = 0;
    c.gridy++;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 0;
    panel.add(metaTagLabel, c);

    // In row 6 the table spans both columns with weights of 1, so it takes up the extra width and
    // height of the panel.
    c.gridy++;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = 2;
    panel.add(new JScrollPane(metaTagTable), c);

    JPanel weePanel = new JPanel();
    weePanel.add(addButton);
    weePanel.add(deleteButton);
    // gridwidth stays 2 from the table row, so the button panel in row 7 is centred across both
    // columns.
    c.gridx = 0;
    c.gridy++;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.CENTER;
    panel.add(weePanel, c);
  }

  ActionListener actionListener = new ActionListener() {

    // A pending cell edit is committed to the model before rows are added or removed, so the typed
    // text is not lost or applied to a shifted row.
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      if (metaTagTable.getCellEditor() != null) {
        metaTagTable.getCellEditor().stopCellEditing();
      }
      if (src == addButton) {
        tableModel.addRow(new Object[] { "", "" });
      }
      else if (src == deleteButton) {
        // With no row selected, getSelectedRow returns -1 and delete does nothing.
        if (metaTagTable.getSelectedRow() >= 0) {
          tableModel.removeRow(metaTagTable.getSelectedRow());
        }
      }
    }
  };

  public JPanel getPanel() {
    return panel;
  }

  public void load() throws Exception {
    // Rows are removed from the last to the first so each remaining index stays valid while the
    // row count shrinks.
    int rows = tableModel.getRowCount();
    if (rows > 0) {
      for (int i = rows - 1; i >= 0; i--) {
        tableModel.removeRow(i);
      }
    }
    VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
    if (vcp != null) {
      VisualCanvasGroup vcg = vcp.getCanvas().getCanvasGroup();
      // A missing value casts to null, and setText(null) leaves the field empty.
      titleField
          .setText((String) vcg.getValue(HTMLUtils.METATAG_TITLE_KEY));
      locationField.setText((String) vcg
          .getValue(HTMLUtils.METATAG_LOCATION_KEY));
      creatorField.setText((String) vcg
          .getValue(HTMLUtils.METATAG_CREATOR_KEY));
      descriptionField.setText((String) vcg
          .getValue(HTMLUtils.METATAG_DESCRIPTION_KEY));
      keywordsField.setText((String) vcg
          .getValue(HTMLUtils.METATAG_KEYWORDS_KEY));
      // getFamily returns the custom tags keyed by their full names. The rows follow the
      // Hashtable's key order, which is reversed here and is not fixed.
      Hashtable c = vcg
          .getFamily(HTMLUtils.METATAG_CUSTOM_KEY);
      if (c != null) {
        Set keys = c.keySet();
        Object k[] = keys.toArray();
        for (int i = k.length - 1; i >= 0; i--) {
          String key = (String) k[i];
          String value = (String) c.get(key);
          // The prefix and one separator character are removed to give the table name. For
          // example, METATAG_CUSTOM_KEY + ".author" becomes "author", which matches the key that
          // save builds.
          key = key
              .substring(HTMLUtils.METATAG_CUSTOM_KEY.length() + 1);
          tableModel.addRow(new Object[] { key, value });
        }
      }
    }
  }

  public boolean isDirty() {
    // The page always reports itself as changed, so every save pass writes all of its values.
    return true;
  }

  public boolean save() throws Exception {
    VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
    if (vcp != null) {
      VisualCanvasGroup vcg = vcp.getCanvas().getCanvasGroup();
      // Each field follows the same pattern: non-empty text is stored, and an empty field stores
      // null for its key.
      if (titleField.getText().length() > 0) {
        vcg.setValue(HTMLUtils.METATAG_TITLE_KEY, titleField
            .getText());
      }
      else {
        vcg.setValue(HTMLUtils.METATAG_TITLE_KEY, null);
      }
      if (locationField.getText().length() > 0) {
        vcg.setValue(HTMLUtils.METATAG_LOCATION_KEY,
            locationField.getText());
      }
      else {
        vcg.setValue(HTMLUtils.METATAG_LOCATION_KEY, null);
      }

      if (creatorField.getText().length() > 0) {
        vcg.setValue(HTMLUtils.METATAG_CREATOR_KEY, creatorField
            .getText());
      }
      else {
        vcg.setValue(HTMLUtils.METATAG_CREATOR_KEY, null);
      }

      if (descriptionField.getText().length() > 0) {
        vcg.setValue(HTMLUtils.METATAG_DESCRIPTION_KEY,
            descriptionField.getText());
      }
      else {
        vcg.setValue(HTMLUtils.METATAG_DESCRIPTION_KEY, null);
      }

      if (keywordsField.getText().length() > 0) {
        vcg.setValue(HTMLUtils.METATAG_KEYWORDS_KEY, keywordsField
            .getText());
      }
      else {
        vcg.setValue(HTMLUtils.METATAG_KEYWORDS_KEY, null);
      }
      // CLEAR OUT CUSTOM TAGS OF THOSE ALREADY PRESENT
      Hashtable c = vcg
          .getFamily(HTMLUtils.METATAG_CUSTOM_KEY);
      if (c != null) {
        Enumeration e = c.keys();
        while (e.hasMoreElements()) {
          String key = (String) e.nextElement();
          vcg.setValue(key, null);
        }
      }
      // SAVE CUSTOM TAGS
      if (metaTagTable.getCellEditor() != null) {
        // A cell still being edited is committed so its text is included in the rows read below.
        metaTagTable.getCellEditor().stopCellEditing();
      }
      int rows = tableModel.getRowCount();
      for (int r = 0; r < rows; r++) {
        String name = (String) tableModel.getValueAt(r, 0);
        String content = (String) tableModel.getValueAt(r, 1);
        // A row is skipped only when both cells are empty. A row with an empty name still writes
        // the key prefix + ".", and a repeated name leaves the value of the last such row.
        if (name.length() > 0 || content.length() > 0) {
          vcg.setValue(HTMLUtils.METATAG_CUSTOM_KEY + "." + name,
              content);
        }
      }
    }
    // The result is false on every path, whether or not a panel was present.
    return false;
  }

  public void updatePreferenceLocale(Locale l) {
    // The locale is set on the default strings before any text is read, so every label below comes
    // out in the new language.
    Strings.getDefaultStrings().setLocale(l);
    name = Strings.getDefaultStrings().get("sitePrefSiteInfo");
    group.updateLocale(l);

    titleLabel.setText(Strings.getDefaultStrings().get("sitePrefSiteTitle"));
    locationLabel.setText(Strings.getDefaultStrings().get("sitePrefSiteLocation"));
    creatorLabel.setText(Strings.getDefaultStrings().get("sitePrefSiteCreator"));
    keywordsLabel.setText(Strings.getDefaultStrings().get("sitePrefSiteKeywords"));
    descriptionLabel.setText(Strings.getDefaultStrings().get("sitePrefSiteDescription"));
    metaTagLabel.setText(Strings.getDefaultStrings().get("sitePrefSiteMetaTag"));

    addButton.setText(Strings.getDefaultStrings().get("sitePrefSiteMetaTagAdd"));
    deleteButton.setText(Strings.getDefaultStrings().get("sitePrefSiteMetaTagDelete"));
    // The headers are replaced with two identifiers, the same count as the existing columns, so
    // the rows already in the table are kept.
    tableModel.setColumnIdentifiers(new Object[] { strings.get("sitePrefSiteMetaTagName"),
      strings.get("sitePrefSiteMetaTagContent") });
  }
}
