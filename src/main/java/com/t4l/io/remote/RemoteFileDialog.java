/*
 * A modal Swing dialog that signs in to a remote server and lets the user browse, create, rename
 * and delete folders there before choosing where to save. A login card collects host, user and
 * password, prefilled from last-used preferences and stored favorites. The login button runs
 * loginRunnable on a background thread, and on success the card layout switches to a browser card
 * holding a path combo and a directory table. Folder operations are requested by setting shared
 * fields (chdirPath, mkdirPath, rmdirPath and the rename pair) and then starting a Runnable on
 * actionThread, which most branches only replace when it is no longer alive. After the dialog
 * hides, getResult returns the connected Remote only if closeDialog(true) was called; otherwise it
 * quits the connection.
 */
package com.t4l.io.remote;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.ComboBoxRenderer;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TextContextualMenu;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Subclasses supply localized strings, the site manager, the Remote factory, account lookup, a
 * preference key prefix and the stored-account properties. The constructor calls several of these
 * abstract methods, so they run before any subclass field initializer and must not depend on
 * subclass state.
 */
public abstract class RemoteFileDialog extends JDialog {

	/**
	 * These localized labels are read once in the constructor from getStrings(), with keys built
	 * from getStringsPrefix(). The panels read them while laying themselves out.
	 */
	String favoritesTitle;

	String connectionTitle;

	String hostTitle;

	String userTitle;

	String passTitle;

	String saveInTitle;

	String saveButtonTitle;

	String openButtonTitle;

	String deleteFolderWarningTitle;

	String deleteFolderWarningMessage;

	/**
	 * Every visible text in the dialog comes from here, looked up with getStringsPrefix() plus a
	 * suffix such as "SaveLabel" or "HostFieldTip".
	 */
	public abstract Strings getStrings();

	public abstract String getStringsPrefix();

	/**
	 * Called lazily the first time the edit-favorites button is pressed; the result is cached in
	 * manager and reused on later presses.
	 */
	public abstract RemoteSiteManager getRemoteSiteManager(JFrame frame);

	/**
	 * loginRunnable calls this only while remote is null, then attaches remoteListener to the new
	 * instance.
	 */
	public abstract Remote getNewRemote(JFrame frame);

	/**
	 * sitesList calls this with each id parsed from a stored-account key ending in ".id"; a null
	 * return leaves that entry out of the favorites.
	 */
	public abstract RemoteAccount getRemoteAccount(long id);

	/**
	 * Used as the prefix of preference keys such as getSimpleName() + ".host.last", so each
	 * subclass keeps its own last-used values.
	 */
	public abstract String getSimpleName();

	/**
	 * sitesList scans these properties for keys ending in ".id", whose values must parse as long
	 * ids.
	 */
	public abstract Properties getStoredAccounts();

	/**
	 * Created on the first edit-favorites action and kept for later ones.
	 */
	RemoteSiteManager manager;
	/**
	 * Owner frame, passed to the abstract factories and used as the parent of the question
	 * dialogs.
	 */
	JFrame frame;

	/**
	 * Holds two cards named "login" and "browser"; loginRunnable switches to "browser" once a
	 * connection succeeds.
	 */
	JPanel cards;

	CardLayout cardLayout;

	/**
	 * Holds one JLabel per entry of sites, in the same order, so a selected index maps straight
	 * into sites.
	 */
	JComboBox favorites;

	JTextField hostField;

	JTextField userField;

	JPasswordField passField;

	/**
	 * Stays null until the first login creates it; getResult sets it back to null when the dialog
	 * closes without saving.
	 */
	Remote remote;

	/**
	 * The favorite last loaded into the fields; loginRunnable applies its settings and default
	 * folder only while the host field still equals its host.
	 */
	RemoteAccount account;

	JButton editFavoriteButton;

	JButton loginButton;

	JButton saveButton;

	JButton openButton;

	/**
	 * Each card has its own Cancel button, and both share the same action branch.
	 */
	JButton cancelLoginButton;

	JButton cancelSaveButton;

	/**
	 * Path breadcrumb rebuilt by updateSaveDirectoryList: item 0 is "/" and each later item is one
	 * segment of the current remote folder.
	 */
	JComboBox saveDirectory;

	ToolbarButton upDirectory;

	ToolbarButton newDirectory;

	ToolbarButton deleteDirectory;

	/**
	 * Two columns, a folder icon and an editable name; row i corresponds to index i of
	 * currentDirVector.
	 */
	JTable directories;

	/**
	 * The host argument is not used; the title is the localized "Title" string.
	 */
	public void updateTitle(String host) {
		String title = getStrings().getString(getStringsPrefix() + "Title");
		setTitle(title);
	}

	/**
	 * Shows progress on the login card; remoteListener echoes commands, replies and byte counts
	 * here as well as on statusLabel.
	 */
	JLabel loginLabel = new JLabel(" ");

	JLabel statusLabel = new JLabel(" ");

	/**
	 * Started for the length of loginRunnable; statusIdler is started and stopped around the
	 * folder operations on the browser card.
	 */
	JIdler idler = new JIdler();

	JIdler statusIdler = new JIdler();

	/**
	 * Item 0 is the changed-pages choice and item 1 the all-pages choice; loginRunnable sets the
	 * index from the remote's current setting.
	 */
	JComboBox publishPages;

	/**
	 * A 14x14 scaled folder image shared by the table rows and the path combo items.
	 */
	private static BufferedImage FOLDER_IMAGE = ImageUtilities
			.createScaledImage(FileLabel.getDirectoryImage(null), 14, 14,
					true, false);

	/**
	 * A 14x14 scaled copy of the default image for the "txt" file type.
	 */
	private static BufferedImage FILE_IMAGE = ImageUtilities
			.createScaledImage(FileLabel.getDefaultFileTypeImage("txt", null),
					14, 14, true, false);

	private static final Icon FOLDER_ICON = new ImageIcon(FOLDER_IMAGE);

	private static final Icon FILE_ICON = new ImageIcon(FILE_IMAGE);

	/**
	 * Holds the folder names exactly as last listed, one per table row, so a row's current cell
	 * value can be compared with its original name to detect an in-place rename.
	 */
	Vector currentDirVector = new Vector();

	/**
	 * Reentry guard: the action, item and table-model listeners return at once while it is true,
	 * so programmatic changes to combos and the table do not trigger further actions.
	 */
	boolean adjustingControls = false;

	/**
	 * Bound to publishPages. Picking the all-pages item makes remote skip its existing-file check,
	 * and any other item turns the check back on.
	 */
	ActionListener actionlistener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			String pages = (String) publishPages.getSelectedItem();

			if (pages == getStrings().getString(
					getStringsPrefix() + "AllPages")) {
				remote.ignoreExistingFileCheck(true);
			} else {
				remote.ignoreExistingFileCheck(false);
			}

		}
	};

	/**
	 * Single dispatcher for buttons and combos, keyed on the event source. Branches that talk to
	 * the server hand their work to a Runnable on actionThread instead of blocking the event
	 * thread.
	 */
	ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			if (adjustingControls)
				return;
			adjustingControls = true;
			// Commits any name edit in progress first, so the table values read below reflect what
			// the user typed.
			if (directories.getCellEditor() != null)
				directories.getCellEditor().stopCellEditing();
			Object obj = e.getSource();
			// The selected index is valid for sites because sitesList fills both in the same
			// sorted order.
			if (obj == favorites) {
				int i = favorites.getSelectedIndex();
				if (i >= 0) {
					RemoteAccount account = (RemoteAccount) sites.get(i);
					loadSite(account);
				}
			} else if (obj == cancelLoginButton || obj == cancelSaveButton) {
				if (actionThread.isAlive()) {
					continueAction = false;
					loginLabel.setText("");
					loginButton.setEnabled(true);
					idler.stop();
					if (remote != null) {
						remote.abort();
					}
				} else {
					closeDialog(false);
				}
			} else if (obj == saveButton) {
				actionThread = new Thread(saveRunnable);
				actionThread.start();
			} else if (obj == openButton) {
				int r = directories.getSelectedRow();
				Object o = directories.getValueAt(r, 1);
				String oldval = (String) currentDirVector.get(r);
				String newval = null;
				if (o instanceof JLabel) {
					newval = ((JLabel) o).getText();
				} else {
					newval = o.toString();
				}
				if (!newval.equals(oldval)) {
					renameOldname = oldval;
					renameNewname = newval;
				}
				// Only a plain String cell navigates. The target is pwd + "/" + name + "/", so pwd
				// "/www" and row "img" give "/www/img/".
				if (o instanceof String) {
					String path = null;
					try {
						path = remote.pwd();
					} catch (Exception e1) {
						adjustingControls = false;
						e1.printStackTrace();
						return;
					}
					path += "/" + o + "/";
					chdirPath = path;
					// A click that arrives while another operation is running starts nothing; only
					// chdirPath is overwritten.
					if (!actionThread.isAlive()) {
						actionThread = new Thread(chdirRunnable);
						actionThread.start();
					}
				}
			} else if (obj == editFavoriteButton) {
				if (manager == null) {
					manager = getRemoteSiteManager(frame);
				}
				manager.refresh();
				manager.setVisible(true);
				sitesList();

			} else if (obj == loginButton) {
				loginLabel.setText(getStrings().getString(
						getStringsPrefix() + "LoginStausMessage"));
				loginButton.setEnabled(false);
				actionThread = new Thread(loginRunnable);
				actionThread.start();
			} else if (obj == saveDirectory) {
				int sel = saveDirectory.getSelectedIndex();
				String path = "/";
				for (int i = 0; i <= sel; i++) {
					if (sel < saveDirectory.getItemCount()) {
						Object o = saveDirectory.getItemAt(i);
						String d = "";
						if (o instanceof JLabel) {
							d = ((JLabel) o).getText();
						} else {
							d = o.toString();
						}
						if (d == "/" || d == "")
							continue;
						path += d + "/";
					}
				}
				chdirPath = path;
				if (!actionThread.isAlive()) {
					actionThread = new Thread(chdirRunnable);
					actionThread.start();
				}
			} else if (obj == upDirectory) {
				if (remote == null) {
					adjustingControls = false;
					return;
				}
				String path = null;
				try {
					path = remote.pwd();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (path == null) {
					adjustingControls = false;
					return;
				}
				if (path.equals("/")) {
					adjustingControls = false;
					return;
				}
				int r = directories.getSelectedRow();
				if (r > -1) {
					Object o = directories.getValueAt(r, 1);
					String oldval = (String) currentDirVector.get(r);
					String newval = null;
					if (o instanceof JLabel) {
						newval = ((JLabel) o).getText();
					} else {
						newval = o.toString();
					}
					if (!newval.equals(oldval)) {
						renameOldname = oldval;
						renameNewname = newval;
					}
				}
				if (!actionThread.isAlive()) {
					actionThread = new Thread(cdupRunnable);
					actionThread.start();
				}
			} else if (obj == newDirectory) {
				// Picks the first free name: "UntitledFolder", then "UntitledFolder1",
				// "UntitledFolder2" and so on, each checked against currentDirVector.
				String defaultName = "UntitledFolder";
				String defname = defaultName;
				int c = 1;
				while (currentDirVector.contains(defname)) {
					defname = defaultName + (c++);
				}
				int r = directories.getSelectedRow();
				if (r > -1) {
					Object o = directories.getValueAt(r, 1);
					String oldval = (String) currentDirVector.get(r);
					String newval = null;
					if (o instanceof JLabel) {
						newval = ((JLabel) o).getText();
					} else {
						newval = o.toString();
					}
					if (!newval.equals(oldval)) {
						renameOldname = oldval;
						renameNewname = newval;
					}
				}
				// mkdirRunnable applies any rename recorded above before it creates the folder.
				mkdirPath = defname;
				if (!actionThread.isAlive()) {
					actionThread = new Thread(mkdirRunnable);
					actionThread.start();
				}
			} else if (obj == deleteDirectory) {
				int r = directories.getSelectedRow();
				if (r >= 0) {
					String dir = (String) currentDirVector.get(r);
					Object o = directories.getValueAt(r, 1);
					dir = (String) o;
					String oldval = (String) currentDirVector.get(r);
					String newval = null;
					if (o instanceof JLabel) {
						newval = ((JLabel) o).getText();
					} else {
						newval = o.toString();
					}
					if (!newval.equals(oldval)) {
						dir = oldval;
					}
					// Modality is dropped while the question dialog is up and restored afterwards;
					// only the answer value 1 goes on to delete.
					setModal(false);
					int ans = MessageDialog.showQuestionDialog(frame,
							deleteFolderWarningMessage,
							2,
							deleteFolderWarningTitle);
					setModal(true);
					if (ans == 1) {
						rmdirPath = dir;
						if (!actionThread.isAlive()) {
							actionThread = new Thread(rmdirRunnable);
							actionThread.start();
						}
					}
				}
			}
			// Reset at the end of every branch; the early returns above reset it themselves.
			adjustingControls = false;
		}
	};

	/**
	 * If the current folder already has an index.html, asks before overwriting, and any answer
	 * other than 1 leaves the dialog open. Without that file, res keeps its default of 1 and the
	 * dialog closes with save set to true.
	 */
	Runnable saveRunnable = new Runnable() {

		@Override
		public void run() {
			int res = 1;
			if (remote.exists(null, "index.html")) {
				String msg = getStrings().getString(
						getStringsPrefix() + "OverwriteExistingSiteWarningMessage");

				setModal(false);
				res = MessageDialog.showQuestionDialog(
						frame,
						msg,
						2,
						getStrings().getString(
								getStringsPrefix() + "OverwriteExistingSiteWarningTitle"));
				setModal(true);
			}
			if (res == 1) {
				// The 250 ms pause before hiding happens only when OSTricks.getOS() returns 3; an
				// interrupted sleep is ignored.
				if (OSTricks.getOS() == 3) {
					try {
						Thread.sleep(250);
					} catch (Exception e) {
					}
				}
				closeDialog(true);
			}
		}
	};

	/**
	 * Repeats the favorites branch of actionListener, loading the chosen account into the fields.
	 */
	ItemListener itemListener = new ItemListener() {

		public void itemStateChanged(ItemEvent e) {
			if (adjustingControls)
				return;
			adjustingControls = true;
			Object obj = e.getSource();
			if (obj == favorites) {
				int i = favorites.getSelectedIndex();
				if (i >= 0) {
					RemoteAccount account = (RemoteAccount) sites.get(i);
					loadSite(account);
				}
			}
			adjustingControls = false;
		}
	};

	/**
	 * A null account only clears this.account and leaves the fields untouched. Otherwise all three
	 * fields are cleared first, so a value the account lacks ends up empty instead of keeping the
	 * previous site's text.
	 */
	private void loadSite(RemoteAccount account) {
		this.account = account;
		if (this.account == null)
			return;
		hostField.setText("");
		userField.setText("");
		passField.setText("");
		String s = account.getHost();
		if (s != null)
			hostField.setText(s);
		s = account.getUser();
		if (s != null)
			userField.setText(s);
		s = account.getPassword();
		if (s != null)
			passField.setText(s);
	}

	/**
	 * Mirrors each protocol command and reply onto both status labels, with commands prefixed by
	 * "> ". Text longer than 30 characters keeps its first 27 plus "...", so a 40-character reply
	 * is shown as 30 characters.
	 */
	RemoteListener remoteListener = new RemoteListener() {

		public void logCommand(String s) {
			if (s.length() > 30) {
				s = s.substring(0, 27) + "...";
			}
			statusLabel.setText("> " + s);
			loginLabel.setText("> " + s);
		}

		public void logReply(String s) {
			if (s.length() > 30) {
				s = s.substring(0, 27) + "...";
			}
			statusLabel.setText(s);
			loginLabel.setText(s);
		}

		// Progress reported against a total is ignored; only the running-count variant below
		// updates the labels.
		public void bytesTransferred(long count, long total) {
		}

		// Both labels show the localized prefix, the raw byte count and the localized suffix.
		public void bytesTransferred(long count) {
			statusLabel.setText(getStrings().getString(
					getStringsPrefix() + "TransferredStatusLabel")
					+ count
					+ getStrings().getString(
							getStringsPrefix() + "TransferredStatusBytes"));
			loginLabel.setText(getStrings().getString(
					getStringsPrefix() + "TransferredStatusLabel")
					+ count
					+ getStrings().getString(
							getStringsPrefix() + "TransferredStatusBytes"));

		}
	};

	/**
	 * Event time of the last single click on a selected name. It is set to -1 after mkdir so that
	 * the next click only arms editing.
	 */
	long lastMouseClick = -1;

	// a second, slower click on the already selected row starts editing its name
	MouseAdapter mouseAdapter = new MouseAdapter() {
		// Finds the first selected row and starts editing only if that row holds the same cell
		// object as the previous click, that click was under 3000 ms ago, and this event is under
		// 5000 ms old. Example: click a name, click it again two seconds later, and it becomes
		// editable. A double click reports a count of 2 and is ignored. editCellAt is deferred
		// with invokeLater so it runs after the current mouse event has been handled.
		public void mouseClicked(MouseEvent me) {
			if (me.getClickCount() == 1) {
				if ((me.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
					int rows = directories.getRowCount();
					for (int i = 0; i < rows; i++) {
						if (rows > i) {
							if (directories.isCellSelected(i, 1)) {
								Object o = directories.getValueAt(i, 1);
								if (cacheObject == o
										&& lastMouseClick > 0
										&& System.currentTimeMillis()
												- lastMouseClick < 3000
										&& System.currentTimeMillis() - me.getWhen() < 5000) {
									if (!directories.isEditing()) {
										final int row = i;
										Runnable r = new Runnable() {
											public void run() {
												directories.editCellAt(row, 1);
											}
										};
										SwingUtilities.invokeLater(r);
									}
								}
								// The click is remembered whether or not it started an edit; rows
								// after the first selected one are not examined.
								cacheObject = o;
								lastMouseClick = me.getWhen();
								return;
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Enter in the table acts as the Open button. The event is consumed so the table's own Enter
	 * binding does not also move the selection.
	 */
	KeyListener keylistener = new KeyListener() {

		public void keyTyped(KeyEvent arg0) {
		}

		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				openButton.doClick();
				e.consume();
			}
		}

		public void keyReleased(KeyEvent arg0) {
		}
	};

	/**
	 * Holds the name-cell value from the last click. mouseAdapter compares it by identity, and the
	 * table's editingStopped uses it as the old name.
	 */
	Object cacheObject;

	/**
	 * Turns an UPDATE event into a server rename when a row's name differs from its listed name.
	 * updateDirectoryList detaches this listener while it refills the model, so rebuilding rows is
	 * not taken for renames.
	 */
	TableModelListener tableModelListener = new TableModelListener() {
		public void tableChanged(TableModelEvent e) {
			if (adjustingControls)
				return;
			adjustingControls = true;
			int r = e.getFirstRow();
			if (e.getType() == TableModelEvent.UPDATE) {
				Object o = directories.getValueAt(r, 1);
				// A row past the end of currentDirVector has no listed name, so oldval is null and
				// any new name counts as changed.
				String oldval = currentDirVector.size() > r ? (String) currentDirVector
						.get(r)
						: null;
				String newval = null;
				if (o instanceof JLabel) {
					newval = ((JLabel) o).getText();
				} else {
					newval = o.toString();
				}
				if (!newval.equals(oldval)) {
					renameOldname = oldval;
					renameNewname = newval;
					// renameDirRunnable itself drops null, unchanged or empty names.
					if (!actionThread.isAlive()) {
						actionThread = new Thread(renameDirRunnable);
						actionThread.start();
					}
				}

			}
			adjustingControls = false;
		}
	};

	/**
	 * Absolute target folder for chdirRunnable, set by the open and path-combo actions.
	 */
	String chdirPath = null;

	/**
	 * Rebuilds the path combo from remote.pwd(): a "/" item, then one item per non-empty segment,
	 * with the last one selected. Example: pwd "/www/img" yields "/", "www", "img" with "img"
	 * selected. Nothing changes if there is no remote or pwd fails or returns null.
	 */
	private void updateSaveDirectoryList() {
		if (remote == null)
			return;
		String remote_path = null;
		try {
			remote_path = remote.pwd();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (remote_path == null)
			return;
		final String path = remote_path;
		Runnable r = new Runnable() {
			public void run() {
				saveDirectory.removeAllItems();
				saveDirectory.addItem(new JLabel("/", new ImageIcon(
						FOLDER_IMAGE), JLabel.TRAILING));
				StringTokenizer token = new StringTokenizer(path, "/");
				while (token.hasMoreTokens()) {
					String d = token.nextToken();
					if (d == null || d == "")
						continue;

					JLabel l = new JLabel(d,
							new ImageIcon(FOLDER_IMAGE), JLabel.TRAILING);
					saveDirectory.addItem(l);
				}
				saveDirectory.setSelectedIndex(saveDirectory.getItemCount() - 1);
			}
		};
		try {
			MiscAWT.runInEventDispatchThread(true, r);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		// Refreshes button states for the new folder depth.
		updateControls();
	}

	/**
	 * Holds the last result of remote.canWrite(null); it is false while there is no remote.
	 */
	boolean canWrite = true;

	/**
	 * True when no row is selected or the folder is not writable; set by updateControls.
	 */
	boolean saveMode = true;

	/**
	 * Up is disabled at the root, where the combo holds only "/". Delete needs both a selected row
	 * and write access, Open needs a selection, and New Folder needs write access.
	 */
	final void updateControls() {
		statusIdler.start();
		canWrite = false;
		if (remote != null)
			canWrite = remote.canWrite(null);
		if (saveDirectory.getItemCount() == 1) {
			upDirectory.setEnabled(false);
		} else {
			upDirectory.setEnabled(true);
		}
		int r = directories.getSelectedRow();
		if (r >= 0 && canWrite) {
			deleteDirectory.setEnabled(true);
			saveMode = false;
		} else {
			deleteDirectory.setEnabled(false);
			saveMode = true;
		}
		openButton.setEnabled(r >= 0);
		newDirectory.setEnabled(canWrite);
		statusIdler.stop();
	}

	/**
	 * Enabling defers to updateControls, so each button gets its state-based value instead of a
	 * blanket true, while disabling turns them all off. Save and the table follow b in both cases.
	 */
	private void setAllButtonsEnabled(boolean b) {
		if (b) {
			updateControls();
		} else {
			upDirectory.setEnabled(b);
			deleteDirectory.setEnabled(b);
			openButton.setEnabled(b);
			newDirectory.setEnabled(b);
		}
		saveButton.setEnabled(b);
		directories.setEnabled(b);
	}

	/**
	 * Applies a pending in-place rename relative to the current folder, then moves up and
	 * refreshes the path combo, the listing and the controls. A failure in one step is printed and
	 * the next step still runs. When not connected, it only toggles the buttons off and on again.
	 */
	Runnable cdupRunnable = new Runnable() {

		public void run() {
			statusIdler.start();
			setAllButtonsEnabled(false);
			if (remote.isConnected()) {
				// The rename has to come before cdup because it uses paths relative to the current
				// folder.
				if ((renameOldname != null) && (renameNewname != null)) {
					String pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						remote.rename(pwd + "/" + renameOldname, pwd + "/"
								+ renameNewname);
					} catch (Exception e) {
						e.printStackTrace();
					}
					updateDirectoryList();
				}
				try {
					remote.cdup();
				} catch (Exception e) {
					e.printStackTrace();
				}
				updateSaveDirectoryList();
				updateDirectoryList();
				updateControls();
				// The pair is cleared so a later operation does not replay the same rename.
				renameOldname = null;
				renameNewname = null;
			}
			setAllButtonsEnabled(true);
			statusIdler.stop();
		}

	};

	/**
	 * Follows the same order as cdupRunnable but moves to chdirPath. Any open table edit is
	 * stopped first, so a typed name reaches the rename pair through editingStopped. When not
	 * connected, it does nothing.
	 */
	Runnable chdirRunnable = new Runnable() {

		public void run() {
			if (remote.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);
				if (directories.getCellEditor() != null) {
					directories.getCellEditor().stopCellEditing();
				}
				if ((renameOldname != null) && (renameNewname != null)) {
					String pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						remote.rename(pwd + "/" + renameOldname, pwd + "/"
								+ renameNewname);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					remote.chdir(chdirPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				updateSaveDirectoryList();
				updateDirectoryList();
				setAllButtonsEnabled(true);
				updateControls();
				statusIdler.stop();
				renameOldname = null;
				renameNewname = null;
			}
		}

	};

	/**
	 * A bare name, not a path, for the folder to create in the current directory.
	 */
	String mkdirPath = null;

	/**
	 * Creates the folder and relists, then selects its row, scrolls to it and opens its name for
	 * editing so the user can rename it at once. cacheObject is set to the new cell and
	 * lastMouseClick to -1, so a following click does not start a second edit. The catch also
	 * covers the case where indexOf does not find the new name in the listing.
	 */
	Runnable mkdirRunnable = new Runnable() {

		public void run() {
			if (remote.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);
				if ((renameOldname != null) && (renameNewname != null)) {
					String pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						remote.rename(pwd + "/" + renameOldname, pwd + "/"
								+ renameNewname);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					remote.mkdir(null, mkdirPath);
					updateDirectoryList();
					int r = currentDirVector.indexOf(mkdirPath);
					directories.setRowSelectionInterval(r, r);
					Object o = directories.getValueAt(r, 1);
					cacheObject = o;
					lastMouseClick = -1;
					scrollToVisible(directories, r, 1);
					directories.editCellAt(r, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				setAllButtonsEnabled(true);
				updateControls();
				statusIdler.stop();
			}
		}

	};

	/**
	 * The pending rename pair is set by the table editor and the listeners. Operation runnables
	 * apply it first, and the cdup, chdir and rename runnables clear it afterwards.
	 */
	String renameOldname;

	String renameNewname;

	/**
	 * Drops the request when either name is missing, both are equal, or the new name is empty.
	 * Otherwise it renames within pwd and relists. Controls are re-enabled and the pair is cleared
	 * even when there is no connection.
	 */
	Runnable renameDirRunnable = new Runnable() {

		public void run() {
			if ((renameOldname == null) || (renameNewname == null)) {
				return;
			} else if (renameOldname.equals(renameNewname)) {
				return;
			} else if (renameNewname.length() == 0) {
				return;
			}
			if (remote.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);
				String pwd = null;
				try {
					pwd = remote.pwd();
					remote.rename(pwd + "/" + renameOldname, pwd + "/"
							+ renameNewname);
					updateDirectoryList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			setAllButtonsEnabled(true);
			updateControls();
			statusIdler.stop();
			renameOldname = null;
			renameNewname = null;
		}

	};

	/**
	 * A folder name relative to the current directory.
	 */
	String rmdirPath;

	/**
	 * Joins pwd and the name with exactly one slash, so "/www" and "old" give "/www/old" and "/"
	 * with "old" gives "/old". It then calls rmdir with true and relists.
	 */
	Runnable rmdirRunnable = new Runnable() {

		public void run() {
			if (remote.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);
				String path = null;
				try {
					path = remote.pwd();
					if (!path.endsWith("/"))
						path += "/";
					path += rmdirPath;
					remote.rmdir(path, true);
					updateDirectoryList();
				} catch (Exception e) {
					e.printStackTrace();
				}
				setAllButtonsEnabled(true);
				updateControls();
				statusIdler.stop();
			}
		}

	};

	/**
	 * Starts as an unstarted Thread, so isAlive() is false before any operation; each operation
	 * replaces it with a new thread.
	 */
	Thread actionThread = new Thread();

	boolean actionRunning = false;

	/**
	 * Cleared by Cancel or by a failed connect; loginRunnable reads it to decide whether to report
	 * errors and show the browser.
	 */
	boolean continueAction = true;

	/**
	 * Creates the Remote on first use and saves the entered host, user and password as last-used
	 * preferences, the password through setEncryptedString. It then applies the matching
	 * favorite's settings, connects and enters the favorite's default folder. On failure it aborts
	 * and quits the remote and, unless the login was cancelled, reports the error. On success it
	 * shows the browser card, makes Save the default button and loads the listing.
	 */
	Runnable loginRunnable = new Runnable() {

		public void run() {
			idler.start();
			setAllButtonsEnabled(false);
			continueAction = true;
			if (remote == null) {
				remote = getNewRemote(frame);
				remote.addRemoteListener(remoteListener);
			}
			String h = hostField.getText();
			String u = userField.getText();
			String p = new String(passField.getPassword());
			// A host ending in "/" has its slashes removed, so "myhost/" becomes "myhost"; a host
			// without a trailing slash is kept exactly as typed.
			if (h.trim().endsWith("/")) {
				h = h.trim().replaceAll("/", "");
			}
			// The selected favorite's label is stored so sitesList can reselect it next time.
			if (favorites.getSelectedIndex() != -1) {
				String fav = ((JLabel) favorites.getItemAt(favorites
						.getSelectedIndex())).getText();
				PreferenceManager.shared.setString(getSimpleName()
						+ ".site.last", fav);
			}
			PreferenceManager.shared.setString(getSimpleName() + ".host.last",
					h);
			PreferenceManager.shared
					.setString(getSimpleName() + ".user.last", u);
			PreferenceManager.shared.setEncryptedString(getSimpleName()
					+ ".pass.last", p);
			remote.setRemoteHost(h);
			String defaultDir = null;
			try {
				// The favorite's settings apply only while the host still matches its host, and an
				// empty default folder becomes null. Any exception in this block is ignored and
				// the login goes on.
				if (account != null && h.equals(account.getHost())) {
					account.putSettings(remote);
					defaultDir = account.getDefaultDir();
					if (defaultDir.length() <= 0)
						defaultDir = null;
				}
			} catch (Exception ne) {
			}
			remote.setLogin(u, p);

			try {
				// connect and chdir both receive the default folder, which may be null.
				remote.connect(defaultDir);
				if (remote == null) {
					continueAction = false;
				} else {
					try {
						remote.chdir(defaultDir);
					} catch (Exception e) {
						new RemoteConnectionException(getStrings().get(
								getStringsPrefix() + "ConnectionError",
								e.getMessage()), e).printStackTrace();
					}
				}
			} catch (Exception e) {
				if (remote != null) {
					remote.abort();
					try {
						remote.quit();
					} catch (Exception eee) {
					}
				}
				ErrorManager.println(e);
				if (continueAction) {
					// For an unknown host that contains a slash, the message adds a hint about the
					// text after the first slash; "myhost/www" reports "www". Errors are reported
					// by creating a RemoteConnectionException and printing its stack trace.
					if (e instanceof UnknownHostException) {
						String t = null;
						if (h.indexOf("/") != -1) {
							t = h.substring(h.indexOf("/") + 1);
							String msg = getStrings().get(
									getStringsPrefix() + "InvalidServer", h)
									+ "\n\n"
									+ getStrings().get(
											getStringsPrefix()
													+ "InvalidServerPath",
											t);
							new RemoteConnectionException(msg, e)
									.printStackTrace();
						} else {
							new RemoteConnectionException(getStrings().get(
									getStringsPrefix() + "InvalidServer", h), e)
									.printStackTrace();
						}
					} else {
						new RemoteConnectionException(getStrings().get(
								getStringsPrefix() + "ConnectionError",
								e.getMessage()), e).printStackTrace();
					}
				}
				// Any failure stops here, so the browser card is not shown.
				continueAction = false;
			}
			if (continueAction) {
				setAllButtonsEnabled(true);
				if (remote != null && remote.isConnected()) {
					// adjustingControls stays set while the listing and combos are filled, so
					// their listeners do not start folder actions.
					adjustingControls = true;
					statusIdler.start();
					try {
						// The card switch waits on the event thread, so the browser is showing
						// before the listing loads.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								cardLayout.show(cards, "browser");
							}
						});
					} catch (Exception ignore) {
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							getRootPane().setDefaultButton(saveButton);
						}
					});
					updateTitle(h);
					updateSaveDirectoryList();
					updateDirectoryList();
					updateControls();
					// Syncs the publish combo with the remote's existing-file setting: index 0
					// while it checks, index 1 while it ignores.
					if (!remote.isIgnoringExistingFileCheck()) {
						publishPages.setSelectedIndex(0);
					} else if (remote.isIgnoringExistingFileCheck()) {
						publishPages.setSelectedIndex(1);
					}
					statusIdler.stop();
					adjustingControls = false;
				}
			}
			// Runs on every path, so the login button works again after a failure or a cancel.
			loginLabel.setText("");
			loginButton.setEnabled(true);
			idler.stop();
		}
	};

	/**
	 * Clears currentDirVector and empties the table with the rename listener detached. It then
	 * lists the current remote folder and adds one row per directory, skipping files and trimming
	 * a trailing "/" from names. currentDirVector is filled alongside the rows so their indexes
	 * match, and the listener is reattached only after the rows are in.
	 */
	private void updateDirectoryList() {
		currentDirVector.clear();
		Runnable r1 = new Runnable() {
			public void run() {
				if (directories.getCellEditor() != null) {
					directories.getCellEditor().stopCellEditing();
				}
				DefaultTableModel model = (DefaultTableModel) directories
						.getModel();
				model.removeTableModelListener(tableModelListener);
				int rowcount = model.getRowCount();
				if (rowcount > 0) {
					for (int i = rowcount - 1; i >= 0; i--) {
						model.removeRow(i);
					}
				}
				directories.revalidate();
			}
		};
		try {
			MiscAWT.runInEventDispatchThread(true, r1);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		try {
			final RemoteFile[] listing = remote.dir(null);
			if (listing != null) {
				Runnable r2 = new Runnable() {
					public void run() {
						DefaultTableModel model = (DefaultTableModel) directories
								.getModel();
						for (int i = 0; i < listing.length; i++) {
							RemoteFile rf = listing[i];
							String name = rf.getName();
							if (name.endsWith("/"))
								name = name.substring(0, name.length() - 1);
							if (rf.isDirectory()) {
								model.addRow(new Object[] {
										new ImageIcon(FOLDER_IMAGE), name });
								currentDirVector.add(name);
							}
						}
						directories.revalidate();
					}
				};
				try {
					MiscAWT.runInEventDispatchThread(true, r2);
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
			DefaultTableModel model = (DefaultTableModel) directories
					.getModel();
			model.addTableModelListener(tableModelListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds RemoteAccount entries sorted by their natural order; index i matches favorites item i.
	 */
	Vector sites = new Vector();

	/**
	 * Builds the buttons and reads every localized label before creating the panels, because
	 * LoginPanel and Browser read these fields while they lay out. The dialog is modal and not
	 * resizable, opens on the login card, and setLocationRelativeTo(null) centres it on screen.
	 */
	public RemoteFileDialog(JFrame frame) throws HeadlessException {
		super(frame);
		this.frame = frame;
		// This calls the abstract getStrings during construction, before any subclass field is
		// initialized.
		updateTitle(null);
		setModal(true);
		setResizable(false);

		editFavoriteButton = new JButton(getStrings().getString(
				getStringsPrefix() + "EditLabel"));
		loginButton = new JButton(getStrings().getString(
				getStringsPrefix() + "LoginLabel"));
		saveButton = new JButton(getStrings().getString(
				getStringsPrefix() + "SaveLabel"));
		openButton = new JButton(getStrings().getString(
				getStringsPrefix() + "OpenLabel"));
		cancelLoginButton = new JButton(getStrings().getString(
				getStringsPrefix() + "CancelLabel"));
		cancelSaveButton = new JButton(getStrings().getString(
				getStringsPrefix() + "CancelLabel"));
		editFavoriteButton.addActionListener(actionListener);
		loginButton.addActionListener(actionListener);
		cancelLoginButton.addActionListener(actionListener);
		cancelSaveButton.addActionListener(actionListener);
		saveButton.addActionListener(actionListener);
		openButton.addActionListener(actionListener);

		favoritesTitle = getStrings().getString(
				getStringsPrefix() + "FavoritesTitle");
		connectionTitle = getStrings().getString(
				getStringsPrefix() + "ConnectionTitle");
		hostTitle = getStrings().getString(getStringsPrefix() + "HostLabel");
		userTitle = getStrings().getString(
				getStringsPrefix() + "UsernameLabel");
		passTitle = getStrings().getString(
				getStringsPrefix() + "PasswordLabel");
		saveInTitle = getStrings().getString(
				getStringsPrefix() + "SaveInLabel");
		saveButtonTitle = getStrings().getString(
				getStringsPrefix() + "SaveLabel");
		openButtonTitle = getStrings().getString(
				getStringsPrefix() + "OpenLabel");
		deleteFolderWarningTitle = getStrings().getString(
				getStringsPrefix() + "DeleteDirecotryWarningTitle");
		deleteFolderWarningMessage = getStrings().getString(
				getStringsPrefix() + "DeleteDirecotryWarningMessage");

		editFavoriteButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "EditFavoritesButtonTip"));
		loginButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "LoginButtonTip"));
		cancelLoginButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "CancelLoginButtonTip"));
		saveButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "PublishButtonTip"));
		cancelSaveButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "CancelPublisingButtonTip"));
		openButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "OpenDirectoryButtonTip"));

		cards = new JPanel();
		cardLayout = new CardLayout();
		cards.setLayout(cardLayout);

		// Each panel assigns owner fields it creates, such as hostField or directories, so both
		// panels must be built after the buttons above exist.
		cards.add("login", new LoginPanel(this, getRootPane()));
		cards.add("browser", new Browser(this, getRootPane()));

		cardLayout.show(cards, "login");

		setContentPane(cards);

		pack();

		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Creates the host, user and password fields on the owner and prefills them from last-used
	 * preferences. It then stacks the favorites, connection fields, status line and buttons in one
	 * column.
	 */
	private static class LoginPanel extends JPanel {

		final RemoteFileDialog owner;

		private LoginPanel(RemoteFileDialog dialog, JRootPane pane) {
			super(new GridBagLayout());

			this.owner = dialog;

			// Login is the default button on this card; loginRunnable makes Save the default once
			// the browser shows.
			owner.loginButton.setDefaultCapable(true);
			pane.setDefaultButton(owner.loginButton);

			owner.hostField = new JTextField();
			TextContextualMenu m = new TextContextualMenu(owner.hostField);

			owner.userField = new JTextField();
			m = new TextContextualMenu(owner.userField);

			owner.passField = new JPasswordField();
			owner.passField.setFont(owner.hostField.getFont());

			owner.hostField.setToolTipText(owner.getStrings().getString(
					owner.getStringsPrefix() + "HostFieldTip"));
			owner.userField.setToolTipText(owner.getStrings().getString(
					owner.getStringsPrefix() + "UsernameFieldTip"));
			owner.passField.setToolTipText(owner.getStrings().getString(
					owner.getStringsPrefix() + "PasswordFieldTip"));

			// These preferences load before favoritesPanel calls sitesList, which overwrites them
			// with the chosen favorite's values whenever any favorites exist.
			String s = PreferenceManager.shared.getString(owner
					.getSimpleName()
					+ ".host.last", null);
			if (s != null) {
				owner.hostField.setText(s);
			}
			s = PreferenceManager.shared.getString(owner.getSimpleName()
					+ ".user.last", null);
			if (s != null) {
				owner.userField.setText(s);
			}
			s = PreferenceManager.shared.getEncryptedString(owner
					.getSimpleName()
					+ ".pass.last", null);
			if (s != null) {
				owner.passField.setText(s);
			}

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			add(favoritesPanel(), gbc);
			gbc.gridy++;
			add(connectionPanel(), gbc);
			gbc.gridy++;
			gbc.weighty = 0;
			add(statusPanel(), gbc);
			gbc.gridy++;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			// An empty panel with weighty 1 takes up the spare height so the buttons stay at the
			// bottom.
			add(new JPanel(), gbc);
			gbc.weighty = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.EAST;
			add(buttonsPanel(), gbc);
		}

		/**
		 * sitesList runs before the action listener is attached, and it loads the chosen favorite
		 * into the fields directly.
		 */
		private JPanel favoritesPanel() {
			owner.favorites = new JComboBox();
			owner.favorites.setFont(Editor.preferedFont);
			owner.favorites.setRenderer(new ComboBoxRenderer());
			owner.favorites.setToolTipText(owner.getStrings().getString(
					owner.getStringsPrefix() + "FavoritesListTip"));
			owner.sitesList();
			owner.favorites.addActionListener(owner.actionListener);
			owner.editFavoriteButton
					.setFont(Editor.preferedFont);
			// On Mac the edit button uses PadButtonUI and has no border.
			if (OSTricks.usingMac) {
				owner.editFavoriteButton.setUI(new PadButtonUI());
				owner.editFavoriteButton.setBorder(null);
			}

			JPanel p = new JPanel(new GridBagLayout());
			p.setBorder(BorderFactory.createTitledBorder(owner.favoritesTitle));
			p.setMinimumSize(new Dimension(300, 50));

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0;
			p.add(owner.favorites, gbc);
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx++;
			p.add(owner.editFavoriteButton, gbc);
			return p;
		}

		private JPanel connectionPanel() {
			JPanel p = new JPanel(new GridBagLayout());
			p.setBorder(BorderFactory.createTitledBorder(owner.connectionTitle));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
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
			p.add(new JLabel(owner.hostTitle), gbc);
			gbc.gridy++;
			p.add(new JLabel(owner.userTitle), gbc);
			gbc.gridy++;
			p.add(new JLabel(owner.passTitle), gbc);

			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1.0;
			gbc.gridy = 0;
			gbc.gridx = 1;
			p.add(owner.hostField, gbc);
			gbc.gridy++;
			p.add(owner.userField, gbc);
			gbc.gridy++;
			p.add(owner.passField, gbc);

			return p;
		}

		private JPanel buttonsPanel() {
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 5, 0, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1;
			gbc.weighty = 0;
			p.add(owner.cancelLoginButton, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(owner.loginButton, gbc);
			MiscAWT.equalizeButtons(new JComponent[] { owner.loginButton,
					owner.saveButton, owner.cancelLoginButton,
					owner.cancelSaveButton });
			return p;
		}

		/**
		 * loginLabel stretches across the row, with idler fixed at 20x20 on the right; idler
		 * starts out stopped.
		 */
		private JPanel statusPanel() {
			owner.idler.setPreferredSize(new Dimension(20, 20));
			owner.idler.stop();
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0;
			p.add(owner.loginLabel, gbc);
			gbc.gridx++;
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(owner.idler, gbc);
			return p;
		}
	}

	/**
	 * Builds the directory table and its rename hooks, the path combo with up, new and delete
	 * buttons, the publish-pages chooser, and the Cancel, Open and Save buttons.
	 */
	private static class Browser extends JPanel {

		final RemoteFileDialog owner;

		private Browser(RemoteFileDialog dialog, JRootPane pane) {
			super(new GridBagLayout());

			this.owner = dialog;

			// Only the name column can be edited; the icon column never can.
			DefaultTableModel model = new DefaultTableModel() {
				public boolean isCellEditable(int row, int column) {
					return column == 1;
				}
			};

			owner.directories = new JTable(model) {

				// Records the rename pair before super.editingStopped writes the value into the
				// model, so the resulting UPDATE event reaches tableModelListener with both names
				// set. The old name comes from cacheObject, the value of the clicked cell.
				public void editingStopped(ChangeEvent e) {
					owner.renameOldname = (String) owner.cacheObject;
					int r = owner.directories.getEditingRow();
					Object o = owner.directories.getValueAt(r, 1);
					String newval = null;
					if (o instanceof JLabel) {
						newval = ((JLabel) o).getText();
					} else {
						newval = o.toString();
					}
					owner.renameNewname = newval;
					super.editingStopped(e);
				}

				// A cancelled edit discards any pending rename.
				public void editingCanceled(ChangeEvent e) {
					owner.renameOldname = null;
					owner.renameNewname = null;
					super.editingCanceled(e);
				}
			};
			owner.directories.setCellSelectionEnabled(false);
			owner.directories.setRowSelectionAllowed(true);

			Icon ico = new ImageIcon(FOLDER_IMAGE);
			// The columns start with one placeholder row, a folder icon and an empty name; the
			// first updateDirectoryList removes it.
			model.addColumn("Icon", new Object[] { ico });
			model.addColumn("Name", new Object[] { "" });

			owner.directories.setShowGrid(false);
			owner.directories.setIntercellSpacing(new Dimension(0, 0));
			owner.directories.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			owner.directories.getTableHeader().setResizingAllowed(false);
			owner.directories.getTableHeader().setVisible(false);
			owner.directories.getTableHeader().setEnabled(false);

			owner.directories.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			TableColumn col = owner.directories.getColumnModel().getColumn(0);
			col.setPreferredWidth(20);
			col.setMinWidth(20);
			col.setMaxWidth(20);
			// The icon column uses the table's Icon renderer so the ImageIcon is drawn as a
			// picture rather than text.
			col.setCellRenderer(owner.directories.getDefaultRenderer(Icon.class));

			col = owner.directories.getColumnModel().getColumn(1);

			// editing is started programmatically, not by clicking
			DefaultCellEditor editor = new DefaultCellEditor(new JTextField());
			// With clicks unable to start an edit, editing begins only through editCellAt calls in
			// mouseAdapter and mkdirRunnable.
			editor.setClickCountToStart(99);
			col.setCellEditor(editor);

			Dimension dim = new Dimension(200, 150);
			owner.directories.setPreferredScrollableViewportSize(dim);

			// This listener turns committed name edits into server renames.
			owner.directories.getModel().addTableModelListener(
					owner.tableModelListener);

			owner.directories.addMouseListener(owner.mouseAdapter);

			owner.directories.addKeyListener(owner.keylistener);

			JScrollPane scroll = new JScrollPane(owner.directories);
			scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setBackground(Color.white);
			scroll.getViewport().setBackground(Color.white);

			// Save may act as the default button; loginRunnable assigns it once this card is
			// shown.
			owner.saveButton.setDefaultCapable(true);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			add(controlsPanel(), gbc);
			gbc.gridy++;
			gbc.weighty = 1.0;
			add(scroll, gbc);
			gbc.gridy++;
			gbc.weighty = 0.0;
			add(statusPanel(), gbc);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.CENTER;
			add(menuPanel(), gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.EAST;
			add(buttonsPanel(), gbc);
		}

		/**
		 * Lays out the "Save in" label, the path combo and a toolbar with the up, new and delete
		 * buttons. The combo and all three buttons share actionListener, and the icons load from
		 * resources next to this class.
		 */
		private JPanel controlsPanel() {
			owner.saveDirectory = new JComboBox();
			owner.saveDirectory.addActionListener(owner.actionListener);
			owner.saveDirectory.setRenderer(new ComboBoxRenderer());

			ImageIcon upIcon = ImageUtilities.getIcon(RemoteFileDialog.class
					.getResource("resources/upFolderIcon_win.png"));
			ImageIcon newIcon = ImageUtilities.getIcon(RemoteFileDialog.class
					.getResource("resources/newFolderIcon_win.png"));
			ImageIcon delIcon = ImageUtilities.getIcon(RemoteFileDialog.class
					.getResource("resources/deleteFolderIcon_win.png"));
			owner.upDirectory = new ToolbarButton(upIcon, "");
			owner.newDirectory = new ToolbarButton(newIcon, "");
			owner.deleteDirectory = new ToolbarButton(delIcon, "");
			owner.upDirectory.addActionListener(owner.actionListener);
			owner.newDirectory.addActionListener(owner.actionListener);
			owner.deleteDirectory.addActionListener(owner.actionListener);

			owner.saveDirectory.setToolTipText(owner.getStrings().getString(
					owner.getStringsPrefix() + "DirectoryNavgationListTip"));
			owner.upDirectory.setToolTipText(owner.getStrings().getString(
					owner.getStringsPrefix() + "UpDirectoryButtonTip"));
			owner.newDirectory.setToolTipText(owner.getStrings().getString(
					owner.getStringsPrefix() + "CreateNewDirectoryButtonTip"));
			owner.deleteDirectory.setToolTipText(owner.getStrings().getString(
					owner.getStringsPrefix()
							+ "DeleteCurrentDirectoryButtonTip"));

			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			p.add(new JLabel(owner.saveInTitle), gbc);
			gbc.gridx++;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(0, 3, 0, 3);
			p.add(owner.saveDirectory, gbc);
			gbc.gridx++;
			gbc.weightx = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.fill = GridBagConstraints.NONE;

			Toolbar wee = new Toolbar(JToolBar.HORIZONTAL);
			wee.add(owner.upDirectory);
			wee.add(owner.newDirectory);
			wee.add(owner.deleteDirectory);

			p.add(wee, gbc);
			return p;
		}

		/**
		 * Cancel sits on the left, Open in the centre and Save on the right.
		 */
		private JPanel buttonsPanel() {
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 5, 0, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1;
			gbc.weighty = 0;
			p.add(owner.cancelSaveButton, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.CENTER;
			p.add(owner.openButton, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(owner.saveButton, gbc);
			MiscAWT.equalizeButtons(new JComponent[] { owner.loginButton,
					owner.saveButton, owner.cancelLoginButton,
					owner.cancelSaveButton, owner.openButton });
			return p;
		}

		/**
		 * An empty stretching panel pushes statusIdler to the right edge.
		 */
		private JPanel statusPanel() {

			owner.statusIdler.setPreferredSize(new Dimension(20, 20));
			owner.statusIdler.stop();

			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0;
			p.add(new JPanel(), gbc);
			gbc.gridx++;
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(owner.statusIdler, gbc);
			return p;
		}

		/**
		 * Item order matters: index 0 is changed pages and index 1 all pages, and loginRunnable
		 * relies on this when it syncs with the remote. The listener is attached only after the
		 * items and the initial selection are set, so building the combo never calls into remote,
		 * which is still null.
		 */
		private JPanel menuPanel() {
			JPanel p = new JPanel(new GridBagLayout());
			p.setBackground(MiscAWT.getDarkenedBackgroundColor());
			p.setBorder(new RoundedBorder(MiscAWT
					.getDarkenedBackgroundColor()));

			String publishLabel = owner.getStrings().getString(
					owner.getStringsPrefix() + "PublishLabel");
			String changedPagesItem = owner.getStrings().getString(
					owner.getStringsPrefix() + "ChangedPages");
			String allPagesItem = owner.getStrings().getString(
					owner.getStringsPrefix() + "AllPages");

			JLabel l = new JLabel(publishLabel);
			l.setOpaque(false);
			owner.publishPages = new JComboBox();
			owner.publishPages.setOpaque(false);
			owner.publishPages.addItem(changedPagesItem);
			owner.publishPages.addItem(allPagesItem);
			owner.publishPages.setSelectedIndex(0);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0;
			p.add(l, gbc);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx++;
			p.add(owner.publishPages, gbc);

			owner.publishPages.addActionListener(owner.actionlistener);

			return p;
		}
	}

	/**
	 * Rebuilds sites and the favorites combo from the stored accounts and sorts them. It then
	 * selects the favorite whose name matches the last-used preference, falling back to index 0,
	 * and loads it into the fields. With no accounts the combo is disabled and the fields are left
	 * as they are.
	 */
	private void sitesList() {
		favorites.removeAllItems();
		sites.removeAllElements();
		sites.clear();
		Properties prefs = getStoredAccounts();
		Enumeration e = prefs.keys();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			if (s.endsWith(".id")) {
				String n = (String) prefs.get(s);
				// A non-numeric id makes Long.parseLong throw NumberFormatException, which nothing
				// here catches.
				long id = Long.parseLong(n);
				RemoteAccount account = getRemoteAccount(id);
				if (account != null) {
					sites.add(account);
				}
			}
		}
		// Sorting before filling the combo keeps combo indexes equal to sites indexes;
		// RemoteAccount must be Comparable for this call.
		Collections.sort(sites);
		if (!sites.isEmpty()) {
			for (int i = 0; i < sites.size(); i++) {
				RemoteAccount a = (RemoteAccount) sites.get(i);
				favorites.addItem(new JLabel(a.getName()));
			}
		}
		int index = 0;
		String lastUsed = PreferenceManager.shared.getString(this
				.getSimpleName()
				+ ".site.last", null);
		if (lastUsed != null && lastUsed != "") {
			if (sites.size() > 0) {
				for (int i = 0; i < sites.size(); i++) {
					RemoteAccount ra = (RemoteAccount) sites.get(i);
					if (ra.getName().equals(lastUsed)) {
						index = i;
						break;
					}
				}
			}
		}
		if (index < 0)
			index = 0;
		// adjustingControls is held during the selection so the combo's listener does not load the
		// site a second time.
		adjustingControls = true;
		if (sites.size() > 0) {
			favorites.setEnabled(true);
			favorites.setSelectedIndex(index);
			loadSite((RemoteAccount) sites.get(index));
		} else {
			favorites.setEnabled(false);
		}
		adjustingControls = false;
	}

	/**
	 * Set by closeDialog; getResult keeps the connection only when it is true.
	 */
	boolean save = false;

	public void closeDialog(boolean save) {
		this.save = save;
		setVisible(false);
	}

	/**
	 * Without save, quits the connection, ignoring errors, and returns null. With save, it returns
	 * the live Remote, which is null if no login ever happened.
	 */
	public Remote getResult() {
		if (!save && remote != null) {
			try {
				remote.quit();
			} catch (Exception eee) {
			}
			remote = null;
		}
		setVisible(false);
		return remote;
	}

	/**
	 * Runs later on the event thread and does nothing if the cell is already fully visible or the
	 * table is not inside a viewport. The cell rectangle is shifted into viewport coordinates by
	 * subtracting the view position before scrolling; a cell at y 300 with the view at y 100
	 * becomes y 200.
	 */
	public void scrollToVisible(final JTable table, final int rowIndex,
			final int vColIndex) {
		Runnable r = new Runnable() {
			public void run() {
				if (isCellVisible(table, rowIndex, vColIndex))
					return;
				if (!(table.getParent() instanceof JViewport)) {
					return;
				}

				JViewport viewport = (JViewport) table.getParent();
				viewport.updateUI();
				Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
				Point pt = viewport.getViewPosition();

				rect.setLocation(rect.x - pt.x, rect.y - pt.y);
				viewport.scrollRectToVisible(rect);
			}
		};
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Returns true only when the whole cell, spacing included, lies within the viewport's visible
	 * extent; a table outside a viewport reports false.
	 */
	public boolean isCellVisible(JTable table, int rowIndex, int vColIndex) {
		if (!(table.getParent() instanceof JViewport)) {
			return false;
		}
		JViewport viewport = (JViewport) table.getParent();
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
		Point pt = viewport.getViewPosition();
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);
		return new Rectangle(viewport.getExtentSize()).contains(rect);
	}

}
