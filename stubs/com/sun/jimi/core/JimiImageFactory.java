/*
 * Replacement for com.sun.jimi.core.JimiImageFactory of Sun's Jimi image library: the kind of
 * storage a JimiReader decodes into. In this replacement images are always held in memory.
 */
package com.sun.jimi.core;

public interface JimiImageFactory
{
}
