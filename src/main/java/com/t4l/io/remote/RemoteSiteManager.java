/*
 * A modal Swing dialog that edits a list of remote site accounts, with a table of site names,
 * General and Advanced tabs of account fields, and OK and Cancel buttons. Subclasses supply the
 * localized strings, the stored account properties, and the lookup and creation of RemoteAccount
 * objects. updateSitesList rebuilds the shared sites vector and the table rows together from
 * properties keys ending in ".id". Selecting a row saves the fields into the previous currentSite
 * and loads the new one, and OK saves the current site and the shared preferences. The
 * adjustingControls flag tells the listeners when a change comes from code rather than the user.
 */
package com.t4l.io.remote;

import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FileLabel;
import com.t4l.swing.IntegerPanel;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * The constructor calls init(), which calls the abstract getters, so subclass overrides run before
 * the subclass's own field initializers and constructor body.
 */
public
abstract class RemoteSiteManager extends JDialog  {
    /**
     * Looked up in both the constructor and init(), from the same key.
     */
    String title;

    /**
     * Label texts, each read from getStrings() under getStringsPrefix() plus a fixed key. The
     * protected ones are used by advancedPanel, which subclasses may override.
     */
    String hostTitle;
    String userTitle;
    String passTitle;
    String rememberPassTitle;
    protected String portTitle;
    protected String timeoutTitle;
    protected String initialDirTitle;
    String newButtonTitle;
    String copyButtonTitle;
    String deleteButtonTitle;
    String tabsLabelGeneral;
    String tabsLabelAdvanced;
    String okButtonTitle;
    String cancelButtonTitle;

    /**
     * newSite uses defaultSiteName as the base name for new sites, and the Copy action appends
     * defaultCopySiteSuffix to the source site's name.
     */
    String defaultSiteName;
    String defaultCopySiteSuffix;
    
    String errorPortNotANumber;
    String errorTimeoutNotANumber;

    JFrame
        frame;
    /**
     * Holds RemoteAccount objects in the same sorted order as the table rows, so a selected row
     * index r also indexes this vector. updateSitesList rebuilds both together.
     */
    Vector sites = new Vector();
    JTable
        sitesTable;
    JTextField
        hostField;
    JTextField
        userField;
    JPasswordField
        passField;
    JCheckBox
        rememberPasswordCheckbox;
    JTabbedPane
        tabs;
    protected IntegerPanel
        portField;
    protected IntegerPanel
        timeoutField;
    protected JTextField
        initialDirField;
    JButton
        newButton;
    JButton
        copyButton;
    JButton
        deleteButton;
    JButton
        okButton;
    JButton
        cancelButton;
    /**
     * The account whose values are shown in the fields, or null when none has been loaded. The
     * listeners save the fields into it before switching to another account.
     */
    RemoteAccount
        currentSite;
    /**
     * While true, tableModelListener returns at once and listSelectionListener loads a newly
     * selected site without first saving the fields into the old one.
     */
    boolean
        adjustingControls;
    
    Object
        cacheObject;

    /**
     * getStrings supplies the text, getStringsPrefix is prepended to every key, and
     * getStoredAccounts returns the properties that updateSitesList scans for ".id" keys.
     */
    public abstract Strings getStrings();
    public abstract String getSimpleName();
    public abstract Properties getStoredAccounts();
    public abstract String getStringsPrefix();

    /**
     * Copies every field into the account and ignores a null account. The account name is not
     * touched here, because it is edited in the table.
     */
    protected
    void
    saveSite(RemoteAccount account) {
        	if(account == null) return;
        	account.setHost(hostField.getText());
        	account.setUser(userField.getText());
        	String p = new String(passField.getPassword());
        	account.setRememberPass(rememberPasswordCheckbox.isSelected());
        	account.setPassword(p);
        	account.setPort(portField.getInt());
        	// the timeout is edited in seconds and stored in milliseconds
        	account.setTimeout(timeoutField.getInt()*1000);
        	account.setDefaultDir(initialDirField.getText());
    }

    /**
     * The inverse of saveSite. account must be non-null. The timeout is divided by 1000 with
     * integer division, so a stored 1500 shows as 1 and 45000 shows as 45. The fields are enabled
     * afterwards.
     */
    protected
    void
    loadSite(RemoteAccount account) {
        hostField.setText(account.getHost());
        	userField.setText(account.getUser());
        	String p = account.getPassword();
        	passField.setText(p);
        	rememberPasswordCheckbox.setSelected(account.getRememberPass());
        	portField.setInt(account.getPort());
        	timeoutField.setInt(account.getTimeout()/1000);
        	initialDirField.setText(account.getDefaultDir());
        	setEditable(true);
    }

    /**
     * Enables or disables every account field and the tabs together. The site table and the New,
     * Copy and Delete buttons stay enabled.
     */
    protected
    void
    setEditable(boolean b) {
        hostField.setEnabled(b);
        userField.setEnabled(b);
        passField.setEnabled(b);
        rememberPasswordCheckbox.setEnabled(b);
        portField.setEnabled(b);
        timeoutField.setEnabled(b);
        initialDirField.setEnabled(b);
        tabs.setEnabled(b);
    }
    
    /**
     * Because the dialog is modal, showing it blocks the caller until OK or Cancel hides it.
     */
    public
    RemoteSiteManager(JFrame frame) throws HeadlessException {
        super(frame);
        this.frame = frame;

        title = getStrings().getString(getStringsPrefix() + "DialogTitle");
        setTitle(title);
        setModal(true);
        setResizable(false);
        init();
        pack();
        pack();
        // A null location centers the dialog on the screen.
        setLocationRelativeTo(null);
        
        // init() ends with refresh(), which sets currentSite only when at least one site exists.
        // Otherwise the fields start disabled.
        setEditable(currentSite != null);
    }

    public
    JFrame
    getFrame() {
        return frame;
    }

    /**
     * Rebuilds the list, clears the General fields and selects the first site. The flag is set so
     * that the selection event does not save the just-cleared fields into the old currentSite.
     * When the list is empty, the fields stay blank and currentSite keeps its value.
     */
    public
    void
    refresh() {
        adjustingControls = true;
        updateSitesList();
        tabs.setSelectedIndex(0);
        hostField.setText("");
        userField.setText("");
        passField.setText("");
        if(sites.size()>0) {
            sitesTable.setRowSelectionInterval(0, 0);
            currentSite = (RemoteAccount)sites.get(0);
            loadSite(currentSite);
        }
        adjustingControls = false;
    }

    /**
     * Every control must exist before accountPanel runs, because generalPanel and advancedPanel
     * attach tooltips to them and add them to the layout. refresh() comes last because it needs
     * the table, tabs and fields.
     */
    protected
    void
    init() {
        title = getStrings().getString(getStringsPrefix() + "DialogTitle");
        hostTitle = getStrings().getString(getStringsPrefix() + "HostLabel");
        userTitle = getStrings().getString(getStringsPrefix() + "UsernameLabel");
        passTitle = getStrings().getString(getStringsPrefix() + "PasswordLabel");
        rememberPassTitle = getStrings().getString(getStringsPrefix() + "RemeberPasswordLabel");
        portTitle = getStrings().getString(getStringsPrefix() + "PortLabel");
        timeoutTitle = getStrings().getString(getStringsPrefix() + "TimeoutLabel");
        initialDirTitle = getStrings().getString(getStringsPrefix() + "InitialDirectoryLabel");
        
        newButtonTitle = getStrings().getString(getStringsPrefix() + "NewSiteLabel");
        copyButtonTitle = getStrings().getString(getStringsPrefix() + "CopySiteLabel");
        deleteButtonTitle = getStrings().getString(getStringsPrefix() + "DeleteSiteLabel");
        tabsLabelGeneral = getStrings().getString(getStringsPrefix() + "GeneralTabLabel");
        tabsLabelAdvanced = getStrings().getString(getStringsPrefix() + "AdvancedTabLabel");
        okButtonTitle = getStrings().getString(getStringsPrefix() + "OKLabel");
        cancelButtonTitle = getStrings().getString(getStringsPrefix() + "CancelLabel");
        
        defaultSiteName = getStrings().getString(getStringsPrefix() + "NewSiteDefaultName");
        defaultCopySiteSuffix = getStrings().getString(getStringsPrefix() + "CopiedSiteDefaultSuffix");
        
        errorPortNotANumber = getStrings().getString(getStringsPrefix() + "PortInputNotANumber");
        errorTimeoutNotANumber = getStrings().getString(getStringsPrefix() + "TimeoutInputNotANumber");
        
        hostField = new JTextField();
        userField = new JTextField();
        passField = new JPasswordField();
        passField.setFont(hostField.getFont());
        rememberPasswordCheckbox = new JCheckBox(rememberPassTitle);
        // On a Mac the checkbox text is drawn in a 10-point font.
        if(OSTricks.usingMac) {
            rememberPasswordCheckbox.setFont(rememberPasswordCheckbox.getFont().deriveFont(10f));
        }
        portField = new IntegerPanel(0,50000,21,1);
        // The timeout is edited in seconds. saveSite and loadSite convert it to and from
        // milliseconds.
        timeoutField = new IntegerPanel(0,60,30,1);
        initialDirField = new JTextField();
        
        JPanel lPanel = listPanel();
        JTabbedPane aPanel = accountPanel();
        // Gives the tabs the list panel's preferred size so that the two columns match.
        aPanel.setPreferredSize(lPanel.getPreferredSize());
        GridBagLayout gbl = new GridBagLayout();
        Container c = getContentPane();
        c.setLayout(gbl);
        // The list goes in cell (0,0) and the tabs in (1,0). The buttons row below spans both
        // columns and is anchored to the right.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5,5,5,5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        c.add(lPanel, gbc);
        ++gbc.gridx;
        c.add(aPanel, gbc);

        ++gbc.gridy;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.EAST;
        c.add(buttonsPanel(), gbc);
        
        refresh();
    }
    
    /**
     * One 14x14 folder image, shared by the icon cell of every row.
     */
    static private BufferedImage FOLDER_IMAGE = ImageUtilities.createScaledImage(FileLabel.getDirectoryImage(null), 14, 14, true, false);

    /**
     * Builds the two-column site table (icon, name) in a scroll pane, with the New, Copy and
     * Delete buttons beneath it.
     */
    private JPanel listPanel() {
        DefaultTableModel model = new DefaultTableModel() {

					// Only the name column (index 1) can be edited. The icon column cannot.
					public boolean isCellEditable(int rowIndex, int vColIndex) {
					    return vColIndex==1?true:false;
					}
				};

    	   // When the selection moves while a name is being edited, the edit is committed first.
    	   // If the editor value is null, the selection event is dropped entirely.
    	   sitesTable = new JTable(model) {

					public void valueChanged(ListSelectionEvent e) {
					    Object obj = e.getSource();
					    if(obj == getSelectionModel()) {
					        if(isEditing()) {
					            int row = getEditingRow();
					            if(getCellEditor().getCellEditorValue()==null) return;

					            // Committing the edit fires a model update, which makes
					            // tableModelListener rebuild the rows and clears the selection.
					            // The editing row is therefore selected again afterwards.
					            super.valueChanged(e);
					            getCellEditor().stopCellEditing();

					            // keep the edited row selected after the edit is committed
					            setRowSelectionInterval(row, row);
					        }
					        else super.valueChanged(e);
					    }
					    else super.valueChanged(e);
					}
				};

    	sitesTable.setToolTipText(getStrings().getString(getStringsPrefix() + "ListTip"));
        					        sitesTable.setCellSelectionEnabled(false);
        					        sitesTable.setRowSelectionAllowed(true);
        					        Icon ico = new ImageIcon(FOLDER_IMAGE);
        					        
        							// Each addColumn call with a one-element array leaves one
        							// placeholder row, and updateSitesList removes it.
        							model.addColumn("Icon", new Object[]{ico});
        							model.addColumn("Name", new Object[]{""});
        							
        							sitesTable.setShowGrid(false);
        							sitesTable.setIntercellSpacing(new Dimension(0,0));
        					        // Single selection, so getSelectedRow() identifies the one selected site.
        					        sitesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        							sitesTable.getTableHeader().setResizingAllowed(false);
        					        sitesTable.getTableHeader().setVisible(false);
        					        sitesTable.getTableHeader().setEnabled(false);
        							sitesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        							TableColumn col = sitesTable.getColumnModel().getColumn(0);
        					        col.setPreferredWidth(20);
        							col.setMinWidth(20);
        							col.setMaxWidth(20);
        							// The icon renderer draws the ImageIcon values as images
        							// rather than as their toString text.
        							col.setCellRenderer(sitesTable.getDefaultRenderer(Icon.class));
        							col = sitesTable.getColumnModel().getColumn(1);
        					        DefaultCellEditor editor = new DefaultCellEditor(new JTextField());
        					        // With 99 clicks required, mouse clicks effectively never
        					        // start an edit. Key presses still can, because
        					        // DefaultCellEditor checks the click count only for mouse
        					        // events.
        					        editor.setClickCountToStart(99);
        							col.setCellEditor(editor);
        					        
        					        Dimension dim = new Dimension(200,150);
        							sitesTable.setPreferredScrollableViewportSize(dim);
        							// The model listener handles renames, and the selection
        							// listener switches the loaded site.
        							sitesTable.getModel().addTableModelListener(tableModelListener);
        					        sitesTable.addMouseListener(mouseAdapter);
        					        sitesTable.getSelectionModel().addListSelectionListener(listSelectionListener);
        							JScrollPane scroll = new JScrollPane(sitesTable);
        							scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        							scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        							scroll.setBackground(Color.white);
        					        scroll.getViewport().setBackground(Color.white);
        							
        					        newButton = new JButton(newButtonTitle);
        					        copyButton = new JButton(copyButtonTitle);
        					        deleteButton = new JButton(deleteButtonTitle);
        					        newButton.setToolTipText(getStrings().getString(getStringsPrefix() + "NewButtonTip"));
        					        copyButton.setToolTipText(getStrings().getString(getStringsPrefix() + "CopyButtonTip"));
        					        deleteButton.setToolTipText(getStrings().getString(getStringsPrefix() + "DeleteButtonTip"));
        					        newButton.addActionListener(actionListener);
        					        copyButton.addActionListener(actionListener);
        					        deleteButton.addActionListener(actionListener);
        					        
        					        // The scroll pane spans three columns and takes all extra
        					        // space. The three buttons sit one per column in the row
        					        // below.
        					        JPanel p = new JPanel(new GridBagLayout());
        					        GridBagConstraints gbc = new GridBagConstraints();
        					        gbc.anchor = GridBagConstraints.CENTER;
        					        gbc.fill = GridBagConstraints.BOTH;
        					        gbc.gridheight = 1;
        					        gbc.gridwidth = 3;
        					        gbc.gridx = 0;
        					        gbc.gridy = 0;
        					        gbc.insets = new Insets(5,5,5,5);
        					        gbc.ipadx = 0;
        					        gbc.ipady = 0;
        					        gbc.weightx = 1;
        					        gbc.weighty = 1;
        					        p.add(scroll, gbc);
        					        ++gbc.gridy;
        					        gbc.gridwidth = 1;
        					        gbc.anchor = GridBagConstraints.CENTER;
        					        gbc.fill = GridBagConstraints.NONE;
        					        gbc.weightx = 0;
        					        gbc.weighty = 0;
        					        p.add(newButton, gbc);
        					        ++gbc.gridx;
        					        p.add(copyButton, gbc);
        					        ++gbc.gridx;
        					        p.add(deleteButton, gbc);
            
        					        MiscAWT.equalizeButtons(new JComponent[]{newButton, copyButton, deleteButton});
        					        
        					        return p;
    }

    /**
     * Sets the tabs field, which setEditable and refresh use.
     */
    private JTabbedPane accountPanel() {
        tabs = new JTabbedPane();
        tabs.add(tabsLabelGeneral, generalPanel());
        tabs.add(tabsLabelAdvanced, advancedPanel());
        return tabs;
    }

    /**
     * Labels go in column 0, aligned right, and fields go in column 1, stretched. The checkbox
     * spans both columns, and an empty panel with weighty 1 pushes the rows to the top.
     */
    private JPanel generalPanel() {
        hostField.setToolTipText(getStrings().getString(getStringsPrefix() + "FTPFileDialog.HostFieldTip"));
			        userField.setToolTipText(getStrings().getString(getStringsPrefix() + "FTPFileDialog.UsernameFieldTip"));
			        passField.setToolTipText(getStrings().getString(getStringsPrefix() + "FTPFileDialog.PasswordFieldTip"));
			        rememberPasswordCheckbox.setToolTipText(getStrings().getString(getStringsPrefix() + "RemeberPasswordCheckboxTip"));
			        JPanel p = new JPanel(new GridBagLayout());
			        GridBagConstraints gbc = new GridBagConstraints();
			        gbc.anchor = GridBagConstraints.EAST;
			        gbc.fill = GridBagConstraints.NONE;
			        gbc.gridheight = 1;
			        gbc.gridwidth = 1;
			        gbc.gridx = 0;
			        gbc.gridy = 0;
			        gbc.insets = new Insets(5,5,5,5);
			        gbc.ipadx = 0;
			        gbc.ipady = 0;
			        gbc.weightx = 0;
			        gbc.weighty = 0;
			        p.add(new JLabel(hostTitle), gbc);
			        ++gbc.gridy;
			        p.add(new JLabel(userTitle), gbc);
			        ++gbc.gridy;
			        p.add(new JLabel(passTitle), gbc);
			        gbc.anchor = GridBagConstraints.WEST;
			        gbc.fill = GridBagConstraints.BOTH;
			        gbc.weightx = 1;
			        gbc.gridy = 0; gbc.gridx = 1;
			        p.add(hostField, gbc);
			        ++gbc.gridy;
			        p.add(userField, gbc);
			        ++gbc.gridy;
			        p.add(passField, gbc);
			        ++gbc.gridy;
			        gbc.gridx = 0;
			        gbc.anchor = GridBagConstraints.EAST;
			        gbc.fill = GridBagConstraints.NONE;
			        gbc.gridwidth = 2;
			        p.add(rememberPasswordCheckbox, gbc);
			        gbc.fill = GridBagConstraints.BOTH;
			        gbc.weighty = 1;
			        ++gbc.gridy;
			        p.add(new JPanel(), gbc);
			        return p;
			    }

    /**
     * Protected so that subclasses can supply their own advanced settings. The port and timeout
     * panels keep their natural size, while the directory field stretches.
     */
    protected
    JPanel
    advancedPanel() {
	        portField.setToolTipText(getStrings().getString(getStringsPrefix() + "PortTip"));
	        timeoutField.setToolTipText(getStrings().getString(getStringsPrefix() + "TimeoutTip"));
	        initialDirField.setToolTipText(getStrings().getString(getStringsPrefix() + "DefaultDirectoryTip"));
	        JPanel p = new JPanel(new GridBagLayout());
	        GridBagConstraints gbc = new GridBagConstraints();
	        gbc.anchor = GridBagConstraints.EAST;
	        gbc.fill = GridBagConstraints.NONE;
	        gbc.gridheight = 1;
	        gbc.gridwidth = 1;
	        gbc.gridx = 0;
	        gbc.gridy = 0;
	        gbc.insets = new Insets(5,5,5,5);
	        gbc.ipadx = 0;
	        gbc.ipady = 0;
	        gbc.weightx = 0;
	        gbc.weighty = 0;
	        p.add(new JLabel(portTitle), gbc);
	        ++gbc.gridy;
	        p.add(new JLabel(timeoutTitle), gbc);
	        ++gbc.gridy;
            p.add(new JLabel(initialDirTitle), gbc);
	        gbc.anchor = GridBagConstraints.WEST;
	        gbc.fill = GridBagConstraints.NONE;
	        gbc.weightx = 1;
	        gbc.gridy = 0; gbc.gridx = 1;
	        p.add(portField, gbc);
	        ++gbc.gridy;
	        p.add(timeoutField, gbc);
	        ++gbc.gridy;
	        gbc.fill = GridBagConstraints.BOTH;
            p.add(initialDirField, gbc);
	        gbc.weighty = 1;
	        ++gbc.gridy;
	        p.add(new JPanel(), gbc);
	        return p;
	    }

    /**
     * Cancel is placed to the left of OK.
     */
    private JPanel buttonsPanel() {
        okButton = new JButton(okButtonTitle);
			        cancelButton = new JButton(cancelButtonTitle);
			        okButton.addActionListener(actionListener);
			        cancelButton.addActionListener(actionListener);
			        JPanel p = new JPanel(new GridBagLayout());
			        GridBagConstraints gbc = new GridBagConstraints();
			        gbc.anchor = GridBagConstraints.EAST;
			        gbc.fill = GridBagConstraints.NONE;
			        gbc.gridheight = 1;
			        gbc.gridwidth = 1;
			        gbc.gridx = 0;
			        gbc.gridy = 0;
			        gbc.insets = new Insets(0,5,0,5);
			        gbc.ipadx = 0;
			        gbc.ipady = 0;
			        gbc.weightx = 1;
			        gbc.weighty = 0;
			        p.add(cancelButton, gbc);
			        ++gbc.gridx;
			        p.add(okButton, gbc);
			        MiscAWT.equalizeButtons(new JComponent[]{cancelButton, okButton});
			        return p;
			    }

    /**
     * Handles all five buttons, choosing the action by comparing the event source.
     */
    ActionListener actionListener =
			        new ActionListener() {
			            public void actionPerformed(ActionEvent e) {
			                Object c = e.getSource();
			                if (c == okButton) {
			                    // Commits an in-progress rename before saving. Because the commit
			                    // rebuilds the rows and drops the selection, row r is selected
			                    // again so that currentSite stays on a row.
			                    if(sitesTable.getCellEditor()!=null) {
			                        int r = sitesTable.getSelectedRow();
			                        sitesTable.getCellEditor().stopCellEditing();
			                        sitesTable.setRowSelectionInterval(r, r);
			                    }
			                    saveSite(currentSite);
			                    // the sites live in the shared preferences, which no shutdown hook saves
			                    PreferenceManager.shared.save();
			                    setVisible(false);
			                }
			                else if (c == cancelButton) {
			                    setVisible(false);
			                }
			                else if(c == newButton) {
			                    newSite(null);
			                }
			                else if(c == deleteButton) {
			                    // refresh() rebuilds the rows from getStoredAccounts, so a row
			                    // disappears only to the extent that delete() removes the account
			                    // from those properties. currentSite is cleared first so that,
			                    // with no sites left, it does not keep the deleted account.
			                    int r = sitesTable.getSelectedRow();
			                    if(r>=0) {
			                        RemoteAccount a = (RemoteAccount)sites.get(r);
			                        a.delete();
			                        currentSite = null;
			                        refresh();
			                    }
			                }
			                else if(c == copyButton) {
			                    int r = sitesTable.getSelectedRow();
			                    if(r>=0) {
			                        RemoteAccount a = (RemoteAccount)sites.get(r);
			                        a.getName();
			                        newSite(a.getName() + " " + defaultCopySiteSuffix);
			                        loadSite(a);
			                        saveSite(currentSite);
			                    }
			                }
			            }
			        };

    MouseAdapter mouseAdapter =
			    new MouseAdapter() {
			    };

    /**
     * Commits any edit, then detaches the model listener so that removing and adding rows does not
     * fire rename handling. It rebuilds sites and the rows, and reattaches the listener.
     */
    private void updateSitesList() {
			        if(sitesTable.getCellEditor()!=null) {
			            sitesTable.getCellEditor().stopCellEditing();
			        }
			        DefaultTableModel model = (DefaultTableModel)sitesTable.getModel();
			        model.removeTableModelListener(tableModelListener);
			        int rowcount = model.getRowCount();
			        if(rowcount>0) {
			            // Rows are removed from last to first so that each index stays valid as
			            // later rows shift up.
			            for(int i=rowcount-1; i>=0; --i) {
			                model.removeRow(i);
			            }
			        }
			        sites.clear();

			        Properties prefs = getStoredAccounts();
			        
			        // The value under each ".id" key is parsed as a long; for example, a value of
			        // 42 leads to getAccount(42). A value that is not a number throws
			        // NumberFormatException, and a null account is skipped.
			        Enumeration e = prefs.keys();
			        while(e.hasMoreElements()) {
			            String s = (String)e.nextElement();
			            if(s.endsWith(".id")) {
			                String n = (String)prefs.get(s);
			                long id = Long.parseLong(n);
			                RemoteAccount account = getAccount(id);
			                if(account!=null) {
			                    sites.add(account);
			                }
			            }
			        }
			        // Sorting uses RemoteAccount's natural ordering. The rows are then added in
			        // this order, which keeps row indexes equal to sites indexes.
			        Collections.sort(sites);
			        for(int i=0; i<sites.size(); ++i) {
			            RemoteAccount a = (RemoteAccount)sites.get(i);
			            model.addRow(new Object[]{new ImageIcon(FOLDER_IMAGE), a.getName()});
			        }
			        model.addTableModelListener(tableModelListener);
    }

    /**
     * Applies a name typed into the table to the matching account. It sets adjustingControls
     * itself, so the rebuild it triggers does not save fields into the wrong site.
     */
    TableModelListener tableModelListener =
			    new TableModelListener() {
			        public void tableChanged(TableModelEvent e) {
			            if(adjustingControls) return;
			            adjustingControls = true;
			            int r = e.getFirstRow();
			            if(r<sites.size() && e.getType()==TableModelEvent.UPDATE) {
			                RemoteAccount account = (RemoteAccount)sites.get(r);
			                Object o = sitesTable.getValueAt(r, 1);
			                String newval = account.getName();
			                if(o instanceof JLabel) {
			                    newval = ((JLabel)o).getText();
			                }
			                else
			                    newval = o.toString();

			                // An empty or whitespace-only name is rejected. For example, renaming
			                // "Home" to "  " leaves the account named "Home", and the rebuild
			                // shows "Home" again.
			                boolean validName = newval!=null && newval.trim().length()>0;
			                if(validName && !account.getName().equals(newval)) {
			                    account.setName(newval);
			                }
			                // The rebuild re-sorts the rows by the new name.
			                updateSitesList();
			            }
			            adjustingControls = false;
			        }
			    };

    /**
     * Selecting a different account saves the fields into the previous currentSite, unless
     * adjustingControls is set, and then loads the new account. Reselecting the same account does
     * nothing, and no selection disables the fields.
     */
    ListSelectionListener listSelectionListener =
			    new ListSelectionListener() {
			        public void valueChanged(ListSelectionEvent e) {
			            Object obj = e.getSource();
			            if(obj == sitesTable.getSelectionModel()) {
			                int r = sitesTable.getSelectedRow();
			                if(r>=0) {
			                    RemoteAccount account = (RemoteAccount)sites.get(r);
			                    if(!account.equals(currentSite)) {
			                        if(!adjustingControls) {
			                            if(currentSite!=null) {
			                                saveSite(currentSite);
			                            }
			                        }
			                        currentSite = account;
			                        loadSite(account);
			                    }
			                }
			                else {

			                    setEditable(false);
			                }
			            }
			        }
			    };

    /**
     * On focus loss, commits any pending rename and reselects the edited row, which the commit's
     * rebuild would otherwise leave unselected.
     */
    FocusListener listFocusListener =
			    new FocusListener() {
			        public void focusGained(FocusEvent e) {
			        }

			        public void focusLost(FocusEvent e) {
			            if(sitesTable.getCellEditor()!=null) {
			                int r = sitesTable.getSelectedRow();
			                sitesTable.getCellEditor().stopCellEditing();
			                sitesTable.setRowSelectionInterval(r, r);
			            }
			        }
			    };

    /**
     * Returns the account for a stored id, or null to leave that id out of the list.
     */
    public
    abstract
    RemoteAccount getAccount(long id);

    /**
     * newSite selects the new account only if updateSitesList then finds an account with its name
     * among getStoredAccounts.
     */
    public
    abstract
    RemoteAccount createAccount(String name);

    /**
     * Picks a name no site uses by appending " 1", " 2" and so on. For example, with "Site" and
     * "Site 1" taken, it tries "Site" and "Site 1", then settles on "Site 2".
     */
    public
    void
    newSite(String defaultName) {
			        if(defaultName==null) defaultName = defaultSiteName;
			        int c=1;
			        String defname = defaultName;
			        boolean okName = false;
			        // append an increasing number until the name is not used by any site
			        while(!okName) {
			            boolean goodname = true;
			            for(int i=0; i<sites.size(); ++i) {
			                RemoteAccount a = (RemoteAccount)sites.get(i);
			                if(a.getName().equals(defname)) {
			                    goodname = false;
			                }
			            }
			            if(goodname) {
			                okName = true;
			                break;
			            }
			            else {
			                defname = defaultName + " " + c++;
			            }
			        }
			        
			        // Clearing the selection makes the listener disable the fields while keeping
			        // currentSite. Selecting the new row afterwards then saves the fields into the
			        // old site before loading the new one.
			        sitesTable.getSelectionModel().clearSelection();
			        setEditable(false);
			        RemoteAccount n = createAccount(defname);
			        updateSitesList();
			        int r = -1;
			        // Names are unique after the loop above, so at most one row matches. If
			        // several did, the last match would win.
			        for(int i=0; i<sites.size(); ++i) {
			            RemoteAccount z = (RemoteAccount)sites.get(i);
			            if(z.getName().equals(n.getName())) {
			                r = i;
			            }
			        }
			        sitesTable.getSelectionModel().setSelectionInterval(r, r);
			    }

    /**
     * Does nothing if the cell is already fully visible or the table is not in a viewport.
     * Otherwise it subtracts the view position to convert the cell rectangle to viewport
     * coordinates; for example, a cell at y=300 with the view at y=100 becomes y=200.
     */
    public 
    void 
    scrollToVisible(JTable table, int rowIndex, int vColIndex) {
			        if(isCellVisible(table,rowIndex,vColIndex)) return;
			        if (!(table.getParent() instanceof JViewport)) {
			            return;
			        }
			        JViewport viewport = (JViewport)table.getParent();
			        Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
			        Point pt = viewport.getViewPosition();
			        rect.setLocation(rect.x-pt.x, rect.y-pt.y);
			        viewport.scrollRectToVisible(rect);
    }

    /**
     * True only when the whole cell rectangle, spacing included, lies inside the visible extent.
     * For example, with a 150-pixel-high extent at view y=0, a row from y=140 to y=156 returns
     * false. Returns false when the table has no viewport parent.
     */
    public 
    boolean 
    isCellVisible(JTable table, int rowIndex, int vColIndex) {
			        if (!(table.getParent() instanceof JViewport)) {
			            return false;
			        }
			        JViewport viewport = (JViewport)table.getParent();
			        Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
			        Point pt = viewport.getViewPosition();
			        rect.setLocation(rect.x-pt.x, rect.y-pt.y);
			        return new Rectangle(viewport.getExtentSize()).contains(rect);
    }
}
