/*
 * Shows a modal dialog that lists each key of a caller-supplied table of missing files as a row
 * with a locate button. Pressing a row's button opens a file chooser and records the chosen file
 * in fixedFiles under that missing file, then removes the row; once every missing file has a
 * replacement, the continue button is clicked automatically. Continue clears the cancelled flag
 * and passes both tables to a ReplaceLinksAction run through the owner frame's selected document
 * editor; cancel only hides the dialog. Each time the dialog is shown the flag resets to true, so
 * callers read isCancelled after the modal dialog returns.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.DocumentEditor;
import com.t4l.io.MiscFileDialog;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * A dialog for locating missing files.
 */
public class WBMissingFileDialog extends JDialog {
	RoundedBorder roundedBorder;
	Color bkgnd;
	Font font;
	JButton cancelButton;
	JButton continueButton;
	
	/**
	 * One row of the list: the missing file's name on the left, taking spare width, and its locate
	 * button on the right.
	 */
	static class FilePanel extends JPanel {
		JButton locateButton;
		File missingFile;
		JLabel label;
		final WBMissingFileDialog dialog;
		
		public FilePanel(WBMissingFileDialog dialog,File missingFile) {
			super(new GridBagLayout());
			this.dialog=dialog;
			locateButton=new JButton();			
			label=new JLabel();
			label.setText(missingFile.getName());
			this.missingFile=missingFile;
			locateButton.setText(Strings.getDefaultStrings().get("missingFileDialogLocate"));
			
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=0; c.gridy=0;
			c.weightx=1.0; c.weighty=1.0;
			c.insets=new Insets(3,3,3,3);
			c.anchor=GridBagConstraints.WEST;
			label.setHorizontalAlignment(SwingConstants.LEFT);
			add(label,c);
			c.gridx++;
			c.anchor=GridBagConstraints.EAST;
			c.weightx=0.0;
			add(locateButton,c);
			if (OSTricks.usingMac) {
				locateButton.setUI(new PadButtonUI());
			}
			locateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// If the chooser is dismissed, resolveFile throws an unchecked
					// UserCancelledException that leaves this listener before the check below, so
					// the row stays in place.
					dialog.resolveFile(missingFile);
					if (dialog.isResolved(missingFile)) {
						Container c=getParent();
						c.remove(FilePanel.this);
						c.invalidate();
						c.validate();
						c.repaint();
						// Each row puts only its own missing file into fixedFiles and disappears
						// once resolved, so equal sizes mean every row is done; with 3 missing
						// files, resolving the third gives 3 == 3 and continues.
						if (dialog.missingFiles.size()==dialog.fixedFiles.size()) {
							dialog.continueButton.doClick();
						}
					}
				}				
			});
			
		}
	}
		
	/**
	 * Replaced by the constructor's table; only its keys are read here, as File objects, and the
	 * whole table goes to ReplaceLinksAction.
	 */
	Hashtable missingFiles = new Hashtable();
	/**
	 * Maps each missing File to the replacement chosen for it.
	 */
	Hashtable fixedFiles = new Hashtable();
	/**
	 * Set false only by the continue button, and back to true if applying the links fails.
	 */
	private boolean cancelled=true;
	
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object obj=e.getSource();
			Component c = (Component) e.getSource();
			// Cancel only hides the dialog, so cancelled keeps the true value set when it was
			// shown.
			if (obj==cancelButton) setVisible(false);
			else if (obj==continueButton) {
				// Cleared before assignLinks so that a failure inside it can set the flag back to
				// true.
				cancelled=false;
				assignLinks();
				setVisible(false);
			}
		}
	};
		
	/**
	 * Opens a file dialog to choose the file that
	 * replaces a currently missing file.
	 */
	public void resolveFile(File oldFile) {
		File nFile=MiscFileDialog.openFileDialog(
			null,
			WindowManager.getForemost(),
			null,
			Strings.getDefaultStrings().get("allFiles")
		);
		// A null result means the chooser was dismissed; fixedFiles is left unchanged.
		if (nFile==null) throw new UserCancelledException();
		// Resolving the same file again overwrites its earlier replacement.
		fixedFiles.put(oldFile,nFile);
	}
	
	/**
	 * Returns true if the given file has already been resolved.
	 */
	public boolean isResolved(File f) {
		if (fixedFiles.containsKey(f)) return true;
		return false;
	}
	protected void assignLinks() {
		// With nothing located no action runs, yet cancelled stays false, so the dialog still
		// counts as continued.
		if (fixedFiles.size()==0) return;
		// The owner is the host frame given to the constructor, which must be a WebBlenderFrame
		// for this cast to succeed.
		WebBlenderFrame wbf = (WebBlenderFrame) getOwner();
		DocumentEditor docEditor=wbf.getDocumentManager().getSelectedDocumentEditor();
		try {
			// Runs through the editor's action manager. A failure is printed, and the dialog
			// then closes as cancelled.
			docEditor.getActionManager().perform(
				new ReplaceLinksAction(docEditor,fixedFiles,missingFiles)
			);
		}
		catch (Exception e) {
			e.printStackTrace();
			cancelled=true;
		}
	}
	
	/**
	 * Returns true if this dialog was closed without
	 * continuing. False while it is visible or after
	 * the user continued.
	 */
	public boolean isCancelled() {
		// While visible the dialog is never reported as cancelled.
		if (isVisible()) return false;
		return cancelled;
	}
	
	/**
	 * Popup this dialog.
	 */
	public void show() {
		cancelled=true;
		super.show();
	}
	
	/**
	 * Set if visible.
	 */ 
	public void setVisible(boolean b) {
		// Only showing resets the flag; hiding keeps whatever continue or cancel set.
		if (b) cancelled=true;
		super.setVisible(b);
	}
	
	/**
	 * Create a missing file dialog.
	 * @param host the owning frame.
	 */
	public WBMissingFileDialog(JFrame host,Hashtable h) {
		super(host, Strings.getDefaultStrings().get("missingFileDialogTitle"), true);
		// Must be assigned before stepTwo below, which builds one row per key of this table and
		// also uses the font set next.
		missingFiles=h;
		font = new Font("Dialog",Font.PLAIN,12);
		cancelButton = new JButton(Strings.getDefaultStrings().get("missingFileDialogCancel"));
		continueButton = new JButton(Strings.getDefaultStrings().get("missingFileDialogContinue"));
		cancelButton.addActionListener(actionListener);
		continueButton.addActionListener(actionListener);
		bkgnd = MiscAWT.getDarkenedBackgroundColor();
		roundedBorder = new RoundedBorder(bkgnd);

		// The message and file list panel goes in the first row with weighty 1, so it takes any
		// extra height; the button row below has weighty 0.
		JPanel p = stepTwo();		
		MiscAWT.tintPanel(p,bkgnd);
		
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5,5,5,5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		p.setBorder(roundedBorder);
		getContentPane().add(p,gbc);
		gbc.gridy++;
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		getContentPane().add(buttonPanel(),gbc);
		
		pack();
		setResizable(true);
		WindowManager.centerWindow(this);
	}
	
	protected JPanel buttonPanel() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5,5,5,5);
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		p.add(cancelButton,gbc);
		gbc.gridx++;
		// Only the continue cell gets horizontal weight, so cancel stays at the left edge of the
		// button panel.
		gbc.weightx = 1.0;
		p.add(continueButton,gbc);
		return p;
	}
	
	protected JPanel stepTwo() {
		JPanel p = new JPanel(new GridBagLayout());
		SimpleTextBoxComponent text1 =
			new SimpleTextBoxComponent(
				Strings.getDefaultStrings().get("missingFileDialogText1"), 500f);
		text1.setFont(font);
		text1.setAlignment(SwingConstants.CENTER);
		SimpleTextBoxComponent text2 =
			new SimpleTextBoxComponent(
				Strings.getDefaultStrings().get("missingFileDialogText2"), 500f);
		text2.setFont(font);
		text2.setAlignment(SwingConstants.CENTER);
		SimpleTextBoxComponent text3 =
			new SimpleTextBoxComponent(
				Strings.getDefaultStrings().get("missingFileDialogSmallText"), 500f);
		// Two points smaller than the shared 12-point font, giving 10 points.
		text3.setFont(font.deriveFont(font.getSize2D() - 2));
		text3.setAlignment(SwingConstants.CENTER);
		
		JPanel p2=new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx=0; c.gridy=0;
		c.weightx=1.0;
		c.weighty=0.0;
		c.fill=GridBagConstraints.HORIZONTAL;
		Enumeration e = missingFiles.keys();
		// The loop is bounded by the table's size and pulls one key per pass from the enumeration.
		for (int i=0; i<missingFiles.size(); i++) {
			File l = (File) e.nextElement();
			p2.add(
				new FilePanel(this,l),
				c
			);
			c.gridy++;
		}
		p2.setOpaque(true);
		p2.setBackground(Color.white);
		JPanel fluff=new JPanel();
		// The empty filler panel takes all spare height, so the rows stay packed at the top of the
		// white list.
		c.weighty=1.0;
		p2.add(fluff,c);
		
		JScrollPane scrollingPane = new JScrollPane(p2);
		// The list area asks for 350 by 200 pixels and scrolls vertically beyond that, never
		// horizontally.
		scrollingPane.setPreferredSize(new Dimension(350,200));
		scrollingPane.setHorizontalScrollBarPolicy(
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingPane.setVerticalScrollBarPolicy(
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollingPane.setBackground(SystemColor.text);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5,5,5,5);
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		p.add(text1,gbc);
		gbc.gridy++;
		p.add(text2,gbc);
		gbc.gridy++;
		p.add(text3,gbc);
		gbc.weighty = 1.0;
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		// The scroll pane takes the rest of its row and column.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		p.add(scrollingPane,gbc);
		
		return p;
	}
}
