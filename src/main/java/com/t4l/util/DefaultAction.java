package com.t4l.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action whose work is done by an ActionListener that can be swapped
 * after the action has been put in menus and toolbars.
 */
public class DefaultAction extends AbstractAction {

    ActionListener actionListener;

    public DefaultAction(String name, Icon icon) {
        super(name, icon);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void actionPerformed(ActionEvent e) {
        ActionListener l = actionListener;
        if (l != null)
            l.actionPerformed(e);
    }
}
