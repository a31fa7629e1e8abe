package com.t4l.awt;

import java.awt.font.TextHitInfo;

/*package*/ class LayoutHitInfo
{
    /** Fully defined, as long as we're sure this is the right row. */
    public final DetailedTextLayout layout;
    
    /** Fully defined, as long as we're sure this is the right row. */
    public final TextHitInfo hit;
    
    /** Fully defined, as long as we're sure this is the right row. */
    public final boolean isLastRow;
    
    /** The row that contains the hit. */
    public final int row;
        
    /** The index position at the start of our row.
     * In other words, the value of <code>index</code> - <code>hit.getInsertionIndex()</code>.
     */
    public final int indexAtStartOfRow;
    
    /** Fully defined: this is the caret position of the hit within the paragraph. */
    public final int index;
    
    /** Construct a LayoutHitInfo object for cases when we know the row beforehand. */
    public LayoutHitInfo(TextHitInfo hit, DetailedTextLayout[] rows, int row, Object originalString) {
        // Rejected up front because row offsets are computed from the string's characters.
        if(originalString == null) {
            throw new NullPointerException("Illegal attempt to construct a LayoutHitInfo object with no string context.");
        }
        
        this.layout = rows[row];
        this.hit = hit;
        this.row = row;
        this.isLastRow = (row == rows.length - 1);
        
        int i = 0;
        String s = MiscAWT.getString(originalString);
        // Sums the counts of earlier rows; a newline or return right after a row is stepped over,
        // unless that row is a single such character followed by another.
        for(int r = 0; r < row; r++) {
            int i0 = i;
            i += rows[r].getCharacterCount();
            if(i >= s.length()) {
                // Running past the end clamps index to the string length and the row start to
                // length minus that row's count.
                index = s.length();
                indexAtStartOfRow = s.length() - rows[r].getCharacterCount();
                return;
            }
            char c = s.charAt(i); // does this row end in an artificial control character? (newlines, etc)
            char c0 = s.charAt(i0);
            if( ( (i0 != (i - 1)) || ((c0 != '\n') && (c0 != '\r') && (c0 != '\r')) ) // first char is always valid for insertion
            || ((c != '\n') && (c != '\r') && (c != '\r'))) // check for controls
            {
                if((c == '\n') || (c == '\r') || (c == '\r')) {
                    i++;
                }
            }
        }
                
        indexAtStartOfRow = i;
        
        i += hit.getInsertionIndex();
        // A row that starts with a control character puts the caret at the row start.
        char c0 = (indexAtStartOfRow < s.length()) ? s.charAt(indexAtStartOfRow) : ' ';
        if((c0 == '\n') || (c0 == '\r') || (c0 == '\r')) {
            i = indexAtStartOfRow;
        }
        
        index = i;
    }
    
    /** Construct a LayoutHitInfo object for cases when the row has to be determined from the hit. */
    public LayoutHitInfo(TextHitInfo hit, DetailedTextLayout[] rows, Object originalString)
    {
        if(originalString == null) {
            throw new NullPointerException("Illegal attempt to construct a LayoutHitInfo object with no string context.");
        }
        
        // get relative position in paragraph
        int i = 0;
        String s = MiscAWT.getString(originalString);
        boolean definedYet = false;
        int start = 0;
        int myRow = -1;
        // Finds the first row whose end passes the hit, turning the paragraph-relative hit into a
        // row-relative one by subtracting earlier rows' counts.
        for(int r= 0; r<rows.length; r++) {
            // update positions so we compare with our full paragraph relative char index
            start = i;
            i += rows[r].getCharacterCount();

            // check for artificial rows (control chars or end of words)
            char c;
            if(i < s.length()) {
                c = s.charAt(i);
            }
            else {
                // Past the end, a space stands in so no control character is stepped over.
                c = ' ';
            }
            
            // if the row ends in an artificial control character (newlines, etc)...
            if((c == '\n') || (c == '\r') || (c == '\r')) {
                i++;
                // The control character is counted in the running total, so the hit moves back
                // one.
                hit = hit.getOffsetHit(-1);
            }
            
            // compare with this row's character count
            if(rows[r].getCharacterCount() > hit.getCharIndex()) {
                definedYet = true;
                myRow = r;
                break;
            }
            // If we do not yet have our hit defined...
            else {
                // subtract the characterCount of this row
                hit = hit.getOffsetHit(-rows[r].getCharacterCount());
            }
        }
        if(!definedYet) {
            // A hit beyond every row falls on the last row.
            myRow = (rows.length - 1);
        }
        
        this.hit = hit;
        row = myRow;
        
        isLastRow = (row == rows.length - 1);
        layout = rows[myRow];
        this.indexAtStartOfRow = start;
        i = start + hit.getInsertionIndex();
        this.index = i;
    }
}
