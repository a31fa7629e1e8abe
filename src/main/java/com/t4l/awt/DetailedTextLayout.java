/*
 * Wraps a TextLayout and draws two things it cannot: a faux bold or slanted look for fonts that
 * lack a real bold or italic face, and red wave lines under misspelled text. The constructor finds
 * font runs needing faux styling and splits them at whitespace into BoldItalicRun objects, each
 * with its own TextLayout. It paints those ranges transparent in the main layout and builds
 * Squiggly objects from the Misspelling attribute. Both helpers position themselves through the
 * shared xPos array, measured lazily from the current layout by initPositions and reset by
 * getJustifiedLayout. draw paints the main layout, then squiggles, then the runs on top; most
 * other methods delegate to the current layout.
 */
package com.t4l.awt;

import com.t4l.text.BasicElement;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.batik.svggen.SVGGraphics2D;

/**
 * A TextLayout wrapper that does some not-often-required things, like
 * artificial bolding and italicizing of fonts that don't support them, and
 * drawing squiggles under misspelled text.
 */

public class DetailedTextLayout {

  /**
   * A misspelling underline spanning x1 to x2, measured from the origin passed to draw.
   */
  class Squiggly {
    float x1;
    float x2;
    // The xPos indexes of x1 and x2, or an end of 0 for a squiggle under the whole advance.
    int start, end;
    public Squiggly(float newx1, float newx2) {
      x1=newx1; x2=newx2;
    }

    /**
     * Scratch geometry and the stroke are kept per instance and reused on every draw.
     */
    Line2D l = new Line2D.Float();
    Point2D p1 = new Point2D.Float();
    Point2D p2 = new Point2D.Float();
    AffineTransform identity = new AffineTransform();
    Stroke stroke = new WaveStroke(1,5,1,0,1);

    /**
     * Draws only when the KEY_INCLUDE_CONTROLS rendering hint is Boolean.TRUE; an absent or
     * non-Boolean hint draws nothing.
     */
    public void draw(Graphics2D g2, float x, float y) {        
      Object include = g2.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS);
      if(include==null) include = Boolean.FALSE;

      if((include!=null) && (include instanceof Boolean) && 
          ((Boolean)include).booleanValue()) {
        Color colorAtStart = g2.getColor();
        g2.setColor(Color.red);
        AffineTransform atAtStart = g2.getTransform();
        p1.setLocation(x1+x,y);
        p2.setLocation(x2+x,y);
        // The endpoints are mapped to device space first, so the 2-unit drop below the baseline
        // and the wave shape keep the same on-screen size at any zoom.
        atAtStart.transform(p1,p1);
        atAtStart.transform(p2,p2);
        p1.setLocation(p1.getX(),p1.getY()+2);
        p2.setLocation(p2.getX(),p2.getY()+2);
        // With the identity transform set, the caller's scale or rotation does not distort the
        // wave stroke.
        g2.setTransform(identity);
        l.setLine(p1,p2);
        Shape s = stroke.createStrokedShape(l);
        g2.fill(s);
        // Restore the caller's transform and color.
        g2.setTransform(atAtStart);
        g2.setColor(colorAtStart);
      }
    }
  }

  /**
   * The attributes copied into each faux-styled run; BACKGROUND is absent, so a run's own layout
   * paints no background over the main layout.
   */
  private static final AttributedCharacterIterator.Attribute[] attributesSansBackground = new AttributedCharacterIterator.Attribute[]{
    TextAttribute.BIDI_EMBEDDING,    TextAttribute.FONT,    TextAttribute.FOREGROUND,
    TextAttribute.JUSTIFICATION,    TextAttribute.FAMILY,    TextAttribute.CHAR_REPLACEMENT,
    TextAttribute.LANGUAGE,    TextAttribute.NUMERIC_SHAPING,    TextAttribute.POSTURE,
    TextAttribute.READING,    TextAttribute.RUN_DIRECTION,    TextAttribute.SIZE,
    TextAttribute.STRIKETHROUGH,    TextAttribute.SUPERSCRIPT,    TextAttribute.SUPERSCRIPT,
    TextAttribute.SWAP_COLORS,    TextAttribute.TRANSFORM,    TextAttribute.UNDERLINE,
    TextAttribute.WEIGHT,    TextAttribute.WIDTH
  };

  /**
   * A stretch of non-whitespace text in one or more fonts that need faux styling, drawn from its
   * own TextLayout over the transparent glyphs in the main layout.
   */
  class BoldItalicRun {
    boolean bold,italic;
    Rectangle2D bounds;
    TextLayout textLayout;
    int start,end;
    public BoldItalicRun(final int start, final int end, AttributedString string) {
      this.start = start;
      this.end = end;
      AttributedCharacterIterator aci = string.getIterator(
          DetailedTextLayout.attributesSansBackground,
          start,end);
      aci = new StrippedCharacterIterator(aci,TextAttribute.BACKGROUND);
      // The font is read at the run's first character; every character must carry a FONT
      // attribute, or this throws a NullPointerException.
      Font font = (Font) aci.getAttribute(TextAttribute.FONT);
      // The flags are set only when the font asks for the style and FontUtilities reports it
      // cannot render it.
      this.bold = font.isBold() && !(FontUtilities.isBoldSupported(font));
      this.italic = font.isItalic() && !(FontUtilities.isItalicSupported(font));
      // Uses the outer frc, which the outer constructor sets before any run is built.
      this.textLayout = new TextLayout(aci,frc);
      // Black-box bounds of the whole run in the run's own coordinates, used to align it and to
      // size the bolding and slant.
      this.bounds = MiscAWT.getBounds(textLayout.getBlackBoxBounds(0,end-start),null,null);
    }

    public void draw(Graphics2D g2, float x, float y) {
      // Positions are measured lazily, and after getJustifiedLayout they come from the new layout,
      // so runs follow the justified glyphs.
      initPositions();
      // Lines up the run's ink with the main layout's glyph at start: if that glyph's left edge is
      // 40 and the run's bounds start at 1.5, the run is drawn at x + 38.5.
      float x1 = (float) (xPos[start]-bounds.getX());
      AffineTransform atAtStart = null;
      if(italic) {
        // For a run 12 high, dx = 12 × sin(π/15) ≈ 2.49.
        float dx = (float) (bounds.getHeight() * Math.sin(Math.PI/15));
        // Three points—the baseline origin, the point one run-height above it and the point 10 to
        // its right—go to targets that differ only in the top point, moved right by dx.
        AffineTransform at = AffineTransformUtils.createTransform(
            x1+x,y,x1+x,y-bounds.getHeight(),x1+x+10,y,
            x1+x,y,x1+x+dx,y-bounds.getHeight(),x1+x+10,y);
        atAtStart = g2.getTransform();
        g2.transform(at);
      }
      if(bold) {
        // Faux bold draws the layout repeatedly, shifted in 0.5 steps from -distance to +distance:
        // a run 24 high gives distance 1 and five draws at -1, -0.5, 0, 0.5 and 1; a run 0 high
        // draws once.
        float distance = (float) (bounds.getHeight() / 24);
        for(float dx = -distance; dx <= distance; dx+=0.5f) {
          textLayout.draw(g2,x1+x+dx,y);
        }
      } else {
        textLayout.draw(g2,x1+x,y);
      }
      // Restores the transform only if the italic branch replaced it.
      if(atAtStart != null) g2.setTransform(atAtStart);
    }
  }

  /**
   * Empty arrays make draw's loops do nothing when no squiggles or runs were found.
   */
  Squiggly[] squigglies = new Squiggly[0];
  BoldItalicRun[] replacementRuns = new BoldItalicRun[0];
  AttributedString string;
  TextLayout layout;
  FontRenderContext frc;
  /**
   * The layout's text; its length sizes xPos.
   */
  String cachedString;
  /**
   * xPos[i] is the left edge of character i and xPos[i+1] its right edge, both in layout
   * coordinates; null means not yet measured, and -1 marks an unmeasured slot.
   */
  float[] xPos = null;

  /**
   * Measures each non-whitespace character's black box in the current layout. A later character's
   * left edge overwrites the earlier one's right edge, and whitespace slots keep -1 unless a
   * preceding character's right edge fills them.
   */
  protected void initPositions() {
    if(xPos==null) {
      xPos = new float[cachedString.length()+1];
      for(int i = 0; i<xPos.length; i++) {
        xPos[i] = -1;
      }
      Rectangle2D overallBounds = layout.getBounds();
      // For a layout with no measurable ink, every slot stays -1 and no measuring is done.
      if((overallBounds==null) || 
        ((overallBounds.getHeight()<0.01) && (overallBounds.getWidth()<0.01))) {
        System.out.println("Not drawing detailed text layout: "+overallBounds);
        return;
      }
      Rectangle2D r = new Rectangle2D.Float();
      for(int ci = 0; ci<cachedString.length(); ci++) {
        char c = cachedString.charAt(ci);
        if(!Character.isWhitespace(c)) {
          try {
            MiscAWT.getBounds(layout.getBlackBoxBounds(ci,ci+1),null,r);
            xPos[ci+0] = (float) r.getX();
            xPos[ci+1] = (float) (r.getX()+r.getWidth());
          } catch (EmptyShapeException e) {
            if(xPos[ci]==-1) {
              if(ci>0) xPos[ci] = xPos[ci-1];
              else xPos[ci] = -1;
            }
            if(xPos[ci]==-1) xPos[ci+1] = xPos[ci]+1;
          }
        }
      }
    }
  }

  /**
   * Builds a squiggle over characters start to end inclusive; returns null when the clamped range
   * is empty.
   */
  private Squiggly createSquiggly(int start, int end) {
    this.initPositions();
    // Converts the inclusive end to an exclusive one: runStart 3 and runEnd 7 give a squiggle from
    // xPos[3] to xPos[8].
    end ++;
    start = Math.max(0,start);
    end = Math.max(0,end);
    start = Math.min(xPos.length,start);
    end = Math.min(xPos.length,end);
    if(start==end) return null;
    Squiggly squiggly = new Squiggly(this.xPos[start],this.xPos[end]);
    squiggly.start = start;
    squiggly.end = end;
    return squiggly;
  }

  private static final Color transparent = new Color(0,0,0,0);
  TextLayout originalLayout;

  /** Marks an index, and whether it ends a run or not */
  class IndexMarker implements Comparable{
    /**
     * index is a character position; end marks a run end, otherwise a run start.
     */
    int index;
    boolean end;
    public IndexMarker(int index, boolean end) {
      this.index = index;
      this.end = end;
    }
    /**
     * Orders by index only, so a stable sort keeps markers at the same index in insertion order.
     */
    public int compareTo(Object obj) {
      return index-((IndexMarker) obj).index;
    }
    /**
     * Two markers are equal only when both index and kind match, which the duplicate filter in the
     * constructor relies on.
     */
    public boolean equals(Object obj) {
      if(!(obj instanceof IndexMarker)) return false;
      IndexMarker m = (IndexMarker) obj;
      if(end!=m.end) return false;
      return index==m.index;
    }
    public String toString() {
      if(this.end) return "*"+index;
      else return ""+index;
    }
  }

  public DetailedTextLayout (AttributedCharacterIterator text, FontRenderContext frc) {
    this.frc = frc;
    // Copies the input so adding the transparent foreground below does not change the caller's
    // text.
    string = new AttributedString(text);
    text = string.getIterator();
    int begin = text.getBeginIndex();
    int end = text.getEndIndex();
    cachedString = MiscAWT.getString(string);

    Vector markers = new Vector();
    boolean lastChangeMattered = false;
    // Adds a start marker for each font run needing faux italic or bold, and an end marker at the
    // first following run that needs neither.
    for(int pos = begin; pos<end; ) {
      text.setIndex(pos);
      int runStart = text.getRunStart(TextAttribute.FONT);
      text.setIndex(runStart);
      int runEnd = text.getRunLimit(TextAttribute.FONT)-1;
      pos = runEnd+1;
      Font font = (Font)text.getAttribute(TextAttribute.FONT);

      if(font.isItalic() && !(FontUtilities.isItalicSupported(font))) {
        markers.add(new IndexMarker(runStart,false));
        lastChangeMattered = true;
      } else if(font.isBold() && !(FontUtilities.isBoldSupported(font))) {
        markers.add(new IndexMarker(runStart,false));
        lastChangeMattered = true;
      } else if(lastChangeMattered) {
        markers.add(new IndexMarker(runStart,true));
        lastChangeMattered = false;
      }
    }
           
    // Runs are built only when some font run needed faux styling; otherwise the layout is built
    // straight from the copy.
    if(markers.size()>=1) {
    // A final end marker gives the last open run a limit.
    markers.add(new IndexMarker(end,true));
    for(int markerIdx=0; markerIdx<markers.size(); markerIdx++) {
      IndexMarker marker = (IndexMarker) markers.get(markerIdx);
      IndexMarker nextMarker;
      // Each start marker is trimmed and split so runs hold no whitespace, since BoldItalicRun
      // anchors on xPos[start], which is only measured for non-whitespace.
      if(marker.end) continue;
      nextMarker = (IndexMarker)markers.get(markerIdx+1);
      //We have a non-end marker. If we find any whitespace
      //followed by non-whitespace, make a new chunk with the whitespace in it.
      //Chunks must be at least 1 character long.
      int s1 = marker.index; //Start of potential non-whitespace anchor run
      int s2 = nextMarker.index; //Potential end of said run
      // Moves the start past leading whitespace.
      while((s1<s2) && Character.isWhitespace(this.cachedString.charAt(s1))) {
        s1++;
        marker.index++;
      }
      // A range that is all whitespace needs no faux drawing, so its start marker is dropped.
      if(s1==s2) { //Whitespace!
        markers.remove(markerIdx);
        markerIdx--;
        continue;
      }
      for(;s1<s2;s1++) {
        int origS =s1;
        // A whitespace gap inside the range ends the run at the gap; if text follows, a new start
        // goes after it. For "ab cd" from 0 this adds end 2 and start 3.
        for(;(s1<s2) && Character.isWhitespace(this.cachedString.charAt(s1));s1++);
        if(origS!=s1) { //We found whitespace
          if(s1==s2) { //All whitespace to the end, so end the run here
            // New markers are inserted out of order and may repeat; the sort and filter below put
            // them in place.
            markers.insertElementAt(new IndexMarker(origS,true),markerIdx+1);
          } else { //Partial whitespace, split.
            markers.insertElementAt(new IndexMarker(origS,true),markerIdx+1); //Partial
            markers.insertElementAt(new IndexMarker(s1,  false),markerIdx+2); //... whitespace
          }
        }
      }
    }

    //Filter out redundant markers
    Collections.sort(markers);
    // Removes neighbours with the same index and kind, e.g. two end markers at 5 left by
    // re-scanning an inserted start marker.
    for(int j = 0; j<markers.size()-1; j++) {
      IndexMarker m1 = (IndexMarker) markers.get(j);
      IndexMarker m2 = (IndexMarker) markers.get(j+1);
      if(m1.equals(m2)) {
        markers.remove(j);
        j--;
      }
    }

    Vector runs = new Vector();
    // A run ends at the next marker of either kind, so an italic run followed directly by a bold
    // run stops where the bold one starts.
    for(int markerIdx=0; markerIdx<markers.size(); markerIdx++) {
      IndexMarker marker = (IndexMarker) markers.get(markerIdx);
      IndexMarker nextMarker;
      if(marker.end) continue;
      nextMarker = (IndexMarker)markers.get(markerIdx+1);
      runs.add(new BoldItalicRun(marker.index,nextMarker.index,string));
      // The run is built before this line, so it keeps the original colors while the main layout
      // paints the same glyphs transparent, keeping their space.
      this.string.addAttribute(TextAttribute.FOREGROUND,transparent,marker.index,nextMarker.index);
    }
    // A fresh iterator is needed for the layout to see the transparent foreground.
    text = string.getIterator();
    this.replacementRuns = (BoldItalicRun[]) runs.toArray(new BoldItalicRun[runs.size()]);
    }
    layout = new TextLayout(text,frc);
    
    // The vector is reused to collect Squiggly objects.
    markers.clear();
    for(int pos = begin; pos<end; ) {

      text.setIndex(pos);
      // Walks runs of equal Misspelling values; runs with no value or NO_MISSPELLINGS get no
      // squiggle.
      int runStart = text.getRunStart(BasicElement.Misspelling);
      text.setIndex(runStart);
      int runEnd = text.getRunLimit(BasicElement.Misspelling)-1;
      pos = runEnd+1;
      Object value = text.getAttribute(BasicElement.Misspelling);
      if(value==null) continue;
      if(value.equals(BasicElement.NO_MISSPELLINGS)) continue;
      Squiggly squiggly = createSquiggly(runStart,runEnd);
      if(squiggly!=null) {
        markers.add(squiggly);
      }
    }
    if(markers.size()>0) {
      this.squigglies = (Squiggly[]) markers.toArray(new Squiggly[markers.size()]);
    }
  }

  private static AttributedString makeAttributedString(String string, Font font) {
    Hashtable table = new Hashtable();
    table.put(TextAttribute.FONT,font);
    return new AttributedString(string,table);
  }

  /**
   * Styles the whole string with one font; cachedString is replaced after the delegating
   * constructor has already measured.
   */
  public DetailedTextLayout (String string, Font font, FontRenderContext frc) {
    this(makeAttributedString(string, font).getIterator(), frc);
    this.cachedString = string;
  }

  /**
   * When the attribute map marks the whole string misspelled, any squiggles found per run are
   * replaced by one under the full advance.
   */
  public DetailedTextLayout (String string, Map attributes, FontRenderContext frc) {
    this(new AttributedString(string,attributes).getIterator(), frc);
    this.cachedString = string;
    Object misspelling = attributes.get(BasicElement.Misspelling);
    if((misspelling!=null) && (misspelling!=BasicElement.NO_MISSPELLINGS)) {
      squigglies = new Squiggly[] { new Squiggly(0,this.getAdvance()) };
    }
  }

  public TextLayout getLayout() { return layout; }

  public void draw(Graphics2D g, float x, float y) {
    // For SVG output the attributed text is drawn directly; it still carries the transparent
    // foreground, so replacement runs remain needed on top.
    if(g instanceof SVGGraphics2D) {
      g.drawString(string.getIterator(),x,y);
    } else {
      layout.draw(g,x,y);
    }
    // Replacement runs are drawn last so their visible glyphs sit over everything else.
    for(int a=0; a<squigglies.length; a++) {
      this.squigglies[a].draw(g,x,y);
    }
    for(int a=0; a<replacementRuns.length; a++) {
      this.replacementRuns[a].draw(g,x,y);
    }
    
  }

  /**------------------------------------------------------------------------
    Methods handled by delegation
    ------------------------------------------------------------------------*/

  public boolean equals(TextLayout other) { return layout.equals(other); }
  /**
   * Compares wrapped layouts when given another DetailedTextLayout, otherwise compares the layout
   * with the object.
   */
  public boolean equals(Object other) { return (other instanceof DetailedTextLayout) ? layout.equals(((DetailedTextLayout) other).layout) : layout.equals(other); }
  public float getAdvance() { return layout.getAdvance(); }
  public float getAscent() { return layout.getAscent(); }
  public byte getBaseline() { return layout.getBaseline(); }
  public float[] getBaselineOffsets() { return layout.getBaselineOffsets(); }
  public Shape getBlackBoxBounds(int firstChar, int lastChar) { return layout.getBlackBoxBounds(firstChar, lastChar); }
  public Rectangle2D getBounds() { return layout.getBounds(); }
  public float[] getCaretInfo(TextHitInfo hit) { return layout.getCaretInfo(hit); }
  public float[] getCaretInfo(TextHitInfo hit, Rectangle2D bounds) { return layout.getCaretInfo(hit, bounds); }
  public Shape getCaretShape(TextHitInfo hit) { return layout.getCaretShape(hit); }
  public Shape getCaretShape(TextHitInfo hit, Rectangle2D bounds) { return layout.getCaretShape(hit, bounds); }
  public Shape[] getCaretShapes(int offset) { return layout.getCaretShapes(offset); }
  public Shape[] getCaretShapes(int offset, Rectangle2D bounds) { return layout.getCaretShapes(offset, bounds); }
  public Shape[] getCaretShapes(int offset, Rectangle2D bounds, TextLayout.CaretPolicy policy) { return layout.getCaretShapes(offset, bounds, policy); }
  public int getCharacterCount() { return layout.getCharacterCount(); }
  public byte getCharacterLevel(int index) { return layout.getCharacterLevel(index); }
  public float getDescent() { return layout.getDescent(); }
  /**
   * Replaces the layout in place and returns this object rather than a new one.
   */
  public DetailedTextLayout getJustifiedLayout(float width) { 
    // Justification always starts from the first, unjustified layout, so repeated calls do not
    // compound.
    if(originalLayout==null) originalLayout = layout;
    this.layout = this.originalLayout.getJustifiedLayout(width);
    // The positions and squiggles were measured on the previous layout, so they are measured
    // again on this one.
    xPos = null;
    // A squiggle with end 0 spans the whole advance; others take their edges from the remeasured
    // xPos. With no squiggles, xPos stays null until a run's draw measures it.
    for(int a=0; a<squigglies.length; a++) {
      initPositions();
      squigglies[a].x1 = squigglies[a].end==0 ? 0 : xPos[squigglies[a].start];
      squigglies[a].x2 = squigglies[a].end==0 ? getAdvance() : xPos[squigglies[a].end];
    }
    return this;
  }
  public float getLeading() { return layout.getLeading(); }
  public Shape getLogicalHighlightShape(int firstChar, int lastChar) { return layout.getLogicalHighlightShape(firstChar, lastChar); }
  public Shape getLogicalHighlightShape(int firstChar, int lastChar, Rectangle2D bounds) { return layout.getLogicalHighlightShape(firstChar, lastChar, bounds); }
  public int[] getLogicalRangesForVisualSelection(TextHitInfo firstHit, TextHitInfo  secondHit) { return layout.getLogicalRangesForVisualSelection(firstHit,  secondHit); }
  public TextHitInfo getNextLeftHit(int offset) { return layout.getNextLeftHit(offset); }
  public TextHitInfo getNextLeftHit(int offset, TextLayout.CaretPolicy policy) { return layout.getNextLeftHit(offset, policy); }
  public TextHitInfo getNextLeftHit(TextHitInfo hit) { return layout.getNextLeftHit(hit); }
  public TextHitInfo getNextRightHit(int offset) { return layout.getNextRightHit(offset); }
  public TextHitInfo getNextRightHit(int offset, TextLayout.CaretPolicy policy) { return layout.getNextRightHit(offset, policy); }
  public TextHitInfo getNextRightHit(TextHitInfo hit) { return layout.getNextRightHit(hit); }
  public Shape getOutline(AffineTransform transform) { return layout.getOutline(transform); }
  public float getVisibleAdvance() { return layout.getVisibleAdvance(); }
  public Shape getVisualHighlightShape(TextHitInfo firstHit, TextHitInfo  secondHit) { return layout.getVisualHighlightShape(firstHit,  secondHit); }
  public Shape getVisualHighlightShape(TextHitInfo firstHit, TextHitInfo secondHit, Rectangle2D bounds) { return layout.getVisualHighlightShape(firstHit, secondHit, bounds); }
  public TextHitInfo getVisualOtherHit(TextHitInfo hit) { return layout.getVisualOtherHit(hit); }
  /**
   * Hashes the wrapped layout, matching equals.
   */
  public int hashCode() { return layout.hashCode(); }
  public TextHitInfo hitTestChar(float x, float y) { return layout.hitTestChar(x, y); }
  public TextHitInfo hitTestChar(float x, float y, Rectangle2D bounds) { return layout.hitTestChar(x, y, bounds); }
  public boolean isLeftToRight() { return layout.isLeftToRight(); }
  public boolean isVertical() { return layout.isVertical(); }
  public String toString() { return layout.toString(); }

}
