package com.t4l.wb;

import com.t4l.doc.ClassDocumentOpener;
import com.t4l.registrar.Registrar;

/**
 * The ClassDocumentOpener under the name WebBlender and WBShare use. The
 * static lastOpenCalledAt is the one of ClassDocumentOpener.
 */
public class WBClassDocumentOpener extends ClassDocumentOpener
{
	public WBClassDocumentOpener(Registrar reg, Class cls) throws NoSuchMethodException
	{
		super(reg, cls);
	}
}
