/*
 * Stand-in for de.rennotro.dsj.DSJUtils of dsj (DirectShow for Java), a Windows host library that
 * this machine cannot have. Only hex(int), which AMFType prints with, is needed; it is real.
 */
package de.rennotro.dsj;

public class DSJUtils
{
  /** Formats a value as "0x" followed by its hexadecimal digits. */
  public static String hex(int value)
  {
    return "0x" + Integer.toHexString(value);
  }
}
