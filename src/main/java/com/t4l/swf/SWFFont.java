package com.t4l.swf;

/**
 * A font that an SWF defines: one outline per glyph, drawn with the fill its text gives it.
 */
public class SWFFont {
   /** The glyph outlines, by glyph index, in pixels of the font's em square. */
   SWFAttributedShape[] shapes;
   String name;
   /** The em square's side in pixels: 1024 units (DefineFont, DefineFont2) or 20480 (DefineFont3), over 20. */
   float height;

   public SWFFont( String name, SWFAttributedShape[] shapes, float height ) {
      this.name = name;
      this.shapes = shapes;
      this.height = height;
   }

   /**
    * The size of the em square that the glyphs are drawn in, in pixels.
    */
   public float getHeight() {
      return height;
   }

   /**
    * The font's name, or "Dialog" when the SWF gives none.
    */
   public String getName() {
      return name == null ? "Dialog" : name;
   }

   void setName( String name ) {
      this.name = name;
   }
}
