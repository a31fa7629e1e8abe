/*
 * A modal dialog showing an image, promotional text, a registration code field, an optional
 * register-online checkbox and a row of Buy, Quit, Try and Continue buttons. Each edit of the
 * field runs a dry-run check, registrar.register(text, null, false), where a null result means the
 * code is valid; that result decides which buttons are enabled. On creation and on each activation
 * of the window, clipboard text is checked the same way and copied into the field when valid.
 * Continue commits the code with a true last argument, may open the completion URL, then hides the
 * dialog, which is refused while the registrar reports a lockdown.
 */
package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.swing.ImagePanel;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class RegistrationDialog extends JDialog {
    static final boolean ENABLED = true;

    JLabel label;
    JTextField textField;
    JCheckBox registerOnline;
    JButton buyButton, tryButton, quitButton, registerButton;
    SimpleTextBoxComponent stbc;
    Registrar registrar;
    JPanel splash;
    
    JFrame hostFrame;

    /**
     * True only when the checkbox exists and is selected. The checkbox exists only for a
     * purchasable product with a non-empty completion URL.
     */
    public boolean registerOnline() {
	if (registerOnline != null &&
	    registerOnline.isSelected())
	    return true;
	return false;
    }
	
    /**
     * Hiding a modal dialog lets its caller's show() return, so returning early keeps the dialog
     * up while the registrar is locked down.
     */
    public void hide() {
	// don't allow a hide if it's a locked down 
	// situation
	if (registrar.isLockedDown()) 
	    return;
	super.hide();
    }

    /**
     * The main panel puts the image and text in row 0, and the code label and field in row 1. The
     * checkbox, when present, goes in row 2 under the field. The content pane holds the main panel
     * above the button panel.
     */
    public RegistrationDialog(JFrame frame, Registrar registrar) {
	super(frame, registrar.registrationDialogTitle(), true);
	hostFrame = frame;
	splash = new ImagePanel(registrar.getImage());

	this.registrar = registrar;
	JPanel main = new JPanel(new GridBagLayout());
	
	label = new JLabel(Strings.getDefaultStrings().get("Registrar.RegCodeLabel"));

	String text = registrar.getText();
	// Falls back to the label's font when the look and feel defines no formatted-field font.
	Font f = UIManager.getFont("FormattedTextField.font");
	if (f == null)
	    f = label.getFont();
	SimpleTextBox promo = new SimpleTextBox(f, text, Color.black, true);
	promo.setHorizontalAlignment(0.0F);
	promo.setVerticalAlignment(0.5F);
	
	stbc = new SimpleTextBoxComponent(promo, 300);
	

	// form formatted text field

	try {
	    textField = new JFormattedTextField();
	textField.setColumns(25);
	((JFormattedTextField)textField).setFocusLostBehavior
	    (JFormattedTextField.COMMIT);
	textField.addPropertyChangeListener("value", new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
		    JFormattedTextField h = (JFormattedTextField)textField;
		    
		    String s = h.getText();
		    String v = registrar.normalize(s);
		    // Writing the normalized text back fires document events, which rerun updateButtons.
		    if (v != s) h.setText(v);
		}
	    });
	} catch (Exception e) { /* obviously it's a text field */ }

	GridBagConstraints c = new GridBagConstraints();

	c.gridx = 0; c.gridy = 0;
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 0; c.weighty = 1;
	c.insets = new Insets(6, 6, 6, 6);
	getContentPane().setLayout(new GridBagLayout());

	// put splash into cell
	main.add(splash, c);
	c.gridx ++;
	// put text into cell
	stbc.setBorder(new EmptyBorder(6, 6, 6, 6));
	main.add(stbc, c);
	c.gridx = 0; c.gridy ++;

	// put registration code stuff into column
	c.weightx = 0;
	c.weightx = 1;
	c.fill = GridBagConstraints.NONE;
	c.anchor = GridBagConstraints.EAST; // right justify
	
	// The label and field are only placed for a purchasable product. The field is still created
	// and listened to either way.
	if (registrar.isPurchasable()) {
	    main.add(label, c);
	    c.gridx ++;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.anchor = GridBagConstraints.WEST; // left justify
	    main.add(textField, c);
	    
	    String srm = registrar.getCompletionURL();
	    // After the gridx increment the checkbox sits in column 1, one row down, directly under
	    // the field. It starts unchecked and disabled until updateButtons sees a valid code.
	    if (srm != null && srm.length() > 0) {
		registerOnline = new JCheckBox(Strings.getDefaultStrings().get("Registrar.RegisterOnlineCheckBox"));
		registerOnline.setSelected(false);
		registerOnline.setEnabled(false);
		c.gridy++;
		main.add(registerOnline,c);
	    }
	}

	// put whole thing together
	
	c.gridx = 0; c.gridy = 0;
	c.weightx = 1; c.weighty = 1;
	c.fill = GridBagConstraints.NONE;
	c.anchor =  GridBagConstraints.CENTER;
	c.insets = new Insets(10, 10, 10, 10);
	getContentPane().add(main, c);
	c.gridy ++;

	// put buy/quit out on buttons
	
	c.gridx = 0; c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(6, 6, 6, 6);
	c.weightx = 1.0;
        // REMAINDER makes the button panel span the full width below the main panel.
        c.gridwidth = GridBagConstraints.REMAINDER;
	JPanel queryPanel = new JPanel(new GridBagLayout());
	getContentPane().add(queryPanel, c);
	    
	
	buyButton = new JButton(Strings.getDefaultStrings().get("Registrar.BuyItButton"));
	quitButton = new JButton(Strings.getDefaultStrings().get("Registrar.QuitButton"));	
	
	tryButton = new JButton(Strings.getDefaultStrings().get("Registrar.TryItButton"));
	registerButton = new JButton(Strings.getDefaultStrings().get("Registrar.ContinueButton"));

        // Fresh constraints with no fill and zero weight keep each button at its natural size,
        // placed left to right.
        c = new GridBagConstraints();
        c.insets = new Insets(6, 6, 6, 6);

	c.gridx = 0; c.gridy = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;

	if (registrar.isPurchasable()) { 
	    queryPanel.add(buyButton, c);
	    c.gridx ++;
	}
        queryPanel.add(quitButton, c);
	c.gridx ++;
	queryPanel.add(tryButton, c);

	c.gridx ++;
	if (registrar.isPurchasable()) 
	    queryPanel.add(registerButton, c);

	// The listener and buttonListener fields are set by their initializers before this constructor
	// body runs, so they are non-null here.
	textField.getDocument().addDocumentListener(listener);

	// update the buttons
	textField.setText(" ");
	textField.setText("");

	MiscAWT.equalizeButtons(new JComponent[] { queryPanel });


	pack();
	
	tryButton.addActionListener(buttonListener);
	quitButton.addActionListener(buttonListener);
	buyButton.addActionListener(buttonListener);
	registerButton.addActionListener(buttonListener);

	setResizable(false);	
	// Without registration rights the field is disabled and emptied, and the paste bindings and
	// clipboard checks below are skipped.
	if (!registrar.canRegister()) {
	    textField.setEnabled(false);
	    textField.setText("");
	    return;
	} 
	    
	
	// Here be extras.
	
	Action paste = new AbstractAction() {
		public void actionPerformed(ActionEvent ae) {
		    textField.paste();
		}
	    };
	ActionMap map = textField.getActionMap();
	InputMap input = textField.getInputMap();
	
	KeyStroke c_v = KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK);
	KeyStroke m_v = KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_MASK);
	map.put(m_v, paste);
	map.put(c_v, paste);
	input.put(m_v, paste);
	input.put(c_v, paste);

	// now consider the system clipboard
	
	considerClipboardText();

	// Rechecks the clipboard whenever the dialog regains focus, so a code copied in another
	// program is picked up. On a Mac whose os.version lacks "10.2", the dialog is also brought to
	// the front.
	addWindowListener(new WindowAdapter() {
		public void windowActivated(WindowEvent e) {
		    
		    considerClipboardText();
		    // focus problems.
		    if (OSTricks.usingMac && (System.getProperty("os.version").indexOf("10.2")==-1))
			toFront();
				    }
	    });
    }

    /**
     * Reads plain clipboard text, trims it and normalizes it. Text longer than 50 characters after
     * normalizing is ignored. The field is only filled when the dry-run register accepts the code.
     * Any exception, such as a clipboard with no text, just returns.
     */
    protected void considerClipboardText() {
	try {
	    Object contents = ClipboardManager.
		getClipboardContents(new String[] { "plain text" });
	    String text = MiscAWT.getString(contents).trim();
	    String v = registrar.normalize(text);
	    if (v.length() > 50) return; // weird text, don't bother
	    String str = registrar.register(v, null, false);
	    if (str == null) // it's a success?
		textField.setText(v);
	} catch (Exception clipBoardBoor) { return; }
    }
    
    
     
    DocumentListener listener = new DocumentListener() {
	public void changedUpdate(DocumentEvent e) {
	    updateButtons();
	}
	public void insertUpdate(DocumentEvent e) {
	    updateButtons();
	}
	public void removeUpdate(DocumentEvent e) {
	    updateButtons();
	}
    };

    ActionListener buttonListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    Object src = e.getSource();
	    if (src == quitButton) {
		// Registers empty strings with commit set to true before asking the window manager to
		// quit.
		registrar.register("", "", true);
		WindowManager.tryToQuit(false, false);
	    } else if (src == tryButton) {
		hide();
	    } else if (src == buyButton) {
		registrar.getCode(hostFrame);
	    } else if (src == registerButton) {
		String text = textField.getText();
		// A dry run first. The commit call runs only when the dry run passed. If the commit then
		// fails, the message goes to stderr and the dialog stays open.
		String msg = registrar.register(text, null, false);
		boolean happy = msg == null;
		
		if (happy) {
		    msg = registrar.register(text, null, true);
		    if (msg != null) {
			System.err.println("Something is wrong: "+msg);
			return;
		    }
		}
		
		if (registerOnline != null && 
		    registerOnline.isSelected()) {
		    String url = registrar.getCompletionURL();
		    // The field text is appended directly to the completion URL.
		    OSTricks.openURL(url+textField.getText());
		}
		hide();
	    } 
	}
    };

    /**
     * Remembers the checkbox choice while it is forced off. Starting at true means the first valid
     * code shows the box checked.
     */
    private boolean lastState = true;
    /**
     * Runs the same dry-run check as Continue on every edit. A valid code disables Buy and Try and
     * makes Continue the default button for Enter. An invalid code enables Buy, enables Try only
     * when not locked down, disables Continue and clears the default button.
     */
    public void updateButtons() {
	String text = textField.getText();
	String msg = registrar.register(text, null, false);
	boolean happy = (msg == null);
	
	if (happy) {
	    buyButton.setEnabled(false);
	    tryButton.setEnabled(false);
	    quitButton.setEnabled(true);
	    registerButton.setEnabled(true);
	    
	    registerButton.setDefaultCapable(true);
	    getRootPane().setDefaultButton(registerButton);

	    // Restores the choice only when moving from disabled to enabled, so later valid edits keep
	    // the user's current selection.
	    if (registerOnline != null && 
		!registerOnline.isEnabled()) {
		registerOnline.setEnabled(true);
		registerOnline.setSelected(lastState);
	    }
	} else {
	    buyButton.setEnabled(true);
	    tryButton.setEnabled(!registrar.isLockedDown());
	    quitButton.setEnabled(true);
	    registerButton.setEnabled(false);

	    getRootPane().setDefaultButton(null);
	    if (registerOnline != null) {
		// Saves the selection only while enabled, so the forced false state is never stored as the
		// user's choice.
		if (registerOnline.isEnabled())
		    lastState = registerOnline.isSelected();
		registerOnline.setSelected(false);
		registerOnline.setEnabled(false);
	    }
	}
	
    }
}
