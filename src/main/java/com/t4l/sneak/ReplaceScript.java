package com.t4l.sneak;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class defines an operation that replaces all occurrences of a
 * search string with another string. The editor panel provides two
 * text fields, one each for the 'search for' and 'replace with'
 * strings.
 */
public class ReplaceScript implements SneakScript {
	EditorPanel panel;
	String searchFor;
	String replaceWith;
	
	public ReplaceScript(){
		// Both strings start empty, so run returns its input unchanged until a search string is
		// set.
		searchFor=replaceWith="";
	}
	
	public ReplaceScript(String searchFor, String replaceWith){
		this.searchFor=searchFor; this.replaceWith=replaceWith;
	}

	/**
	 * searchFor and replaceWith are literal strings, so '.', '$' and '\' carry no special
	 * meaning; e.g. "a.c" matches only "a.c".
	 */
	public String run(String s){
		//only meaningful if there IS a search String
		if (searchFor.length()==0) return s;
		return s.replace(searchFor, replaceWith);
	}

	public JPanel getPanel(){
		// Built on first request and then reused, so every caller edits the same fields.
		if (panel==null) panel=new EditorPanel(this);
		return panel;
	}

	static class EditorPanel extends JPanel {
		JTextField searchField;
		JTextField replaceField;
		
		DocumentListener docListener;
		final ReplaceScript script;

		public EditorPanel(ReplaceScript script){
			super(new GridBagLayout());

			//keep track of the script that contains this panel, because it
			//is the script that has to be modified.
			this.script=script;
			searchField=new JTextField(20);
			replaceField=new JTextField(20);
			
			//when either of the text fields change, update the script.
			docListener=new DocumentListener() {
				// Both fields are copied on every edit, so the script always holds the panel's
				// current text.
				public void changedUpdate(DocumentEvent e) {
					script.searchFor=searchField.getText();
					script.replaceWith=replaceField.getText();
				}
				public void insertUpdate(DocumentEvent e){changedUpdate(e);}
				public void removeUpdate(DocumentEvent e){changedUpdate(e);}
			};
			
			// Labels sit in column 0 and fields in column 1; only column 1 takes extra width.
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=0;
			c.gridy=0;
			c.anchor=c.EAST;
			c.insets=new Insets(3,3,3,3);
			c.weightx=0;
			c.weighty=1;
			add(new JLabel("Search For:"), c);
			c.gridy++;
			add(new JLabel("Replace With:"), c);
			c.gridx++;
			c.gridy=0;
			c.weightx+=1;
			c.anchor=c.WEST;
			c.fill=c.HORIZONTAL;
			add(searchField, c);
			c.gridy++;
			add(replaceField, c);
			searchField.getDocument().addDocumentListener(docListener);
			replaceField.getDocument().addDocumentListener(docListener);
		}

	}
}
