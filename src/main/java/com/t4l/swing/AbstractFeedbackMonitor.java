package com.t4l.swing;

/**
 * <code>AbstractFeedbackMonitor</code> offers a default implementation of some of the methods in the <code>FeedbackMonitor</code> interface.
 *
 */
public abstract class AbstractFeedbackMonitor implements FeedbackMonitor {

    /**
     * Progress defaults to the range 0 to 100. No setter checks values against this range or
     * against each other.
     */
    private boolean cancelled=false;
    private boolean done=false;
    private boolean indeterminate=false;
    private int min=0;
    private int max=100;
    private int progress=0;
    private String title="";
    private String note="";

    /**
     * This only sets a flag and stops no work. The running task has to poll isCancelled.
     */
    public void cancel() {
        cancelled=true;
    }

    /**
     * Only the cancelled and done flags are reset. Progress, range, title, note and indeterminate
     * keep their values.
     */
    public void clearStatus() {
        cancelled=false;
        done=false;
    }

    /** Completes the task. Equivalent to <code>setFinished(true)</code>. */
    public void finish() {
        setFinished(true);
    }

    /**
     * Sets or clears the "finished" attribute.
     *
     * @param finished
     *            A boolean variable or value to be assigned to the attribute.
     */
    public void setFinished(boolean finished) {
        done=finished;
    }

    public int getMaximum() {
        return this.max;
    }

    public String getNote() {
        return this.note;
    }

    public int getProgress() {
        return this.progress;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        return this.done;
    }

    public boolean isIndeterminate() {
        return this.indeterminate;
    }

    /**
     * Sets the "indeterminate" attribute.
     *
     * @return <code>true</code> if the value changed.
     */
    public boolean setIndeterminate(boolean value) {
        // Returns false without assigning when the value is unchanged, so callers can skip
        // redundant updates.
        if (indeterminate==value) {
            return false;
        }
        indeterminate=value;
        return true;
    }

    /**
     * Sets the maximum progress value (FeedbackMonitor attribute).
     *
     * @param maximum
     *            An int variable or value to be assigned to the attribute.
     */
    public void setMaximum(int maximum) {
        max=maximum;
    }

    /**
     * Sets the secondary message (FeedbackMonitor attribute), as compared to {@link #setTitle(String)}.
     *
     * @param note
     *            A String variable or value to be assigned to the attribute.
     */
    public void setNote(String note) {
        this.note=note;
    }

    /**
     * This is stored as given, with no clamping to the maximum.
     */
    public void setProgress(int value) {
        this.progress=value;
    }

    /**
     * Sets the title (FeedbackMonitor attribute), as compared to {@link #setNote(String)}.
     *
     * @param title
     *            A String variable or value to be assigned to the attribute.
     */
    public void setTitle(String title) {
        this.title=title;
    }

}
