/*
 * One path step of a shape: type picks move, line or quadratic curve, and data holds its
 * coordinates, two floats or four.
 */
package com.t4l.swf;

import com.flagstone.transform.FSFillStyle;

class Segment extends Instruction {
   int type;
   float[] data;
   FSFillStyle fill;
   FSFillStyle altFill;
   
   int altFillARGB;
   int fillARGB;

   int pathID;
   int id;

   public Segment( int type, float[] data ) {
      this.type = type;
      this.data = data;
   }

   /**
    * Copies type and a fresh data array; fill styles, colours and ids start at their defaults in
    * the copy.
    */
   public Object clone() {
      float[] newData = new float[data.length];
      System.arraycopy( data, 0, newData, 0, data.length );
      return new Segment( type, newData );
   }

   public String toString() {
      // 2 = quadratic curve, 1 = line, 0 = move
      if ( type == 2 ) {
         return "q " + data[0] + ", " + data[1] + ", " + data[2] + ", " + data[3];
      }
      else if ( type == 1 ) {
         return "l " + data[0] + ", " + data[1];
      }
      else if ( type == 0 ) {
         return "m " + data[0] + ", " + data[1];
      }
      // Any other type has no text form and throws.
      throw new RuntimeException( "Unexpected type: " + type );
   }
}
