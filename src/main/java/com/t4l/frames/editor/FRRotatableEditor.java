/*
 * Provides rotation controls for selected visual members: a panel with counterclockwise and
 * clockwise buttons and an angle dial, plus menu items for the object menu and the context menu.
 * Panel actions compute an angle change, build a rotation about the centre of the selection's
 * bounds and pass it to the inherited transform. Menu items call the inherited rotateClockwise,
 * rotateCounterClockwise and rotate. updatePanel turns the current rotation from degrees into
 * radians for the dial.
 */
package com.t4l.frames.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.RotatableEditor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.AnglePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class FRRotatableEditor extends RotatableEditor {
	
	JMenuItem clockwiseItem = new JMenuItem(Strings.getDefaultStrings().get("ROTATE_CW_MENU"));
	JMenuItem counterClockwiseItem = new JMenuItem(Strings.getDefaultStrings().get("ROTATE_CCW_MENU"));
	JMenuItem rotateItem = new JMenuItem(Strings.getDefaultStrings().get("ROTATE_MENU"));
	
	
	/**
	 * Sends each of the three menu items to its rotation call; the general rotate item passes a
	 * localized title.
	 */
	ActionListener menuListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == clockwiseItem) {
				rotateClockwise();
			} else if (src == counterClockwiseItem) {
				rotateCounterClockwise();
			} else if (src == rotateItem) {
				rotate(Strings.getDefaultStrings().get("ROTATE_DIALOG_TITLE"));
			}
		}
	};
	
	public boolean isRotatingSeparately() {
		return true;
	}
	

	
	static class SimplePanel extends JPanel {
		JButton clockwise;
		JButton counterClockwise;
		JLabel label;
		int adjusting;
		AnglePanel anglePanel;
		Object eventKey;
		ActionListener actionListener;
		final FRRotatableEditor editor;
		public SimplePanel(FRRotatableEditor ed) {
			super(new GridBagLayout());
			this.editor = ed;
			adjusting = 0;
			anglePanel = new AnglePanel();
			eventKey = null;
			// Each button step is a quarter of pi, 45 degrees, in either direction. The dial gives
			// its difference from the current rotation: with rotation 30 degrees and the dial at
			// pi/2, dt = pi/2 - pi/6 = pi/3. The listener returns early when no document editor is
			// selected; otherwise the cast needs a VisualDocumentEditor.
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DocumentEditor docEditor = editor.getSelectedDocumentEditor();
					if (docEditor == null) return;
					VisualDocumentEditor vde;
					{
						vde = (VisualDocumentEditor) docEditor;
					}
					Object src = e.getSource();
					double dt = 0;
					if (src == clockwise) {
						dt = Math.PI / 4;
					} else if (src == counterClockwise) {
						dt = -Math.PI / 4;
					} else if (src == anglePanel) {
						dt = (anglePanel.getAngle() - (float) Math.toRadians(editor.getRotation()));
					}
					DocumentNode[] rotList = editor.getSelectionModel().getSelection();
					// Rotating about the centre of the bounds leaves that centre point fixed, so
					// the selection turns in place.
					Rectangle2D rect = vde.getBounds(rotList);
					Point2D center = new Point2D.Double(rect.getCenterX(), rect.getCenterY());
					AffineTransform t = new AffineTransform();
					t.rotate(dt, center.getX(), center.getY());
					editor.transform(rotList, t, e);
				}
			};
			label = new JLabel(Strings.getDefaultStrings().get("ROTATE_LABEL"));
			ImageIcon cwIcon = ImageUtilities.getIcon(Frames.class.getResource("resources/rotate_cw.png"));
			ImageIcon ccwIcon = ImageUtilities.getIcon(Frames.class.getResource("resources/rotate_ccw.png"));
			clockwise = new JButton(cwIcon);
			counterClockwise = new JButton(ccwIcon);
	
			clockwise.setOpaque(false);
			counterClockwise.setOpaque(false);
	
			// Counterclockwise is added first, so it sits to the left of clockwise.
			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.add(counterClockwise);
			weeToolbar.add(clockwise);
	
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.insets = normalInsets;
			constraints.weightx = 0.0;
			constraints.weighty = 1.0;
			constraints.anchor = GridBagConstraints.WEST;
			add(label, constraints);
			constraints.gridx++;
	
			add(weeToolbar, constraints);
			constraints.gridx++;
			add(anglePanel, constraints);
			constraints.gridx++;
			constraints.weightx = 1.0;
	
			add(new JPanel(), constraints);
	
			// The dial gets the same preferred size as the counterclockwise button.
			anglePanel.setPreferredSize(counterClockwise.getPreferredSize());
			anglePanel.addActionListener(actionListener);
			clockwise.addActionListener(actionListener);
			counterClockwise.addActionListener(actionListener);
			clockwise.setBorderPainted(false);
			counterClockwise.setBorderPainted(false);
	
			// eventKey is set only while it is null, from the dial's hash code.
			anglePanel.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					if (eventKey == null) {
						eventKey = "lastMouseEventA" + e.getComponent().hashCode();
					}
				}
				public void mousePressed(MouseEvent e) {
					if (eventKey == null) {
						eventKey = "lastMouseEventA" + e.getComponent().hashCode();
					}
				}
			});
			anglePanel.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (eventKey == null) {
						eventKey = "keyEvent" + e.getComponent().hashCode();
					}
				}
			});
			Editor.setFont(this, preferedFont, null);
	
			clockwise.setToolTipText(Strings.getDefaultStrings().get("ROTATE_CLOCKWISE_TIP"));
			counterClockwise.setToolTipText(Strings.getDefaultStrings().get("ROTATE_COUNTERCLOCKWISE_TIP"));
			anglePanel.setToolTipText(Strings.getDefaultStrings().get("ROTATE_ANGLEPANEL_TIP"));
		}
	
		/**
		 * Reads getRotation in degrees and sets the dial in radians, with adjusting raised for the
		 * duration.
		 */
		public void updatePanel() {
			adjusting ++;
			anglePanel.setAngle((float) Math.toRadians(editor.getRotation()));
			adjusting --;
		}
	}

	/**
	 * Initialized before the constructor body runs, after the menu item and listener fields above
	 * it.
	 */
	SimplePanel simplePanel = new SimplePanel(this);
	
	FRWindow frame;
	
	public FRRotatableEditor(FRWindow fr) {
		super(fr);
		this.frame = fr;
		clockwiseItem.addActionListener(menuListener);
		counterClockwiseItem.addActionListener(menuListener);
		rotateItem.addActionListener(menuListener);
		
	}
	public boolean shouldShow() {
		if (frame.isCaptureMode()) {
			return false;
		}
		return super.shouldShow();
	}
	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}
	/**
	 * A separator is added only when the menu already has items; all three items follow it.
	 */
	public void updateObjectMenu(JMenu menu) {
		if (menu.getItemCount() > 0) {
			menu.addSeparator();
		}
		menu.add(clockwiseItem);
		menu.add(counterClockwiseItem);
		menu.add(rotateItem);
	}
	
	/**
	 * Acts only on VisualMember clicks and not while a text box is being edited, and adds just the
	 * two step items. These are the same item objects updateObjectMenu uses; a Swing component has
	 * one parent, so adding them here removes them from any other menu that holds them.
	 */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode o, Point2D p) {
		Object clickedObject = o;
		if (!(clickedObject instanceof VisualMember)) {
			return;
		}
		if (frame.isTextBoxInEditingMode()) {
			return;
		}
		if (menu.getComponentCount() > 0) {
			menu.addSeparator();
		}
		menu.add(clockwiseItem);
		menu.add(counterClockwiseItem);
	}
}
