/*
 * Builds the Swing panel for editing one netcast episode's name and description, and keeps it in
 * step with the selection. The nested panel's constructor creates the text controls, labels and
 * delete button into the editor's fields and lays them out; the listeners and updatePanel then
 * share those fields. Typing flows through documentListener into setName and setDescription, while
 * updatePanel pushes the selected episode's text the other way. The adjustingControls counter
 * keeps the two directions apart.
 */
package com.t4l.wb.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.NetcastEpisodeEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.TextContextualMenu;
import com.t4l.util.Strings;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class WBNetcastEpisodeEditor extends NetcastEpisodeEditor{
	
    protected static int MINIMUM_TEXT_FIELD_COLUMNS = 5;

    SelectionModel selectionModel;

	static class SimplePanel extends JPanel implements Localizable{
			
		ChangeListener changeListener;
		ActionListener actionListener;
		final WBNetcastEpisodeEditor editor;
		/**
		 * Sets the locale on the default Strings before reading, so every label, tooltip and
		 * button text below is looked up in the new locale; the controls must already exist, which
		 * holds only after the constructor has run.
		 */
		public void updateLocale(Locale l){
			Strings.getDefaultStrings().setLocale(l);
			editor.nameBox.setToolTipText(Strings.getDefaultStrings().get("netcastEpisodeEditorNameTooltip"));
			editor.descriptionBox.setToolTipText(Strings.getDefaultStrings().get("netcastEpisodeEditorDescriptionTooltip"));
			editor.nameLabel.setText(Strings.getDefaultStrings().get("netcastEpisodeEditorName"));
			editor.descriptionLabel.setText(Strings.getDefaultStrings().get("netcastEpisodeEditorDescription"));
			editor.deleteEpisode.setText(Strings.getDefaultStrings().get("netcastChannelEditorDeleteEpisodeButton"));
			editor.deleteEpisode.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorDeleteEpisodeTooltip"));
		}
			
		public void updatePanel(){
			editor.adjustingControls++;
				editor.adjustingControls--;
		}
			
		public SimplePanel(WBNetcastEpisodeEditor editor){
			super(new GridBagLayout());
			this.editor = editor;
			
			changeListener = new ChangeListener(){
				public void stateChanged(ChangeEvent e){
					if(editor.adjustingControls > 0){
						return;
					}
				}
			};
	
			
			// Ignored while controls are being adjusted; it raises the counter itself around
			// removeEpisode so any document events fired during removal are ignored by
			// documentListener.
			actionListener = new ActionListener(){
				public void actionPerformed(ActionEvent e){
					if(editor.adjustingControls > 0){
						return;
					}
						
					editor.adjustingControls++;
					Object src = e.getSource();
	
					if (src == editor.deleteEpisode) {
						editor.removeEpisode();
					}
	
					editor.adjustingControls--;
				}
			};
	
			editor.nameBox = new JTextField(MINIMUM_TEXT_FIELD_COLUMNS);
			editor.nameBox.setFont(preferedFont);
			TextContextualMenu menu = new TextContextualMenu(editor.nameBox);
			editor.nameBox.setToolTipText(Strings.getDefaultStrings().get("netcastEpisodeEditorNameTooltip"));
			editor.nameBox.getDocument().addDocumentListener(editor.documentListener);
			
			editor.nameLabel = new JLabel(Strings.getDefaultStrings().get("netcastEpisodeEditorName"));
			editor.nameLabel.setFont(preferedFont);
			
			editor.descriptionLabel = new JLabel(Strings.getDefaultStrings().get("netcastEpisodeEditorDescription"));
			editor.descriptionLabel.setFont(preferedFont);
	
			editor.descriptionBox = new JTextArea();
			editor.descriptionBox.setFont(Editor.preferedFont);
				
			menu = new TextContextualMenu(editor.descriptionBox);
			
			editor.descriptionBox.setRows(5);
	
			editor.descriptionBox.setToolTipText(Strings.getDefaultStrings().get("netcastEpisodeEditorDescriptionTooltip"));
			editor.descriptionBox.getDocument().addDocumentListener(editor.documentListener);
			editor.descriptionBox.setLineWrap(true);
			editor.descriptionBox.setWrapStyleWord(true);
			editor.descriptionBox.setFont(editor.nameBox.getFont());
	
			JScrollPane scrollPane = new JScrollPane(editor.descriptionBox,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	
			// A 5-pixel preferred width keeps long description text from widening the panel, while
			// the preferred height is kept; the BOTH fill below stretches the pane to the column's
			// real width.
			scrollPane.setPreferredSize(new Dimension(5, scrollPane
					.getPreferredSize().height));
	
			editor.deleteEpisode = new JButton(Strings.getDefaultStrings().get("netcastChannelEditorDeleteEpisodeButton"));
			editor.deleteEpisode.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorDeleteEpisodeTooltip"));
	
			editor.deleteEpisode.addActionListener(actionListener);
			
			editor.deleteEpisode.setFont(preferedFont);
			
			// Rows stack in column 0 by bumping gridy: name label, name field, description label,
			// description pane, button row. Only the pane gets weighty 1.0, so it takes all extra
			// vertical space.
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.NONE;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.weighty = 0.0;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = normalInsets;
	
			add(editor.nameLabel, constraints);
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 0.0;
			constraints.gridy++;
			add(editor.nameBox, constraints);
	
			constraints.fill = GridBagConstraints.NONE;
			constraints.gridy++;
			constraints.weightx = 1.0;
			add(editor.descriptionLabel, constraints);
	
			constraints.weightx = 0.0;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.gridy++;
			constraints.weighty = 1.0;
			add(scrollPane, constraints);
	
			
			JPanel weePanel = new JPanel();
			weePanel.setLayout(new BoxLayout(weePanel,BoxLayout.LINE_AXIS));
			weePanel.add(editor.deleteEpisode);
			
			constraints.gridy++;
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.weighty = 0.0;
			constraints.fill = GridBagConstraints.NONE;
			add(weePanel,constraints);
		}
	}
	
	SimplePanel simplePanel;
	
	/**
	 * The control fields stay null until SimplePanel's constructor fills them here.
	 */
	public WBNetcastEpisodeEditor(SelectionModel model, DocumentManager docManager) {
		super(model,docManager);
		selectionModel = model;
		simplePanel = new SimplePanel(this);
	}
	

	public JPanel getPanel(){ return simplePanel; }

	/**
	 * While above zero, documentListener and the delete action return without acting. Each
	 * increment is matched by a decrement in the same method, so nested updates unwind back to
	 * zero.
	 */
	int adjustingControls = 0;
	JTextField nameBox;
	JTextArea descriptionBox;
	
	JButton deleteEpisode;
	JLabel nameLabel, descriptionLabel;

	/**
	 * Insert and remove both delegate to changedUpdate, so each edit sends the field's whole text,
	 * not the changed range: typing "ab" into an empty name calls setName with "a", then "ab".
	 */
	DocumentListener documentListener = new DocumentListener() {
		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void changedUpdate(DocumentEvent e) {
			if (adjustingControls > 0) {
				return;
			}
			Object src = e.getDocument();
			if (src == nameBox.getDocument()) {
				setName(nameBox.getText());
			} else if (src == descriptionBox.getDocument()) {
				setDescription(descriptionBox.getText());
			}
		}
	};
	
	 Object eventKey;
	
	 MouseListener eventKeyMouseListener = new MouseAdapter(){
		 public void mousePressed(MouseEvent e){
			 eventKey = new Long(e.getWhen());
		 }
	 };

	 KeyListener eventKeyKeyListener = new KeyAdapter(){
		 public void keyPressed(KeyEvent e){
			 eventKey = new Long(e.getWhen());
		 }
	 };
	
	 
	/**
	 * Shows the selected episode of the leading selection's channel, or of the channel owned by a
	 * selected netcast or episode. With no channel or no selected episode, the fields keep their previous
	 * text.
	 */
	public void updatePanel(){
		super.updatePanel();
		
		// Without this guard, the setText calls in updateText would reach documentListener and
		// call setName and setDescription with the text just read from the episode.
		adjustingControls++;
		Object obj = selectionModel.getLeadingSelection();
		
		VisualNetcastChannel channel = null;
		
		if(obj instanceof VisualNetcastChannel){
			channel = (VisualNetcastChannel) obj;
		} else if(obj instanceof VisualNetcast){
			channel = ((VisualNetcast)obj).getChannel();
		} else if(obj instanceof VisualNetcastEpisode){
			channel = ((VisualNetcastEpisode)obj).getChannel();
		}
		
		// The text comes from the channel's selected episode, so if that differs from a selected
		// episode object, the channel's choice is shown.
		if(channel != null){
			VisualNetcastEpisode ep = channel.getSelectedEpisode();
			if(ep != null){
				updateText(nameBox,ep.getName());
				updateText(descriptionBox,ep.getDescription());
			}
		}
		
		adjustingControls--;
	}
	
	/**
	 * Null clears the component. Otherwise text is replaced only when it differs, so redisplaying
	 * an unchanged episode fires no document events and leaves the caret where it was.
	 */
	protected void updateText(JTextComponent textComponent, String text){
		if(text == null){
			textComponent.setText(null);
		} else {
			if(!text.equals(textComponent.getText())){
				textComponent.setText(text);
			}
		}
	}
	
}
