package com.t4l.awt;

import com.t4l.TechnicalException;

/**
 * Thrown to indicate that a requested shape is empty, preventing usual
 * operations.
 */

public class EmptyShapeException extends TechnicalException {
  /**
   * DetailedTextLayout catches this to fall back to the previous character edge.
   */
  public EmptyShapeException(String msg) {
    super(msg);
  }
}
