/*
 * Gives the trial-period registrar this application's image, name, version number 2 and completion
 * address, and adds an upgrade step when a registration is committed. A committing call first
 * validates the serial by calling itself without committing, and invalid serials go straight to
 * the superclass. For a valid upgrade code it hides the registration dialog and asks for an older
 * code. It registers only if that code passes Code.isOldCode; otherwise it shows an error, reshows
 * the dialog and returns a failure message. One shared instance is exposed as global.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.io.MiscIO;
import com.t4l.registrar.Code;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class WebBlenderRegistrar extends TrialPeriodRegistrar {
	public static final WebBlenderRegistrar global = new WebBlenderRegistrar();
	public BufferedImage getImage() {
		return Tech4Learning.getImage("wb/resources/regdialog.png");
	}
	
	public int getApplicationVersion() {
		return 2;
	}
	
	public String getApplicationName() {
		return "WebBlender";
	}
	
	public String getCompletionURL() {
		return "http://register.example/product.php?regcode=";
	}
	
	public String register(String serialNumber, String name, boolean commit) {
		if (!commit) {
			return super.register(serialNumber, name, commit);
		}
		
		// Dry run: with commit false the call goes straight to the superclass, so nothing is
		// stored before the upgrade check. A null result counts as valid.
		String r = register(serialNumber, name, false);
		boolean isValid = r == null;
		if (!isValid) {
			return super.register(serialNumber, name, commit);
		}
		
		// Returned when the older code is missing or rejected.
		String ret = "Missing or invalid code";
		if (  Code.isUpgradeCode(serialNumber) ) {
			
			JDialog d = getDialog();
			if (d != null && d.isVisible()) {
				d.setVisible(false);
			}
			Font font = new Font("Dialog",
					Font.PLAIN,
					12);
			// The font size follows the platform dialog font size rather than the fixed 12.
			font = font.deriveFont(MiscAWT.getDialogFontSize());
			
			String msg = Strings.getDefaultStrings().get("regUpgradeMessage");
			SimpleTextBox stb = new SimpleTextBox(font,
					msg, Color.black, true);
			stb.setAlignment(0);
			SimpleTextBoxComponent stbc = 
				new SimpleTextBoxComponent(stb, 350.0f);
			// A null ocode means the input box was cancelled, and it is handled the same as a
			// rejected code.
			String ocode = JOptionPane.showInputDialog(null, stbc);
			
			if (ocode != null && Code.isOldCode(ocode, 10)) {
				ret = super.register(serialNumber, name, commit);
				// After a successful upgrade, if online registration is enabled, the completion
				// address with the serial appended is opened.
				if (registerOnline()) {
					String url = getCompletionURL();
					OSTricks.openURL(url+serialNumber);
				}
				return ret;
			}
			else {
				String err = Strings.getDefaultStrings().get("regUpgradeError");
				MessageDialog.showErrorDialog(null, err);
				if (d != null) {
					d.setVisible(true);
				}
				return ret;
			}
		}
		return super.register(serialNumber, name, commit);
	}

	private String digupOldRegCode() {
		String path = null;
		if (OSTricks.usingMac) {
			path = "/Applications/ImageBlender/imageblender.ini";
		}
		else {
			path = "C:\\Program Files\\Tech4Learning\\ImageBlender\\imageblender.ini";
		}
		
		File f = new File(path);
		if (!f.exists()) {
			f = MiscIO.findFile("imageblender.ini", null);
			if (f == null || !f.exists()) {
				return null;
			}
		}
		String objectData = null;
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(f));
			String str;
			while ((str = in.readLine()) != null) {
				if (str.startsWith("Registration Code")) {
					objectData = str;
				}
			}
			in.close();
		} catch (IOException e) {
		}
		
		String code = null;
		if (objectData != null && objectData.length() > 1) {
			Hashtable hash = MiscIO.readTable(objectData);
			code = (String)hash.get("Registration Code");
		}		
		return code;
	}
}
