/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces com.flagstone.transform.FSAction
 * of the Transform SWF 2 API: one ActionScript action. Its type is the SWF action code (7 = stop),
 * which is the first byte of the action's encoding.
 */
package com.flagstone.transform;

import com.flagstone.transform.action.Action;
import com.flagstone.transform.coder.Context;
import com.flagstone.transform.coder.SWFEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FSAction {
    Action action;

    public FSAction(Action action) {
        this.action = action;
    }

    public int getType() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SWFEncoder encoder = new SWFEncoder(out);
            Context context = new Context();
            action.prepareToEncode(context);
            action.encode(encoder, context);
            encoder.flush();
            return out.toByteArray()[0] & 0xFF;
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String toString() {
        return String.valueOf(action);
    }
}
