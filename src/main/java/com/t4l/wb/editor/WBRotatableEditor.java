/*
 * Provides rotation controls for selected document objects: rotate clockwise and counterclockwise
 * menu items, a rotate dialog item, and a small panel with two icon buttons and an AnglePanel
 * dial. The menu items and the panel controls all call the rotation methods inherited from
 * RotatableEditor. updatePanel copies the current rotation back into the dial under an adjusting
 * counter, so the dial event that this fires is not taken as user input. During one dial gesture,
 * every rotate call passes the same eventKey until a mouse or key release clears it. acceptsObject
 * turns away many visual types but accepts members whose parent group is a button.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.RotatableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.AnglePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.wb.WebBlenderFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class WBRotatableEditor extends RotatableEditor
{
	public boolean isRotatingSeparately(){ return true; }

	/**
	 * Shared Strings instance: SimplePanel.updateLocale changes its locale, so every later get on
	 * it returns text in the new language.
	 */
	Strings strings = Strings.getDefaultStrings();
	LocalizedMenuItem clockwiseItem = new LocalizedMenuItem(strings, "ROTATE_CW_MENU");
	LocalizedMenuItem counterClockwiseItem = new LocalizedMenuItem(strings, "ROTATE_CCW_MENU");
	LocalizedMenuItem rotateItem = new LocalizedMenuItem(strings, "ROTATE_MENU");

	/**
	 * Picks the action by the identity of the event source; only rotateItem opens a dialog, titled
	 * from the localized strings.
	 */
	ActionListener menuListener = new ActionListener()
		{
		public void actionPerformed(ActionEvent e)
		{
			Object src = e.getSource();
			if(src == clockwiseItem)
				rotateClockwise();
			else if (src == counterClockwiseItem)
				rotateCounterClockwise();
			else if(src == rotateItem)
				rotate(strings.get("ROTATE_DIALOG_TITLE"));
		}
		};

	static class SimplePanel extends JPanel implements Localizable
	{
		JButton clockwise;
		JButton counterClockwise;
		JLabel label;
		/**
		 * Above zero only while updatePanel is setting the dial's angle in code; the action
		 * listener returns early during that time.
		 */
		int adjusting;
		AnglePanel anglePanel;
		/**
		 * Null between gestures; created by the first dial event of a gesture and cleared when the
		 * mouse or a key is released on the dial.
		 */
		Object eventKey;
		ActionListener actionListener;

		final WBRotatableEditor rotatableEditor;
		
		/**
		 * The editor's menu items are refreshed here as well as this panel's own label and
		 * tooltips, after the default Strings has been switched to the new locale.
		 */
		public void updateLocale(Locale l)
		{				
			Strings.getDefaultStrings().setLocale(l);
			rotatableEditor.clockwiseItem.setText(rotatableEditor.strings.get("ROTATE_CW_MENU"));
			rotatableEditor.counterClockwiseItem.setText(rotatableEditor.strings.get("ROTATE_CCW_MENU"));
			rotatableEditor.rotateItem.setText(rotatableEditor.strings.get("ROTATE_MENU"));
			label.setText(rotatableEditor.strings.get("ROTATE_LABEL"));
			clockwise.setToolTipText(rotatableEditor.strings.get("ROTATE_CLOCKWISE_TIP"));
			counterClockwise.setToolTipText(rotatableEditor.strings.get("ROTATE_COUNTERCLOCKWISE_TIP"));
			anglePanel.setToolTipText(rotatableEditor.strings.get("ROTATE_ANGLEPANEL_TIP"));
		}
		
		public SimplePanel(WBRotatableEditor editor)
		{
			super(new GridBagLayout());
			rotatableEditor = editor;
			adjusting = 0;

			anglePanel = new AnglePanel();

			eventKey = null;

			actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(adjusting > 0)
						return;
						
					Object src = e.getSource();
					if(src == clockwise)
						rotatableEditor.rotateClockwise();
					else if(src == counterClockwise)
						rotatableEditor.rotateCounterClockwise();
					else if(src == anglePanel)
					{
						// The first event of a drag creates a key from the current time, and later
						// events reuse it until release. For example, three dial events in one
						// drag all pass the same Long.
						if(eventKey == null)
							eventKey = new Long(System.currentTimeMillis());
						// The dial reports radians and rotate takes degrees, so an angle of π/2 is
						// sent as 90.0.
						rotatableEditor.rotate((float)Math.toDegrees(anglePanel.getAngle()), true, eventKey);
					}
				}
			};
			
			label = new JLabel(editor.strings.get("ROTATE_LABEL"));
			// the icons are loaded relative to the Frames class, resolved lazily
			if(framesClass == null)
			{
				try
				{
					// Looked up by name only once, because framesClass is static; if the class is
					// missing, the checked exception is rethrown as a NoClassDefFoundError.
					framesClass = Class.forName("com.t4l.frames.Frames");
				}
				catch(ClassNotFoundException e){ throw new NoClassDefFoundError(e.getMessage()); }
			}
			ImageIcon cwIcon = ImageUtilities.getIcon(framesClass.getResource("resources/rotate_cw.png"));
			ImageIcon ccwIcon = ImageUtilities.getIcon(framesClass.getResource("resources/rotate_ccw.png"));

			clockwise = new JButton(cwIcon);
			counterClockwise = new JButton(ccwIcon);
			
			clockwise.setOpaque(false);
			counterClockwise.setOpaque(false);

			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.add(counterClockwise);
			weeToolbar.add(clockwise);

			// The label, the button toolbar and the dial fill columns 0 to 2 with zero horizontal
			// weight. The empty panel in column 3 has weight 1 and takes all extra width, which
			// keeps the controls packed to the left.
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;

			constraints.insets = normalInsets;
			constraints.weightx = 0;
			constraints.weighty = 1;
			constraints.anchor = GridBagConstraints.WEST;
			add(label, constraints);
			constraints.gridx++;
			add(weeToolbar, constraints);
			constraints.gridx++;
			add(anglePanel, constraints);
			constraints.gridx++;
			constraints.weightx = 1;
			add(new JPanel(), constraints);

			// make the angleLabel square
			anglePanel.setPreferredSize(counterClockwise.getPreferredSize());

			anglePanel.addActionListener(actionListener);
			clockwise.addActionListener(actionListener);
			counterClockwise.addActionListener(actionListener);

			clockwise.setBorderPainted(false);
			counterClockwise.setBorderPainted(false);

			anglePanel.addMouseListener(new MouseAdapter()
			{
				public void mouseReleased(MouseEvent e)
				{
					eventKey = null;
				}
			});
			anglePanel.addKeyListener(new KeyAdapter()
			{
				public void keyReleased(KeyEvent e)
				{
					eventKey = null;
				}
			});

			Editor.setFont(this, preferedFont, null);

			clockwise.setToolTipText(editor.strings.get("ROTATE_CLOCKWISE_TIP"));
			counterClockwise.setToolTipText(editor.strings.get("ROTATE_COUNTERCLOCKWISE_TIP"));
			anglePanel.setToolTipText(editor.strings.get("ROTATE_ANGLEPANEL_TIP"));

			// the angle panel is hidden in share mode
			anglePanel.setVisible(!((WebBlenderFrame)editor.frame).isShareMode());
		}
		
		/**
		 * Converts degrees to radians for the dial, so a rotation of 90 becomes about 1.5708. The
		 * counter is raised around setAngle, so the dial's resulting action event is ignored
		 * rather than sent back as a new rotation.
		 */
		public void updatePanel()
		{
			adjusting++;
			anglePanel.setAngle((float)Math.toRadians(rotatableEditor.getRotation()));
			adjusting--;
		}

	}
	
	SimplePanel simplePanel;
	/**
	 * Kept so the share-mode checks can cast it to WebBlenderFrame.
	 */
	ApplicationFrame frame;

	/**
	 * The menu items already exist from the field initializers. The panel is created last because
	 * its constructor reads this.frame to decide whether the dial is visible.
	 */
	public WBRotatableEditor(ApplicationFrame frame)
	{
		super(frame);
		this.frame = frame;

		// listen to the menu items
		clockwiseItem.addActionListener(menuListener);
		counterClockwiseItem.addActionListener(menuListener);
		rotateItem.addActionListener(menuListener);

		simplePanel = new SimplePanel(this);
	}
	
	public JPanel getPanel()
	{
		return simplePanel; 
	}
	
	public void updatePanel()
	{
		// Does nothing until the constructor has assigned the panel.
		if(simplePanel == null)
		    return;
		    
		simplePanel.updatePanel(); 
	};
	
	/**
	 * All three items are enabled again here, because updateContextualMenu may have disabled two
	 * of them for a locked member. A separator is added only if the menu already has items, and
	 * the rotate dialog item is left out in share mode.
	 */
	public void updateObjectMenu(JMenu menu)
	{
		clockwiseItem.setEnabled(true);
		counterClockwiseItem.setEnabled(true);
		rotateItem.setEnabled(true);

		if(menu.getItemCount() > 0)
			menu.addSeparator();
		menu.add(clockwiseItem);
		menu.add(counterClockwiseItem);

		if(!((WebBlenderFrame)frame).isShareMode())
			menu.add(rotateItem);
	}

    /**
     * Acts only on visual members and not while a text box is being edited. A locked member gets
     * its two rotate items disabled, and the dialog item is never offered here.
     */
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p)
	{
    	// add check for VisualMember
    	if(clickedObject instanceof VisualMember && !frame.isTextBoxInEditingMode())
    	{
    		boolean locked = ((VisualMember)clickedObject).isLocked();
    		
			clockwiseItem.setEnabled(!locked);
			counterClockwiseItem.setEnabled(!locked);
	
			if(menu.getComponentCount() > 0)
				menu.addSeparator();
				
			menu.add(clockwiseItem);
			menu.add(counterClockwiseItem);
		}
	}
    
    /**
     * Each menu item refreshes its own text through its updateLocale.
     */
    public void updateEditorLocale(Locale l)
	{
	     clockwiseItem.updateLocale(l);
	     counterClockwiseItem.updateLocale(l);
	      rotateItem.updateLocale(l);
	}
    
    /**
     * The checks run in order and the first match decides. Objects the ungroup editor accepts, and
     * anything inside a table, are rejected first. Next, a member in a button group is accepted,
     * so a VisualTextBox whose parent group is a button returns true. Only after that are the
     * excluded types tested, and everything left goes to the superclass.
     */
    public boolean acceptsObject(Object obj)
	{
    	if(WBUngroupEditor.accepts(obj))
    		return false;
    	if(obj instanceof DocumentNode)
    	{
    		DocumentNode v = (DocumentNode)obj;
    		if(v.isDescendantOf(VisualTable.class))
    			return false;
    	}
    	if(obj instanceof VisualMember)
    	{
    		VisualGroup g = ((VisualMember)obj).getParentGroup((VisualMember)obj);
    		if(g != null)
    		{
    			if(g.isButton()) // buttons are always accepted
    				return true;
    		}
    	}
    	if(obj instanceof VisualTable)
    		return false;
    	if(obj instanceof VisualTextBox)
    		return false;
		// A scroll pane whose first child is a text box is treated as a text box.
		if(obj instanceof VisualScrollPane && ((VisualScrollPane)obj).getChildAt(0) instanceof VisualTextBox)
    		return false;
    	if(obj instanceof HeavyweightVisualMember)
    		return false;
    		
    	if(obj instanceof VisualAnimationMember)
    		return false;
    		
    	if(obj instanceof VisualNetcast)
    		return false;
		if(obj instanceof VisualNetcastChannel)
    		return false;
    	if(obj instanceof VisualNetcastEpisode)
    		return false;
    		
    	return super.acceptsObject(obj);	
    }

	/**
	 * Shared by all panels and resolved by the first SimplePanel built.
	 */
	static Class framesClass;
}
