package com.t4l.util;

import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.lang.ref.WeakReference;

/**
 * Stands for a component where a DropTarget is made, without the
 * stand-in keeping the component alive.
 * <P>A DropTarget made on this hands itself to the real component, which
 * then owns it just as if it had been made on the component directly.
 */
public class WeaklyReferencedComponent extends Component {

    WeakReference component;

    public WeaklyReferencedComponent(Component c) {
        component = new WeakReference(c);
    }

    public Component getComponent() {
        return (Component) component.get();
    }

    /**
     * Hands the drop target to the real component. Clearing it here
     * (as the drop target does when it moves to the real component) is
     * ignored, since the stand-in holds none.
     */
    public void setDropTarget(DropTarget dt) {
        Component c = getComponent();
        if (dt != null && c != null)
            c.setDropTarget(dt);
    }

    public DropTarget getDropTarget() {
        Component c = getComponent();
        if (c == null)
            return null;
        return c.getDropTarget();
    }
}
