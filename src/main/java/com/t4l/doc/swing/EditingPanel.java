/*
 * Builds the side panel that shows editors for the current selection, and switches through a
 * CardLayout between a main editor stack, fixed message cards (no selection, no documents, nothing
 * to edit, playback mode) and panels pushed in by other code. Subclasses supply the editors and
 * the width cap. The constructor wires listeners on the document manager, the selection model and
 * the canvas mode, and each listener ends in updateEverything or updateMainContents.
 * updateMainContents builds the main stack once, then picks a card; updateNormal toggles editor
 * panels, rebuilds the object menu and fixes separator visibility. showPanel registers a panel
 * under a tag on its first use and tracks widths so all cards share one minimum width.
 */
package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.ExportVisualMemberEditor;
import com.t4l.editor.LockEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.SplashScreen;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.util.WatchableWeakStack;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Subclasses must supply initEditors and getMaximumWidth; initEditors is called from this
 * constructor, so it runs before any subclass instance fields are initialized.
 */
public abstract class EditingPanel extends LocalizedPanel implements DisplaysPanels
{
	/**
	 *  Defines a panel that wants informed of shows/hides.
	**/

	public static interface RegisteredPanel
	{
		public void showPanel();
		public void hidePanel();
	}

	/**
	 * Wrapper that registerPanel builds around non-special panels: it holds the title label,
	 * separator, the wrapped panel and a go-back button, and it passes show/hide calls on to the
	 * wrapped component.
	 */
	public static class RegisteredPanelWrapper extends JPanel
		implements RegisteredPanel
	{
		JComponent wrappedComponent;
		final EditingPanel owner;

		public RegisteredPanelWrapper(EditingPanel owner, JComponent wrapped)
		{
			this.owner = owner;
			this.wrappedComponent = wrapped;
		}

		public RegisteredPanelWrapper(EditingPanel owner, JComponent wrapped,
			LayoutManager layout)
		{
			super(layout);
			this.owner = owner;
			this.wrappedComponent = wrapped;
		}

		public void hidePanel()
		{
			// Components that don't implement RegisteredPanel get no notification; the wrapper
			// itself is still a RegisteredPanel either way.
			if (wrappedComponent instanceof RegisteredPanel)
				((RegisteredPanel) wrappedComponent).hidePanel();
		}

		public void showPanel()
		{
			if (wrappedComponent instanceof RegisteredPanel)
				((RegisteredPanel) wrappedComponent).showPanel();
		}
	}

	/**
	 * Editors in the order initEditors returned them; that order sets both menu order and
	 * top/bottom stacking in the main card.
	 */
	protected Vector objectEditors = new Vector();
	CardLayout cardLayout = new CardLayout();
	JPanel cards = new JPanel(cardLayout);
	protected ApplicationFrame appFrame;
	RoundedBorder roundedBorder;
	protected JTextArea noSelectionText, emptyText, noDocumentsText;
	JMenuItem noDocumentsMenuItem;
	JTextArea previewModeText;
	protected JMenuItem previewModeMenuItem;
	protected JPanel previewModePanel;
	JButton previewModeButton;
	/**
	 * When true, updateNormal may show separators between visible editors; when false, every
	 * separator in main is hidden.
	 */
	private boolean useSeparators = true;
	private boolean requireLockEditor;

	public void setUseSeparators(boolean b)
	{
		// Returns early when nothing changes, which avoids a full refresh.
		if (b == this.useSeparators)
			return;
		this.useSeparators = b;
		updateEverything();
	}

	/**
	 * Selection changes may arrive off the event thread; the listener then posts itself to the EDT
	 * and runs there with a null event, so updateMainContents only touches Swing on the EDT.
	 */
	ChangeListener changeListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			if (!SwingUtilities.isEventDispatchThread())
			{
				Runnable r = new Runnable()
				{
					public void run()
					{
						stateChanged(null);
					}
				};

				SwingUtilities.invokeLater(r);
				return;
			}

			updateMainContents();
		}
	};

	ChangeListener docEditorChangeListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			// Full refresh on every document change: updateMainContents picks the card, and
			// updateEditors refreshes each editor's panel contents.
			updateEverything();

			// in case there's a problem where selection points vanish,
			// this causes an update visually.

			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

			if (docEditor != null)
			{
			    VisualTransformControls vtc =
				(VisualTransformControls) docEditor.get("visualTransformControls",
				    null);

			    if (vtc != null)
				    vtc.resetHandles();
			}
		}
	};

	Color bkgnd;

	@SuppressWarnings("deprecation")
	public void updateEverything()
	{
		// Timings are printed only while the debugger is on; the work itself is the same either
		// way.
		long start = System.currentTimeMillis();
		updateMainContents();
		if (Debugger.isDebugging())
			System.out.println("EditingPanel updateMainContents(): " + (System.currentTimeMillis() - start) + "ms");

		start = System.currentTimeMillis();
		updateEditors();

		if (Debugger.isDebugging())
			System.out.println("EditingPanel updateEditors(): " + (System.currentTimeMillis() - start) + "ms");
	}

	/**
	 * Calls getPanel before updatePanel on each editor; the two timestamps split the cost of
	 * getting the panel from the cost of updating it, and a line is printed only when the pair
	 * took at least one millisecond.
	 */
	public void updateEditors()
	{
		for (int i = 0; i < objectEditors.size(); i++)
		{
			long startTime = System.currentTimeMillis();

			Editor editor = (Editor) objectEditors.get(i);
			editor.getPanel();
			long midTime = System.currentTimeMillis();
			editor.updatePanel();

			long endTime = System.currentTimeMillis();

			if (Debugger.isDebugging() && endTime > startTime)
				System.out.println("- editor updated " + editor.getClass().getName() + ":" + (midTime - startTime) + "/" + (endTime - midTime) + "ms");
		}
	}

	public void updateLocale(Locale locale)
	{
		// Sets the locale on the shared default Strings, so every later lookup in this class and
		// elsewhere uses it, then refreshes the texts built in the constructor.
		Strings.getDefaultStrings().setLocale(locale);
		noSelectionText.setText(Strings.getDefaultStrings().getString("EditingPanel.NoSelectionMessage"));
		emptyText.setText(Strings.getDefaultStrings().getString("EditingPanel.EmptyMessage"));
		previewModeText.setText(Strings.getDefaultStrings().getString("EditingPanel.PreviewModeMessage"));
		previewModeMenuItem.setText(Strings.getDefaultStrings().getString("EditingPanel.ChangeModeMenu"));
		previewModeButton.setText(Strings.getDefaultStrings().getString("EditingPanel.ChangeModeMenu"));
		previewModeButton.setToolTipText(Strings.getDefaultStrings().getString("EditingPanel.ChangeModeButtonTooltip"));
		noDocumentsText.setText(Strings.getDefaultStrings().getString(getNoDocumentsKey()));

		// Only editors that implement Localizable get the new locale; the others keep their text.
		for (int i = 0; i < objectEditors.size(); i++)
		{
			if (objectEditors.get(i) instanceof Localizable)
				((Localizable) objectEditors.get(i)).updateLocale(locale);
		}
	}

	/**
	 * Subclasses can override this to show a different no-documents message; both the constructor
	 * and updateLocale read it.
	 */
	protected String getNoDocumentsKey()
	{
		return "EditingPanel.NoOpenDocumentsMessage";
	}

	PropertyChangeListener modeChangeListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			// Only the "mode" property matters here, since entering or leaving playback mode
			// changes which card updateMainContents picks.
			if (e.getPropertyName().equals("mode"))
				updateEverything();
		}
	};

	/**
	 * Records each VisualCanvasPanel that already has modeChangeListener, so the document-manager
	 * listener below adds it only once per canvas.
	 */
	WatchableWeakStack vcpsWithModeListener = new WatchableWeakStack();
	DocumentManager docManager;

	public EditingPanel(final ApplicationFrame appFrame)
	{
		this(appFrame, true);
	}

	/**
	 * requireLockEditor makes updateForNoDocuments wait until a LockEditor has been captured.
	 */
	public EditingPanel(final ApplicationFrame appFrame, boolean requireLockEditor)
	{
		boolean debuggingTime = Debugger.isDebugging();
		long start = System.currentTimeMillis();

		this.appFrame = appFrame;

		this.requireLockEditor = requireLockEditor;

		// Must exist before the first considerPanel call further down.
		consideredPanels = new WatchableWeakStack();

		maxWidth = 0;

		// add special encapsulated panels.

		noSelectionText = new JTextArea(2, 2);
		noSelectionText.setText(Strings.getDefaultStrings().getString("EditingPanel.NoSelectionMessage"));
		noSelectionText.setEditable(false);
		noSelectionText.setOpaque(false);
		noSelectionText.setLineWrap(true);
		noSelectionText.setWrapStyleWord(true);
		noSelectionText.setTabSize(3);
		noSelectionText.setFont(Editor.preferedFont);
		noSelectionText.setMinimumSize(new Dimension(200, 400));

		noSelectionMenuItem = new JMenuItem(Strings.getDefaultStrings().getString("EditingPanel.EmptySelectionMenu"));
		noSelectionMenuItem.setEnabled(false);

		emptyText = new JTextArea(2, 2);
		emptyText.setText(Strings.getDefaultStrings().getString("EditingPanel.EmptyMessage"));
		emptyText.setEditable(false);
		emptyText.setOpaque(false);
		emptyText.setLineWrap(true);
		emptyText.setWrapStyleWord(true);
		emptyText.setTabSize(3);
		emptyText.setFont(Editor.preferedFont);
		emptyText.setMinimumSize(new Dimension(200, 400));

		// no documents panel

		noDocumentsText = new JTextArea(2, 2);
		noDocumentsText.setText(Strings.getDefaultStrings().getString(getNoDocumentsKey()));
		noDocumentsText.setEditable(false);
		noDocumentsText.setOpaque(false);
		noDocumentsText.setLineWrap(true);
		noDocumentsText.setWrapStyleWord(true);
		noDocumentsText.setTabSize(3);
		noDocumentsText.setFont(Editor.preferedFont);
		noDocumentsText.setMinimumSize(new Dimension(200, 400));

		noDocumentsMenuItem = new JMenuItem(Strings.getDefaultStrings().getString("EditingPanel.NoDocumentsMenu"));
		noDocumentsMenuItem.setEnabled(false);

		// playback mode panel

		previewModeText = new JTextArea(2, 2);
		previewModeText.setText(Strings.getDefaultStrings().getString("EditingPanel.PreviewModeMessage"));
		previewModeText.setEditable(false);
		previewModeText.setOpaque(false);
		previewModeText.setLineWrap(true);
		previewModeText.setWrapStyleWord(true);
		previewModeText.setTabSize(3);
		previewModeText.setFont(Editor.preferedFont);
		previewModeText.setMinimumSize(new Dimension(200, 400));

		previewModeMenuItem = new JMenuItem(Strings.getDefaultStrings().getString("EditingPanel.ChangeModeMenu"));

		previewModeButton =
			new JButton(Strings.getDefaultStrings().getString("EditingPanel.ChangeModeMenu"));
		previewModeButton.setFont(Editor.preferedFont);
		previewModeButton.setToolTipText(Strings.getDefaultStrings().getString("EditingPanel.ChangeModeButtonTooltip"));
		ActionListener previewListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				appFrame.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
			}
		};

		// A new document can bring a new canvas panel, so after refreshing this listener attaches
		// the mode listener to it; the contains check stops duplicate listeners.
		appFrame.getDocumentManager().addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
				updateEverything();
				if (vcp == null)
					return;
				if (!vcpsWithModeListener.contains(vcp))
				{
					vcpsWithModeListener.add(vcp);
					vcp.addPropertyChangeListener(modeChangeListener);
				}
			}
		});

		// The canvas that already exists when the panel is built gets the mode listener here,
		// since no document change has happened yet.
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();

		if (vcp != null)
		{
			vcpsWithModeListener.add(vcp);
			vcp.addPropertyChangeListener(modeChangeListener);
		}

		previewModeMenuItem.addActionListener(previewListener);
		previewModeButton.addActionListener(previewListener);

		// Three rows: the message across the full width, the button at its natural size, and an
		// empty panel with weighty 1 that takes the leftover height so the first two stay at the
		// top.
		previewModePanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(6, 6, 6, 6);
		c.weightx = 1.0f;
		c.weighty = 0.0f;
		c.fill = c.HORIZONTAL;
		previewModePanel.add(previewModeText, c);
		c.gridy++;
		c.fill = c.NONE;
		previewModePanel.add(previewModeButton, c);
		c.gridy++;
		c.weighty = 1.0f;
		previewModePanel.add(new JPanel(), c);

		// Both scroll bars are turned off; updateScrollPaneSize instead grows the pane's preferred
		// and minimum size to match the cards.
		scrollPane = new JScrollPane(cards);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);

		// Starts the shared width tracking with the two fixed cards.
		considerPanel(noSelectionText);
		considerPanel(previewModePanel);

		// set up some border stuff

		setBorder(roundedBorder);

		// A second document listener; this one also resets canvas handles after the refresh.
		docManager = appFrame.getDocumentManager();
		docManager.addChangeListener(docEditorChangeListener);

		// The darkened color is kept in bkgnd because registerPanel, showPanel and separators
		// reuse it for tinting.
		bkgnd = getDarkenedBackgroundColor();
		roundedBorder = new RoundedBorder(bkgnd);

		MiscAWT.tintPanel(this, bkgnd);

		setBackground(getBackgroundColor());

		setBorder(roundedBorder);

		if (debuggingTime)
			System.out.println("EditingPanel ui : " + (System.currentTimeMillis() - start));

		if (debuggingTime) start = System.currentTimeMillis();

		SplashScreen.setDisplayText(Strings.getDefaultStrings().getString("EditingPanel.InitializingEditors"));

		// Editors must be captured before the first updateEverything below, since
		// updateForNoDocuments and updateNormal read objectEditors and lockEditor.
		addEditors(initEditors(appFrame));

		if (debuggingTime)
			System.out.println("EditingPanel editors : " + (System.currentTimeMillis() - start));

		if (debuggingTime) start = System.currentTimeMillis();

		// Selection changes refresh only the main contents, not every editor.
		appFrame.getSelectionModelDelegate().addChangeListener(changeListener);

		cards.addComponentListener(new ComponentListener()
		{
			public void componentHidden(ComponentEvent e)
			{
			}

			public void componentMoved(ComponentEvent e)
			{
				// Moving, showing and resizing the cards all lead to the same size recalculation.
				componentResized(e);
			}

			public void componentResized(ComponentEvent e)
			{
				updateScrollPaneSize();
			}

			public void componentShown(ComponentEvent e)
			{
				componentResized(e);
			}
		});

		// add the unobtrusive main panel

		setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0f;
		c.weighty = 1.0f;
		c.fill = c.BOTH;
		add(scrollPane, c);

		if (debuggingTime)
			System.out.println("EditingPanel ui2 : " + (System.currentTimeMillis() - start));

		// finalize visual setup and update for whatever

		if (debuggingTime) start = System.currentTimeMillis();

 		// First pass: main is still empty, so this builds the editor stack and then shows a card.
 		updateEverything();

		if (debuggingTime)
			System.out.println("EditingPanel update : " + (System.currentTimeMillis() - start));

		// refresh whenever a lock action is performed

		appFrame.getDocumentManager().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object src = e.getSource();

				// Only lock actions trigger this refresh, because lock state changes which editors
				// and the unlock panel are visible.
				if (src instanceof SetLockAction)
					updateEverything();
			}
		});
	}

	protected Color getBackgroundColor()
	{
		return UIManager.getColor("Panel.background");
	}

	protected Color getDarkenedBackgroundColor()
	{
		return MiscAWT.getDarkenedBackgroundColor();
	}

	JScrollPane scrollPane;

	/**
	 * Widens the cards' preferred size up to the subclass cap, never narrows it: for preferred
	 * 180x500 and cap 240 the pane gets 240x500 as both preferred and minimum size; with preferred
	 * 300x500 it keeps 300x500.
	 */
	private void updateScrollPaneSize()
	{
		Dimension d = cards.getPreferredSize();

		int maxWidth = getMaximumWidth();

		if (d.width < maxWidth)
			d.width = maxWidth;

		scrollPane.setPreferredSize(d);
		scrollPane.setMinimumSize(d);
	}

	Vector changeListeners = null;
	protected LockEditor lockEditor;
	OrderEditor orderEditor;
	AlignmentEditor alignmentEditor;

	/**
	 * The listener list is created lazily, so it stays null until the first listener is added.
	 */
	public void addChangeListener(ChangeListener listener)
	{
		if (changeListeners == null)
			changeListeners = new Vector();
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		if (changeListeners == null)
			return;
		changeListeners.remove(listener);
	}

	protected void fireChangeListeners()
	{
		if (changeListeners == null)
			return;
		// Each listener gets its own ChangeEvent, and any exception from one listener is swallowed
		// so the rest still run.
		for (int i = 0; i < changeListeners.size(); i++)
		{
			try
			{
			    ((ChangeListener) changeListeners.get(i)).stateChanged(new ChangeEvent(this));
			}
			catch (Exception e)
			{
			}
		}
	}

	public Editor[] getObjectEditors()
	{
		// Returns a new array each call, so callers can't add to or remove from objectEditors
		// through it.
		return (Editor[]) objectEditors.toArray(new Editor[objectEditors.size()]);
	}

	protected abstract Editor[] initEditors(ApplicationFrame frame);

	/**
	 * Keeps typed references to the lock, order and alignment editors; because of else-if, an
	 * editor matching several types is stored only in the first one. If two editors share a type,
	 * the later one wins. Every editor joins objectEditors either way.
	 */
	private void addEditors(Editor[] editors)
	{
		for (int i = 0; i < editors.length; i++)
		{
			// this is exactly what i hoped i'd get to avoid!

			if (editors[i] instanceof LockEditor)
				lockEditor = (LockEditor) editors[i];
			else if (editors[i] instanceof OrderEditor)
				orderEditor = (OrderEditor) editors[i];
			else if (editors[i] instanceof AlignmentEditor)
				alignmentEditor = (AlignmentEditor) editors[i];

			objectEditors.add(editors[i]);
		}
	}

	/**
	 * The go-back button on each wrapped panel uses this to recompute and show the card that
	 * matches the current state.
	 */
	ActionListener returnToMain = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			updateMainContents();
		}
	};

	public void registerPanel(JComponent panel, String tag, String name)
	{
		registerPanel(panel, tag, null, null, name);
	}

	public void registerPanel(JComponent panel, String tag, Strings strings, String editorKey, String name)
	{
		registerPanel(panel, tag, strings, editorKey, name, false);
	}

	public void registerPanel(JComponent panel, String tag, Strings strings,
		String editorKey, String name, boolean fillVertical)
	{
		// Only the first registration of a tag counts; later calls with the same tag are ignored
		// even if the panel differs, until showPanel's dialog branch removes the tag from table.
		if (table.get(tag) == null)
		{
			// The main stack and the message cards go into the card layout as they are; every
			// other panel is wrapped with a title, separator and go-back button.
			if (panel != main &&
			    panel != emptyText &&
			    panel != noSelectionText &&
			    panel != noDocumentsText &&
			    panel != previewModePanel)
			{
				JPanel realPanel =
				new RegisteredPanelWrapper(this, panel, new GridBagLayout());

				JButton button =
				    new LocalizedButton(Strings.getDefaultStrings(),
				    	"EditingPanel.GoBackButton");
				button.setFont(Editor.preferedFont);

				if (OSTricks.usingMac)
			    {
					button.setUI(new PadButtonUI());
					button.setBorder(null);
			    }

				GridBagConstraints c = new GridBagConstraints();

				c.insets = getSeparatorInsets();

				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0.0f;
				c.weighty = 0.0f;
				c.fill = c.HORIZONTAL;
				c.anchor = GridBagConstraints.CENTER;

				// In low-resolution mode the title and rule are left out, so the panel starts at
				// the top row.
				if (!Application.LOW_RESOLUTION_MODE)
				{
					JLabel textLabel;

					// A Strings bundle with a key gives a label that relabels itself; otherwise
					// the fixed name is shown.
					if (strings != null)
						    textLabel =
								new LocalizedLabel(strings, editorKey
								    , JLabel.CENTER);
					else
						textLabel =
							new JLabel(name, JLabel.CENTER);

					Font font = Editor.preferedFont;

					textLabel.
					    setFont(font.deriveFont(font.getSize2D() + 1));

					realPanel.add(textLabel, c);
					c.gridy++;
					c.fill = c.HORIZONTAL;
					c.weightx = 1f;
					c.weighty = 0f;
					c.anchor = c.NORTH;

					JSeparator rule = new JSeparator();
					rule.setBackground(bkgnd);
					realPanel.add(rule, c);
					c.gridy++;
				}

				c.weightx = 1f;

				// With fillVertical the panel row takes the extra height; otherwise the button row
				// below gets weighty 1 and takes it instead, so the panel stays at its preferred
				// height at the top.
				if (fillVertical)
				{
					c.fill = c.BOTH;
					c.weighty = 1f;
				}
				else
				{
					c.fill = c.HORIZONTAL;
					c.weighty = 0f;
				}

				c.insets = new Insets(0, 0, 0, 0);
				c.anchor = c.NORTH;
				realPanel.add(panel, c);
				c.gridy++;
				c.fill = c.NONE;
				if (fillVertical)
					c.weighty = 0f;
				else
					c.weighty = 1f;

				c.insets = getSeparatorInsets();
				realPanel.add(button, c);

				button.addActionListener(returnToMain);

				// The caller's own panel is tinted and made opaque, not just the wrapper.
				panel.setBackground(bkgnd);
				panel.setOpaque(true);

				panel = realPanel;
			}

			// The stored value is the wrapper when one was built, which is why showPanel reads
			// table again rather than using its argument.
			table.put(tag, panel);

			cards.add(panel, tag);
		}
	}

	protected Hashtable table = new Hashtable();
	protected String currentKey = null;

	String lastShown;

	/**
	 * Returns "none" while no card is current, for example after a dialog panel closes.
	 */
	public String getCurrentPanel()
	{
		if (currentKey != null)
			return currentKey;

		return "none";
	}

	/**
	 * True only while this component is on screen and the last shown tag equals the hint, ignoring
	 * case.
	 */
	public boolean isShowing(String hint)
	{
		if (!isShowing())
			return false;

		if (lastShown == null)
			return false;

		if (lastShown.equalsIgnoreCase(hint))
			return true;

		return false;
	}

	int maxWidth = 0;

	WatchableWeakStack consideredPanels;

	public void showPanel(JComponent panel, String tag, String name)
	{
		// Tells the previous card it is being hidden before the new one is registered and shown.
		if (lastShown != null)
		{
			JComponent lastPanel = (JComponent) table.get(lastShown);

			if (lastPanel instanceof RegisteredPanel)
				((RegisteredPanel) lastPanel).hidePanel();
		}

		registerPanel(panel, tag, name);

		lastShown = tag;

		// With the roaming preference on, a SaveablePanel is shown through showDialog instead of
		// as a card; currentKey holds the tag only during that call, and the tag is then dropped
		// from table so a later call registers it again.
		if (panel instanceof SaveablePanel &&
			PreferenceManager.roaming.getBoolean("twist.usingDialogs", false))
		{
			SaveablePanel saveable = (SaveablePanel) panel;

			MiscAWT.tintPanel(saveable, UIManager.getColor("Panel.background"));

			currentKey = tag;

			fireChangeListeners();

			saveable.
				showDialog(SwingUtilities.getWindowAncestor(this), name, true, false);

			currentKey = null;

			table.remove(tag);
		}

		else
		{
			// Looked up from table, so this may be the wrapper built by registerPanel rather than
			// the panel passed in.
			JComponent comp = (JComponent) table.get(tag);

			considerPanel(comp);

			MiscAWT.tintPanel(comp, bkgnd);

			// currentKey is set before listeners fire, so a listener calling getCurrentPanel sees
			// the new tag.
			currentKey = tag;

			fireChangeListeners();
			if (comp instanceof RegisteredPanel)
				((RegisteredPanel) comp).showPanel();

			cardLayout.show(cards, tag);
		}
	}

	/**
	 * Tracks the widest preferred width seen so far; when a wider panel arrives, every panel
	 * already tracked gets that width as its minimum. For example, with a max of 200 and a new
	 * panel 260 wide, earlier panels get minimum width 260. The new panel joins the list after
	 * that loop.
	 */
	protected void considerPanel(JComponent panel)
	{
		int maxWidth = panel.getPreferredSize().width;

		if (maxWidth > this.maxWidth)
		{
			this.maxWidth = maxWidth;

			for (int i = 0; i < consideredPanels.size(); i++)
			{
				JComponent comp = (JComponent) consideredPanels.get(i);
				Dimension d = comp.getPreferredSize();
				d.width = this.maxWidth;
				boolean usingMac = OSTricks.usingMac;
				comp.setMinimumSize(d);
			}
		}

		if (!consideredPanels.contains(panel))
			consideredPanels.add(panel);

		updateScrollPaneSize();
	}

	/**
	 * Filled once by updateForNoDocuments; after that updateNormal only toggles visibility of its
	 * children.
	 */
	protected JPanel main = new JPanel(new GridBagLayout());

	/**
	 * Rebuilt by each isPanelEmpty call through isEditorEmpty; updateNormal reads it to decide
	 * which panels are visible.
	 */
	protected Vector generalEditors = new Vector();
	protected Vector specificEditors = new Vector();

	private JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
	Editor[] currentShownEditors = null;

	protected JMenuItem noSelectionMenuItem, noToolsItem;

	protected boolean showingNoSelectionMessage = false;
	protected JPanel unlockPanel;

	public boolean areNoDocuments()
	{
		if (appFrame.getDocumentManager().getDocumentEditorCount() == 0)
			return true;

		return false;
	}

	/**
	 * The order matters: the main stack is built first whenever it is still empty, then playback
	 * mode wins over no selection, which wins over the normal editor view.
	 */
	public void updateMainContents()
	{
		if (WindowManager.isTryingToQuit())
			return;

		if (shouldUpdateForNoDocuments())
			updateForNoDocuments();

		if (shouldUpdateForPlayback())
			updateForPlayback();

		else if (shouldUpdateForNoSelection())
			updateForNoSelection();

		else
			updateNormal();
	}

	protected boolean shouldUpdateForNoDocuments()
	{
		// Empty main means the stack has not been built yet; once built it always has at least a
		// separator and filler, so this runs only once.
		if (main.getComponentCount() == 0)
			return true;

		return false;
	}

	protected boolean shouldUpdateForNoSelection()
	{
		// True when nothing is selected or no documents are open, even if a leading selection
		// remains.
		Object leading = appFrame.getSelectionModel().getLeadingSelection();

		if (leading != null && !areNoDocuments())
			return false;

		return true;
	}

	protected boolean shouldUpdateForPlayback()
	{
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();

		if ((vcp != null) && (vcp.getMode() == vcp.PLAYBACK_MODE))
			return true;

		return false;
	}

	protected void updateNormal()
	{
		boolean majorChanges = false;
		// When the selection is locked, all plain editor panels are hidden and only the unlock
		// panel and menu entries of export editors remain.
		boolean isSelectionLocked = lockEditor != null && lockEditor.isSelectionLocked();

		showingNoSelectionMessage = false;

		JMenu objectMenu = getObjectMenu();

		objectMenu.removeAll();

		// Must be cleared before isPanelEmpty, which fills it again as a side effect; the loop
		// below depends on that.
		generalEditors.clear();

		boolean completelyEmpty = isPanelEmpty();

		Vector myEditors = generalEditors;

		if (!completelyEmpty)
		{
			for (int i = 0; i < objectEditors.size(); i++)
			{
				Editor e = (Editor) objectEditors.get(i);

				JPanel panel = e.getPanel();
				// A panel is visible only when its editor passed shouldShow in isPanelEmpty and
				// the selection isn't locked.
				boolean shouldBeVisible = myEditors.contains(e) && !isSelectionLocked;
				boolean existsInMenu = e.shouldShow() && (!isSelectionLocked
					|| e instanceof ExportVisualMemberEditor);

				if (e instanceof CompoundObjectEditor)
				{
					if (!isSelectionLocked)
					{
						// Compound editors manage their own panel through showForObject; a true
						// result counts as a layout change.
						if (((CompoundObjectEditor) e).showForObject())
							majorChanges = true;
					}
					else
						panel.setVisible(false);
				}

				else
				// some things (visible lock editor) shouldn't show for every selection
				// we wouldn't want 9000 lock editors around

					if (panel != null && panel.isVisible() != shouldBeVisible)
				{
					panel.setVisible(shouldBeVisible);
					majorChanges = true;
				}

				if (shouldBeVisible &&
					panel != null)
					{
					// Clearing the preferred size first lets the panel recompute its height; the
					// width is then forced to the subclass cap, so every visible editor has the
					// same width.
					panel.setPreferredSize(null);

					Dimension d2 = panel.getPreferredSize();

					int maxWidth = getMaximumWidth();

					if (d2.width != maxWidth) { d2.width = maxWidth; }

					panel.setPreferredSize(d2);
				}

				// The lock editor always adds its menu items, even when its panel is hidden.
				if (shouldBeVisible || e == lockEditor || existsInMenu)
				{
					if (e instanceof CompoundObjectEditor)
					{
						CompoundObjectEditor ce = (CompoundObjectEditor) e;

						// A compound editor adds menu items only for its nested editors that pass
						// shouldShow.
						Editor[] nested = ce.getEditors();

						for (int j = 0; j < nested.length; j++)
							if (nested[j].shouldShow())
								nested[j].updateObjectMenu(objectMenu);
					}
					else
						e.updateObjectMenu(objectMenu);
				}
			}

			// The unlock panel is visible exactly when the selection is locked; the check avoids a
			// setVisible call and repaint when it is already right.
			if (unlockPanel != null &&
				unlockPanel.isVisible() == !isSelectionLocked)
			{
				unlockPanel.setVisible(isSelectionLocked);
				majorChanges = true;
			}

			if (objectMenu.getItemCount() == 0)
			{
				objectMenu.add(noToolsItem);
			}

			// show a separator only after a visible component, and never as the last one

			boolean prevObjectNeedsSeparator = false;
			JSeparator lastSeparatorAdded = null;

			// Walks main in order: a separator shows only directly after a visible component, and
			// the last one left showing is hidden afterwards. For unlock(visible), sep1,
			// A(hidden), sep2, B(visible), sep3, filler, C(visible), sep4: sep1 and sep3 show,
			// sep2 stays hidden, and sep4 is shown and then hidden as the last.
			for (int i = 0; i < main.getComponentCount(); i++)
			{
				Component c = main.getComponent(i);
				if (c instanceof JSeparator)
				{
					c.setVisible(prevObjectNeedsSeparator && useSeparators);

					if (prevObjectNeedsSeparator)
						lastSeparatorAdded = (JSeparator) c;

					prevObjectNeedsSeparator = false;
				}
				else
					prevObjectNeedsSeparator = c.isVisible();
			}

			if (lastSeparatorAdded != null)
				lastSeparatorAdded.setVisible(false);

			// main is a special panel, so it is stored without a wrapper and the null name is
			// never used.
			showPanel(main, "main", null);
		}
		else
		{
			objectMenu.add(noToolsItem);
			// Every editor reported nothing to show, so the empty message card appears.
			showPanel(emptyText, "empty", null);
		}

		if (majorChanges)
		{
			main.repaint();
		}

		// The menu was rebuilt from scratch, so its items are relabeled for the default locale.
		if (objectMenu instanceof LocalizedMenu)
			((LocalizedMenu) objectMenu).updateLocale(Locale.getDefault());
	}

	protected JMenu getObjectMenu()
	{
		JMenu objectMenu = appFrame.getObjectMenu();
		return objectMenu;
	}

	/**
	 * Checks every editor without stopping early, because isEditorEmpty also fills generalEditors
	 * for each editor that passes shouldShow.
	 */
	protected boolean isPanelEmpty()
	{
		boolean completelyEmpty = true;

		for (int i = 0; i < objectEditors.size(); i++)
		{
			Editor e = (Editor) objectEditors.get(i);

			if (!isEditorEmpty(e))
				completelyEmpty = false;
		}

		return completelyEmpty;
	}

	/**
	 * Returns true when the editor has nothing to show: shouldShow is false, its panel is null,
	 * or, for a compound editor, no nested editor both has a panel and passes shouldShow. Any
	 * editor passing shouldShow is added to generalEditors even when it has no panel.
	 */
	protected boolean isEditorEmpty(Editor e)
	{
		if (e.shouldShow())
		{
			generalEditors.add(e);

			if (e instanceof CompoundObjectEditor)
			{
				Editor[] nested = ((CompoundObjectEditor) e).getEditors();

				for (int j = 0; j < nested.length; j++)
				{
					if (nested[j].getPanel() != null &&
						nested[j].shouldShow())
						return false;
				}

				return true;
			}

			if (e.getPanel() == null)
				return true;

			return false;
		}

		return true;
	}

	protected void updateForNoSelection()
	{
		// The object menu is rebuilt to hold a single disabled item that explains why no tools are
		// offered.
		appFrame.getObjectMenu().removeAll();

		if (areNoDocuments())
		{
			appFrame.getObjectMenu().add(noDocumentsMenuItem);

			showPanel(noDocumentsText, "no documents", "No Documents");
		}
		else
		{
			appFrame.getObjectMenu().add(noSelectionMenuItem);

			// from strings now

			showPanel(noSelectionText, "no selection",
				Strings.getDefaultStrings().getString("EditingPanel.NoSelectionLabel"));
		}

		if (appFrame.getObjectMenu() instanceof LocalizedMenu)
			appFrame.getObjectMenu().updateLocale(Locale.getDefault());
	}

	protected void updateForPlayback()
	{
		// In playback mode the object menu holds only the item that leaves the mode; both it and
		// the card's button set the canvas to NO_MODE.
		appFrame.getObjectMenu().removeAll();
		appFrame.getObjectMenu().add(previewModeMenuItem);

		// from strings now

		showPanel(previewModePanel, "playback mode", Strings.getDefaultStrings().
			getString("EditingPanel.PlaybackModeLabel"));

		if (appFrame.getObjectMenu() instanceof LocalizedMenu)
			appFrame.getObjectMenu().updateLocale(Locale.getDefault());
	}

	/**
	 * Builds the main stack once and creates noToolsItem, which updateNormal later adds to the
	 * object menu when it is empty.
	 */
	protected void updateForNoDocuments()
	{
		long complaint = 0;
		long start = System.currentTimeMillis();

		// Loops, yielding the thread, until a LockEditor has been captured when one is required;
		// after two seconds it logs a waiting message at most once per second.
		while (requireLockEditor && lockEditor == null)
		{
			Thread.yield();
			if (System.currentTimeMillis() - start > 2000 &&
				System.currentTimeMillis() - complaint > 1000)
			{
				System.err.println("Waiting for the lock editor to initialize.");
				complaint = System.currentTimeMillis();
			}
		}

		if (lockEditor != null)
			unlockPanel = lockEditor.getUnlockPanel();

		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0f;
		c.weighty = 0.0f;
		c.fill = c.HORIZONTAL;
		c.anchor = c.NORTH;

		Insets regInsets = new Insets(0, 0, 0, 0);
		Insets separatorInsets = getSeparatorInsets();

		c.insets = regInsets;

		// The unlock panel, when present, is always the first row.
		if (unlockPanel != null)
		{
			main.add(unlockPanel, c);
			considerPanel(unlockPanel);
			c.gridy++;
		}

		c.insets = separatorInsets;

		// Separators start hidden; updateNormal decides later which ones show.
		JSeparator separatorLine = new JSeparator(JSeparator.HORIZONTAL);
		separatorLine.setVisible(false);
		main.add(separatorLine, c);
		c.gridy++;

		// editors aligned to the top (alignment 1)

		for (int i = 0; i < objectEditors.size(); i++)
		{
			Editor e = (Editor) objectEditors.get(i);

			if (e.getEditingPanelAlignment() == 1)
			{
				JPanel panel = e.getPanel();

				if (panel != null)
				{
					// Editor panels are added hidden; updateNormal makes them visible per
					// selection.
					panel.setVisible(false);
					c.insets = regInsets;
					main.add(panel, c);
					considerPanel(panel);
					c.gridy++;
					c.insets = separatorInsets;

					separatorLine = new JSeparator(JSeparator.HORIZONTAL);
					separatorLine.setVisible(false);
					main.add(separatorLine, c);
					c.gridy++;
				}
			}
		}

		// Filler row with weighty 1 that takes all spare height, so editors with alignment 3 end
		// up at the bottom.
		c.weighty = 1.0f;
		c.fill = c.VERTICAL;
		c.insets = new Insets(0, 0, 0, 0);
		main.add(new JPanel(), c);
		c.weighty = 0.0f;
		c.gridy++;
		c.fill = c.HORIZONTAL;

		// editors aligned to the bottom (alignment 3)

		for (int i = 0; i < objectEditors.size(); i++)
		{
			Editor e = (Editor) objectEditors.get(i);

			if (e.getEditingPanelAlignment() == 3)
			{
				JPanel panel = e.getPanel();

				if (panel != null)
				{
					panel.setVisible(false);
					c.insets = regInsets;
					// The SOUTH anchor is set here and stays set for the separators added after
					// it.
					c.anchor = c.SOUTH;
					main.add(panel, c);
					considerPanel(panel);
					c.gridy++;
					c.insets = separatorInsets;

					separatorLine = new JSeparator(JSeparator.HORIZONTAL);
					separatorLine.setVisible(false);
					main.add(separatorLine, c);
					c.gridy++;
				}
			}
		}

		noToolsItem = new JMenuItem(Strings.getDefaultStrings().
			getString("EditingPanel.NoToolsMenu"));
		noToolsItem.setEnabled(false);
	}

	/**
	 * Separator rows get 10 pixels above and below; registerPanel uses the same insets around its
	 * title and button.
	 */
	public Insets getSeparatorInsets()
	{
		return new Insets(10, 0, 10, 0);
	}

	public JPanel getContentsPanel()
	{
		return cards;
	}

	public abstract int getMaximumWidth();

	public void updateContextMenu(JPopupMenu contextMenu,
		DocumentNode targetObject, Point targetPoint)
	{
		// Every editor, visible or not, is passed to the shared helper that fills the context menu
		// for the target object and point.
		Editor.updateContextualMenuFromEditors(getObjectEditors(),
			contextMenu, targetObject, targetPoint);
	}
}
