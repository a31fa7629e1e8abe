/*
 * Records a switch of the alternate fill style; clone shares the same FSFillStyle object.
 */
package com.t4l.swf;

import com.flagstone.transform.FSFillStyle;

class SetAltFill extends Instruction {
   FSFillStyle fill;

   public SetAltFill( FSFillStyle fill ) {
      this.fill = fill;
   }

   public Object clone() {
      return new SetAltFill( fill );
   }

   public String toString() {
      return "SetAltFill[ " + fill + " ]";
   }
}
