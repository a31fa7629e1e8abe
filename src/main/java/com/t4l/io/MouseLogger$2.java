package com.t4l.io;

import java.awt.Frame;
import java.io.File;

/**
 * Toggles mouse logging. The first run asks for a script file and starts a logger, and the next
 * run stops it and clears owner.logger.
 */
final class MouseLogger$2
  extends Thread
{
  MouseLogger$2(MouseLogger$1 owner, Frame paramFrame)
  {
	this.owner = owner;
	this.host = paramFrame;
  }
  
  private final Frame host;
  final MouseLogger$1 owner;
  
  public void run()
  {
    // Spins for about 200 ms, yielding each pass, before the toggle runs.
    long millis = System.currentTimeMillis();
    while (System.currentTimeMillis() - millis < 200L) {
      Thread.yield();
    }
    if (this.owner.logger == null)
    {
      File scriptFile = MiscFileDialog.saveFileDialog(null, 
        host, "Mouse Script", "msc");
      // If the save dialog is cancelled, logger stays null and logging stays off.
      if (scriptFile == null) {
        return;
      }
      try
      {
    	  this.owner.logger = new MouseLogger(scriptFile, 
          true);
      }
      catch (Exception ex)
      {
        // If construction fails, logger stays null, so the next run prompts again.
        ex.printStackTrace();
      }
    }
    else
    {
    	this.owner.logger.stop();
    	this.owner.logger = null;
    }
  }
}
