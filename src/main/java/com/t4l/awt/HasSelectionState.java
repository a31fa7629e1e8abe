package com.t4l.awt;

/** An object with an inner selection (for example, selected text) that can be saved and restored. */
public interface HasSelectionState {
    public Object getSelectionState();
    public void setSelectionState(Object obj);
}
