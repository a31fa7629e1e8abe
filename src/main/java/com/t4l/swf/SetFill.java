/*
 * Records a switch of the current fill style; the clone refers to the same FSFillStyle.
 */
package com.t4l.swf;

import com.flagstone.transform.FSFillStyle;

class SetFill extends Instruction {
   FSFillStyle fill;

   public SetFill( FSFillStyle fill ) {
      this.fill = fill;
   }

   public Object clone() {
      return new SetFill( fill );
   }

   public String toString() {
      return "SetFill[ " + fill + " ]";
   }
}
