/*
 * Records a switch of the line style; clone shares the same FSLineStyle object.
 */
package com.t4l.swf;

import com.flagstone.transform.FSLineStyle;

class SetLine extends Instruction {
   FSLineStyle line;

   public SetLine( FSLineStyle line ) {
      this.line = line;
   }

   public Object clone() {
      return new SetLine( line );
   }

   public String toString() {
      return "SetLine[ " + line + " ]";
   }
}
