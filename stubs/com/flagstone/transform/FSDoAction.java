/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSDoAction of the Transform SWF 2 API; wraps DoAction, as read from a
 * movie file.
 */
package com.flagstone.transform;

import com.flagstone.transform.action.Action;

import java.util.ArrayList;
import java.util.List;

public class FSDoAction extends FSMovieObject {
    public FSDoAction(DoAction doAction) {
        super(doAction);
    }

    /** The actions, each as an FSAction. */
    public ArrayList getActions() {
        List actions = ((DoAction)tag).getActions();
        ArrayList list = new ArrayList();
        for(int a = 0; a<actions.size(); a++) {
            list.add(new FSAction((Action)actions.get(a)));
        }
        return list;
    }
}
