package com.t4l.debug;

import com.t4l.io.MiscIO;
import com.t4l.swing.BetterCheckBoxMenuItem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Field;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**	In order for this class to respond to changes to the debug flag in the 
	<code>Debugger</code> class, the <code>Debugger</code> class must have all 
	debug flags end in "_MASK".
*/
public class DebugMenu extends JMenu {

	/**
	 * Choosing this item turns debugging off; the listener then removes the menu from the bar.
	 */
	JMenuItem exitItem = new JMenuItem("Remove This Menu");
	JMenuBar menuBar;
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == exitItem)
				Debugger.setDebugging(false);
		}
	};

	private DebuggerListener debuggerListener;

	public DebugMenu(final JMenuBar mb) {
		super("   ");
		menuBar = mb;
		// Instance listeners are held only weakly by Debugger. This field keeps the listener
		// reachable as long as the menu is.
		debuggerListener = new DebuggerListener();
		Debugger.addInstanceChangeListener(debuggerListener);

		Field [] fields = Debugger.class.getDeclaredFields();

		for (int i = 0; i < fields.length; i++) {
			// Every Debugger field ending in "_MASK" becomes a check item holding that field's
			// long value.
			if (fields[i].getName().endsWith("_MASK")) {
				try {
					add(new DebugMenuItem(this, fields[i]));
				} catch (IllegalAccessException ex) {}	//	Obviously not a 
														//	debug flag.
			}
		}
		addSeparator();
		add(exitItem);
		// Runs after the items are added, so they show the current flags and the menu is added to
		// or removed from the bar.
		syncWithDebugger();
		exitItem.addActionListener(actionListener);
	}

	/**
	 * Turns "REPAINT_SLOWLY_MASK" into "Repaint Slowly Mask".
	 */
	private static String parseName(String s) {
		s = MiscIO.replaceText(s, "_", " ");
		boolean begin = true;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == ' ')
				begin = true;
			else {
				if (begin)
					ch = Character.toUpperCase(ch);
				else
					ch = Character.toLowerCase(ch);
				s = s.substring(0, i) + ch + s.substring(i + 1);
				begin = false;
			}
		}
		return s;
	}

	/**	Listens for debug flag changes sent from the <code>Debugger</code> 
		class.  Visually aligns the check box items of the debug menu with the 
		operating debugging mask.
	*/
	class DebuggerListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			syncWithDebugger();
		}
	}

	private void syncWithDebugger() {
		if (Debugger.isDebugging()) {
			//	Must show debug menu.
			if (!contains(menuBar, this))
				menuBar.add(this);
		} else {
			//	Must hide debug menu.
			if (contains(menuBar, this))
				menuBar.remove(this);
		}

		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			if (c instanceof DebugMenuItem)
				((DebugMenuItem) c).syncWithDebugger();
		}
	}

	private static boolean contains(JMenuBar mb, JMenu m) {
		Component [] components = mb.getComponents();
		for (int i = 0; i < components.length; i++)
			if (components[i] == m) return true;
		return false;
	}

	/**
	 * When sync sets the state and the item listener fires, setMask receives the state Debugger
	 * already has and returns early, so no loop occurs.
	 */
	static class DebugMenuItem extends BetterCheckBoxMenuItem {
		long myMask;
		final DebugMenu debugMenu;

		public DebugMenuItem(DebugMenu menu, Field theField) 
				throws IllegalAccessException {
			super(parseName(theField.getName()));
			debugMenu = menu;
			myMask = theField.getLong(null);
			addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					Debugger.setMask(myMask, getState());
				}
			});
		}

		private void syncWithDebugger() {
			setState(Debugger.getMask(myMask));
		}
	}
}
