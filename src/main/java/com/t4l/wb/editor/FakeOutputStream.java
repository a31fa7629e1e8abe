package com.t4l.wb.editor;

import com.t4l.html.CRCFakeOutputStream;

/**
 * An OutputStream that keeps nothing and only counts the bytes written, so
 * that the size of an encoding can be shown without storing it. The counting
 * is CRCFakeOutputStream's.
 */
public class FakeOutputStream extends CRCFakeOutputStream {
}
