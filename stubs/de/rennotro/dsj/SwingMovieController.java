/*
 * Stand-in for de.rennotro.dsj.SwingMovieController of dsj (DirectShow for Java), a Windows host
 * library that this machine cannot have. It only lets the project's code compile:
 * de.rennotro.dsj.DSEnvironment is deliberately absent, so DSMiddleMan keeps DirectShow off, and
 * every member here that would reach DirectShow throws UnsupportedOperationException.
 */
package de.rennotro.dsj;

import javax.swing.JPanel;

public class SwingMovieController extends JPanel
{
  public void setFiltergraph(DSFiltergraph graph)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }
}
