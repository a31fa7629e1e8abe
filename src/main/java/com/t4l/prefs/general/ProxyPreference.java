/*
 * Builds a preferences page with a checkbox and host and port fields for the HTTP proxy, backed by
 * roaming keys prefixed with "System.". load copies the stored values into the fields, and isDirty
 * compares the fields with what is stored. save checks the port, then writes each value through
 * store, which updates both the stored key and the live system property. Whether the proxy is on
 * comes from the stored PROXY_SET_KEY value when it isn't blank, and otherwise from whether a host
 * is stored.
 */
package com.t4l.prefs.general;

import com.t4l.net.Proxy;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The HTTP proxy of this program. The values are the JVM's proxy properties; they are stored under
 * "System." keys in the roaming preferences, which PreferenceManager puts back into the system
 * properties when it loads, and a save applies them at once.
 *
 * @see Proxy
 */
public class ProxyPreference extends Preference
{
	/**
	 * Static, so a locale set through one instance applies to every instance.
	 */
	static Strings strings = Strings.getDefaultStrings();

	static final String HOST = "http.proxyHost";
	static final String PORT = "http.proxyPort";

	JPanel panel = new JPanel(new GridBagLayout());
	JCheckBox useProxy = new JCheckBox(strings.get("prefsProxyUse"));
	JLabel hostLabel = new JLabel(strings.get("prefsProxyHostLabel"));
	JLabel portLabel = new JLabel(strings.get("prefsProxyPortLabel"));
	JTextField hostField = new JTextField(20);
	JTextField portField = new JTextField(5);

	public ProxyPreference()
	{
		super(strings.get("Preference.Proxy"), PreferenceGroup.PROXY_GROUP);

		// Keeps the fields' enabled state in step with the checkbox as the user toggles it.
		useProxy.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				updateEnabled();
			}
		});

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		panel.add(useProxy, c);
		c.gridwidth = 1;
		c.gridy++;
		panel.add(hostLabel, c);
		c.gridx++;
		panel.add(hostField, c);
		c.gridx = 0;
		c.gridy++;
		panel.add(portLabel, c);
		c.gridx++;
		panel.add(portField, c);
		c.gridx++;
		// The empty panel sits one column and one row past the last field and takes all the extra
		// space, which keeps the controls at the top left.
		c.gridy++;
		c.weightx = 1.0;
		c.weighty = 1.0;
		panel.add(new JPanel(), c);
		updateEnabled();
	}

	void updateEnabled()
	{
		// Disabled fields keep their text; only save clears the host.
		hostField.setEnabled(useProxy.isSelected());
		portField.setEnabled(useProxy.isSelected());
	}

	static String getStored(String property)
	{
		return PreferenceManager.roaming.getString("System." + property, "");
	}

	static boolean isStoredActive()
	{
		String set = PreferenceManager.roaming.getString("System." + Proxy.PROXY_SET_KEY, null);
		if (set != null && set.trim().length() > 0)
		{
			// A stored " TRUE " counts as on; any other non-blank value counts as off, even when a
			// host is stored.
			return set.trim().equalsIgnoreCase("true");
		}
		return getStored(HOST).trim().length() > 0;
	}

	/**
	 * Stores the value under its "System." key and sets the system property; an empty value
	 * clears both.
	 */
	static void store(String property, String value)
	{
		// Blank input removes both the stored key and the system property; other values are
		// trimmed first, so " host " is kept as "host".
		if (value == null || value.trim().length() == 0)
		{
			PreferenceManager.roaming.setString("System." + property, null);
			System.getProperties().remove(property);
		}
		else
		{
			PreferenceManager.roaming.setString("System." + property, value.trim());
			System.setProperty(property, value.trim());
		}
	}

	public void load() throws Exception
	{
		useProxy.setSelected(isStoredActive());
		hostField.setText(getStored(HOST));
		portField.setText(getStored(PORT));
		updateEnabled();
	}

	public boolean isDirty()
	{
		// Comparisons are trimmed, so spaces typed around a value don't mark the page dirty.
		return useProxy.isSelected() != isStoredActive()
			|| !hostField.getText().trim().equals(getStored(HOST).trim())
			|| !portField.getText().trim().equals(getStored(PORT).trim());
	}

	/**
	 * A port that is not a whole number is not stored, and save returns false.
	 */
	public boolean save() throws Exception
	{
		String port = portField.getText().trim();
		if (port.length() > 0)
		{
			try
			{
				// Only checks that the port parses. Example: "8080" passes, while "80a" makes save
				// return false before anything is written, leaving the stored values as they were.
				Integer.parseInt(port);
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		if (!useProxy.isSelected())
		{
			// Turning the proxy off clears the host field, so store removes the stored host and
			// http.proxyHost; the port is kept.
			hostField.setText("");
		}
		store(HOST, hostField.getText());
		store(PORT, port);
		// The flag is always written as "true" or "false", so isStoredActive decides from it
		// rather than from the host.
		store(Proxy.PROXY_SET_KEY, Boolean.toString(useProxy.isSelected()));
		return true;
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public void updatePreferenceLocale(Locale l)
	{
		strings.setLocale(l);
		// name is the page title inherited from Preference; it is refreshed along with the labels.
		this.name = strings.get("Preference.Proxy");
		useProxy.setText(strings.get("prefsProxyUse"));
		hostLabel.setText(strings.get("prefsProxyHostLabel"));
		portLabel.setText(strings.get("prefsProxyPortLabel"));
	}
}
