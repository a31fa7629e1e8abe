/*
 * Stand-in for de.rennotro.dsj.DSGraph of dsj (DirectShow for Java), a Windows host library that
 * this machine cannot have. It only lets the project's code compile: de.rennotro.dsj.DSEnvironment
 * is deliberately absent, so DSMiddleMan keeps DirectShow off, and every member here that would
 * reach DirectShow throws UnsupportedOperationException.
 */
package de.rennotro.dsj;

import java.beans.PropertyChangeListener;

public class DSGraph
{
  public static JavaSourceGraph createJavaSourceGraph(int flags, int sources, int width, int height, float frameRate, String path, DSFilterInfo output, boolean audio, PropertyChangeListener listener)
  {
    throw new UnsupportedOperationException("DirectShow is not available");
  }
}
